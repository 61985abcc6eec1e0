/*
 * Thin component that forwards each used access key to S3AccessKeyJob, whose shared map records
 * the time of use.
 */
package com.vmware.voss.service;

import com.vmware.voss.job.S3AccessKeyJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class S3AccessKeyLogger {

   @Autowired
   S3AccessKeyJob s3AccessKeyJob;

   public void log(String key) {
      s3AccessKeyJob.log(key);
   }
}
