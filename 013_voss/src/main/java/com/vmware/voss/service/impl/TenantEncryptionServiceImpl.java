/*
 * Reads and saves each tenant's server-side encryption settings. getConfig returns the stored
 * settings, or an unsaved default of type NONE when the tenant has none. setConfig rejects bad
 * input in a fixed order: it first checks SSE-C against the S3 endpoint scheme, then the type,
 * then the SSE-C parameters, then the key format. After that it fills in an MD5 of the key, saves
 * the record and returns it.
 */
package com.vmware.voss.service.impl;

import com.google.common.base.Strings;
import com.vmware.voss.constant.Schemes;
import com.vmware.voss.data.converter.TenantEncryptionConverter;
import com.vmware.voss.data.model.TenantEncryptionInfo;
import com.vmware.voss.data.repository.TenantEncryptionInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.TenantEncryptionConfig;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TenantEncryptionService;
import com.vmware.voss.util.Base64StringHelper;
import com.vmware.voss.util.Crypto;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantEncryptionServiceImpl extends ServiceBase implements TenantEncryptionService {

   private static final Logger logger = LoggerFactory.getLogger(TenantEncryptionServiceImpl.class);

   @Autowired
   TenantEncryptionInfoRepository tenantEncryptionRepository;

   @Override
   public TenantEncryptionConfig getConfig(final String tenantId) {
      final TenantEncryptionInfo info = tenantEncryptionRepository.findByTenantId(tenantId);
      // A missing record is not written here, so reading never creates stored settings.
      return info != null
            ? TenantEncryptionConverter.fromPO(info)
            : initConfig(tenantId);
   }

   @Override
   public TenantEncryptionConfig setConfig(final String tenantId, TenantEncryptionConfig config) {
      final String ep = appEnv.getS3Endpoint();
      // When no S3 endpoint is configured, the HTTPS requirement is skipped entirely.
      if (StringUtils.isNotBlank(ep)) {
         logger.debug("S3 Endpoint: {}", ep);
         if (!Schemes.isHttps(ep) && EncryptionConfig.SSEType.SSE_C == config.getType()) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_SSE_REQUIRES_HTTPS");
         }
      }
      // A null type and SSE_KMS are both rejected; NONE and SSE-C pass on.
      if (config.getType() == null || EncryptionConfig.SSEType.SSE_KMS == config.getType()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_BAD_SSE_TYPE", config.getType());
      }
      // SSE-C needs both an algorithm and a key; either one empty fails.
      if (EncryptionConfig.SSEType.SSE_C == config.getType() &&
            (Strings.isNullOrEmpty(config.getSseCAlgorithm()) || Strings.isNullOrEmpty(config.getSseCKey()))) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_MISSING_PARAMETER_IN_SSE_C_SETTING");
      }
      // The tenant id from the argument overrides any tenant id in the request body.
      config.setTenantId(tenantId);
      final String sseCKey = config.getSseCKey();
      // The key is validated and hashed whenever it is non-blank, whatever the type.
      if (StringUtils.isNotBlank(sseCKey)) {
         if (!Base64StringHelper.isValidSseCKey(sseCKey)) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_SSE_INVALID_KEY");
         }
         // The Base64 key is decoded to raw bytes, MD5-hashed, and the digest is Base64-encoded
         // again for storage with the key.
         final String calculatedMD5 = new String(Base64.encodeBase64(Crypto.md5(Base64.decodeBase64(sseCKey))));
         config.setSseCKeyMd5(calculatedMD5);
      }
      final TenantEncryptionInfo info = TenantEncryptionConverter.toPO(config);
      tenantEncryptionRepository.save(info);
      // The result is converted back from the saved record rather than returning the input object.
      return TenantEncryptionConverter.fromPO(info);
   }

   private TenantEncryptionConfig initConfig(final String tenantId) {
      final TenantEncryptionConfig config = new TenantEncryptionConfig();
      config.setType(EncryptionConfig.SSEType.NONE);
      config.setTenantId(tenantId);
      return config;
   }
}
