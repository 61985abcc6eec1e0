/*
 * Plain stand-in for the S3 endpoint of every platform (127.0.0.1:9090): a front that hands each
 * request on to S3Mock (moved by stubs/start.sh to 127.0.0.1:9089) and answers itself only what
 * S3Mock lacks. It keeps the bucket sub-resources (ACL, tagging, policy, encryption, CORS, website,
 * logging, notification, replication, requestPayment, accelerate, publicAccessBlock, and analytics,
 * metrics and inventory by id) and the location a bucket was made in, answering S3's defaults for
 * those never set; answers a version listing under a ListVersionsResult root; and records the owner
 * of each bucket and object from the access key of the request (SigV4 header or presigned query),
 * as the stand-ins that issue S3 keys name each key's owner (own), so that listings and ACLs show
 * the recorded owners and GET / and GET /?shared list the caller's own and shared buckets. An
 * object ACL sent as grant headers is handed on to S3Mock as the AccessControlPolicy body. State is
 * kept in memory. It is not the real service.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class S3Front implements HttpHandler {

   static final String MOCK = "http://127.0.0.1:9089";
   private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
   private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
   private static final String GROUPS = "http://acs.amazonaws.com/groups/";
   private static final Set<String> SUBS = Set.of("location", "acl", "tagging", "policy", "encryption", "cors", "website",
         "logging", "notification", "replication", "requestPayment", "accelerate", "publicAccessBlock", "analytics",
         "metrics", "inventory");
   /** The root of S3's list of the sub-resources it keeps by id, as the SDK reads it. */
   private static final Map<String, String> LISTS = Map.of("analytics", "ListBucketAnalyticsConfigurationsResult",
         "metrics", "ListMetricsConfigurationsResult", "inventory", "ListInventoryConfigurationsResult");
   /** Grant headers and the permission each gives. */
   private static final List<String[]> GRANTS = List.of(new String[] {"full-control", "FULL_CONTROL"},
         new String[] {"read", "READ"}, new String[] {"write", "WRITE"}, new String[] {"read-acp", "READ_ACP"},
         new String[] {"write-acp", "WRITE_ACP"});
   private static final Set<String> UNSENT = Set.of("host", "connection", "content-length", "expect", "upgrade",
         "transfer-encoding");
   private static final Pattern ENTRY = Pattern.compile("<(Contents|Version|DeleteMarker)>.*?</\\1>", Pattern.DOTALL);
   private static final Pattern BUCKET = Pattern.compile("<Bucket>.*?<Name>(.*?)</Name>.*?</Bucket>", Pattern.DOTALL);
   private static final Pattern OWNER = Pattern.compile("<Owner>.*?</Owner>", Pattern.DOTALL);
   private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

   /** Owner {canonical id, display name} by access key, as the stand-ins that issue keys name it. */
   private static final Map<String, String[]> KEYS = new ConcurrentHashMap<>();
   /** Recorded owner by bucket ("bucket") and object ("bucket/key"). */
   private static final Map<String, String[]> OWNERS = new ConcurrentHashMap<>();
   /** Kept sub-resources by bucket, then sub-resource ("analytics|id" where S3 keys them by id). */
   private static final Map<String, Map<String, String>> KEPT = new ConcurrentHashMap<>();
   /** S3Mock's own owner {id, display name}, read from its bucket listing. */
   private static String[] mockOwner;

   /** A stand-in issued this access key to the owner with this canonical id and display name. */
   static void own(String accessKey, String canonicalId, String displayName) {
      KEYS.put(accessKey, new String[] {canonicalId, displayName});
   }

   /** The canonical id of the bucket's recorded owner, or null. */
   static String bucketOwner(String bucket) {
      String[] owner = OWNERS.get(bucket);
      return owner == null ? null : owner[0];
   }

   /** A canonical id (64 hex digits) for a platform that names its owners otherwise. */
   static String canonicalId(String name) {
      try {
         return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public void handle(HttpExchange ex) throws IOException {
      try {
         route(ex);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         Http.send(ex, 503, "text/plain", "interrupted");
      } catch (IOException | RuntimeException e) {
         Http.send(ex, 502, "text/plain", "S3Mock at " + MOCK + ": " + e);
      } finally {
         ex.close();
      }
   }

   private void route(HttpExchange ex) throws IOException, InterruptedException {
      String method = ex.getRequestMethod();
      String raw = ex.getRequestURI().getRawPath();
      String[] parts = raw.substring(1).split("/", 2);
      String bucket = decode(parts[0]);
      String key = parts.length > 1 ? decode(parts[1]) : "";
      Map<String, String> q = Http.query(ex);
      // The access key is only read from the Authorization header or the query and is never
      // checked against a signature: a missing or unknown key gives a null caller and the request
      // still goes on, where S3 would answer InvalidAccessKeyId or SignatureDoesNotMatch.
      String[] caller = KEYS.get(accessKey(ex, q));
      byte[] body = ex.getRequestBody().readAllBytes();
      String sub = q.keySet().stream().filter(SUBS::contains).findFirst().orElse(null);
      String bucketPath = "/" + parts[0];
      if (bucket.isEmpty()) {
         HttpResponse<byte[]> all = forward(ex, method, raw + query(ex), body, false);
         send(ex, all, all.statusCode() == 200 ? buckets(text(all), caller, q.containsKey("shared")) : null);
      } else if (!key.isEmpty()) {
         object(ex, method, raw, bucket, key, q, caller, body);
      } else if (sub != null) {
         if (CLIENT.send(HttpRequest.newBuilder(URI.create(MOCK + bucketPath)).method("HEAD",
               HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode() != 200) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
         } else {
            subResource(ex, method, bucket, sub + (q.containsKey("id") ? "|" + q.get("id") : ""), body);
         }
      } else if ("GET".equals(method)) {
         HttpResponse<byte[]> list = forward(ex, method, bucketPath + query(ex), body, false);
         String xml = text(list);
         if (list.statusCode() == 200 && q.containsKey("versions")) {
            // Only the root element is renamed and the entries stay as S3Mock listed them, whereas
            // S3's ListObjectVersions answers Version and DeleteMarker entries that carry
            // VersionId and IsLatest.
            xml = xml.replaceFirst("<ListBucketResult[^>]*>", "<ListVersionsResult xmlns=\"" + NS + "\">")
                  .replace("</ListBucketResult>", "</ListVersionsResult>");
         }
         send(ex, list, list.statusCode() == 200 ? entryOwners(bucket, xml, "url".equals(q.get("encoding-type"))) : null);
      } else {
         HttpResponse<byte[]> answer = forward(ex, method, bucketPath + query(ex), body, false);
         if ("PUT".equals(method) && q.isEmpty() && answer.statusCode() == 200) {
            if (caller != null) {
               OWNERS.put(bucket, caller);
            }
            Map<String, String> kept = KEPT.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>());
            String acl = acl(ex.getRequestHeaders(), caller == null ? mockOwner() : caller);
            if (acl != null) {
               kept.put("acl", acl);
            }
            Matcher region = Pattern.compile("<LocationConstraint>(.*?)</LocationConstraint>")
                  .matcher(new String(body, StandardCharsets.UTF_8));
            if (region.find()) {
               kept.put("location", XML + "<LocationConstraint xmlns=\"" + NS + "\">" + region.group(1) + "</LocationConstraint>");
            }
         } else if ("DELETE".equals(method) && q.isEmpty() && answer.statusCode() == 204) {
            KEPT.remove(bucket);
            OWNERS.keySet().removeIf(name -> name.equals(bucket) || name.startsWith(bucket + "/"));
         }
         send(ex, answer, null);
      }
   }

   private void object(HttpExchange ex, String method, String raw, String bucket, String key, Map<String, String> q,
         String[] caller, byte[] body) throws IOException, InterruptedException {
      String[] owner = OWNERS.get(bucket + "/" + key);
      String acl = "PUT".equals(method) && q.containsKey("acl") && body.length == 0
            ? acl(ex.getRequestHeaders(), owner == null ? mockOwner() : owner) : null;
      HttpResponse<byte[]> answer = forward(ex, method, raw + query(ex), acl == null ? body : acl.getBytes(StandardCharsets.UTF_8),
            acl != null);
      int status = answer.statusCode();
      if (status == 200 && ("PUT".equals(method) && !q.containsKey("acl") && !q.containsKey("tagging")
            || "POST".equals(method) && q.containsKey("uploadId")) && caller != null) {
         OWNERS.put(bucket + "/" + key, caller);
      }
      if ("GET".equals(method) && q.containsKey("tagging") && status == 200 && answer.body().length == 0) {
         send(ex, 200, "application/xml", XML + "<Tagging xmlns=\"" + NS + "\"><TagSet/></Tagging>");
      } else if ("GET".equals(method) && q.containsKey("acl") && status == 200 && owner != null) {
         send(ex, answer, owned(text(answer), owner));
      } else {
         send(ex, answer, null);
      }
   }

   /** A kept sub-resource of an existing bucket: PUT keeps, GET answers, DELETE removes. */
   private void subResource(HttpExchange ex, String method, String bucket, String sub, byte[] body)
         throws IOException, InterruptedException {
      Map<String, String> kept = KEPT.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>());
      String[] owner = OWNERS.getOrDefault(bucket, mockOwner());
      switch (method) {
         case "PUT":
            String acl = "acl".equals(sub) && body.length == 0 ? acl(ex.getRequestHeaders(), owner) : null;
            // Any body is kept as sent, with no check of its XML or its policy JSON, where S3
            // answers MalformedXML or MalformedPolicy for a body it cannot read.
            kept.put(sub, acl != null ? acl : new String(body, StandardCharsets.UTF_8));
            send(ex, "policy".equals(sub) ? 204 : 200, null, null);
            return;
         case "DELETE":
            // Every kept sub-resource can be removed here, including acl, location, logging,
            // notification, requestPayment and accelerate, though S3 offers no delete operation
            // for those.
            kept.remove(sub);
            send(ex, 204, null, null);
            return;
         case "GET":
            break;
         default:
            error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            return;
      }
      String list = LISTS.get(sub);
      if (list != null) {
         // The list is never paged: IsTruncated is always false and no continuation token is read,
         // where S3 pages these listings at 100 configurations.
         send(ex, 200, "application/xml", XML + "<" + list + " xmlns=\"" + NS + "\"><IsTruncated>false</IsTruncated>"
               + kept.keySet().stream().filter(k -> k.startsWith(sub + "|")).sorted()
                     .map(k -> kept.get(k).replaceFirst("^<\\?xml[^>]*>", "")).reduce("", String::concat) + "</" + list + ">");
         return;
      }
      String value = kept.get(sub);
      String name = sub.contains("|") ? sub.substring(0, sub.indexOf('|')) : sub;
      if (value != null) {
         send(ex, 200, "policy".equals(name) ? "application/json" : "application/xml", value);
         return;
      }
      switch (name) {
         case "location":
            send(ex, 200, "application/xml", XML + "<LocationConstraint xmlns=\"" + NS + "\"/>");
            break;
         case "acl":
            send(ex, 200, "application/xml", policy(owner, grant("id=\"" + owner[0] + "\"", "FULL_CONTROL")));
            break;
         case "logging":
            send(ex, 200, "application/xml", XML + "<BucketLoggingStatus xmlns=\"" + NS + "\"/>");
            break;
         case "notification":
            send(ex, 200, "application/xml", XML + "<NotificationConfiguration xmlns=\"" + NS + "\"/>");
            break;
         case "accelerate":
            send(ex, 200, "application/xml", XML + "<AccelerateConfiguration xmlns=\"" + NS + "\"/>");
            break;
         case "requestPayment":
            send(ex, 200, "application/xml", XML + "<RequestPaymentConfiguration xmlns=\"" + NS
                  + "\"><Payer>BucketOwner</Payer></RequestPaymentConfiguration>");
            break;
         case "tagging":
            error(ex, 404, "NoSuchTagSet", "The TagSet does not exist");
            break;
         case "policy":
            error(ex, 404, "NoSuchBucketPolicy", "The bucket policy does not exist");
            break;
         case "encryption":
            error(ex, 404, "ServerSideEncryptionConfigurationNotFoundError",
                  "The server side encryption configuration was not found");
            break;
         case "cors":
            error(ex, 404, "NoSuchCORSConfiguration", "The CORS configuration does not exist");
            break;
         case "website":
            error(ex, 404, "NoSuchWebsiteConfiguration", "The specified bucket does not have a website configuration");
            break;
         case "replication":
            error(ex, 404, "ReplicationConfigurationNotFoundError", "The replication configuration was not found");
            break;
         case "publicAccessBlock":
            error(ex, 404, "NoSuchPublicAccessBlockConfiguration", "The public access block configuration was not found");
            break;
         default:
            error(ex, 404, "NoSuchConfiguration", "The specified configuration does not exist.");
            break;
      }
   }

   /** GET / answered: the caller's buckets (or those shared to it), the owner first; all for an unknown key. */
   private static String buckets(String xml, String[] caller, boolean shared) {
      StringBuilder list = new StringBuilder();
      Matcher m = BUCKET.matcher(xml);
      while (m.find()) {
         String[] owner = OWNERS.get(unescape(m.group(1)));
         String acl = KEPT.getOrDefault(unescape(m.group(1)), Map.of()).get("acl");
         boolean mine = caller != null && owner != null && owner[0].equals(caller[0]);
         // The shared parameter belongs to this front alone, since S3's ListBuckets has no such
         // option and lists only the caller's own buckets; an unknown key here gets every bucket
         // rather than an error.
         if (caller == null || (shared ? !mine && acl != null && acl.contains("<ID>" + caller[0] + "</ID>") : mine)) {
            list.append(m.group());
         }
      }
      return XML + "<ListAllMyBucketsResult xmlns=\"" + NS + "\">" + owner(caller == null ? mockOwner() : caller)
            + "<Buckets>" + list + "</Buckets></ListAllMyBucketsResult>";
   }

   /** Each listed object or version with its recorded owner. */
   private static String entryOwners(String bucket, String xml, boolean urlEncoded) {
      StringBuilder out = new StringBuilder();
      Matcher m = ENTRY.matcher(xml);
      while (m.find()) {
         String entry = m.group();
         Matcher k = Pattern.compile("<Key>(.*?)</Key>").matcher(entry);
         String key = k.find() ? unescape(k.group(1)) : "";
         String[] owner = OWNERS.get(bucket + "/" + (urlEncoded ? decode(key) : key));
         m.appendReplacement(out, Matcher.quoteReplacement(owner == null ? entry : owned(entry, owner)));
      }
      return m.appendTail(out).toString();
   }

   /** S3Mock's owner replaced by the recorded one, wherever it is named. */
   private static String owned(String xml, String[] owner) {
      String[] mock = mockOwner();
      return OWNER.matcher(xml).replaceAll(Matcher.quoteReplacement(owner(owner)))
            .replace("<ID>" + mock[0] + "</ID>", "<ID>" + esc(owner[0]) + "</ID>")
            .replace("<DisplayName>" + mock[1] + "</DisplayName>", "<DisplayName>" + esc(owner[1]) + "</DisplayName>");
   }

   /** The AccessControlPolicy of a canned x-amz-acl or x-amz-grant-* headers, or null if there are none. */
   private static String acl(Headers headers, String[] owner) {
      StringBuilder grants = new StringBuilder();
      String canned = headers.getFirst("x-amz-acl");
      // Any x-amz-acl value, unknown ones included, gives the owner full control, where S3 answers
      // 400 InvalidArgument for a canned ACL it does not know.
      if (canned != null) {
         grants.append(grant("id=\"" + owner[0] + "\"", "FULL_CONTROL"));
         if (canned.startsWith("public-read")) {
            grants.append(grant("uri=\"" + GROUPS + "global/AllUsers\"", "READ"));
         }
         if ("public-read-write".equals(canned)) {
            grants.append(grant("uri=\"" + GROUPS + "global/AllUsers\"", "WRITE"));
         } else if ("authenticated-read".equals(canned)) {
            grants.append(grant("uri=\"" + GROUPS + "global/AuthenticatedUsers\"", "READ"));
         } else if ("log-delivery-write".equals(canned)) {
            grants.append(grant("uri=\"" + GROUPS + "s3/LogDelivery\"", "WRITE"))
                  .append(grant("uri=\"" + GROUPS + "s3/LogDelivery\"", "READ_ACP"));
         }
      }
      // Canned and grant headers are merged into one policy, where S3 rejects a request that sends
      // x-amz-acl together with x-amz-grant-* headers.
      for (String[] g : GRANTS) {
         String value = headers.getFirst("x-amz-grant-" + g[0]);
         for (String grantee : value == null ? new String[0] : value.split(",")) {
            grants.append(grant(grantee.trim(), g[1]));
         }
      }
      return grants.length() == 0 ? null : policy(owner, grants.toString());
   }

   /** A grant of a grantee written as in a grant header: id="...", uri="..." or emailAddress="...". */
   private static String grant(String grantee, String permission) {
      int eq = grantee.indexOf('=');
      String type = grantee.substring(0, eq).trim();
      String id = grantee.substring(eq + 1).trim().replace("\"", "");
      String value = esc(id);
      String xsi = "<Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"";
      if ("uri".equalsIgnoreCase(type)) {
         xsi += "Group\"><URI>" + value + "</URI>";
      } else if ("emailAddress".equalsIgnoreCase(type)) {
         xsi += "AmazonCustomerByEmail\"><EmailAddress>" + value + "</EmailAddress>";
      } else {
         String name = KEYS.values().stream().filter(o -> o[0].equals(id))
               .map(o -> "<DisplayName>" + esc(o[1]) + "</DisplayName>").findFirst().orElse("");
         xsi += "CanonicalUser\"><ID>" + value + "</ID>" + name;
      }
      return "<Grant>" + xsi + "</Grantee><Permission>" + permission + "</Permission></Grant>";
   }

   private static String policy(String[] owner, String grants) {
      return XML + "<AccessControlPolicy xmlns=\"" + NS + "\">" + owner(owner) + "<AccessControlList>" + grants
            + "</AccessControlList></AccessControlPolicy>";
   }

   private static String owner(String[] owner) {
      return "<Owner><ID>" + esc(owner[0]) + "</ID><DisplayName>" + esc(owner[1]) + "</DisplayName></Owner>";
   }

   /** S3Mock's own owner, read once from its bucket listing. */
   private static synchronized String[] mockOwner() {
      if (mockOwner == null) {
         try {
            HttpResponse<String> list = CLIENT.send(HttpRequest.newBuilder(URI.create(MOCK + "/")).build(),
                  HttpResponse.BodyHandlers.ofString());
            Matcher m = OWNER.matcher(list.body());
            String owner = m.find() ? m.group() : "";
            mockOwner = new String[] {owner.replaceAll("(?s).*<ID>(.*?)</ID>.*", "$1"),
                  owner.replaceAll("(?s).*<DisplayName>(.*?)</DisplayName>.*", "$1")};
         } catch (IOException e) {
            throw new IllegalStateException("S3Mock at " + MOCK + " is not reachable: " + e, e);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
         }
      }
      return mockOwner;
   }

   /** The access key of a SigV4 (or V2) Authorization header or presigned query, or "". */
   private static String accessKey(HttpExchange ex, Map<String, String> q) {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth != null) {
         Matcher m = Pattern.compile("Credential=([^/,]+)/|^AWS ([^:]+):").matcher(auth);
         return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
      }
      String credential = q.getOrDefault("X-Amz-Credential", q.getOrDefault("AWSAccessKeyId", ""));
      return credential.contains("/") ? credential.substring(0, credential.indexOf('/')) : credential;
   }

   /** The request handed on to S3Mock; with a body of the front's own (an ACL), its content headers are not. */
   private static HttpResponse<byte[]> forward(HttpExchange ex, String method, String path, byte[] body, boolean own)
         throws IOException, InterruptedException {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(MOCK + path)).method(method, body.length == 0
            ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
      for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
         String name = h.getKey().toLowerCase();
         if (!UNSENT.contains(name) && !(own && (name.startsWith("content-") || name.startsWith("x-amz-")))) {
            h.getValue().forEach(v -> request.header(h.getKey(), v));
         }
      }
      if (own) {
         request.header("Content-Type", "application/xml");
      }
      return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
   }

   private static String query(HttpExchange ex) {
      String query = ex.getRequestURI().getRawQuery();
      return query == null ? "" : "?" + query;
   }

   /** S3Mock's answer, with the given body in place of its own unless that is null. */
   private static void send(HttpExchange ex, HttpResponse<byte[]> answer, String body) throws IOException {
      boolean head = "HEAD".equals(ex.getRequestMethod());
      for (Map.Entry<String, List<String>> h : answer.headers().map().entrySet()) {
         String name = h.getKey().toLowerCase();
         if (!name.startsWith(":") && !UNSENT.contains(name) || head && "content-length".equals(name)) {
            ex.getResponseHeaders().put(h.getKey(), h.getValue());
         }
      }
      byte[] bytes = body == null ? answer.body() : body.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(answer.statusCode(), bytes.length == 0 || head ? -1 : bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(bytes);
      }
   }

   private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
      Http.send(ex, status, contentType, body);
   }

   private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
      // The Error holds only Code and Message, where S3's errors also carry RequestId and HostId.
      send(ex, status, "application/xml", XML + "<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
   }

   private static String text(HttpResponse<byte[]> answer) {
      return new String(answer.body(), StandardCharsets.UTF_8);
   }

   private static String decode(String s) {
      return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
   }

   private static String esc(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   private static String unescape(String s) {
      return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
   }
}
