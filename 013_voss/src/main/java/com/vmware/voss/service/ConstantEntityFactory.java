package com.vmware.voss.service;

import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.EncryptionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton that builds fixed option lists for server-side encryption settings. Display names and
 * descriptions are looked up from the message bundle on every call. Each call builds new entities,
 * so a caller can change the returned objects without affecting later calls.
 */
public enum ConstantEntityFactory {
    INSTANCE;

    /**
     * Used as the entity id of the single SSE-C algorithm option.
     */
    private static final String AES256 = "AES256";

    public List<DescriptiveEntity> getSseTypes() {
        // The order is fixed as none, SSE-S3, SSE-C, and ids are the SSEType enum names. This list
        // can be modified by the caller, unlike the one from getSseCAlgorithms.
        List<DescriptiveEntity> types = new ArrayList<>(3);
        DescriptiveEntity id = new DescriptiveEntity(EncryptionConfig.SSEType.NONE.name());
        id.setDisplayName(MessageBundle.INSTANCE.get("NONE_TITLE"));
        id.setDescription(MessageBundle.INSTANCE.get("SSE_NONE_DESCRIPTION"));
        types.add(id);

        DescriptiveEntity s3 = new DescriptiveEntity(EncryptionConfig.SSEType.SSE_S3.name());
        s3.setDisplayName(MessageBundle.INSTANCE.get("SSE_S3_TITLE"));
        s3.setDescription(MessageBundle.INSTANCE.get("SSE_S3_DESCRIPTION"));
        types.add(s3);

        DescriptiveEntity sseC = new DescriptiveEntity(EncryptionConfig.SSEType.SSE_C.name());
        sseC.setDisplayName(MessageBundle.INSTANCE.get("SSE_C_TITLE"));
        sseC.setDescription(MessageBundle.INSTANCE.get("SSE_C_DESCRIPTION"));
        types.add(sseC);

        return types;
    }

    public List<DescriptiveEntity> getSseCAlgorithms() {
        DescriptiveEntity algoForSSEC = new DescriptiveEntity(AES256);
        algoForSSEC.setDisplayName(MessageBundle.INSTANCE.get("AES256_TITLE"));
        algoForSSEC.setDescription(MessageBundle.INSTANCE.get("ALGORITHM_AES256_DESCRIPTION"));
        // Only AES256 is offered, and the singleton list throws on add or remove.
        return Collections.singletonList(algoForSSEC);
    }

}
