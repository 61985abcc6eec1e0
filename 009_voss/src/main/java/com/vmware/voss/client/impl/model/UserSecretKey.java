/*
 * Binds a user's secret key and its creation and expiry timestamps from JSON. It also builds
 * S3Credential objects, either from a key or from separate strings. Both conversions parse the
 * creation timestamp through timestampToDate, which reads the text as GMT using the pattern
 * yyyy-MM-dd HH:mm:ss.SSS.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.util.DateTimeHelper;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.security.authentication.AuthenticationServiceException;

public class UserSecretKey {
   @JsonProperty("secret_key")
   private String secretKey;
   @JsonProperty("key_timestamp")
   private String keyTimestamp;
   @JsonProperty("key_expiry_timestamp")
   private String keyExpiryTimestamp;

   public String getSecretKey() {
      return this.secretKey;
   }

   public void setSecretKey(final String secretKey) {
      this.secretKey = secretKey;
   }

   public String getKeyTimestamp() {
      return this.keyTimestamp;
   }

   public void setKeyTimestamp(final String keyTimestamp) {
      this.keyTimestamp = keyTimestamp;
   }

   public String getKeyExpiryTimestamp() {
      return this.keyExpiryTimestamp;
   }

   public void setKeyExpiryTimestamp(final String keyExpiryTimestamp) {
      this.keyExpiryTimestamp = keyExpiryTimestamp;
   }

   /**
    * Converts the string time "timestamp" to java.util.Date.
    *
    * @param timestamp
    *           time in the format yyyy-MM-dd HH:mm:ss.SSS, GMT
    * @return Date object representing "timestamp", or null if it is empty
    */
   public static Date timestampToDate(final String timestamp) {
      // Null and empty input both return null, which leaves the credential's dates null.
      if (Strings.isNullOrEmpty(timestamp)) {
         return null;
      }
      // Fixing the zone to GMT makes the same text give the same instant, whatever the JVM's
      // default zone is.
      DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(DateTimeHelper.GMT);
      try {
         return formatter.parseDateTime(timestamp).toDate();
      } catch (IllegalArgumentException ex) {
         // Joda reports text that does not match the pattern with IllegalArgumentException, which
         // is rethrown here as an authentication failure carrying the bad text.
         throw new AuthenticationServiceException("Invalid time format: " + timestamp);
      }
   }

   public static S3Credential toS3Credential(final UserSecretKey key, final String accessKey, final boolean immutable,
         final boolean legacy) {
      // A null key or an empty access key gives null rather than a partly filled credential.
      if (key == null || Strings.isNullOrEmpty(accessKey)) {
         return null;
      }

      S3Credential s3Credential = new S3Credential();
      s3Credential.setType(S3Credential.S3CredentialType.USER);
      s3Credential.setAccessKey(accessKey);
      s3Credential.setSecretKey(key.secretKey);
      // The creation and last access dates come from the same key timestamp, so they are equal;
      // the expiry timestamp is not read.
      s3Credential.setCreatedDate(timestampToDate(key.keyTimestamp));
      s3Credential.setLastAccessDate(timestampToDate(key.keyTimestamp));
      s3Credential.setImmutable(immutable);
      // The legacy flag is stored in the extension map under the key "legacy".
      s3Credential.getExtension().put("legacy", legacy);

      return s3Credential;
   }

   public static S3Credential toS3Credential(final String accessKey, final String secretKey, final String keyTimestamp,
         final boolean legacy) {
      // This overload needs no UserSecretKey and does no null check. The access key and secret key
      // are set as given, and the immutable flag is not set here.
      S3Credential s3Credential = new S3Credential();
      s3Credential.setType(S3Credential.S3CredentialType.USER);
      s3Credential.setAccessKey(accessKey);
      s3Credential.setSecretKey(secretKey);
      s3Credential.setCreatedDate(timestampToDate(keyTimestamp));
      s3Credential.setLastAccessDate(timestampToDate(keyTimestamp));
      // Keys built here are marked active.
      s3Credential.setActive(Boolean.TRUE);
      s3Credential.getExtension().put("legacy", legacy);

      return s3Credential;
   }

}
