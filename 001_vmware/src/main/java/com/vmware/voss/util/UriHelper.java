package com.vmware.voss.util;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.i18n.MessageBundle;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Utility class to help deal with URIs
 */
public class UriHelper {

  public static final String QUERY_MARK = "?";
  public static final String AMPERSAND = "&";
  private static final String SCHEME = "://";
  private static final String S3_API_PREFIX = "/api/v1/s3";
  private static final char DOMAIN_SEPARATOR = '.';
  private static final String VIRTUAL_HOST_PATTEN = "^http[s]?://s3\\..+" + S3_API_PREFIX + "/$";
  private static final String VIRTUAL_HOST_OBJECT_PATTEN =
      "^http[s]?://s3\\..+" + S3_API_PREFIX + "/([^/\\s]+)/[^/\\s]+$";
  public static final String S3_PATH_SEGMENT = "s3";

  private UriHelper() {
  }

  /**
   * Returns the original request URI (including the query string) for the given request.
   *
   * @param req
   *          the servlet request
   * @return the full original URI
   */
  public static String getFullUri(HttpServletRequest req) {
    // skipNulls leaves no trailing "?" when there is no query string.
    return Joiner.on(QUERY_MARK).skipNulls().join(req.getRequestURI(), req.getQueryString());
  }

  /**
   * Concats URI paths.
   *
   * @param paths
   * @return path that joined
   */
  public static String concatUri(String... paths) {
    if (paths == null || paths.length == 0) {
      return null;
    }
    // Every element after the first gets a leading "/" if missing. This rewrites the caller's
    // array in place. Null elements are dropped when joining.
    for (int k = 1; k < paths.length; k++) {
      if (!Strings.isNullOrEmpty(paths[k]) && !paths[k].startsWith("/")) {
        paths[k] = "/" + paths[k];
      }
    }
    return Joiner.on("").skipNulls().join(paths);
  }

  /**
   * encodes a string for a URI.
   *
   * @param arg
   *          the string to encode.
   * @return the encoded string.
   */
  public static String encode(String arg) {
    try {
      // Net effect: "+" becomes "%2B" and a space becomes "%20" instead of URLEncoder's "+", e.g.
      // "a+b c" gives "a%2Bb%20c".
      String str = URLEncoder.encode(arg, StandardCharsets.UTF_8.name());
      str = str.replaceAll("\\+", "%20");
      return str;
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 is always available, so this branch exists only to satisfy the checked exception.
      throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "UNSUPPORTED_ENCODING", StandardCharsets.UTF_8.name());
    }
  }

  public static String encodeExcludeSlash(String arg) {
    String encoded = encode(arg);
    // Keeps "/" readable, e.g. "a/b c" gives "a/b%20c".
    if (encoded.contains("%2F")) {
      encoded = encoded.replaceAll("%2F", "/");
    }
    return encoded;
  }

  /**
   * Decodes a string from a URI.
   *
   * @param arg
   *          the string to decode.
   * @return the decoded string.
   */
  public static String decode(String arg) {
    try {
      // "+" decodes to a space. A malformed "%" sequence throws IllegalArgumentException, which is
      // not caught here.
      return URLDecoder.decode(arg, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException ex) {
      throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "UNSUPPORTED_ENCODING", StandardCharsets.UTF_8.name());
    }
  }

  /**
   * encodes a string for a URI. The result is suitable to be used as the value part
   * in a query string.
   *
   * @param arg
   *          the string to encode.
   * @return the encoded string.
   */
  public static String encodeQuery(String arg) {
    // Un-escapes "!", "~", "(" and ")", which URLEncoder escapes.
    return encode(arg)
        .replaceAll("%21", "!")
        .replaceAll("%7E", "~")
        .replaceAll("%28", "(")
        .replaceAll("%29", ")");
  }

  /**
   * Returns a built URI using the provided base URL and query parameters.
   * The query parameter names and values are expected to be already encoded; they are appended as given.
   * The format of query params: paramName1, paramValue1, paramName2, paramValue2, ...
   * @param url
   *          the base URL.
   * @param queryParams
   *          list of query parameters refer to previous description.
   * @return the built URI.
   */
  public static URI buildUrlWithEncodedQuery(String url, Object... queryParams) {
    StringBuilder builder = new StringBuilder(url);
    if (queryParams != null) {
      for (int k = 0; k < queryParams.length - 1; k += 2) {
        builder.append((k == 0) ? '?' : '&').append(queryParams[k]).append('=')
            .append(queryParams[k + 1]);
      }
    }

    try {
      return new URI(builder.toString());
    } catch (URISyntaxException e) {
      throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ILLEGAL_URI_CHARACTERS", builder.toString());
    }
  }

  /**
   * Build URL with raw query by including baseUrl and other specified path.
   *
   * @param url          base url including segment
   * @param path         may be complicated specified path
   * @param queryParams  is a raw format, will add encoding automatically.
   * @return transformed URI.
   */
  public static String buildUrlWithRawQuery(String url, String path, Object... queryParams) {
    String fullUrl = concatUri(url, path);
    if (fullUrl == null) {
      return null;
    }
    // fromHttpUrl accepts only http or https URLs and throws IllegalArgumentException otherwise.
    UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(fullUrl);
    MultiValueMap<String, String> queryMap = new LinkedMultiValueMap<>();
    if (queryParams != null) {
      // Expects an even count of non-null arguments. Only values pass through encode, and
      // build(true) marks them already encoded so they are not encoded twice.
      for (int k = 0; k < queryParams.length; k += 2) {
        queryMap.add(queryParams[k].toString(), encode(queryParams[k + 1].toString()));
      }
      builder.queryParams(queryMap);
    }

    return builder.build(true).toUriString();
  }

  /**
   * Converts subdomain style endpoint to URL based endpoint.
   *
   * @param endpoint the endpoint to convert
   * @return endpoint
   */
  public static String normalizeForDomainBasedUri(String endpoint) {
    // Position of the first "." in the endpoint.
    int lastIndexOfDot = endpoint.indexOf(DOMAIN_SEPARATOR);
    if (lastIndexOfDot < 0) {
      return endpoint;
    }
    int startPoint = endpoint.indexOf(SCHEME) + SCHEME.length();
    String path = S3_API_PREFIX + "/" + endpoint.substring(startPoint, lastIndexOfDot); // /api/v1/s3/bucketname
    // Requires the path to end at "/", "?" or the string end, so "bucketx" does not match
    // "bucket".
    if (endpoint.contains(path + "/")
        || endpoint.contains(path + QUERY_MARK)
        || endpoint.endsWith(path)) {
      return endpoint.replace(path, "");
    }

    return endpoint;
  }

  /**
   * Return the endpoint string without URI scheme
   *
   * eg. https://s3.example/api/v1/s3 --> s3.example
   */
  public static String getEndpointHostname(String endpoint) {
    try {
      URL url = new URL(endpoint);
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(url.getHost());
      if (url.getPort() != -1) {
        stringBuilder.append(":").append(url.getPort());
      }
      return stringBuilder.toString();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(MessageBundle.INSTANCE.get("E_INVALID_SERVICE_ENDPOINT", endpoint));
    }
  }

  /**
   * Compare two URLs from following dimensions:
   * 1. hostname
   * 2. port
   * If the port is not specified, use the default port (80 for http, 443 for https)
   *
   * switch of true/false on http/https (ex. http://localhost:9443 vs https://localhost:9443) would not generate the
   * same endpoint
   * difference in path (ex. https://localhost:9443? vs https://localhost:9443/api/v1/s3) does not matter
   */
  public static boolean isSameEndpoint(String s3ServiceEndpoint, String proxyTlsEndpoint) {
    return StringUtils.equalsIgnoreCase(normalizeEndpoint(s3ServiceEndpoint), normalizeEndpoint(proxyTlsEndpoint));
  }

  public static String normalizeEndpoint(String endpoint) {
    if (StringUtils.isBlank(endpoint)) {
      return endpoint;
    }
    try {
      URL url = new URL(endpoint);
      StringBuilder stringBuilder = new StringBuilder()
              .append(url.getProtocol()).append(SCHEME).append(url.getHost());
      stringBuilder.append(":").append(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
      return stringBuilder.toString();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(MessageBundle.INSTANCE.get("E_INVALID_SERVICE_ENDPOINT", endpoint));
    }
  }

  public static String buildPathStyleUri(String baseHref, boolean withPrefix, String... names) {
    StringBuilder stringBuilder = new StringBuilder();
    if (baseHref.endsWith("/")) {
      baseHref = baseHref.substring(0, baseHref.lastIndexOf("/"));
    }
    stringBuilder.append(baseHref);
    if (withPrefix) {
      stringBuilder.append(S3_API_PREFIX);
    }
    for (String name : names) {
      stringBuilder.append("/").append(name);
    }
    return stringBuilder.toString();
  }

  public static String buildVirtualHostedStyleUri(String baseHref, String... names) {
    StringBuilder stringBuilder = new StringBuilder();
    if (baseHref.endsWith("/")) {
      baseHref = baseHref.substring(0, baseHref.lastIndexOf("/"));
    }
    stringBuilder.append(insertBucketName(baseHref, names[0]));
    if (names.length > 1) {
      for (int i = 1; i < names.length; i++) {
        stringBuilder.append("/").append(names[i]);
      }
    }
    return stringBuilder.toString();
  }

  private static String insertBucketName(String baseHref, String bucketName) {
    // baseHref must contain "://"; otherwise segments has one element and segments[1] throws.
    String[] segments = baseHref.split(SCHEME);
    return new StringBuilder().append(segments[0]).append(SCHEME).append(bucketName)
        .append(DOMAIN_SEPARATOR).append(S3_PATH_SEGMENT).append(DOMAIN_SEPARATOR).append(segments[1]).toString();
  }

}
