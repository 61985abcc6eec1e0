/*
 * Builds HTTP headers for a signed S3 request in the AWS Signature Version 4 style. build strips
 * the scheme from the endpoint to get the host; createAWSAuthTokenHeaders assembles Host, body
 * hash, timestamp and any extra headers; calculateAuthHeader signs them through
 * S3RequestSigningContext and S3SigV4Signer. The Authorization value is computed in two passes:
 * first a placeholder with an empty signature, so the context can read the signed header list and
 * credential from it, then the real value with the computed signature. Content-Type and Accept are
 * added after signing and are not in the signed list.
 */
package com.vmware.voss.security;

import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.DateTimeHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.util.Strings;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.http.HttpHeaders;

public class S3AuthHeaderBuilder {

    private S3SignatureInfo s3SignatureInfo;
    private SecretProvider secretProvider;
    private S3SigV4Signer s3SigV4Signer;
    private Map<String, String> customerHeaders;

    public S3AuthHeaderBuilder(
            S3SignatureInfo s3SignatureInfo,
            SecretProvider secretProvider,
            S3SigV4Signer s3SigV4Signer,
            Map<String, String> customerHeaders) {
        this.s3SignatureInfo = s3SignatureInfo;
        this.secretProvider = secretProvider;
        this.s3SigV4Signer = s3SigV4Signer;
        this.customerHeaders = customerHeaders;
    }

    public HttpHeaders build() {
        // eliminate the http or https
        String host = s3SignatureInfo.getEndpoint().replace("https://", "").replace("http://", "");
        HttpHeaders header = createAWSAuthTokenHeaders(host);
        header.add("Content-Type", "application/xml");
        header.add("Accept", "application/json");
        return header;
    }

    protected HttpHeaders createAWSAuthTokenHeaders(String host) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Host", host);

        // x-amz-content-sha256
        byte[] bytes = Crypto.hashBySHA256(s3SignatureInfo.getRequestBody());
        String contentSHA256 = new String(Hex.encodeHex(bytes));
        headerMap.put("x-amz-content-sha256", contentSHA256);

        // Timestamp in the compact yyyyMMdd'T'HHmmss'Z' form, printed in GMT whatever the server
        // zone.
        String date = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'")
                .withZone(DateTimeHelper.GMT)
                .print(new DateTime());
        headerMap.put("X-Amz-Date", date);

        // Extra headers are merged last, so one with the same exact key replaces Host, the hash or
        // the date.
        if (customerHeaders != null) {
            headerMap.putAll(customerHeaders);
        }

        String authHeader = calculateAuthHeader(headerMap);

        // Authorization
        headerMap.put("Authorization", authHeader);

        return toHttpHeaders(headerMap);

    }

    private HttpHeaders toHttpHeaders(Map<String, String> headerMap) {
        HttpHeaders headers = new HttpHeaders();

        headerMap.entrySet().forEach(entry -> {
            headers.add(entry.getKey(), entry.getValue());
        });

        return headers;
    }

    private String calculateAuthHeader(Map<String, String> headerMap) {
        // Works on a copy so the placeholder Authorization never reaches the map that becomes the
        // real headers.
        Map<String, String> headers = new HashMap<>(headerMap);

        S3RequestSigningContext context = new S3RequestSigningContext(s3SignatureInfo.getMethod().name(),
                s3SignatureInfo.getUri(),
                headers,
                s3SignatureInfo.getParameterMap(),
                s3SignatureInfo.getRegion(),
                secretProvider);

        // The credential-scope date is taken from the context built over these headers.
        String date = context.getDate();

        // construct a placeholder for the final auth header
        String authHeader = constructAuthHeader(date, headers.keySet(), "");
        // The placeholder lists the same headers as the final value, since Authorization is
        // filtered out of the signed list, so the signer sees the final SignedHeaders.
        headers.put("Authorization", authHeader);

        // Now the signature will be calculated.
        context = new S3RequestSigningContext(s3SignatureInfo.getMethod().name(),
                s3SignatureInfo.getUri(),
                headers,
                s3SignatureInfo.getParameterMap(),
                s3SignatureInfo.getRegion(),
                secretProvider);
        String signature = s3SigV4Signer.calculateSignature(context);

        return constructAuthHeader(date, headers.keySet(), signature);
    }

    private String constructAuthHeader(String date, Collection<String> headerNames, String signature) {
        // Names are lowercased, sorted and joined with semicolons, with Authorization left out,
        // e.g. Host, X-Amz-Date and x-amz-content-sha256 give
        // host;x-amz-content-sha256;x-amz-date.
        List<String> headers = headerNames.stream()
                .filter(name -> !name.equalsIgnoreCase("Authorization"))
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        Collections.sort(headers);
        String headerString = Strings.join(headers, ';');

        // Segments are comma-separated in the order S3RequestSigningContext parses them, with
        // Signature last so it runs to the end of the value.
        return "AWS4-HMAC-SHA256"
                + " Credential="
                + s3SignatureInfo.getAccessKey()
                + "/"
                + date
                + "/"
                + s3SignatureInfo.getRegion()
                + "/s3/aws4_request,"
                + "SignedHeaders="
                + headerString
                + ",Signature="
                + signature;
    }
}
