/*
 * Amazon variant of the S3 proxy that adds a KMS key alias to bucket encryption settings in JSON
 * responses. Only the first rule's default is inspected, and only when its algorithm is aws:kms.
 * Other algorithms, empty rule lists and non-JSON responses are returned as fetched.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.KmsKey;
import com.vmware.voss.model.s3.SSEByDefault;
import com.vmware.voss.model.s3.SSEConfiguration;
import com.vmware.voss.util.AmazonUtil;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = S3ServiceProxy.class)
public class AmazonS3ServiceProxy extends S3ServiceProxy {

   public SSEConfiguration getBucketEncryption(String bucketName, boolean jsonResponseType) {
      SSEConfiguration sseConfig = super.getBucketEncryption(bucketName, jsonResponseType, false);
      if (jsonResponseType && sseConfig != null && !CollectionUtils.isEmpty(sseConfig.getSseRules())) {
         // only deal with the first rule for now.
         SSEByDefault def = sseConfig.getSseRules().get(0).getSseByDefault();
         if (!"aws:kms".equals(def.getSseAlgorithm())) {
            return sseConfig;
         }

         // A KMS rule without a key id uses the AWS-managed default key, so the alias is set to
         // aws/s3 without a lookup; a lookup with no match leaves the alias unset.
         if (StringUtils.isBlank(def.getKmsMasterKeyID())) {
            def.setAlias("aws/s3");
         } else {
            // look up the alias of the configured KMS key
            List<KmsKey> keySet = getKmsService().listAliases(1, def.getKmsMasterKeyID());
            if (!CollectionUtils.isEmpty(keySet)) {
               def.setAlias(AmazonUtil.subKmsKeyAliasName(keySet.get(0).getAlias()));
            }
         }

      }
      return sseConfig;
   }
}
