/*
 * Registers the default S3 credential converter, unchanged, as the converter bean used when the
 * platform is OSIS.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.converter.DefaultS3CredentialConverter;
import com.vmware.voss.data.converter.S3CredentialConverter;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = S3CredentialConverter.class)
public class OsisS3CredentialConverter
    extends DefaultS3CredentialConverter {
}
