/*
 * Declares two lookups of key management data, keys and per-region aliases, each with a timeout.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.KmsKey;
import com.vmware.voss.model.ListKmsKeysResult;

import java.util.List;

public interface KmsService {

   ListKmsKeysResult listKeys(Integer timeout);

   List<KmsKey> listAliases(Integer timeout, String region);
}
