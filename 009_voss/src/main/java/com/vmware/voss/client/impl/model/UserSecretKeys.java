/*
 * Models a user's two secret-key slots as read from JSON with snake_case names. Each slot has a
 * key, an existence flag, a creation timestamp and an expiry timestamp. toS3Credentials turns the
 * filled slots into S3Credential objects, slot 1 first.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.S3Credential;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.util.Strings;

public class UserSecretKeys {

    @JsonProperty("secret_key_1")
    private String secretKey1;

    @JsonProperty("secret_key_1_exist")
    private boolean secretKey1Exist;

    @JsonProperty("key_timestamp_1")
    private String keyTimestamp1;

    @JsonProperty("key_expiry_timestamp_1")
    private String keyExpiryTimestamp1;

    @JsonProperty("secret_key_2")
    private String secretKey2;

    @JsonProperty("secret_key_2_exist")
    private boolean secretKey2Exist;

    @JsonProperty("key_timestamp_2")
    private String keyTimestamp2;

    @JsonProperty("key_expiry_timestamp_2")
    private String keyExpiryTimestamp2;

    public String getSecretKey1() {
        return secretKey1;
    }

    public void setSecretKey1(final String secretKey1) {
        this.secretKey1 = secretKey1;
    }

    public boolean isSecretKey1Exist() {
        return secretKey1Exist;
    }

    public void setSecretKey1Exist(final boolean secretKey1Exist) {
        this.secretKey1Exist = secretKey1Exist;
    }

    public String getKeyTimestamp1() {
        return keyTimestamp1;
    }

    public void setKeyTimestamp1(final String keyTimestamp1) {
        this.keyTimestamp1 = keyTimestamp1;
    }

    public String getKeyExpiryTimestamp1() {
        return keyExpiryTimestamp1;
    }

    public void setKeyExpiryTimestamp1(final String keyExpiryTimestamp1) {
        this.keyExpiryTimestamp1 = keyExpiryTimestamp1;
    }

    public String getSecretKey2() {
        return secretKey2;
    }

    public void setSecretKey2(final String secretKey2) {
        this.secretKey2 = secretKey2;
    }

    public boolean isSecretKey2Exist() {
        return secretKey2Exist;
    }

    public void setSecretKey2Exist(final boolean secretKey2Exist) {
        this.secretKey2Exist = secretKey2Exist;
    }

    public String getKeyTimestamp2() {
        return keyTimestamp2;
    }

    public void setKeyTimestamp2(final String keyTimestamp2) {
        this.keyTimestamp2 = keyTimestamp2;
    }

    public String getKeyExpiryTimestamp2() {
        return keyExpiryTimestamp2;
    }

    public void setKeyExpiryTimestamp2(final String keyExpiryTimestamp2) {
        this.keyExpiryTimestamp2 = keyExpiryTimestamp2;
    }

    /**
     * A null input gives Collections.emptyList(), which cannot be modified, while any other input
     * gives a new ArrayList. Callers should not add to the result without knowing which case they
     * got. Only the user name, key, creation timestamp and legacy flag reach
     * UserSecretKey.toS3Credential, so expiry timestamps are not passed on.
     */
    public static List<S3Credential> toS3Credentials(UserSecretKeys keys, String userName, boolean legacy) {
        if (keys == null) {
            return Collections.emptyList();
        }
        List<S3Credential> s3Credentials = new ArrayList<>();
        // A key that is null, empty or only whitespace counts as absent here, and the exist flags
        // are not checked. For example, secretKey1 "k1" and secretKey2 "  " give a list with one
        // credential built from keyTimestamp1.
        if (Strings.isNotBlank(keys.secretKey1)) {
            S3Credential credential1 = UserSecretKey.toS3Credential(userName, keys.secretKey1, keys.keyTimestamp1, legacy);
            s3Credentials.add(credential1);
        }
        if (Strings.isNotBlank(keys.secretKey2)) {
            // Slot 2 always uses its own keyTimestamp2, never slot 1's timestamp, even when slot 1
            // was skipped.
            S3Credential credential2 = UserSecretKey.toS3Credential(userName, keys.secretKey2, keys.keyTimestamp2, legacy);
            s3Credentials.add(credential2);
        }
        return s3Credentials;
    }
}
