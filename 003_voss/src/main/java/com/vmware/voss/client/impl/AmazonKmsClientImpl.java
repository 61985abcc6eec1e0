/*
 * Runs KMS list calls with a storage user's own static keys. Clients come from
 * AmazonKmsClientFactory, which caches them by access key and region. Client settings and the
 * region come from the inherited getClientConfig and env. listKeys lets SDK errors reach the
 * caller, whereas listAliases logs them and returns null.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.model.ListAliasesRequest;
import com.amazonaws.services.kms.model.ListAliasesResult;
import com.amazonaws.services.kms.model.ListKeysRequest;
import com.amazonaws.services.kms.model.ListKeysResult;
import com.vmware.voss.client.factory.AmazonKmsClientFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when first needed, not at context start-up.
 */
@Lazy
@Component
public class AmazonKmsClientImpl extends AmazonClientBase {
    private static final Logger logger = LoggerFactory.getLogger(AmazonKmsClientImpl.class);

    @Autowired
    private AmazonKmsClientFactory factory;

    private AWSKMS getKmsClient(StorageUserCredential credential) {
        return factory.getAwsKmsClient(credential, getClientConfig(), env.getRegion());
    }

    public ListKeysResult listKeys(StorageUserCredential credential, Integer limit) {
        ListKeysRequest request = new ListKeysRequest().withLimit(limit);
        return getKmsClient(credential).listKeys(request);
    }

    /**
     * keyId restricts the listing to the aliases of one key, and limit caps the number of entries
     * returned in one page.
     */
    public ListAliasesResult listAliases(StorageUserCredential credential, Integer limit, String keyId) {
        // Any failure is logged and reported as a null result
        try {
            ListAliasesRequest request = new ListAliasesRequest().withLimit(limit)
                    .withKeyId(keyId);
            return getKmsClient(credential).listAliases(request);
        } catch (Exception e) {
            logger.error(MessageBundle.INSTANCE.get("ERROR_LIST_KMS_KEY_ALIAS", keyId), e);
            return null;
        }
    }
}
