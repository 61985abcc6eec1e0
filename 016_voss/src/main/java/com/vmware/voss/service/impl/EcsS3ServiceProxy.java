/*
 * Restricts the S3 proxy on ECS. Bucket encryption and logging calls throw NotImplementedException
 * whatever the strategy. Object lock, retention and legal hold calls pass through to the base
 * proxy with their arguments unchanged only when the IAM user strategy is on, and throw
 * NotImplementedException otherwise.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.s3.BucketLoggingStatus;
import com.vmware.voss.model.s3.LegalHold;
import com.vmware.voss.model.s3.ObjectLockConfiguration;
import com.vmware.voss.model.s3.Retention;
import com.vmware.voss.model.s3.SSEConfiguration;
import com.vmware.voss.util.EcsCommonUtil;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = S3ServiceProxy.class)
public class EcsS3ServiceProxy extends S3ServiceProxy {

    /**
     * Both get and set of bucket encryption throw before touching the bucket, so callers must
     * handle NotImplementedException rather than expect an empty configuration.
     */
    public SSEConfiguration getBucketEncryption(String bucketName, boolean jsonResponseType) {
        throw new NotImplementedException();
    }

    public void setBucketEncryption(String bucketName, SSEConfiguration conf) {
        throw new NotImplementedException();
    }

    public BucketLoggingStatus getBucketLogging(String bucketName) {
        throw new NotImplementedException();
    }

    /**
     * The setLogDelivery flag has no effect, since the call throws unconditionally, like
     * getBucketLogging.
     */
    public void setBucketLogging(String bucketName, BucketLoggingStatus conf, boolean setLogDelivery) {
        throw new NotImplementedException();
    }

    @Override
    public boolean setObjectLockConfiguration(
            String bucketName,
            boolean isRequesterPays,
            String token,
            ObjectLockConfiguration config
    ) {
        // The strategy check runs on each call. When it returns false, NotImplementedException is
        // thrown and super is never reached.
        if (EcsCommonUtil.isIamUserStrategy()) {
            return super.setObjectLockConfiguration(bucketName, isRequesterPays, token, config);
        }

        throw new NotImplementedException();
    }

    @Override
    public ObjectLockConfiguration getObjectLockConfiguration(String bucketName) {
        if (EcsCommonUtil.isIamUserStrategy()) {
            return super.getObjectLockConfiguration(bucketName);
        }

        throw new NotImplementedException();
    }

    @Override
    public boolean setObjectRetention(
            String bucketName,
            String objectKey,
            String versionId,
            boolean isRequesterPays,
            boolean bypassGovernanceRetention,
            Retention config
    ) {
        // When IAM is on, the base boolean result is returned as is. The governance bypass flag
        // and version id are forwarded with no ECS-side checks.
        if (EcsCommonUtil.isIamUserStrategy()) {
            return super.setObjectRetention(bucketName, objectKey, versionId, isRequesterPays, bypassGovernanceRetention, config);
        }

        throw new NotImplementedException();
    }

    @Override
    public Retention getObjectRetention(String bucketName, String objectKey, String versionId, boolean isRequesterPays) {
        if (EcsCommonUtil.isIamUserStrategy()) {
            return super.getObjectRetention(bucketName, objectKey, versionId, isRequesterPays);
        }
        throw new NotImplementedException();
    }

    @Override
    public boolean setObjectLegalHold(
            String bucketName,
            String objectKey,
            String versionId,
            boolean isRequesterPays,
            LegalHold config
    ) {
        // Legal hold uses the same gate as retention and object lock, for both the set here and
        // the get below.
        if (EcsCommonUtil.isIamUserStrategy()) {
            return super.setObjectLegalHold(bucketName, objectKey, versionId, isRequesterPays, config);
        }

        throw new NotImplementedException();
    }

    @Override
    public LegalHold getObjectLegalHold(String bucketName, String objectKey, String versionId, boolean isRequesterPays) {
        if (EcsCommonUtil.isIamUserStrategy()) {
            return super.getObjectLegalHold(bucketName, objectKey, versionId, isRequesterPays);
        }
        throw new NotImplementedException();
    }

}
