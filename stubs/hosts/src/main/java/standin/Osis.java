/*
 * Plain stand-in for the REST API of an OSIS storage platform (the admin endpoint of an OSIS
 * service, oss.platform.<name>.admin.endpoint), as the program's OSIS client calls it: platform
 * information, S3 capabilities, tenants, users, S3 credentials, usage, bucket list, bucket
 * logging id, anonymous user, console URL and token refresh. Basic auth as the admin, or a bearer
 * access token got from POST /api/v1/token/refresh with the refresh token; access tokens expire
 * after TOKEN_MILLIS, so a client must refresh on 401. State is kept in memory; bucket lists and
 * usage come from S3Mock (CloudianS3): a tenant or user has the buckets whose owner, as the S3
 * front (S3Front) recorded it, is one of its users. It is not the real service.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles every request in memory, with tenants, users and credentials lost on restart, unlike a
 * real storage platform, which keeps them. Only the info call and the token refresh skip the auth
 * check. All other requests run one at a time under this handler's lock. An OsisError becomes a
 * plain-text reply with its own status, an unreadable S3 gives 503, and any other runtime failure
 * gives 500.
 */
public final class Osis implements HttpHandler {

   /**
    * The admin login and the refresh token are fixed constants here, where a real OSIS service
    * would take them from its own setup.
    */
   static final String ADMIN_USER = "osis-admin";
   static final String ADMIN_PASSWORD = "osis-password";
   static final String REFRESH_TOKEN = "osis-refresh-token";
   /** How long an access token is accepted. */
   static final long TOKEN_MILLIS = 60_000L;
   /**
    * The anonymous user, the bucket logging id, the region and the console URL are fixed strings
    * here, not values a real platform would report from its own configuration.
    */
   static final String ANONYMOUS_ID = "osis-anonymous";
   static final String ANONYMOUS_NAME = "anonymous";
   static final String BUCKET_LOGGING_ID = "osis-bucket-logging";
   static final String REGION = "Default";
   static final String CONSOLE_URL = "http://127.0.0.1:9106/console";
   /** Capacity the usage reports as total_bytes: 1 TiB. */
   private static final long CAPACITY_BYTES = 1L << 40;
   private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
   private static final SecureRandom RANDOM = new SecureRandom();

   private static final Pattern TENANT = Pattern.compile("/api/v1/tenants/([^/]+)");
   private static final Pattern USERS = Pattern.compile("/api/v1/tenants/([^/]+)/users");
   private static final Pattern USER = Pattern.compile("/api/v1/tenants/([^/]+)/users/([^/]+)");
   private static final Pattern USER_CREDENTIALS = Pattern.compile("/api/v1/tenants/([^/]+)/users/([^/]+)/s3credentials");
   private static final Pattern CANONICAL_USER = Pattern.compile("/api/v1/users/([^/]+)");
   private static final Pattern CREDENTIAL = Pattern.compile("/api/v1/s3credentials/([^/]+)");

   /** Access token to the time it expires. */
   private final Map<String, Long> accessTokens = new HashMap<>();
   private final Map<String, ObjectNode> tenants = new TreeMap<>();
   /** Users by tenant id, then by user id. */
   private final Map<String, Map<String, ObjectNode>> users = new TreeMap<>();
   /** S3 credentials by access key, oldest first. */
   private final Map<String, ObjectNode> credentials = new LinkedHashMap<>();

   /** A refusal with its HTTP status. */
   static final class OsisError extends RuntimeException {
      final int status;

      OsisError(int status, String message) {
         super(message);
         this.status = status;
      }
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try {
         String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
         if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
         }
         String method = exchange.getRequestMethod().toUpperCase();
         // the two calls made without credentials
         if ("GET".equals(method) && "/api/info".equals(path)) {
            Http.json(exchange, 200, info());
         } else if ("POST".equals(method) && "/api/v1/token/refresh".equals(path)) {
            refresh(exchange);
         } else if (!authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"OSIS\"");
            Http.send(exchange, 401, "text/plain", "Unauthorized");
         } else {
            synchronized (this) {
               route(exchange, method, path, Http.query(exchange));
            }
         }
      } catch (OsisError e) {
         Http.send(exchange, e.status, "text/plain", e.getMessage());
      } catch (CloudianS3.Unreachable e) {
         Http.send(exchange, 503, "text/plain", "S3 at " + CloudianS3.ENDPOINT + " is not reachable: " + e.getMessage());
      } catch (RuntimeException e) {
         Http.send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
         exchange.close();
      }
   }

   private synchronized boolean authorized(HttpExchange exchange) {
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      if (header == null) {
         return false;
      }
      if (header.regionMatches(true, 0, "Bearer ", 0, 7)) {
         Long expires = accessTokens.get(header.substring(7).trim());
         return expires != null && expires > System.currentTimeMillis();
      }
      if (!header.regionMatches(true, 0, "Basic ", 0, 6)) {
         return false;
      }
      try {
         String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
         return (ADMIN_USER + ":" + ADMIN_PASSWORD).equals(pair);
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

   private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
      Matcher m;
      switch (method + " " + path) {
         case "GET /api/v1/s3capabilities": Http.json(ex, 200, capabilities()); return;
         case "GET /api/v1/tenants": Http.json(ex, 200, page(new ArrayList<>(tenants.values()), q)); return;
         case "POST /api/v1/tenants": Http.json(ex, 201, createTenant(body(ex))); return;
         case "GET /api/v1/tenants/query": Http.json(ex, 200, page(matching(tenants.values(), q.get("filter")), q)); return;
         case "GET /api/v1/users/query": Http.json(ex, 200, page(matching(allUsers(), q.get("filter")), q)); return;
         case "GET /api/v1/s3credentials/query":
            Http.json(ex, 200, page(matching(credentials.values(), q.get("filter")), q));
            return;
         case "GET /api/v1/usage": Http.json(ex, 200, usage(q.get("tenant_id"), q.get("user_id"))); return;
         case "GET /api/v1/bucket-list": Http.json(ex, 200, page(bucketList(q.get("tenant_id")), q)); return;
         case "GET /api/v1/bucket-logging-id": Http.send(ex, 200, "text/plain", BUCKET_LOGGING_ID); return;
         case "GET /api/v1/anonymous-user":
            Http.json(ex, 200, Http.JSON.createObjectNode().put("id", ANONYMOUS_ID).put("name", ANONYMOUS_NAME));
            return;
         case "GET /api/v1/console": Http.send(ex, 200, "text/plain", console(q.get("tenant_id"), q.get("lang"))); return;
         default: break;
      }
      if ((m = USER_CREDENTIALS.matcher(path)).matches()) {
         ObjectNode user = user(m.group(1), m.group(2));
         if ("GET".equals(method)) {
            List<ObjectNode> owned = new ArrayList<>();
            for (ObjectNode c : credentials.values()) {
               if (c.path("tenant_id").asText().equals(m.group(1)) && c.path("user_id").asText().equals(m.group(2))) {
                  owned.add(c);
               }
            }
            Http.json(ex, 200, page(owned, q));
            return;
         }
         if ("POST".equals(method)) {
            Http.json(ex, 201, createCredential(user));
            return;
         }
      } else if ((m = USER.matcher(path)).matches()) {
         if (userRoute(ex, method, m.group(1), m.group(2), q)) {
            return;
         }
      } else if ((m = USERS.matcher(path)).matches()) {
         tenant(m.group(1));
         if ("GET".equals(method)) {
            Http.json(ex, 200, page(new ArrayList<>(users.getOrDefault(m.group(1), Map.of()).values()), q));
            return;
         }
         if ("POST".equals(method)) {
            Http.json(ex, 201, createUser(m.group(1), body(ex)));
            return;
         }
      } else if ((m = TENANT.matcher(path)).matches()) {
         if (tenantRoute(ex, method, m.group(1), q)) {
            return;
         }
      } else if ((m = CANONICAL_USER.matcher(path)).matches() && "GET".equals(method)) {
         for (ObjectNode u : allUsers()) {
            if (m.group(1).equals(u.path("canonical_user_id").asText())) {
               Http.json(ex, 200, u);
               return;
            }
         }
         throw new OsisError(404, "No user with canonical id " + m.group(1));
      } else if ((m = CREDENTIAL.matcher(path)).matches()) {
         if (credentialRoute(ex, method, m.group(1), q)) {
            return;
         }
      }
      Http.send(ex, 404, "text/plain", "No such resource: " + method + " " + path);
   }

   // ---- info, capabilities, tokens

   private static ObjectNode info() {
      ObjectNode info = Http.JSON.createObjectNode();
      info.put("api_version", "1.0.0");
      info.putArray("auth_modes").add("Basic").add("Bearer");
      info.put("iam", false);
      info.putArray("not_implemented");
      info.put("platform_name", "OSIS stand-in");
      info.put("platform_version", "1.0.0");
      info.putArray("regions").add(REGION);
      info.putObject("services").put("s3", CloudianS3.ENDPOINT);
      info.put("status", "NORMAL");
      info.putArray("storage_classes").add("STANDARD");
      return info;
   }

   /** S3 APIs that S3Mock does not serve, each left out as a whole. */
   private static ObjectNode capabilities() {
      ObjectNode capabilities = Http.JSON.createObjectNode();
      ObjectNode exclusions = capabilities.putObject("exclusions");
      for (String api : List.of("get_bucket_logging", "put_bucket_logging", "get_bucket_website",
            "put_bucket_website", "get_bucket_replication", "put_bucket_replication")) {
         exclusions.putObject(api);
      }
      return capabilities;
   }

   private void refresh(HttpExchange ex) throws IOException {
      JsonNode body = body(ex);
      if (!REFRESH_TOKEN.equals(body.path("refresh_token").asText())) {
         throw new OsisError(401, "Invalid refresh token");
      }
      // Access tokens are random UUID strings kept only in this handler's memory, each accepted
      // for 60000 ms, so the reply's expires_in is 60 seconds.
      String token = "osis-at-" + UUID.randomUUID();
      synchronized (this) {
         long now = System.currentTimeMillis();
         accessTokens.values().removeIf(expires -> expires <= now);
         accessTokens.put(token, now + TOKEN_MILLIS);
      }
      Http.json(ex, 200, Http.JSON.createObjectNode().put("access_token", token)
            .put("token_type", "Bearer").put("expires_in", TOKEN_MILLIS / 1000));
   }

   // ---- tenants

   private boolean tenantRoute(HttpExchange ex, String method, String tenantId, Map<String, String> q) throws IOException {
      switch (method) {
         case "GET": Http.json(ex, 200, tenant(tenantId)); return true;
         case "HEAD": tenant(tenantId); Http.send(ex, 200, null, null); return true;
         case "PATCH": Http.json(ex, 200, merge(tenant(tenantId), body(ex), "tenant_id")); return true;
         case "DELETE":
            tenant(tenantId);
            tenants.remove(tenantId);
            users.remove(tenantId);
            credentials.values().removeIf(c -> c.path("tenant_id").asText().equals(tenantId));
            Http.send(ex, 204, null, null);
            return true;
         default: return false;
      }
   }

   private ObjectNode tenant(String tenantId) {
      ObjectNode tenant = tenants.get(tenantId);
      if (tenant == null) {
         throw new OsisError(404, "No such tenant " + tenantId);
      }
      return tenant;
   }

   private ObjectNode createTenant(ObjectNode body) {
      for (JsonNode cdTenantId : body.path("cd_tenant_ids")) {
         if (!matching(tenants.values(), "cd_tenant_id==" + cdTenantId.asText()).isEmpty()) {
            throw new OsisError(409, "A tenant already maps Cloud Director tenant " + cdTenantId.asText());
         }
      }
      String tenantId = body.path("tenant_id").asText("");
      if (tenantId.isEmpty()) {
         tenantId = UUID.randomUUID().toString();
      } else if (tenants.containsKey(tenantId)) {
         throw new OsisError(409, "Tenant " + tenantId + " already exists");
      }
      body.put("tenant_id", tenantId);
      if (!body.hasNonNull("active")) {
         body.put("active", true);
      }
      if (!body.hasNonNull("cd_tenant_ids")) {
         body.putArray("cd_tenant_ids");
      }
      tenants.put(tenantId, body);
      return body;
   }

   // ---- users

   private boolean userRoute(HttpExchange ex, String method, String tenantId, String userId, Map<String, String> q) throws IOException {
      switch (method) {
         case "GET": Http.json(ex, 200, user(tenantId, userId)); return true;
         case "HEAD": user(tenantId, userId); Http.send(ex, 200, null, null); return true;
         case "PATCH":
            ObjectNode user = user(tenantId, userId);
            JsonNode active = body(ex).get("active");
            if (active != null && !active.isNull()) {
               user.put("active", active.asBoolean());
            }
            Http.json(ex, 200, user);
            return true;
         case "DELETE":
            user(tenantId, userId);
            users.get(tenantId).remove(userId);
            credentials.values().removeIf(c -> c.path("tenant_id").asText().equals(tenantId)
                  && c.path("user_id").asText().equals(userId));
            Http.send(ex, 204, null, null);
            return true;
         default: return false;
      }
   }

   private ObjectNode user(String tenantId, String userId) {
      tenant(tenantId);
      ObjectNode user = users.getOrDefault(tenantId, Map.of()).get(userId);
      if (user == null) {
         throw new OsisError(404, "No user " + userId + " in tenant " + tenantId);
      }
      return user;
   }

   private List<ObjectNode> allUsers() {
      List<ObjectNode> all = new ArrayList<>();
      users.values().forEach(byId -> all.addAll(byId.values()));
      return all;
   }

   private ObjectNode createUser(String tenantId, ObjectNode body) {
      String userId = body.path("user_id").asText("");
      if (userId.isEmpty()) {
         userId = UUID.randomUUID().toString();
      }
      Map<String, ObjectNode> byId = users.computeIfAbsent(tenantId, t -> new TreeMap<>());
      if (byId.containsKey(userId)) {
         throw new OsisError(409, "User " + userId + " already exists in tenant " + tenantId);
      }
      body.put("user_id", userId);
      body.put("tenant_id", tenantId);
      // The canonical id is 64 random hex characters made up here; it links the user to S3 only
      // through the credential handed to S3Front below.
      body.put("canonical_user_id", random("0123456789abcdef", 64));
      if (!body.hasNonNull("active")) {
         body.put("active", true);
      }
      byId.put(userId, body);
      return body;
   }

   // ---- S3 credentials

   private boolean credentialRoute(HttpExchange ex, String method, String accessKey, Map<String, String> q) throws IOException {
      ObjectNode credential = credentials.get(accessKey);
      if (credential == null
            || (q.get("tenant_id") != null && !q.get("tenant_id").equals(credential.path("tenant_id").asText()))
            || (q.get("user_id") != null && !q.get("user_id").equals(credential.path("user_id").asText()))) {
         throw new OsisError(404, "No such S3 credential " + accessKey);
      }
      switch (method) {
         case "GET": Http.json(ex, 200, credential); return true;
         case "PATCH":
            JsonNode active = body(ex).get("active");
            if (active != null && !active.isNull()) {
               credential.put("active", active.asBoolean());
            }
            Http.json(ex, 200, credential);
            return true;
         case "DELETE":
            credentials.remove(accessKey);
            Http.send(ex, 204, null, null);
            return true;
         default: return false;
      }
   }

   private ObjectNode createCredential(ObjectNode user) {
      ObjectNode credential = Http.JSON.createObjectNode();
      credential.put("access_key", random(ALNUM, 20));
      credential.put("secret_key", random(ALNUM + "abcdefghijklmnopqrstuvwxyz", 40));
      credential.put("active", true);
      credential.put("creation_date", Instant.now().toString());
      credential.put("tenant_id", user.path("tenant_id").asText());
      credential.put("user_id", user.path("user_id").asText());
      credential.set("username", user.get("username"));
      credential.set("cd_tenant_id", user.get("cd_tenant_id"));
      credential.set("cd_user_id", user.get("cd_user_id"));
      credentials.put(credential.path("access_key").asText(), credential);
      S3Front.own(credential.path("access_key").asText(), user.path("canonical_user_id").asText(), user.path("username").asText());
      return credential;
   }

   // ---- usage, buckets, console

   /** The user id of a tenant's users (all when userId is null) by their canonical id, which S3Front records. */
   private Map<String, String> owners(String tenantId, String userId) {
      Map<String, String> owners = new HashMap<>();
      for (ObjectNode u : users.getOrDefault(tenantId, Map.of()).values()) {
         if (userId == null || userId.equals(u.path("user_id").asText())) {
            owners.put(u.path("canonical_user_id").asText(), u.path("user_id").asText());
         }
      }
      return owners;
   }

   private ObjectNode usage(String tenantId, String userId) throws IOException {
      long buckets = 0;
      long objects = 0;
      long bytes = 0;
      if (tenantId == null) {
         if (userId != null) {
            throw new OsisError(400, "user_id needs tenant_id");
         }
      } else {
         tenant(tenantId);
         if (userId != null) {
            user(tenantId, userId);
         }
      }
      for (CloudianS3.Bucket b : tenantId == null ? CloudianS3.buckets()
            : CloudianS3.ownedBy(owners(tenantId, userId).keySet())) {
         buckets++;
         objects += b.objects();
         bytes += b.bytes();
      }
      ObjectNode usage = Http.JSON.createObjectNode();
      // Free space is the fixed 1 TiB less the bytes of the counted buckets, floored at 0. For
      // example, 3 GiB used gives 2^40 − 3·2^30 available. A real platform would report its own
      // capacity instead.
      usage.put("available_bytes", Math.max(0L, CAPACITY_BYTES - bytes));
      usage.put("bucket_count", buckets);
      usage.put("object_count", objects);
      usage.put("total_bytes", CAPACITY_BYTES);
      usage.put("used_bytes", bytes);
      return usage;
   }

   private List<ObjectNode> bucketList(String tenantId) throws IOException {
      tenant(tenantId == null ? "" : tenantId);
      Map<String, String> owners = owners(tenantId, null);
      List<ObjectNode> metas = new ArrayList<>();
      for (CloudianS3.Bucket b : CloudianS3.ownedBy(owners.keySet())) {
         metas.add(Http.JSON.createObjectNode().put("name", b.name())
               .put("creation_date", Instant.ofEpochMilli(b.createTime()).toString())
               .put("user_id", owners.get(b.owner())));
      }
      return metas;
   }

   private String console(String tenantId, String lang) {
      StringBuilder url = new StringBuilder(CONSOLE_URL);
      if (tenantId != null) {
         tenant(tenantId);
         url.append("?tenant_id=").append(tenantId);
      }
      if (lang != null) {
         url.append(tenantId == null ? '?' : '&').append("lang=").append(lang);
      }
      return url.toString();
   }

   // ---- helpers

   /**
    * Entries matching every "key==value" of a filter joined with ";". cd_tenant_id also matches
    * an entry of cd_tenant_ids, and display_name matches username.
    */
   private static List<ObjectNode> matching(Iterable<ObjectNode> entries, String filter) {
      List<ObjectNode> found = new ArrayList<>();
      for (ObjectNode entry : entries) {
         boolean all = true;
         for (String expression : filter == null ? new String[0] : filter.split(";")) {
            int eq = expression.indexOf("==");
            if (expression.isEmpty()) {
               continue;
            }
            if (eq < 0) {
               throw new OsisError(400, "Bad filter expression " + expression);
            }
            String key = expression.substring(0, eq);
            String value = expression.substring(eq + 2);
            boolean hit = value.equals(entry.path("display_name".equals(key) ? "username" : key).asText(null));
            if ("cd_tenant_id".equals(key)) {
               for (Iterator<JsonNode> ids = entry.path("cd_tenant_ids").elements(); ids.hasNext() && !hit; ) {
                  hit = value.equals(ids.next().asText());
               }
            }
            all = all && hit;
         }
         if (all) {
            found.add(entry);
         }
      }
      return found;
   }

   /** One page: the entries from index offset, at most limit of them (1000 when not given). */
   private static ObjectNode page(List<ObjectNode> entries, Map<String, String> q) {
      long offset = Long.parseLong(q.getOrDefault("offset", "0"));
      long limit = Long.parseLong(q.getOrDefault("limit", "1000"));
      ObjectNode page = Http.JSON.createObjectNode();
      ArrayNode items = page.putArray("items");
      for (long i = offset; i < entries.size() && i < offset + limit; i++) {
         items.add(entries.get((int) i));
      }
      page.putObject("page_info").put("total", entries.size()).put("offset", offset).put("limit", limit);
      return page;
   }

   /** Sets the fields the body sends with a value, all but the id field. */
   private static ObjectNode merge(ObjectNode target, ObjectNode body, String idField) {
      body.fields().forEachRemaining(f -> {
         if (!f.getValue().isNull() && !idField.equals(f.getKey())) {
            target.set(f.getKey(), f.getValue());
         }
      });
      return target;
   }

   private static ObjectNode body(HttpExchange ex) throws IOException {
      try {
         JsonNode node = Http.JSON.readTree(Http.body(ex));
         if (node instanceof ObjectNode) {
            return (ObjectNode) node;
         }
      } catch (IOException e) {
         // falls through to the refusal
      }
      throw new OsisError(400, "A JSON object body is required");
   }

   private static String random(String alphabet, int length) {
      StringBuilder s = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
         s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
      }
      return s.toString();
   }
}
