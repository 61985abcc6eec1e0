/*
 * Gives core resources the "/api/v1/core" base path and the shared user-exchange, access-key
 * logging and bucket services. getCurrentCredential turns the current tenant user into a
 * storage-user credential by first exchanging the user for a StorageUser and then building the
 * credential from both.
 */
package com.vmware.voss.resource;

import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.CredentialBuilder;
import com.vmware.voss.service.S3AccessKeyLogger;
import com.vmware.voss.service.StorageUserExchanger;
import com.vmware.voss.service.UserExchangeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/api/v1/core")
public class VCloudResourceBase extends ResourceBase {

   @Autowired
   protected UserExchangeService userExchangeService;

   @Autowired
   protected S3AccessKeyLogger s3AccessKeyLogger;

   @Autowired
   protected BucketService bucketService;

   /**
    * Builds a new exchanger and credential on every call, with no caching, and reads the current
    * user twice.
    */
   protected StorageUserCredential getCurrentCredential() {
      TenantUser user = this.getCurrentUser();
      StorageUser storageUser = new StorageUserExchanger(
            this.userExchangeService,
            user,
            this.s3AccessKeyLogger).get();
      return new CredentialBuilder(this.getCurrentUser(), storageUser).build();
   }
}
