/*
 * Computes an AWS Signature Version 4 signature for a browser POST policy. calculateSignature
 * first checks the date. It then derives a signing key from the secret key through a chain of
 * HMAC-SHA256 steps over date, region and service. Finally it HMACs the encoded policy with that
 * key and returns the result as lowercase hex. The fields are constants, so one instance can serve
 * concurrent requests.
 */
package com.vmware.voss.security;

import com.vmware.voss.util.Crypto;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Component;

@Component
public class S3SigV4PostRequestSigner {

	private static Logger logger = LoggerFactory.getLogger(S3SigV4PostRequestSigner.class);

	private final String AWS4_TERMINATOR = "aws4_request";
	private final String AWS_SIGNATURE_PREFIX = "AWS4";

	public S3SigV4PostRequestSigner() {}

	/**
	 * Computes the signature of POST policy.
	 * @param context the signing context
	 * @return the hex-encoded signature
	 */
	public String calculateSignature(PostRequestSigningContext context) {
		String region = context.getRegion();
		String dateString = context.getDateString();
		// A blank date is rejected before any key work; region and service name are not checked
		// here.
		if (StringUtils.isBlank(dateString)) {
			throw new AuthenticationServiceException("Missing date info in credential segment.");
		}
		// The encoded policy is signed as it is, with no canonicalisation.
		String stringToSign = context.getEncodedSecurityPolicy();

		// derive the signing key
		byte[] signingKey = generateSigningKey(context, region, dateString);

		// sign the encoded policy with the signing key
		String result =  Hex.encodeHexString(Crypto.hashByHmacSHA256(stringToSign, signingKey));
		logger.debug("Signature V4 auth - Signature: {}", result);
		return result;
	}

	private byte[] generateSigningKey(PostRequestSigningContext context, String region, String dateString) {
		String secretKey = context.getKeyInfo().getSecretKey();
		if (StringUtils.isBlank(secretKey)) {
			throw new AuthenticationServiceException("Missing authorization token in Authorization header.");
		}
		// Each HMAC output becomes the key of the next step, in a fixed order: "AWS4" plus the
		// secret, then date, region, service and the terminator. Changing the order or any input
		// yields a different key, and no signature will match.
		byte[] kSecret = (AWS_SIGNATURE_PREFIX + secretKey).getBytes(StandardCharsets.UTF_8);
        byte[] kDate = Crypto.hashByHmacSHA256(dateString, kSecret);
        byte[] kRegion = Crypto.hashByHmacSHA256(region, kDate);
        byte[] kService = Crypto.hashByHmacSHA256(context.getServiceName(), kRegion);
        return Crypto.hashByHmacSHA256(AWS4_TERMINATOR, kService);
	}
}
