/*
 * Spring component, active only on the Amazon platform, that wraps the default S3 credential
 * conversion. The parent maps every field first, and this class then overwrites only the secret
 * key: it passes the key through the DBCryptoFactory encryptor on the way into the stored
 * UserKeyInfo, and reads it back through the record's decrypting accessor on the way out.
 */
package com.vmware.voss.client.data.converter;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.converter.DefaultS3CredentialConverter;
import com.vmware.voss.data.converter.S3CredentialConverter;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.util.DBCryptoFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(type = S3CredentialConverter.class, platforms = PlatformType.AMAZON)
public class AmazonS3CredentialConverter extends DefaultS3CredentialConverter {

    @Override
    public UserKeyInfo toPO(S3Credential s3Credential, String platformName, String storageTenantId) {
        UserKeyInfo userKeyInfo = super.toPO(s3Credential, platformName, storageTenantId);
        // A blank secret key skips encryption and leaves whatever value the parent mapped.
        if (StringUtils.isNotBlank(s3Credential.getSecretKey())) {
            String encryptKey = DBCryptoFactory.newInstance().encrypt(s3Credential.getSecretKey());
            userKeyInfo.setSecretKey(encryptKey);
        }
        return userKeyInfo;
    }

    @Override
    public S3Credential fromPO(UserKeyInfo userKeyInfo, String platformName) {
        S3Credential s3Credential = super.fromPO(userKeyInfo, platformName);
        // A blank stored key leaves the parent's value in place instead of attempting decryption.
        if (StringUtils.isNotBlank(userKeyInfo.getSecretKey())) {
            String secretKey = userKeyInfo.getSecretKeyWithDecryption();
            s3Credential.setSecretKey(secretKey);
        }
        return s3Credential;
    }
}
