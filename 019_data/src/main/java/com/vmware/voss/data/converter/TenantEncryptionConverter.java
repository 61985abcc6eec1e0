/*
 * Static helpers copy a tenant's encryption setting between the TenantEncryptionConfig model and
 * the persisted TenantEncryptionInfo record. Tenant id and encryption type always copy. The SSE-C
 * algorithm, key and key MD5 copy only when the type is SSE_C, so for any other type, or a null
 * type, those fields stay unset on the result.
 */
package com.vmware.voss.data.converter;

import com.vmware.voss.data.model.TenantEncryptionInfo;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.TenantEncryptionConfig;

public class TenantEncryptionConverter {
    private TenantEncryptionConverter() {}

    public static TenantEncryptionConfig fromPO(TenantEncryptionInfo info) {
        TenantEncryptionConfig config = new TenantEncryptionConfig();
        config.setTenantId(info.getTenantId());
        config.setType(info.getSseType());
        if (EncryptionConfig.SSEType.SSE_C == info.getSseType()) {
            config.setSseCAlgorithm(info.getSseCAlg());
            config.setSseCKey(info.getSseCKey());
            config.setSseCKeyMd5(info.getSseCKeyMd5());
        }
        return config;
    }

    public static TenantEncryptionInfo toPO(TenantEncryptionConfig config) {
        TenantEncryptionInfo info = new TenantEncryptionInfo();
        info.setTenantId(config.getTenantId());
        info.setSseType(config.getType());
        // The type was copied on the line above, so this tests the incoming config's type.
        if (EncryptionConfig.SSEType.SSE_C == info.getSseType()) {
            info.setSseCAlg(config.getSseCAlgorithm());
            info.setSseCKey(config.getSseCKey());
            info.setSseCKeyMd5(config.getSseCKeyMd5());
        }
        return info;
    }
}
