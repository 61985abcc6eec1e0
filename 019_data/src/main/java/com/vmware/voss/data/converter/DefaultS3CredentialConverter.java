/*
 * Maps the S3Credential model to the persisted UserKeyInfo record and back. Core fields copy
 * directly; last update time, region and the deleted flag travel in the credential's extension map
 * on the model side and in typed fields on the stored side. When one of these values is absent,
 * each direction fills in a default: the current time, the region from AppEnv, and false for
 * deleted.
 */
package com.vmware.voss.data.converter;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.model.S3Credential;

import java.util.Date;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = S3CredentialConverter.class)
public class DefaultS3CredentialConverter implements S3CredentialConverter {

    @Autowired
    AppEnv appEnv;

    @Override
    public UserKeyInfo toPO(S3Credential credential, String platformName, String storageTenantId) {
        UserKeyInfo keyInfo = new UserKeyInfo();
        keyInfo.setType(credential.getType());
        keyInfo.setId(credential.getAccessKey());
        keyInfo.setPlatform(platformName);
        keyInfo.setOwner(credential.getOwner());
        keyInfo.setOwnerId(credential.getOwnerId());
        keyInfo.setStorageTenantId(storageTenantId);
        keyInfo.setStorageUserId(credential.getStorageUserId());
        keyInfo.setAppName(credential.getAppName());

        // A present last_update entry must be a Long of epoch milliseconds, or the cast fails;
        // without one, the record is stamped with the current time.
        if (credential.getExtension().containsKey("last_update")) {
            keyInfo.withLastUpdate(new Date((Long) credential.getExtension().get("last_update")));
        } else {
            keyInfo.withLastUpdate(new Date());
        }

        if (credential.getExtension().containsKey("region")) {
            keyInfo.withSourceRegion((String) credential.getExtension().get("region"));
        } else {
            keyInfo.withSourceRegion(appEnv.getRegion());
        }

        // A missing deleted entry counts as false.
        keyInfo.withDeleted((Boolean) credential.getExtension().getOrDefault("deleted", false));

        // Null or empty bucket lists are not copied, leaving the record's own value in place.
        if (CollectionUtils.isNotEmpty(credential.getAllowedBuckets())) {
            keyInfo.setAllowedBuckets(credential.getAllowedBuckets());
        }

        keyInfo.setLastAccessDate(credential.getLastAccessDate());
        keyInfo.setCreatedDate(credential.getCreatedDate());
        keyInfo.setImmutable(credential.isImmutable());
        return keyInfo;
    }

    @Override
    public S3Credential fromPO(UserKeyInfo keyInfo, String platformName) {
        S3Credential s3Credential = new S3Credential();
        s3Credential.setType(keyInfo.getType());
        s3Credential.setAccessKey(keyInfo.getId());
        s3Credential.setAppName(keyInfo.getAppName());
        s3Credential.setAllowedBuckets(keyInfo.getAllowedBuckets());
        s3Credential.setLastAccessDate(keyInfo.getLastAccessDate());
        // Keys read back from storage are always marked active.
        s3Credential.setActive(Boolean.TRUE);
        s3Credential.setOwner(keyInfo.getOwner());
        s3Credential.setOwnerId(keyInfo.getOwnerId());
        s3Credential.setImmutable(keyInfo.isImmutable());
        // Both tenant fields take the stored tenant id.
        s3Credential.setTenantId(keyInfo.getStorageTenantId());
        s3Credential.setStorageTenantId(keyInfo.getStorageTenantId());
        s3Credential.setCreatedDate(keyInfo.getCreatedDate());
        // A null last update becomes the current time, stored here as a Date.
        s3Credential.getExtension().put("last_update",
                keyInfo.getLastUpdate() != null ? keyInfo.getLastUpdate() : new Date());
        // A null or blank source region falls back to the region from AppEnv.
        s3Credential.getExtension().put("region",
                StringUtils.isNotBlank(keyInfo.getSourceRegion()) ? keyInfo.getSourceRegion() : appEnv.getRegion());
        s3Credential.getExtension().put("deleted", keyInfo.isDeleted());
        return s3Credential;
    }
}
