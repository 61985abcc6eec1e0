/*
 * Adjusts the base S3 credential conversion for ECS: while the IAM user strategy is active, secret
 * keys are encrypted on the way into the stored UserKeyInfo and decrypted on the way out;
 * otherwise the base class result is returned unchanged.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.converter.DefaultS3CredentialConverter;
import com.vmware.voss.data.converter.S3CredentialConverter;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.util.DBCryptoFactory;
import com.vmware.voss.util.EcsCommonUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(
    platforms = {PlatformType.ECS},
    type = S3CredentialConverter.class)
public class EcsS3CredentialConverter extends DefaultS3CredentialConverter {
  @Override
  public UserKeyInfo toPO(
      S3Credential credential, String platformName, String storageTenantId) {
    UserKeyInfo keyInfo = super.toPO(credential, platformName, storageTenantId);
    // The strategy is checked on each call, so a key is read back according to the strategy in
    // force at read time, not the one in force when it was stored; blank keys are left as the base
    // class set them.
    if (EcsCommonUtil.isIamUserStrategy() && StringUtils.isNotBlank(credential.getSecretKey())) {
      String encrypted = DBCryptoFactory.newInstance().encrypt(credential.getSecretKey());
      keyInfo.setSecretKey(encrypted);
    }
    return keyInfo;
  }

  @Override
  public S3Credential fromPO(UserKeyInfo userKeyInfo, String platformName) {
    S3Credential s3Credential = super.fromPO(userKeyInfo, platformName);
    if (EcsCommonUtil.isIamUserStrategy() && StringUtils.isNotBlank(userKeyInfo.getSecretKey())) {
      String secretKey = userKeyInfo.getSecretKeyWithDecryption();
      s3Credential.setSecretKey(secretKey);
    }
    return s3Credential;
  }
}
