/*
 * Builds and parses Ceph-style identifiers and slash-joined storage paths. Tenant ids are escaped
 * with underscore codes from tenantEncoding, and decodeCephTenant reverses them with the same
 * table. User ids take the form "<encoded tenant>$<encoded user>", where the user part escapes
 * only "$". The bucket, object and folder helpers are plain string slicing and expect the
 * separators to be present.
 */
package com.vmware.voss.util;

import com.google.common.base.Strings;
import com.vmware.voss.model.internal.StorageUserCredential;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * ceph tenant: tenant-id
 * ceph user: tenant-id$user-id
 *
 */
public class StorageClientHelper {

  public static final String PATH_SEPARATOR = "/";

  public static final String USER_SEPARATOR = "$";

  public static final String TENANT_ADMIN_PREFIX = "admin";

  /**
   * Keys are regexes for replaceAll and values are the codes. Insertion order matters: "_" must be
   * escaped first, or the underscores in codes written by later entries would be escaped again.
   */
  private static Map<String, String> tenantEncoding = new LinkedHashMap<>(4);

  private static Map<String, String> userEncoding = new LinkedHashMap<>(1);

  static {
    tenantEncoding.put("_",  "_u_");
    tenantEncoding.put("\\.",  "_d_");
    tenantEncoding.put("\\-",  "_h_");
    tenantEncoding.put("\\$",  "_s_");
    tenantEncoding.put("\\(",  "_l_");
    tenantEncoding.put("\\)",  "_r_");
    tenantEncoding.put(",",  "_m_");
    tenantEncoding.put(":",  "_n_");

    userEncoding.put("\\$", "_s_");
  }

  private StorageClientHelper() {
  }

  public static String getTenantUserPrefix(String tenant) {
    return encodeCephTenant(tenant) + USER_SEPARATOR;
  }

  public static String getTenantDefaultAdmin(String tenantId) {
    // Example: tenantId "t-1234" gives "t_h_1234$admin1234", using the text after the last "-";
    // with no "-" the whole id is appended.
    return getTenantUserPrefix(tenantId) + TENANT_ADMIN_PREFIX + tenantId.substring(tenantId.lastIndexOf('-') + 1);
  }

  public static String getTenantUserId(String tenantId, String uid) {
    // A null or empty tenant returns uid unencoded, with no "$" separator.
    return Strings.isNullOrEmpty(tenantId) ? uid : getTenantUserPrefix(tenantId) + encodeCephUser(uid);
  }

  public static String getUsernameFromId(String fullUserId) {
    // Splits at the first "$" and decodes only the user part. With no "$", the index is -1, so the
    // whole id is returned, decoded as a user.
    int index = fullUserId.indexOf(USER_SEPARATOR);
    return fullUserId.substring(index + 1).replace("_s_", USER_SEPARATOR);
  }

  public static String getTenantIdFromUserId(String fullUserId) {
    int index = fullUserId.indexOf(USER_SEPARATOR);
    // With no "$" there is no tenant part, so the result is the empty string.
    return index < 0 ? "" : decodeCephTenant(fullUserId.substring(0, index));
  }

  public static String encodeCephUser(String user) {
    return encode(user, userEncoding);
  }

  public static String encodeCephTenant(String tenant) {
    return encode(tenant, tenantEncoding);
  }

  public static String decodeCephTenant(String tenant) {
    if (Strings.isNullOrEmpty(tenant)) {
      return tenant;
    }
    Matcher matcher = Pattern.compile("_[a-z]_").matcher(tenant);
    StringBuffer decoded = new StringBuffer();
    while (matcher.find()) {
      // Codes are matched left to right in one pass, so restored underscores never form new codes.
      // The escaped keys, without the backslash, give the original character.
      String replacement = matcher.group();
      // A code missing from the table, such as "_x_", keeps its own text.
      for (Map.Entry<String, String> entry : tenantEncoding.entrySet()) {
        if (entry.getValue().equals(matcher.group())) {
          replacement = entry.getKey().replace("\\", "");
        }
      }
      matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(decoded);
    return decoded.toString();
  }

  public static String getCephBucketPrefix(String tenant) {
    return encodeCephTenant(tenant) + PATH_SEPARATOR;
  }

  public static String getBucketPath(String platformName, String bucketName) {
    return platformName + PATH_SEPARATOR + bucketName;
  }

  public static String getBucketName(String bucketPath) {
    // Returns the text after the first "/"; with no "/" the index is -1 and the whole path comes
    // back.
    return bucketPath.substring(bucketPath.indexOf(PATH_SEPARATOR) + 1);
  }

  public static String getObjectPath(String platformName, String bucketName, String objectKey) {
    String bucketPath = getBucketPath(platformName, bucketName);
    return getObjectPath(bucketPath, objectKey);
  }

  public static String getObjectPath(String bucketPath, String objectKey) {
    return bucketPath + PATH_SEPARATOR + objectKey;
  }

  public static String getBucketNameFromObjectPath(String objectPath) {
    // Example: "plat/bucket/key" gives "bucket"; without a second "/", end is -1 and substring
    // throws.
    int start = objectPath.indexOf('/') + 1;
    int end = objectPath.indexOf('/', start);
    return objectPath.substring(start, end);
  }

  public static String getFolderPath(String platformName, String bucketName, String prefix) {
    String bucketPath = getBucketPath(platformName, bucketName);
    return getFolderPath(bucketPath, prefix);
  }

  public static String getFolderPath(String bucketPath, String prefix) {
    // Keeps the prefix up to its last "/", so "a/b/c" gives "a/b/"; a blank prefix, or one without
    // "/", adds nothing after the separator.
    return bucketPath + PATH_SEPARATOR +
        (StringUtils.isBlank(prefix) ? "" : prefix.substring(0, prefix.lastIndexOf(PATH_SEPARATOR) + 1));
  }

  public static String getParentPath(String folderPath) {
    // Expects a trailing "/": "p/b/a/" is cut to "p/b/a" and the method returns "p/b/".
    String temp = folderPath.substring(0, folderPath.length() - 1);
    return temp.substring(0, temp.lastIndexOf(PATH_SEPARATOR) + 1);
  }

  public static String getTempUrlKey(StorageUserCredential credential) {
    // Returns the lowercase hex of the bytes Crypto.hashByHmacSHA1 gives for the credential's
    // access and secret keys.
    byte[] bytes = Crypto.hashByHmacSHA1(credential.getAccessKey(), credential.getSecretKey());
    return Hex.encodeHexString(bytes);
  }

  private static String encode(String input, Map<String, String> tenantEncoding) {
    // Null and empty input come back unchanged.
    if (Strings.isNullOrEmpty(input)) {
      return input;
    }
    String encoded = input;
    // Example: "a-b_c" first becomes "a-b_u_c" and then "a_h_b_u_c"; decodeCephTenant turns it
    // back into "a-b_c".
    for (Map.Entry<String, String> entry : tenantEncoding.entrySet()) {
      encoded = encoded.replaceAll(entry.getKey(), entry.getValue());
    }
    return encoded;
  }
}
