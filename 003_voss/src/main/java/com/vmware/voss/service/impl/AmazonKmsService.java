/*
 * Lists KMS keys and aliases for the Amazon platform and converts them into the application's
 * models. Both listings use the credential from the inherited getCredential and go through the
 * injected KMS client. listKeys pairs a key listing with an alias listing and stamps the
 * configured region on the result. listAliases maps each alias entry straight to a KmsKey.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.services.kms.model.ListAliasesResult;
import com.amazonaws.services.kms.model.ListKeysResult;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.impl.AmazonKmsClientImpl;
import com.vmware.voss.model.KmsKey;
import com.vmware.voss.model.ListKmsKeysResult;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.KmsService;
import com.vmware.voss.util.AmazonModelConverter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for AWS KMS service.
 */
@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = KmsService.class)
public class AmazonKmsService extends KmsServiceBase {

   /**
    * KMS client wrapper that issues the calls; each method passes it the credential it fetched
    * once at its start.
    */
   @Autowired
   private AmazonKmsClientImpl kmsManager;

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.voss.service.KmsService#listKeys(java.lang.Integer)
    */
   @Override
   public ListKmsKeysResult listKeys(Integer limit) {
      StorageUserCredential credential = getCredential();
      ListKeysResult keysResult = kmsManager.listKeys(credential, limit);
      // Aliases are requested with no key ID, unlike in listAliases, and with the same limit as
      // the key listing, so the converter receives both results together.
      ListAliasesResult aliasesResult = kmsManager.listAliases(credential, limit, null);
      ListKmsKeysResult result = AmazonModelConverter.toListKmsKeysResult(keysResult, aliasesResult);
      result.setRegion(appEnv.getRegion());
      return result;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.voss.service.KmsService#listAliases(java.lang.Integer, java.lang.String)
    */
   @Override
   public List<KmsKey> listAliases(Integer limit, String keyId) {
      StorageUserCredential credential = getCredential();
      ListAliasesResult aliases = kmsManager.listAliases(credential, limit, keyId);
      List<KmsKey> result = new ArrayList<>();
      // A null alias listing yields an empty list rather than null.
      if (aliases != null) {
         aliases.getAliases().stream().forEach(entry -> {
            // Each alias keeps its ARN, target key ID and alias name; aliases that share a key
            // become separate entries.
            KmsKey kmsKey = new KmsKey(entry.getAliasArn(), entry.getTargetKeyId(), entry.getAliasName());
            result.add(kmsKey);
         });
      }
      return result;
   }
}
