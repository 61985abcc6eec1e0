/*
 * Static helpers that turn S3-style HTTP requests (headers, multipart form parts and the request
 * URI) into this service's model objects, and turn stored object descriptions back into response
 * headers or AWS SDK request fields. Inbound, they build ACL settings, encryption configs, copy
 * requests, object metadata and conditional constraints, and reject bad input with
 * InvalidArgumentException, InvalidRequestException, BadRequestException or VossException.
 * Outbound, getSystemMetadataHeaders, the fill* methods and populateConditionalRequest copy values
 * into headers, responses or SDK requests, mostly skipping blank values. All fields are constants,
 * so no state is shared between calls. Form-based extraction always reads fields through
 * getFormFieldValue.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyPartRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.InvalidRequestException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.ConditionalRequestsConfig;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.OseObjectMetadata;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.CreateBucketConfiguration;
import com.vmware.voss.model.s3.Grant;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.ObjectEncryptionConfig.EncryptionLevel;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Payer;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.model.s3.SSEResultBase;
import com.vmware.voss.util.Base64StringHelper;
import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.DateTimeHelper;
import com.vmware.voss.util.MediaTypeHelper;
import com.vmware.voss.util.UriHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Utility holder with only static members; the private constructor below keeps it from being
 * instantiated.
 */
public class S3RequestUtils {

   /**
    * Multipart form field names, looked up as parts by getFormFieldValue; FORM_FIELD_ACL is the
    * one read by extractAclSettingsFromForm here.
    */
   public static final String FORM_FIELD_KEY = "key";
   public static final String FORM_FIELD_POLICY = "policy";
   public static final String FORM_FIELD_OVERWRITE = "overwrite";
   public static final String FORM_FIELD_ACL = "acl";
   public static final String FORM_FIELD_FILE = "file";
   public static final String FORM_FIELD_TAGGING = "tagging";
   public static final String FORM_FIELD_CONTENT_TYPE = "Content-Type";
   public static final String FORM_FIELD_CONTENT_DISPOSITION = "Content-Disposition";
   public static final String FORM_FIELD_SUCCESS_ACTION_STATUS = "success_action_status";
   /**
    * Message keys passed to the exceptions; the header name, and for the tracking variant also the
    * offending value and cause, are passed as arguments.
    */
   private static final String ILLEGAL_HEADER_VALUE = "ERROR_ILLEGAL_HEADER_VALUE";
   private static final String ILLEGAL_HEADER_WITH_TRACKING = "ERROR_ILLEGAL_HEADER_WITH_TRACKING";
   private static final String ILLEGAL_FIELD_VALUE = "ERROR_ILLEGAL_FIELD_VALUE";
   /**
    * Fixed value of the Accept-Ranges response header.
    */
   private static final String BYTES = "bytes";
   /**
    * Keys of the map returned by extractCopySource; the version id is stored under the literal key
    * "versionId" instead.
    */
   public static final String SOURCE_BUCKET = "source_bucket";
   public static final String SOURCE_OBJECT = "source_object";
   /**
    * Marker that separates the object path from the version id inside an x-amz-copy-source value;
    * everything after its first occurrence is taken as the version id.
    */
   private static final String PATH_VERSIONID = "?versionId=";
   /**
    * The five grant headers, the same set extractAccessControlPolicy reads; extractAclHeaders
    * collects only these names.
    */
   private static final List<String> ACL_HEADER_NAMES = Arrays.asList("x-amz-grant-read", "x-amz-grant-write",
                                                                      "x-amz-grant-read-acp", "x-amz-grant-write-acp",
                                                                      "x-amz-grant-full-control");
   /**
    * Filled by extractExpirationHeader with an RFC 1123 date and a rule id to form the
    * x-amz-expiration header value.
    */
   public static final String EXPIRATION_FORMAT = "expiry-date=\"%s\", rule-id=\"%s\"";

   private S3RequestUtils() {
   }

   /**
    * Returns null when the request carries neither x-amz-acl nor any non-blank grant header. A
    * canned ACL and grant headers together are rejected, so exactly one of the two kinds ends up
    * in the returned setting.
    */
   public static AclSetting extractAclSettings(HttpServletRequest request, Owner owner, boolean isBucketOp) {
      CannedAcl cannedAcl = extractCannedAcl(request);
      Map<String, String> aclInHeader = extractAclHeaders(request);
      if (cannedAcl != null) {
         if (MapUtils.isNotEmpty(aclInHeader)) {
            throw new InvalidRequestException("ERROR_CANNED_ACL_MIXED_WITH_OTHER_ACL_SETTING");
         }
         // Bucket operations also reject canned values whose CannedAcl says they cannot be
         // assigned to a bucket.
         if (isBucketOp && !cannedAcl.isAssignableToBucket()) {
            throw new InvalidRequestException("ERROR_CANNED_ACL_NOT_PERMITTED", cannedAcl.getValue());
         }
         return new AclSetting(cannedAcl);
      } else if (MapUtils.isNotEmpty(aclInHeader)) {
         // Without an owner the raw grant header values are kept as a map; with one they are
         // parsed into a policy owned by that owner, and parse errors in the grant text are thrown
         // from there.
         return (owner == null) ? new AclSetting(aclInHeader) : new AclSetting(extractAccessControlPolicy(request, owner));
      }
      return null;
   }

   /**
    * Form uploads support only a canned ACL; a missing or blank field gives null and an unknown
    * value is rejected, with the error naming x-amz-acl.
    */
   public static AclSetting extractAclSettingsFromForm(MultipartHttpServletRequest request) {
      String value = getFormFieldValue(request, FORM_FIELD_ACL);
      CannedAcl cannedAcl = parseCannedAcl(value);
      return (cannedAcl != null) ? new AclSetting(cannedAcl) : null;
   }

   /**
    * Blank header gives null; an unknown value is rejected by parseCannedAcl.
    */
   public static CannedAcl extractCannedAcl(HttpServletRequest request) {
      String value = request.getHeader("x-amz-acl");
      return parseCannedAcl(value);
   }

   /**
    * Grants are added header by header in the fixed order read, then grantee by grantee within a
    * header, so `x-amz-grant-read: id="a1", id="b2"` gives two READ grants with ids a1 and b2.
    * Returns null when no grant was collected.
    */
   public static AccessControlPolicy extractAccessControlPolicy(HttpServletRequest request, Owner owner) {
      List<Grant> grants = new ArrayList<>();
      addGrantIfNotBlank(request, "x-amz-grant-read", Permission.READ, grants);
      addGrantIfNotBlank(request, "x-amz-grant-write", Permission.WRITE, grants);
      addGrantIfNotBlank(request, "x-amz-grant-read-acp", Permission.READ_ACP, grants);
      addGrantIfNotBlank(request, "x-amz-grant-write-acp", Permission.WRITE_ACP, grants);
      addGrantIfNotBlank(request, "x-amz-grant-full-control", Permission.FULL_CONTROL, grants);
      if (grants.isEmpty()) {
         return null;
      }
      AccessControlPolicy acl = new AccessControlPolicy();
      acl.setOwner(owner);
      acl.setGrants(grants);
      return acl;
   }

   /**
    * The result is never null; an empty map means no grant header was sent, which
    * extractAclSettings uses to detect mixing with a canned ACL.
    */
   public static Map<String, String> extractAclHeaders(HttpServletRequest request) {
      Map<String, String> map = new HashMap<>();
      ACL_HEADER_NAMES.forEach(name -> {
         String value = request.getHeader(name);
         if (StringUtils.isNotBlank(value)) {
            map.put(name, value);
         }
      });
      return map;
   }

   /**
    * A blank Range header gives null, meaning the whole object. Only the first range is used, so
    * "bytes=0-99,200-299" yields 0-99; unparsable text or an empty range list both map to
    * INVALID_RANGE.
    */
   public static HttpRange extractDownloadRange(HttpServletRequest request) {
      String header = request.getHeader(HttpHeaders.RANGE);
      if (StringUtils.isBlank(header)) {
         return null;
      }

      List<HttpRange> ranges;
      try {
         ranges = HttpRange.parseRanges(header);
      } catch (IllegalArgumentException ex) {
         throw new VossException(ErrorCategory.INVALID_RANGE);
      }
      if (ranges.isEmpty()) {
         throw new VossException(ErrorCategory.INVALID_RANGE);
      }
      return ranges.get(0);
   }

   /**
    * isCopySource selects the x-amz-copy-source-* SSE-C headers and skips the SSE-S3/KMS header
    * entirely. Otherwise SSE-S3 or KMS is honoured only when isCreate is true. The SSE-C path
    * requires algorithm AES256, both key and key-MD5 headers, Base64 values, and an MD5 that
    * matches the decoded key. Returns null when no SSE-C algorithm is given.
    */
   public static ObjectEncryptionConfig extractObjectEncryptionConfig(HttpServletRequest request, boolean isCreate,
                                                                      boolean isCopySource) {
      String algorithmHeader = isCopySource ? "x-amz-copy-source-server-side-encryption-customer-algorithm"
                                            : "x-amz-server-side-encryption-customer-algorithm";
      String keyHeader = isCopySource ? "x-amz-copy-source-server-side-encryption-customer-key"
                                      : "x-amz-server-side-encryption-customer-key";
      String md5Header = isCopySource ? "x-amz-copy-source-server-side-encryption-customer-key-md5"
                                      : "x-amz-server-side-encryption-customer-key-md5";
      if (!isCopySource) {
         // Runs before any header is interpreted, so combining SSE-C headers with SSE-S3 or KMS
         // headers fails even when isCreate is false.
         validateRedundantSSE(request);
         String header = request.getHeader("x-amz-server-side-encryption");
         if (isCreate && "AES256".equals(header)) {
            return new ObjectEncryptionConfig(EncryptionConfig.SSEType.SSE_S3, EncryptionLevel.OBJECT);
         } else if (isCreate && "aws:kms".equals(header)) {
            ObjectEncryptionConfig config = new ObjectEncryptionConfig(EncryptionConfig.SSEType.SSE_KMS, EncryptionLevel.OBJECT);
            config.setSseKmsKey(request.getHeader("x-amz-server-side-encryption-aws-kms-key-id"));
            config.setSseKmsContext(request.getHeader("x-amz-server-side-encryption-context"));
            return config;
         } else if (StringUtils.isNotBlank(header)) {
            throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-server-side-encryption");
         }
      }
      String sseCAlgorithm = request.getHeader(algorithmHeader);
      // Without an algorithm, a stray key or key-MD5 header is an error rather than being ignored.
      if (StringUtils.isBlank(sseCAlgorithm)) {
         ensureHeaderNotExist(request, keyHeader);
         ensureHeaderNotExist(request, md5Header);
         return null;
      }

      if (!"AES256".equals(sseCAlgorithm)) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, algorithmHeader);
      }
      // ensureHeaderExist only catches a missing header; the validate calls then reject blank or
      // non-Base64 values, and the key is also checked against Base64StringHelper's
      // modified-Base64 test.
      if (StringUtils.isNotBlank(sseCAlgorithm)) {
         ensureHeaderExist(request, keyHeader);
         ensureHeaderExist(request, md5Header);
         validateSSEEncryptionKey(keyHeader, request.getHeader(keyHeader));
         validateBase64EncodedHeader(md5Header, request.getHeader(md5Header));
      }
      // Both values have passed validation by now; getNonNullHeader only re-reads them with a
      // blank check.
      String sseCKey = getNonNullHeader(request, keyHeader);
      String sseCKeyMD5 = getNonNullHeader(request, md5Header);
      // The digest is taken over the decoded key bytes, not the Base64 text, then Base64-encoded
      // and compared as a string, so the client must send the Base64 of the 16-byte MD5 of its raw
      // key.
      String calculatedMD5 = new String(Base64.encodeBase64(Crypto.md5(Base64.decodeBase64(sseCKey))));
      if (!StringUtils.equals(calculatedMD5, sseCKeyMD5)) {
         throw new InvalidArgumentException("ERROR_SSE_KEY_MD5_MISMATCH");
      }
      return new ObjectEncryptionConfig(sseCAlgorithm, sseCKey, sseCKeyMD5, EncryptionLevel.OBJECT);
   }

   /**
    * hasSSES3Header counts any non-blank x-amz-server-side-encryption value, aws:kms included, and
    * KMS is detected by its key-id header, so either one combined with any SSE-C header is
    * rejected.
    */
   private static void validateRedundantSSE(HttpServletRequest request) {
      if (hasSSES3Header(request) && hasSSECHeader(request) || hasSSEKmsHeader(request) && hasSSECHeader(request)) {
         throw new InvalidArgumentException("ERROR_MULTI_SSE_TYPES_IN_HEADER");
      }
   }

   /**
    * Form counterpart of extractObjectEncryptionConfig: it has no KMS branch and no create flag,
    * so an AES256 field always yields SSE-S3. A missing key or MD5 field is caught by the validate
    * calls, which reject blank values, instead of by an existence check.
    */
   public static ObjectEncryptionConfig extractObjectEncryptionConfigFromForm(MultipartHttpServletRequest request) {
      // The conflict check runs first, so an SSE-C field next to any non-blank SSE-S3 field fails
      // before either is parsed.
      if (hasSSECField(request) && hasSSES3Field(request)) {
         throw new InvalidArgumentException("ERROR_MULTI_SSE_TYPES_IN_HEADER");
      }
      String sseS3 = getFormFieldValue(request, "x-amz-server-side-encryption");
      if ("AES256".equals(sseS3)) {
         return new ObjectEncryptionConfig(EncryptionConfig.SSEType.SSE_S3, EncryptionLevel.OBJECT);
      } else if (StringUtils.isNotBlank(sseS3)) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-server-side-encryption");
      }

      String algorithm = getFormFieldValue(request, "x-amz-server-side-encryption-customer-algorithm");
      String key = getFormFieldValue(request, "x-amz-server-side-encryption-customer-key");
      String keyMD5 = getFormFieldValue(request, "x-amz-server-side-encryption-customer-key-md5");
      if (StringUtils.isBlank(algorithm)) {
         ensureFieldNotExist(request, "x-amz-server-side-encryption-customer-key");
         ensureFieldNotExist(request, "x-amz-server-side-encryption-customer-key-md5");
         return null;
      }

      if (!"AES256".equals(algorithm)) {
         throw new InvalidArgumentException(ILLEGAL_FIELD_VALUE, "x-amz-server-side-encryption-customer-algorithm");
      }
      validateSSEEncryptionKey("x-amz-server-side-encryption-customer-key", key);
      validateBase64EncodedHeader("x-amz-server-side-encryption-customer-key-md5", keyMD5);
      // Same rule as the header path: the Base64 of the MD5 of the decoded key must equal the
      // supplied MD5 text.
      String calculatedMD5 = new String(Base64.encodeBase64(Crypto.md5(Base64.decodeBase64(key))));
      if (!StringUtils.equals(calculatedMD5, keyMD5)) {
         throw new InvalidArgumentException("ERROR_SSE_KEY_MD5_MISMATCH");
      }
      return new ObjectEncryptionConfig(algorithm, key, keyMD5, EncryptionLevel.OBJECT);
   }

   /**
    * Builds the copy request from the destination given by the caller and the source parsed from
    * x-amz-copy-source. Both directives must be blank, COPY or REPLACE; only REPLACE makes the
    * request carry new metadata or tags taken from this request, so a blank directive behaves like
    * COPY.
    */
   public static CopyRequest constructCopyRequest(String bucketName, String objectName, boolean overwrite,
                                                  HttpServletRequest request) {
      String metaCopyHeader = request.getHeader("x-amz-metadata-directive");
      if (StringUtils.isNotBlank(metaCopyHeader) && !StringUtils.equals("COPY", metaCopyHeader)
          && !StringUtils.equals("REPLACE", metaCopyHeader)) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-metadata-directive");
      }
      String tagCopyHeader = request.getHeader("x-amz-tagging-directive");
      if (StringUtils.isNotBlank(tagCopyHeader) && !StringUtils.equals("COPY", tagCopyHeader)
          && !StringUtils.equals("REPLACE", tagCopyHeader)) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-tagging-directive");
      }
      // extractCopySource rejects a blank or malformed source header before anything is built.
      Map<String, String> sourceMap = extractCopySource(request.getHeader("x-amz-copy-source"));
      CopyRequest copyRequest = new CopyRequest();
      copyRequest.setDestinationBucket(bucketName);
      copyRequest.setDestinationObject(objectName);

      copyRequest.setSourceBucket(sourceMap.get(SOURCE_BUCKET));
      copyRequest.setSourceObject(sourceMap.get(SOURCE_OBJECT));
      copyRequest.setSourceVersionId(sourceMap.get("versionId"));

      copyRequest.setOverwrite(overwrite);
      boolean replaceMeta = StringUtils.equals("REPLACE", metaCopyHeader);
      copyRequest.setReplaceMeta(replaceMeta);
      if (replaceMeta) {
         copyRequest.setNewMetaMap(extractMetadataFromRequest(request));
      }
      boolean replaceTag = StringUtils.equals("REPLACE", tagCopyHeader);
      copyRequest.setReplaceTag(replaceTag);
      if (replaceTag) {
         copyRequest.setNewTagMap(extractTagFromRequest(request));
      }
      copyRequest.setRequesterPays(extractRequestPayer(request));
      copyRequest.setObjectMetadata(constructObjectMetadata(request));
      // Passing true makes the conditions come from the x-amz-copy-source-if-* headers, which
      // apply to the source object.
      copyRequest.setConditionalConfig(extractConditionalConfig(request, true));
      copyRequest.setStorageClass(request.getHeader("x-amz-storage-class"));
      copyRequest.setWebsiteRedirectLocation(request.getHeader("x-amz-website-redirect-location"));
      copyRequest.setObjectLockLegalHoldStatus(request.getHeader("x-amz-object-lock-legal-hold"));
      copyRequest.setObjectLockMode(request.getHeader("x-amz-object-lock-mode"));
      // The retain-until date is read as ISO 8601, unlike Expires and the conditional dates, which
      // are read as RFC 1123.
      copyRequest.setObjectLockRetainUntilDate(
            DateTimeHelper.fromISO8601(request.getHeader("x-amz-object-lock-retain-until-date")));
      return copyRequest;
   }

   /**
    * Copies the standard entity headers of the request into a fresh metadata object.
    * Content-Length is parsed only when non-blank, and Long.valueOf throws NumberFormatException
    * for non-numeric text.
    */
   public static OseObjectMetadata constructObjectMetadata(HttpServletRequest request) {
      OseObjectMetadata metadata = new OseObjectMetadata();
      metadata.setContentDisposition(request.getHeader(HttpHeaders.CONTENT_DISPOSITION));
      metadata.setContentEncoding(request.getHeader(HttpHeaders.CONTENT_ENCODING));
      metadata.setContentLanguage(request.getHeader(HttpHeaders.CONTENT_LANGUAGE));
      String contentLength = request.getHeader(HttpHeaders.CONTENT_LENGTH);
      if (StringUtils.isNotBlank(contentLength)) {
         metadata.setContentLength(Long.valueOf(contentLength));
      }
      metadata.setContentType(request.getHeader(HttpHeaders.CONTENT_TYPE));
      metadata.setCacheControl(request.getHeader(HttpHeaders.CACHE_CONTROL));
      metadata.setExpires(DateTimeHelper.fromRFC1123(request.getHeader(HttpHeaders.EXPIRES)));
      return metadata;
   }

   /**
    * Example: "/src-bucket/dir/a.txt?versionId=v1" loses one leading slash, the first slash sits
    * at index 10, version "v1" is cut off, and splitting "src-bucket/dir/a.txt" with limit 2 gives
    * bucket "src-bucket" and object "dir/a.txt". No URL decoding happens here.
    */
   public static Map<String, String> extractCopySource(String source) {
      if (StringUtils.isBlank(source)) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-copy-source");
      }
      source = source.startsWith("/") ? source.substring(1) : source;
      int index = source.indexOf("/");
      // Rejects text with no slash at all, or one that still starts with a slash after a single
      // slash was removed, such as "//bucket/key".
      if (index == -1 || index == 0) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-copy-source");
      }
      Map<String, String> map = new HashMap<>();
      if (source.contains(PATH_VERSIONID)) {
         int versionIndex = source.indexOf(PATH_VERSIONID);
         String versionId = source.substring(versionIndex + PATH_VERSIONID.length());
         map.put("versionId", versionId);
         source = source.substring(0, versionIndex);
      }

      // Limit 2 keeps any further slashes inside the object name; "bkt/" splits into "bkt" and an
      // empty object name, which is accepted.
      String[] sourceSegs = source.split("/", 2);
      if (sourceSegs.length != 2) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-copy-source");
      }
      map.put(SOURCE_BUCKET, sourceSegs[0]);
      map.put(SOURCE_OBJECT, sourceSegs[1]);
      return map;
   }

   /**
    * x-amz-tagging is parsed as a URL query string, so "k1=v1&k2=v2" gives two tags. Keys and
    * values pass through UriHelper.decode, only the first value of a repeated key is kept, and a
    * key without '=' maps to null.
    */
   public static Map<String, String> extractTagFromRequest(HttpServletRequest request) {
      String tagging = request.getHeader("x-amz-tagging");
      UriComponents components = UriComponentsBuilder.newInstance().query(tagging).build();
      Map<String, String> headerMap = new HashMap<>();
      components.getQueryParams().keySet().forEach(key -> {
         String value = components.getQueryParams().getFirst(key);
         headerMap.put(UriHelper.decode(key), value == null ? null : UriHelper.decode(value));
      });
      return headerMap;
   }

   /**
    * Strips the "x-amz-meta-" prefix, so "x-amz-meta-color: red" becomes color -> red. The prefix
    * match is case-sensitive on the header names the container reports.
    */
   public static Map<String, String> extractMetadataFromRequest(HttpServletRequest request) {
      List<String> headerNames = Collections.list(request.getHeaderNames());
      return headerNames.stream().filter(name -> name.startsWith("x-amz-meta-"))
                        .collect(Collectors.toMap(name -> name.substring("x-amz-meta-".length()),
                                                  request::getHeader));
   }

   /**
    * Same prefix rule applied to form part names; each value is the first part of that field,
    * decoded as UTF-8 by getFormFieldValue.
    */
   public static Map<String, String> extractMetadataFromForm(MultipartHttpServletRequest request) {
      List<String> formFields = new ArrayList<>(request.getMultiFileMap().keySet());
      return formFields.stream().filter(field -> field.startsWith("x-amz-meta-"))
                       .collect(Collectors.toMap(field -> field.substring("x-amz-meta-".length()),
                                                 field -> getFormFieldValue(request, field)));
   }

   /**
    * A null object gives an empty map. Last-Modified, ETag, Content-Type, storage class and
    * Accept-Ranges are always put, even if their values are null, while the other headers are
    * added only when present or non-blank. withExtension adds the X-VMWARE-VOSS-* headers with the
    * key encoded by UriHelper.encode.
    */
   public static Map<String, String> getSystemMetadataHeaders(ObjectBriefEx object, boolean withExtension) {
      Map<String, String> headers = new HashMap<>();
      if (object == null) {
         return headers;
      }
      headers.put(HttpHeaders.LAST_MODIFIED, DateTimeHelper.formatByRFC1123(object.getLastModified()));
      headers.put(HttpHeaders.ETAG, object.getEtag());
      headers.put(HttpHeaders.CONTENT_TYPE, object.getContentType());
      headers.put("x-amz-storage-class", object.getStorageClass());
      headers.put(HttpHeaders.ACCEPT_RANGES, BYTES);

      // These values come from the backend's raw response headers, converted with toString, and
      // are passed through unchanged.
      if (object.getRawResponseHeaders().containsKey(HttpHeaders.TRANSFER_ENCODING)) {
         headers.put(HttpHeaders.TRANSFER_ENCODING, object.getRawResponseHeaders().get(HttpHeaders.TRANSFER_ENCODING).toString());
      }
      if (object.getRawResponseHeaders().containsKey(HttpHeaders.CONTENT_ENCODING)) {
         headers.put(HttpHeaders.CONTENT_ENCODING, object.getRawResponseHeaders().get(HttpHeaders.CONTENT_ENCODING).toString());
      }
      if (object.getRawResponseHeaders().containsKey(HttpHeaders.CONTENT_LENGTH)) {
         // The raw header only decides whether Content-Length is sent; its value comes from the
         // object's size.
         headers.put(HttpHeaders.CONTENT_LENGTH, String.valueOf(object.getSize()));
      }
      if (object.getRawResponseHeaders().containsKey(HttpHeaders.CONTENT_RANGE)) {
         headers.put(HttpHeaders.CONTENT_RANGE, object.getRawResponseHeaders().get(HttpHeaders.CONTENT_RANGE).toString());
      }

      if (object.isRequesterCharged()) {
         headers.put("x-amz-request-charged", Payer.getRequesterHeaderValue());
      }

      if (object.getMpPartsCount() != null) {
         headers.put("x-amz-mp-parts-count", String.valueOf(object.getMpPartsCount()));
      }
      fillHeaderIfNotBlank(headers, HttpHeaders.CACHE_CONTROL, object.getObjectMetadata().getCacheControl());
      fillHeaderIfNotBlank(headers, HttpHeaders.CONTENT_LOCATION, object.getS3Href());
      String expiration = extractExpirationHeader(object.getExpiryDate(), object.getRuleId());
      fillHeaderIfNotBlank(headers, "x-amz-expiration", expiration);
      fillHeaderIfNotBlank(headers, "x-amz-replication-status", object.getReplicationStatus());
      fillHeaderIfNotBlank(headers, "x-amz-object-lock-legal-hold", object.getObjectLockLegalHoldStatus());
      fillHeaderIfNotBlank(headers, "x-amz-object-lock-mode", object.getObjectLockMode());
      fillHeaderIfNotBlank(headers, "x-amz-object-lock-retain-until-date",
                           DateTimeHelper.formatByISO8601(object.getObjectLockRetainUntilDate()));
      fillHeaderIfNotBlank(headers, "x-amz-restore",
                           extractRestoreResponse(object.getOngoingRestore(), object.getRestoreExpirationTime()));

      if (withExtension) {
         headers.put("X-VMWARE-VOSS-SIZE", String.valueOf(object.getSize()));
         headers.put("X-VMWARE-VOSS-KEY", UriHelper.encode(object.getKey()));
         headers.put("X-VMWARE-VOSS-OWNER", object.getOwner().getId());
         headers.put("X-VMWARE-VOSS-TENANT", object.getTenant());
         // The path joins the bucket path and the encoded key with a single slash.
         headers.put("X-VMWARE-VOSS-PATH", object.getBucketPath() + "/" + UriHelper.encode(object.getKey()));
         headers.put("X-VMWARE-VOSS-CREATION-DATE", DateTimeHelper.formatByRFC1123(object.getCreationDate()));
      }
      return headers;
   }

   public static void fillHeaderIfNotBlank(Map<String, String> headers, String header, String value) {
      if (StringUtils.isNotBlank(value)) {
         headers.put(header, value);
      }
   }

   /**
    * A missing header fails too, because Long.parseLong(null) throws NumberFormatException, which
    * becomes an illegal-header error.
    */
   public static Long getContentLength(HttpServletRequest request) {
      try {
         return Long.parseLong(request.getHeader(HttpHeaders.CONTENT_LENGTH));
      } catch (NumberFormatException ex) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, HttpHeaders.CONTENT_LENGTH);
      }
   }

   public static void validateContentTypeHeader(HttpServletRequest request) {
      validateContentTypeHeader(request.getContentType());
   }

   /**
    * Blank Content-Type is allowed; only a value MediaType cannot parse is rejected, and the error
    * carries the cause and the value.
    */
   public static void validateContentTypeHeader(String header) {
      if (StringUtils.isNotBlank(header)) {
         try {
            MediaType.valueOf(header);
         } catch (InvalidMediaTypeException ex) {
            throw new InvalidArgumentException(ex, ILLEGAL_HEADER_WITH_TRACKING, HttpHeaders.CONTENT_TYPE, header);
         }
      }
   }

   /**
    * Returns whether the header was written; set replaces any values already present for that
    * name.
    */
   public static boolean overwriteHeaderIfNotBlank(HttpHeaders headers, String header, String value) {
      if (StringUtils.isBlank(value)) {
         return false;
      }
      headers.set(header, value);
      return true;
   }

   /**
    * addHeader appends, so calling twice for the same name yields two header lines.
    */
   public static void addResponseHeaderIfNotBlank(HttpServletResponse response, String header, String value) {
      if (StringUtils.isNotBlank(value)) {
         response.addHeader(header, value);
      }
   }

   public static void addCustomRequestHeaderIfNotBlank(AmazonWebServiceRequest request, String header, String value) {
      if (StringUtils.isNotBlank(value)) {
         request.putCustomRequestHeader(header, value);
      }
   }

   /**
    * Form fields are read as multipart parts; the first part's bytes are decoded as UTF-8. An
    * absent field gives null, and an I/O failure while reading becomes a bad-request error naming
    * the field.
    */
   public static String getFormFieldValue(MultipartHttpServletRequest request, String fieldKey) {
      MultiValueMap<String, MultipartFile> multiFileMap = request.getMultiFileMap();
      List<MultipartFile> values = multiFileMap.get(fieldKey);
      if (values == null || values.isEmpty()) {
         return null;
      }
      try {
         return new String(values.get(0).getBytes(), StandardCharsets.UTF_8);
      } catch (IOException ex) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_COULD_NOT_READ_FORM_FIELD", fieldKey);
      }
   }

   /**
    * Skips "/api/v1/s3/" and the bucket segment: for "/api/v1/s3/bkt/a%20b.txt" the search starts
    * at index 11, finds the slash at 14, and "a%20b.txt" is passed to UriHelper.decode. With no
    * slash after the bucket, indexOf returns -1 and the whole URI is decoded.
    */
   public static String extractObjectKey(HttpServletRequest request) {
      String uri = request.getRequestURI();
      int index = uri.indexOf("/", "/api/v1/s3".length() + 1);
      return UriHelper.decode(uri.substring(index + 1));
   }

   /**
    * Restores a leading backslash and a trailing backslash or slash that appear in the raw path
    * key but not in objectKey; path "dir/" with objectKey "dir" gives "dir/". A trailing backslash
    * is checked before a trailing slash, so at most one of them is appended.
    */
   public static String normalizeObjectKey(HttpServletRequest request, String objectKey) {
      String keyInPath = extractObjectKey(request);
      if (keyInPath.startsWith("\\") && !objectKey.startsWith("\\")) {
         objectKey = "\\" + objectKey;
      }
      if (keyInPath.endsWith("\\") && !objectKey.endsWith("\\")) {
         objectKey = objectKey + "\\";
      } else if (keyInPath.endsWith("/") && !objectKey.endsWith("/")) {
         objectKey = objectKey + "/";
      }
      return objectKey;
   }

   /**
    * Matching against CannedAcl values is exact and case-sensitive; any non-blank value that
    * matches none is rejected.
    */
   private static CannedAcl parseCannedAcl(String value) {
      if (StringUtils.isBlank(value)) {
         return null;
      }
      Optional<CannedAcl> opAcl = Arrays.stream(CannedAcl.values()).filter(acl -> acl.getValue().equals(value))
                                        .findFirst();
      if (!opAcl.isPresent()) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, "x-amz-acl");
      }
      return opAcl.get();
   }

   private static void addGrantIfNotBlank(HttpServletRequest request, String headerName, Permission permission,
                                          List<Grant> grants) {
      String header = request.getHeader(headerName);
      if (StringUtils.isBlank(header)) {
         return;
      }
      // Grantees are separated by plain commas with no quoting rules, so a comma inside a quoted
      // value splits it into two sections.
      String[] sections = header.split(",");
      Arrays.stream(sections).forEach(section -> {
         section= section.trim();
         grants.add(parseGrant(section, permission));
      });
   }

   /**
    * Each section must be exactly type=value; a value that contains '=' splits into more than two
    * parts and is rejected. The type is compared case-insensitively against id, uri and
    * emailAddress.
    */
   private static Grant parseGrant(String grant, Permission permission) {
      grant = grant.trim();
      String[] segs = grant.split("=");
      if (segs.length != 2) {
         throw new InvalidArgumentException("ERROR_ILLEGAL_ACL_FORMAT", grant);
      }

      Grantee grantee = new Grantee();
      if (segs[0].compareToIgnoreCase("id") == 0) {
         grantee.setId(extractGrantee(segs[1]));
      } else if (segs[0].compareToIgnoreCase("uri") == 0) {
         grantee.setUri(extractGrantee(segs[1]));
      } else if (segs[0].compareToIgnoreCase("emailAddress") == 0) {
         grantee.setEmailAddress(extractGrantee(segs[1]));
      } else {
         throw new InvalidArgumentException("ERROR_UNSUPPORTED_ACL_GRANTEE_TYPE", segs[0]);
      }

      Grant result = new Grant();
      result.setGrantee(grantee);
      result.setPermission(permission);
      return result;
   }

   /**
    * Strips the outermost pair of double quotes, so "\"abc\"" becomes abc. With no quote, or a
    * single quote, start equals end and the value is returned unchanged.
    */
   private static String extractGrantee(String value) {
      int start = value.indexOf('"');
      int end = value.lastIndexOf('"');
      if (start == end) {
         return value;
      }
      return value.substring(start + 1, end);
   }

   private static void ensureFieldNotExist(MultipartHttpServletRequest request, String field) {
      String value = getFormFieldValue(request, field);
      if (StringUtils.isNotBlank(value)) {
         throw new InvalidArgumentException("ERROR_FIELD_NOT_PERMITTED", field);
      }
   }

   private static void ensureHeaderNotExist(HttpServletRequest request, String header) {
      String value = request.getHeader(header);
      if (StringUtils.isNotBlank(value)) {
         throw new InvalidArgumentException("ERROR_HEADER_NOT_PERMITTED", header);
      }
   }

   /**
    * Only a missing header is rejected here; blank values are left to the validation that follows.
    */
   private static void ensureHeaderExist(HttpServletRequest request, String header) {
      String value = request.getHeader(header);
      if (value == null) {
         throw new InvalidArgumentException("ERROR_MISSING_HEADER", header);
      }
   }

   /**
    * Unlike ensureHeaderExist, this rejects blank values and raises InvalidRequestException rather
    * than InvalidArgumentException.
    */
   private static String getNonNullHeader(HttpServletRequest request, String header) {
      String value = request.getHeader(header);
      if (StringUtils.isBlank(value)) {
         throw new InvalidRequestException("ERROR_MISSING_HEADER", header);
      }
      return value;
   }

   private static boolean hasSSES3Field(MultipartHttpServletRequest request) {
      String sseS3Field = getFormFieldValue(request, "x-amz-server-side-encryption");
      return StringUtils.isNotBlank(sseS3Field);
   }

   /**
    * Any one of the three SSE-C fields being non-blank counts as an SSE-C request.
    */
   private static boolean hasSSECField(MultipartHttpServletRequest request) {
      String algorithm = getFormFieldValue(request, "x-amz-server-side-encryption-customer-algorithm");
      String key = getFormFieldValue(request, "x-amz-server-side-encryption-customer-key");
      String keyMD5 = getFormFieldValue(request, "x-amz-server-side-encryption-customer-key-md5");
      return StringUtils.isNotBlank(algorithm) || StringUtils.isNotBlank(key) || StringUtils.isNotBlank(keyMD5);
   }

   private static boolean hasSSES3Header(HttpServletRequest request) {
      String sseS3Header = request.getHeader("x-amz-server-side-encryption");
      return StringUtils.isNotBlank(sseS3Header);
   }

   /**
    * Any one of the three SSE-C headers being non-blank counts as an SSE-C request, used by
    * validateRedundantSSE.
    */
   private static boolean hasSSECHeader(HttpServletRequest request) {
      String algorithmHeader = request.getHeader("x-amz-server-side-encryption-customer-algorithm");
      String keyHeader = request.getHeader("x-amz-server-side-encryption-customer-key");
      String md5Header = request.getHeader("x-amz-server-side-encryption-customer-key-md5");
      return StringUtils.isNotBlank(algorithmHeader) || StringUtils.isNotBlank(keyHeader) || StringUtils.isNotBlank(md5Header);
   }

   /**
    * KMS is detected only through the key-id header, not through x-amz-server-side-encryption.
    */
   private static boolean hasSSEKmsHeader(HttpServletRequest request) {
      String sseKmsHeader = request.getHeader("x-amz-server-side-encryption-aws-kms-key-id");
      return StringUtils.isNotBlank(sseKmsHeader);
   }

   /**
    * A key must first pass the Base64 pattern and non-blank check, then fail Base64StringHelper's
    * modified-Base64 test.
    */
   public static void validateSSEEncryptionKey(String header, String key) {
      validateBase64EncodedHeader(header, key);
      if (Base64StringHelper.isModifiedBase64String(key)) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, header);
      }
   }

   /**
    * Blank values fail as well as text outside the Base64 pattern, so callers get one error for
    * both cases.
    */
   public static void validateBase64EncodedHeader(String header, String value) {
      if (StringUtils.isBlank(value) || !Base64StringHelper.isInBase64Pattern(value)) {
         throw new InvalidArgumentException(ILLEGAL_HEADER_VALUE, header);
      }
   }

   /**
    * Delegates to MediaTypeHelper to pick one media type from the Content-Type header.
    */
   public static MediaType getRequestType(HttpServletRequest request) {
      String contentType = request.getHeader(HttpHeaders.CONTENT_TYPE);
      return MediaTypeHelper.getPrioritizedMediaType(contentType);
   }

   /**
    * Same selection applied to the Accept header, giving the type the response should use.
    */
   public static MediaType getResponseType(HttpServletRequest request) {
      String accept = request.getHeader(HttpHeaders.ACCEPT);
      return MediaTypeHelper.getPrioritizedMediaType(accept);
   }

   /**
    * Converts the stored metadata to the SDK form, then overrides user metadata, content length
    * and Content-MD5 from the stored object. The content's own type is used only when the
    * converted metadata has no content type.
    */
   public static ObjectMetadata populatePutObjectRequestMetadata(ObjectBriefEx storageObject) {
      ObjectMetadata s3Metadata = S3EntityConverter.toS3Model(storageObject.getObjectMetadata());
      s3Metadata.setUserMetadata(storageObject.getCustomMetadata());
      s3Metadata.setContentLength(storageObject.getContent().contentLength());
      if (StringUtils.isBlank(s3Metadata.getContentType()) && StringUtils
            .isNotBlank(storageObject.getContent().getContentType())) {
         s3Metadata.setContentType(storageObject.getContent().getContentType());
      }
      s3Metadata.setContentMD5(storageObject.getContentMD5());
      return s3Metadata;
   }

   /**
    * Blank is accepted; a present value outside the Base64 pattern becomes INVALID_DIGEST rather
    * than an illegal-header error.
    */
   public static void validateContentMD5Base64Pattern(String header) {
      if (StringUtils.isNotBlank(header) && !Base64StringHelper.isInBase64Pattern(header)) {
         throw new VossException(ErrorCategory.INVALID_DIGEST);
      }
   }

   /**
    * Does nothing when either argument is null; blank result fields are skipped one by one.
    */
   public static void fillSSEResultBaseResponseHeader(HttpServletResponse response, SSEResultBase resultBase) {
      if (response != null && resultBase != null) {
         addResponseHeaderIfNotBlank(response, "x-amz-server-side-encryption", resultBase.getSseAlgorithm());
         addResponseHeaderIfNotBlank(response, "x-amz-server-side-encryption-customer-algorithm", resultBase.getCustomerAlgorithm());
         addResponseHeaderIfNotBlank(response, "x-amz-server-side-encryption-customer-key-md5", resultBase.getCustomerMD5());
      }
   }

   /**
    * Appends each encryption header to the servlet response.
    */
   public static void fillEncryptionHeader(HttpServletResponse response, ObjectBriefEx object) {
      Map<String, String> headers = extractEncryptionHeaders(object);
      headers.forEach((key, value) -> response.addHeader(key, value));
   }

   /**
    * setAll replaces any values already present for these names.
    */
   public static void fillEncryptionHeader(HttpHeaders headers, ObjectBriefEx object) {
      headers.setAll(extractEncryptionHeaders(object));
   }

   /**
    * Tenant-level encryption and a null config produce an empty map. SSE-C reports only the key
    * MD5 and algorithm, never the key; KMS also reports key id and context.
    */
   public static Map<String, String> extractEncryptionHeaders(ObjectBriefEx object) {
      Map<String, String> results = new HashMap<>();
      ObjectEncryptionConfig config = object.getEncryptionConfig();
      if (config != null && config.getLevel() != EncryptionLevel.TENANT) {
         if (config.getType() == EncryptionConfig.SSEType.SSE_S3) {
            results.put("x-amz-server-side-encryption", "AES256");
         } else if (config.getType() == EncryptionConfig.SSEType.SSE_C) {
            results.put("x-amz-server-side-encryption-customer-key-md5", config.getSseCKeyMd5());
            results.put("x-amz-server-side-encryption-customer-algorithm", config.getSseCAlgorithm());
         } else if (config.getType() == EncryptionConfig.SSEType.SSE_KMS) {
            results.put("x-amz-server-side-encryption", "aws:kms");
            results.put("x-amz-server-side-encryption-aws-kms-key-id", config.getSseKmsKey());
            results.put("x-amz-server-side-encryption-context", config.getSseKmsContext());
         }
      }
      return results;
   }

   public static void fillTaggingCountHeader(ObjectBriefEx result, HttpHeaders headers) {
      int taggingCount = result.getTaggingCount();
      // The header is omitted when the count is zero or negative.
      if (taggingCount > 0) {
         headers.set("x-amz-tagging-count", String.valueOf(taggingCount));
      }
   }

   public static void fillDispositionHeader(String responseDisposition, ObjectBriefEx result, HttpHeaders headers) {
      headers.set(HttpHeaders.CONTENT_DISPOSITION, extractDispositionHeader(responseDisposition, result));
   }

   /**
    * Precedence: the requested disposition, then the stored Content-Disposition, then an
    * attachment named after the last key segment, so key "photos/cat.jpg" gives filename cat.jpg
    * encoded as UTF-8. A key ending in "/" has no name and yields null.
    */
   public static String extractDispositionHeader(String responseDisposition, ObjectBriefEx result) {
      responseDisposition = StringUtils.isNotBlank(responseDisposition) ? responseDisposition
                                                                        : result.getObjectMetadata()
                                                                                .getContentDisposition();
      if (StringUtils.isNotBlank(responseDisposition)) {
         return responseDisposition;
      }
      String resultKey = result.getKey();
      String objectName = resultKey.substring(resultKey.lastIndexOf("/") + 1);
      if (StringUtils.isBlank(objectName)) {
         return null;
      }
      ContentDisposition.Builder builder = ContentDisposition.builder("attachment")
                                                             .filename(objectName, StandardCharsets.UTF_8);
      return builder.build().toString();
   }

   /**
    * The value from the request wins over the stored one; nothing is written when both are blank.
    */
   public static void fillResponseHeader(String requestStr, String queryResult, String header, HttpHeaders headers) {
      String content = StringUtils.isNotBlank(requestStr) ? requestStr : queryResult;
      overwriteHeaderIfNotBlank(headers, header, content);
   }

   /**
    * Same type mapping as extractEncryptionHeaders, but written straight into HttpHeaders and
    * without the KMS context header.
    */
   public static void fillSSEheader(ObjectEncryptionConfig config, HttpHeaders headers) {
      if (config == null || config.getLevel() == EncryptionLevel.TENANT) {
         return;
      }

      if (config.getType() == EncryptionConfig.SSEType.SSE_S3) {
         headers.set("x-amz-server-side-encryption", "AES256");
      } else if (config.getType() == EncryptionConfig.SSEType.SSE_C) {
         headers.set("x-amz-server-side-encryption-customer-key-md5", config.getSseCKeyMd5());
         headers.set("x-amz-server-side-encryption-customer-algorithm", config.getSseCAlgorithm());
      } else if (config.getType() == EncryptionConfig.SSEType.SSE_KMS) {
         headers.set("x-amz-server-side-encryption", "aws:kms");
         headers.set("x-amz-server-side-encryption-aws-kms-key-id", config.getSseKmsKey());
      }
   }

   /**
    * A null MD5 leaves the request unchanged; an empty string is still sent.
    */
   public static void fillContentMD5Header(AmazonWebServiceRequest request, String md5) {
      if (md5 == null) {
         return;
      }
      request.putCustomRequestHeader("Content-MD5", md5);
   }

   public static void fillRequestCharged(HttpServletResponse response, boolean isRequesterCharged) {
      if (isRequesterCharged) {
         response.addHeader("x-amz-request-charged", Payer.getRequesterHeaderValue());
      }
   }

   /**
    * Both the date and the rule id are needed; otherwise null, which fillHeaderIfNotBlank then
    * skips.
    */
   public static String extractExpirationHeader(Date expiryDate, String ruleId) {
      if (expiryDate != null && StringUtils.isNotBlank(ruleId)) {
         return String.format(EXPIRATION_FORMAT, DateTimeHelper.formatByRFC1123(expiryDate), ruleId);
      }
      return null;
   }

   /**
    * Mutates the given owner in place, replacing only the exact display name "System Logger".
    */
   public static void localizeSystemLogger(Owner owner) {
      if (owner != null && "System Logger".equals(owner.getDisplayName())) {
         owner.setDisplayName("SYSTEM_LOGGER");
      }
   }

   /**
    * A blank location constraint is treated the same as no configuration, giving null.
    */
   public static String extractRegion(CreateBucketConfiguration config) {
      if (config == null) {
         return null;
      }
      return StringUtils.isBlank(config.getLocationConstraint()) ? null : config.getLocationConstraint();
   }

   /**
    * True only when the header equals the requester value exactly; a missing header gives false.
    */
   public static boolean extractRequestPayer(HttpServletRequest request) {
      return Payer.getRequesterHeaderValue().equals(request.getHeader("x-amz-request-payer"));
   }

   /**
    * Boolean.valueOf gives true only for "true" in any case; missing or other text gives false.
    */
   public static boolean extractBypassGovernanceRetention(HttpServletRequest request) {
      return Boolean.valueOf(request.getHeader("x-amz-bypass-governance-retention"));
   }

   /**
    * isCopy switches between the plain conditional headers and the x-amz-copy-source-* ones. ETag
    * lists are split on commas and dates are parsed as RFC 1123; absent headers give an empty list
    * or whatever fromRFC1123 returns for null.
    */
   public static ConditionalRequestsConfig extractConditionalConfig(HttpServletRequest request, boolean isCopy) {
      String match = isCopy ? "x-amz-copy-source-if-match" : "If-Match";
      String noneMatch = isCopy ? "x-amz-copy-source-if-none-match" : "If-None-Match";
      String modifiedSince = isCopy ? "x-amz-copy-source-if-modified-since" : "If-Modified-Since";
      String unmodifiedSince = isCopy ? "x-amz-copy-source-if-unmodified-since"
                                      : "If-Unmodified-Since";
      ConditionalRequestsConfig config = new ConditionalRequestsConfig();
      config.setMatchingETagConstraints(splitETags(request.getHeader(match)));
      config.setNonmatchingEtagConstraints(splitETags(request.getHeader(noneMatch)));
      config.setModifiedSinceConstraint(DateTimeHelper.fromRFC1123(request.getHeader(modifiedSince)));
      config.setUnmodifiedSinceConstraint(DateTimeHelper.fromRFC1123(request.getHeader(unmodifiedSince)));
      return config;
   }

   public static List<String> splitETags(String eTags) {
      if (StringUtils.isBlank(eTags)) {
         return Collections.emptyList();
      }
      // The split does not trim, so "\"a\", \"b\"" keeps a leading space on the second tag.
      return Arrays.asList(eTags.split(","));
   }

   /**
    * Only non-empty lists and non-null dates are copied, so constraints absent from the config
    * leave the SDK request's own values untouched.
    */
   public static void populateConditionalRequest(GetObjectRequest request, ConditionalRequestsConfig config) {
      if (!CollectionUtils.isEmpty(config.getMatchingETagConstraints())) {
         request.setMatchingETagConstraints(config.getMatchingETagConstraints());
      }
      if (!CollectionUtils.isEmpty(config.getNonmatchingEtagConstraints())) {
         request.setNonmatchingETagConstraints(config.getNonmatchingEtagConstraints());
      }
      if (config.getModifiedSinceConstraint() != null) {
         request.setModifiedSinceConstraint(config.getModifiedSinceConstraint());
      }
      if (config.getUnmodifiedSinceConstraint() != null) {
         request.setUnmodifiedSinceConstraint(config.getUnmodifiedSinceConstraint());
      }
   }

   /**
    * Same copying rule as the GetObjectRequest overload, applied to a whole-object copy.
    */
   public static void populateConditionalRequest(CopyObjectRequest request, ConditionalRequestsConfig config) {
      if (!CollectionUtils.isEmpty(config.getMatchingETagConstraints())) {
         request.setMatchingETagConstraints(config.getMatchingETagConstraints());
      }
      if (!CollectionUtils.isEmpty(config.getNonmatchingEtagConstraints())) {
         request.setNonmatchingETagConstraints(config.getNonmatchingEtagConstraints());
      }
      if (config.getModifiedSinceConstraint() != null) {
         request.setModifiedSinceConstraint(config.getModifiedSinceConstraint());
      }
      if (config.getUnmodifiedSinceConstraint() != null) {
         request.setUnmodifiedSinceConstraint(config.getUnmodifiedSinceConstraint());
      }
   }

   /**
    * Same copying rule again, applied to a part copy.
    */
   public static void populateConditionalRequest(CopyPartRequest request, ConditionalRequestsConfig config) {
      if (!CollectionUtils.isEmpty(config.getMatchingETagConstraints())) {
         request.setMatchingETagConstraints(config.getMatchingETagConstraints());
      }
      if (!CollectionUtils.isEmpty(config.getNonmatchingEtagConstraints())) {
         request.setNonmatchingETagConstraints(config.getNonmatchingEtagConstraints());
      }
      if (config.getModifiedSinceConstraint() != null) {
         request.setModifiedSinceConstraint(config.getModifiedSinceConstraint());
      }
      if (config.getUnmodifiedSinceConstraint() != null) {
         request.setUnmodifiedSinceConstraint(config.getUnmodifiedSinceConstraint());
      }
   }

   /**
    * Null gives no header, and so does false when no expiry time is set. true gives
    * ongoing-request="true"; an expiry time, if set, is appended as `, expiry-date="<RFC 1123
    * date>"`.
    */
   public static String extractRestoreResponse(Boolean ongoingRestore, Date restoreExpirationTime) {
      if (ongoingRestore == null || Boolean.FALSE.equals(ongoingRestore) && restoreExpirationTime == null) {
         return null;
      }
      String response = String.format("ongoing-request=\"%s\"", ongoingRestore.toString());
      if (restoreExpirationTime != null) {
         response += String.format(", expiry-date=\"%s\"", DateTimeHelper.formatByRFC1123(restoreExpirationTime));
      }
      return response;
   }

   /**
    * Fills only the source side from a part-copy request, plus the source encryption and the
    * conditions; destination, overwrite and metadata fields stay unset.
    */
   public static CopyRequest constructCopyRequest(CopyPartRequest req, ObjectEncryptionConfig sourceSSEConfig,
                                                  ConditionalRequestsConfig conditional) {
      CopyRequest copyRequest = new CopyRequest();
      copyRequest.setSourceObject(req.getSourceKey());
      copyRequest.setSourceVersionId(req.getSourceVersionId());
      copyRequest.setRequesterPays(req.isRequesterPays());
      copyRequest.setSourceEncoding(sourceSSEConfig);
      copyRequest.setConditionalConfig(conditional);
      copyRequest.setSourceBucket(req.getSourceBucketName());
      return copyRequest;
   }
}
