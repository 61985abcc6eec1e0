/*
 * Reads the signing fields of a browser-style POST upload from its multipart form: the encoded
 * policy, the X-Amz-Signature value and the x-amz-credential string. The constructor parses
 * everything at once and keeps the parts in final fields. Only the key info is fetched later, from
 * S3SecretProvider, on its first request.
 */
package com.vmware.voss.security;

import com.vmware.voss.service.impl.S3RequestUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

public class PostRequestSigningContext {

    private static final String SLASH = "/";
    private static final String X_AMZ_CREDENTIAL = "x-amz-credential";

    private final S3SecretProvider s3SecretKeyProvider;
    private final String encodedSecurityPolicy;
    private final String signature;

    private final String accessKey;

    private final String dateString;

    private final String region;

    private final String serviceName;

    private S3KeyInfo key;

    public PostRequestSigningContext(HttpServletRequest request, S3SecretProvider s3SecretKeyProvider) {
        StandardMultipartHttpServletRequest multipartRequest;
        try {
            multipartRequest = new StandardMultipartHttpServletRequest(request);
        } catch (MultipartException ex) {
            // A parse failure surfaces as an authentication error, without the MultipartException
            // attached as cause.
            throw new AuthenticationServiceException("Could not parse multipart request for authentication.");
        }
        this.s3SecretKeyProvider = s3SecretKeyProvider;

        encodedSecurityPolicy =  S3RequestUtils.getFormFieldValue(multipartRequest, "policy");
        signature = S3RequestUtils.getFormFieldValue(multipartRequest, "X-Amz-Signature");

        String credential = S3RequestUtils.getFormFieldValue(multipartRequest, X_AMZ_CREDENTIAL);
        // The credential is access key, date, region, service and a terminator, separated by
        // slashes. For 'KEY/DAY/REGION/s3/aws4_request' the four fields get KEY, DAY, REGION and
        // s3. Missing segments become empty strings, and anything after the fourth is ignored.
        String[] segments = credential.split(SLASH);
        accessKey = segments.length != 0 ? segments[0] : "";
        dateString = segments.length > 1 ? segments[1] : "";
        region = segments.length > 2 ? segments[2] : "";
        serviceName = segments.length > 3 ? segments[3] : "";
    }

    public String getEncodedSecurityPolicy() {
        return encodedSecurityPolicy;
    }

    public String getSignature() {
        return signature;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getDateString() {
        return dateString;
    }

    public String getRegion() {
        return region;
    }

    public String getServiceName() {
        return serviceName;
    }

    public S3KeyInfo getKeyInfo() {
        // Looked up once and reused; a null result is not remembered, so the provider is asked
        // again on the next call.
        if (key == null) {
            key = s3SecretKeyProvider.getKeyInfo(getAccessKey());
        }
        return key;
    }
}
