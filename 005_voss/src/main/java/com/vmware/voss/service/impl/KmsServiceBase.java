/*
 * Base for KMS services: listing keys throws NotImplementedException unless a subclass overrides
 * it, while listing aliases returns an empty list whatever the limit or key id.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.KmsKey;
import com.vmware.voss.model.ListKmsKeysResult;
import com.vmware.voss.service.KmsService;
import com.vmware.voss.service.ServiceBase;

import java.util.Collections;
import java.util.List;

public abstract class KmsServiceBase extends ServiceBase implements KmsService {
   
   @Override
   public ListKmsKeysResult listKeys(Integer limit) {
      throw new NotImplementedException();
   }

   @Override
   public List<KmsKey> listAliases(Integer limit, String keyId) {
      return Collections.emptyList();
   }
}
