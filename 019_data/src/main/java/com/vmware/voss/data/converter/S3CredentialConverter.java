/*
 * Converts between the S3Credential model and the persisted UserKeyInfo record in both directions,
 * given platform context.
 */
package com.vmware.voss.data.converter;

import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.model.S3Credential;

public interface S3CredentialConverter {
    UserKeyInfo toPO(S3Credential credential, String platformName, String storageTenantId);
    S3Credential fromPO(UserKeyInfo keyInfo, String defaultPlatformName);
}
