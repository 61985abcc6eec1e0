/*
 * Computes AWS Signature Version 4 values for a chunked upload: a seed signature for the request
 * itself and an HMAC-SHA256 signature for each chunk. The constructor builds the signing context
 * from the servlet request and derives the signing key once; every later call reuses both. Each
 * chunk signature embeds the previous one, so the signatures form a chain that starts from
 * calculateSeedSignature.
 */
package com.vmware.voss.security;

import com.vmware.voss.util.Crypto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signer for chunked S3 uploads: computes the seed signature and per-chunk signatures.
 */
public class ChunkedUploadRequestSigner extends S3SigV4Signer {
    private static final Logger logger = LoggerFactory.getLogger(ChunkedUploadRequestSigner.class);

    // Chunking parameters
    private static final String CHUNK_STRING_TO_SIGN_PREFIX = "AWS4-HMAC-SHA256-PAYLOAD";
    private static final String NEW_LINE = "\n";

    private S3RequestSigningContext context;
    /**
     * Derived once in the constructor from the context, so signing chunks does not derive the key
     * again.
     */
    private byte[] signingKey;

    public ChunkedUploadRequestSigner(HttpServletRequest request, SecretProvider secretProvider) {
        this.context = new S3RequestSigningContext(request, secretProvider, 0);
        signingKey = generateSigningKey(this.context);
    }

    public String calculateSeedSignature() {
        return calculateSignature(this.context);
    }

    /**
     * The string to sign is the payload prefix, request timestamp, credential scope, previous
     * signature, SHA-256 of an empty string and hex SHA-256 of this chunk, joined by newlines. It
     * is HMAC-signed with the cached key and hex-encoded, so an empty chunk still gets a
     * signature.
     */
    public String calculateChunkSignature(String previousChunkSignature, byte[] chunkData) {
        // String to sign for chunking adds chunk data
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append(CHUNK_STRING_TO_SIGN_PREFIX)
                .append(NEW_LINE)
                .append(context.getTimestamp())
                .append(NEW_LINE)
                .append(String.format("%s/%s/%s/aws4_request", context.getDate(),
                        context.getRegion(),
                        context.getServiceName()))
                .append(NEW_LINE)
                .append(previousChunkSignature)
                .append(NEW_LINE)
                .append(Hex.encodeHexString(Crypto.hashBySHA256("")))
                .append(NEW_LINE)
                .append(DigestUtils.sha256Hex(chunkData));
        if (logger.isDebugEnabled()) {
            logger.debug("ChunkStringToSign: {}", stringToSign);
        }

        return Hex.encodeHexString(Crypto.hashByHmacSHA256(stringToSign.toString(), signingKey));
    }
}
