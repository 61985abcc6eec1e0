/*
 * Plain stand-in for the ECS management REST API (the admin endpoint of an ECS platform,
 * oss.client.ecs.admin.endpoint), as the program's ECS management and auth token clients call it:
 * GET /login (Basic auth as the admin) answering a session token in X-SDS-AUTH-TOKEN, GET /logout,
 * and with that token: object properties (user scope), data service vpools, namespaces, object
 * users, their lock and their two secret key slots, namespace billing info, the bucket list and
 * the VDC nodes. Under {admin}/iam it answers the AWS IAM query protocol (Action=..., the
 * namespace in the x-emc-namespace header, the token in X-SDS-AUTH-TOKEN, no signature) with the
 * XML the AWS SDK IAM client reads, for CreateUser, GetUser, ListUsers, DeleteUser, CreatePolicy,
 * GetPolicy, AttachUserPolicy, CreateAccessKey, ListAccessKeys, GetAccessKeyLastUsed and
 * DeleteAccessKey. State is kept in memory; bucket lists and billing counts come from S3Mock
 * (CloudianS3 reads it): a namespace has the buckets whose owner, as the S3 front (S3Front) recorded
 * it, is one of its object or IAM users. It is not the real service.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class EcsMgmt implements HttpHandler {

   /**
    * Only this one fixed name and password pair opens a session in this stub, whereas a real ECS
    * checks the management users configured on it.
    */
   static final String ADMIN_USER = "root";
   static final String ADMIN_PASSWORD = "ecs-password";
   static final String TOKEN_HEADER = "X-SDS-AUTH-TOKEN";
   /** Reported by every node (GET /vdc/nodes); the first node's version is the platform version. */
   static final String VERSION = "3.8.0.1";
   static final String VPOOL_ID = "urn:storageos:ReplicationGroupInfo:00000000-0000-4000-8000-000000000001:global";
   /**
    * The object user scope of GET /config/object/properties: NAMESPACE (the program then sends the
    * namespace as a parameter and its S3 requests carry x-emc-namespace) unless the system property
    * ecs.userScope says GLOBAL.
    */
   static final String USER_SCOPE = System.getProperty("ecs.userScope", "NAMESPACE");

   private static final String IAM_NS = "https://iam.amazonaws.com/doc/2010-05-08/";
   private static final SecureRandom RANDOM = new SecureRandom();
   private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
   private static final String SECRET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
   /** Secret key times: "yyyy-MM-dd HH:mm:ss.SSS" in GMT. */
   private static final DateTimeFormatter KEY_TIME =
         DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
   private static final DateTimeFormatter ISO =
         DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

   /** Session tokens handed out by /login and not yet logged out. */
   private final Set<String> tokens = new HashSet<>();
   /** Namespaces by name (the name is the id). */
   private final Map<String, ObjectNode> namespaces = new TreeMap<>();
   /** Object users by user id (unique over all namespaces). */
   private final Map<String, EcsObjectUser> objectUsers = new TreeMap<>();
   /** IAM state by namespace (the namespace is the IAM account). */
   private final Map<String, EcsIamAccount> accounts = new TreeMap<>();

   /** An object user with its two secret key slots. */
   static final class EcsObjectUser {
      String uid;
      String namespace;
      boolean locked;
      long created = System.currentTimeMillis();
      final EcsSecretKey[] keys = new EcsSecretKey[2];
   }

   static final class EcsSecretKey {
      String secret;
      long created = System.currentTimeMillis();
      /** Epoch millis after which the key is gone, or null. */
      Long expiry;
   }

   /** IAM users, managed policies and access keys of one namespace. */
   static final class EcsIamAccount {
      final Map<String, EcsIamUser> users = new TreeMap<>();
      final Map<String, EcsIamPolicy> policies = new TreeMap<>();
      final Map<String, EcsAccessKey> keys = new LinkedHashMap<>();
   }

   static final class EcsIamUser {
      String name;
      String id;
      String path;
      String arn;
      long created = System.currentTimeMillis();
      final Map<String, String> tags = new LinkedHashMap<>();
      final List<String> attached = new ArrayList<>();
   }

   static final class EcsIamPolicy {
      String name;
      String id;
      String path;
      String arn;
      String document;
      long created = System.currentTimeMillis();
      int attachments;
   }

   static final class EcsAccessKey {
      String id;
      String secret;
      String user;
      boolean active = true;
      long created = System.currentTimeMillis();
   }

   /** A refusal: the status and the ECS error code and description. */
   static final class EcsError extends Exception {
      final int status;
      final String code;

      EcsError(int status, String code, String message) {
         super(message);
         this.status = status;
         this.code = code;
      }
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try {
         String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
         if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
         }
         if (path.equals("/login")) {
            login(exchange);
            return;
         }
         String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
         synchronized (this) {
            if (token == null || !tokens.contains(token)) {
               if (path.equals("/iam")) {
                  iamError(exchange, new EcsError(403, "InvalidClientTokenId", "The security token is not valid."));
               } else {
                  Http.send(exchange, 401, "text/plain", "Unauthorized");
               }
               return;
            }
            if (path.equals("/logout")) {
               tokens.remove(token);
               Http.json(exchange, 200, Http.JSON.createObjectNode().put("user", ADMIN_USER));
               return;
            }
         }
         if (path.equals("/iam")) {
            iam(exchange);
         } else {
            route(exchange, path);
         }
      } catch (EcsError e) {
         ObjectNode n = Http.JSON.createObjectNode();
         n.put("code", e.code);
         n.put("description", e.getMessage());
         n.put("retryable", false);
         Http.json(exchange, e.status, n);
      } catch (CloudianS3.Unreachable e) {
         Http.send(exchange, 503, "text/plain", "S3 at " + CloudianS3.ENDPOINT + " is not reachable: " + e.getMessage());
      } catch (RuntimeException e) {
         Http.send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
         exchange.close();
      }
   }

   private void login(HttpExchange ex) throws IOException {
      String header = ex.getRequestHeaders().getFirst("Authorization");
      String pair = null;
      if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
         try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
         } catch (IllegalArgumentException e) {
            pair = null;
         }
      }
      if (!(ADMIN_USER + ":" + ADMIN_PASSWORD).equals(pair)) {
         ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ECS Management API\"");
         Http.send(ex, 401, "text/plain", "Unauthorized");
         return;
      }
      String token = "BAAc" + randomChars(SECRET_CHARS, 60);
      synchronized (this) {
         tokens.add(token);
      }
      ex.getResponseHeaders().set(TOKEN_HEADER, token);
      Http.json(ex, 200, Http.JSON.createObjectNode().put("user", ADMIN_USER));
   }

   private void route(HttpExchange ex, String path) throws IOException, EcsError {
      String method = ex.getRequestMethod().toUpperCase();
      Map<String, String> q = Http.query(ex);
      String[] seg = path.substring(1).split("/");
      String key = method + " " + path;
      switch (key) {
         case "GET /config/object/properties": properties(ex); return;
         case "GET /vdc/data-service/vpools": vpools(ex); return;
         case "GET /vdc/nodes": nodes(ex); return;
         case "GET /object/namespaces": listNamespaces(ex); return;
         case "POST /object/namespaces/namespace": createNamespace(ex); return;
         case "POST /object/users": createObjectUser(ex); return;
         case "PUT /object/users/lock": lockObjectUser(ex); return;
         case "POST /object/users/deactivate": deleteObjectUser(ex); return;
         case "GET /object/bucket": bucketList(ex, q); return;
         default: break;
      }
      if (seg.length == 4 && key.startsWith("GET /object/namespaces/namespace/")) {
         namespace(ex, seg[3]);
      } else if (seg.length == 5 && key.startsWith("POST /object/namespaces/namespace/") && seg[4].equals("deactivate")) {
         deleteNamespace(ex, seg[3]);
      } else if (seg.length == 4 && key.startsWith("GET /object/users/") && seg[3].equals("info")) {
         objectUser(ex, seg[2]);
      } else if (seg.length == 3 && key.startsWith("GET /object/users/")) {
         listObjectUsers(ex, seg[2]);
      } else if (seg.length == 3 && key.startsWith("GET /object/user-secret-keys/")) {
         secretKeys(ex, seg[2]);
      } else if (seg.length == 3 && key.startsWith("POST /object/user-secret-keys/")) {
         createSecretKey(ex, seg[2]);
      } else if (seg.length == 4 && key.startsWith("POST /object/user-secret-keys/") && seg[3].equals("deactivate")) {
         removeSecretKey(ex, seg[2]);
      } else if (seg.length == 5 && key.startsWith("GET /object/billing/namespace/") && seg[4].equals("info")) {
         billingInfo(ex, seg[3], q);
      } else {
         throw new EcsError(404, "1004", "No such resource: " + method + " " + path);
      }
   }

   // ---- configuration, vpools and nodes

   private void properties(HttpExchange ex) throws IOException {
      ObjectNode n = Http.JSON.createObjectNode();
      n.putObject("properties").put("user_scope", USER_SCOPE);
      n.putObject("allProperties").put("user_scope", USER_SCOPE);
      Http.json(ex, 200, n);
   }

   private void vpools(HttpExchange ex) throws IOException {
      ObjectNode n = Http.JSON.createObjectNode();
      // The one replication group is fixed here, and createNamespace refuses any other vpool id,
      // whereas a real ECS lists the replication groups actually set up on it.
      n.putArray("data_service_vpool").addObject().put("id", VPOOL_ID).put("name", "rg1")
            .put("description", "Replication group of the one VDC").put("isAllowAllNamespaces", true);
      Http.json(ex, 200, n);
   }

   private void nodes(HttpExchange ex) throws IOException {
      ObjectNode n = Http.JSON.createObjectNode();
      ArrayNode list = n.putArray("node");
      for (int i = 1; i <= 3; i++) {
         String ip = "127.0.0." + i;
         list.addObject().put("nodename", "node" + i).put("ip", ip).put("mgmt_ip", ip).put("geo_ip", ip)
               .put("data_ip", ip).put("data2_ip", ip).put("private_ip", ip).put("nodeid", "node" + i)
               .put("rackId", "red").put("version", VERSION).put("isLocal", i == 1).put("status", "Good");
      }
      Http.json(ex, 200, n);
   }

   // ---- namespaces

   private void listNamespaces(HttpExchange ex) throws IOException {
      ObjectNode n = Http.JSON.createObjectNode();
      ArrayNode list = n.putArray("namespace");
      synchronized (this) {
         for (ObjectNode ns : namespaces.values()) {
            list.addObject().put("id", ns.path("id").asText()).put("name", ns.path("name").asText());
         }
      }
      Http.json(ex, 200, n);
   }

   private void namespace(HttpExchange ex, String name) throws IOException, EcsError {
      synchronized (this) {
         Http.json(ex, 200, existingNamespace(name));
      }
   }

   private void createNamespace(HttpExchange ex) throws IOException, EcsError {
      ObjectNode body = bodyObject(ex);
      String name = body.path("namespace").asText("");
      if (name.isEmpty()) {
         throw new EcsError(400, "1008", "namespace is required");
      }
      String vpool = body.path("default_data_services_vpool").asText("");
      if (!VPOOL_ID.equals(vpool)) {
         throw new EcsError(400, "1008", "No such data service vpool: " + vpool);
      }
      synchronized (this) {
         if (namespaces.containsKey(name)) {
            throw new EcsError(400, "1008", "Namespace " + name + " already exists");
         }
         ObjectNode ns = Http.JSON.createObjectNode();
         ns.put("id", name);
         ns.put("name", name);
         ns.put("default_data_services_vpool", vpool);
         ns.put("inactive", false);
         namespaces.put(name, ns);
         Http.json(ex, 200, ns);
      }
   }

   private void deleteNamespace(HttpExchange ex, String name) throws IOException, EcsError {
      synchronized (this) {
         existingNamespace(name);
         for (EcsObjectUser u : objectUsers.values()) {
            if (u.namespace.equals(name)) {
               throw new EcsError(400, "1008", "Namespace " + name + " still has object users");
            }
         }
         namespaces.remove(name);
         accounts.remove(name);
      }
      Http.send(ex, 200, null, null);
   }

   private ObjectNode existingNamespace(String name) throws EcsError {
      ObjectNode ns = namespaces.get(name);
      if (ns == null) {
         throw new EcsError(404, "1004", "Namespace " + name + " is not found");
      }
      return ns;
   }

   // ---- object users

   private void listObjectUsers(HttpExchange ex, String namespace) throws IOException, EcsError {
      ObjectNode n = Http.JSON.createObjectNode();
      ArrayNode list = n.putArray("blobuser");
      synchronized (this) {
         existingNamespace(namespace);
         for (EcsObjectUser u : objectUsers.values()) {
            if (u.namespace.equals(namespace)) {
               list.addObject().put("userid", u.uid).put("namespace", u.namespace);
            }
         }
      }
      Http.json(ex, 200, n);
   }

   private void objectUser(HttpExchange ex, String uid) throws IOException, EcsError {
      synchronized (this) {
         EcsObjectUser u = existingUser(uid);
         ObjectNode n = Http.JSON.createObjectNode();
         n.put("name", u.uid);
         n.put("namespace", u.namespace);
         n.put("locked", u.locked);
         n.put("created", ISO.format(Instant.ofEpochMilli(u.created)));
         Http.json(ex, 200, n);
      }
   }

   private void createObjectUser(HttpExchange ex) throws IOException, EcsError {
      ObjectNode body = bodyObject(ex);
      String uid = body.path("user").asText("");
      String namespace = body.path("namespace").asText("");
      if (uid.isEmpty()) {
         throw new EcsError(400, "1008", "user is required");
      }
      synchronized (this) {
         existingNamespace(namespace);
         if (objectUsers.containsKey(uid)) {
            throw new EcsError(400, "1008", "User " + uid + " already exists");
         }
         EcsObjectUser u = new EcsObjectUser();
         u.uid = uid;
         u.namespace = namespace;
         objectUsers.put(uid, u);
      }
      ObjectNode n = Http.JSON.createObjectNode();
      n.putObject("link").put("rel", "self").put("href", "/object/users/" + uid);
      Http.json(ex, 200, n);
   }

   private void lockObjectUser(HttpExchange ex) throws IOException, EcsError {
      ObjectNode body = bodyObject(ex);
      synchronized (this) {
         EcsObjectUser u = userInNamespace(body);
         u.locked = body.path("isLocked").asBoolean(false);
      }
      Http.send(ex, 200, null, null);
   }

   private void deleteObjectUser(HttpExchange ex) throws IOException, EcsError {
      ObjectNode body = bodyObject(ex);
      synchronized (this) {
         objectUsers.remove(userInNamespace(body).uid);
      }
      Http.send(ex, 200, null, null);
   }

   private EcsObjectUser userInNamespace(ObjectNode body) throws EcsError {
      EcsObjectUser u = existingUser(body.path("user").asText(""));
      String namespace = body.path("namespace").asText("");
      if (!namespace.isEmpty() && !namespace.equals(u.namespace)) {
         throw new EcsError(400, "1008", "User " + u.uid + " is not in namespace " + namespace);
      }
      return u;
   }

   private EcsObjectUser existingUser(String uid) throws EcsError {
      EcsObjectUser u = objectUsers.get(uid);
      if (u == null) {
         throw new EcsError(404, "1004", "User " + uid + " is not found");
      }
      return u;
   }

   // ---- secret keys (two slots per object user; a key with an expiry is gone after it)

   private void secretKeys(HttpExchange ex, String uid) throws IOException, EcsError {
      synchronized (this) {
         EcsObjectUser u = existingUser(uid);
         dropExpired(u);
         ObjectNode n = Http.JSON.createObjectNode();
         for (int i = 0; i < 2; i++) {
            EcsSecretKey k = u.keys[i];
            String slot = String.valueOf(i + 1);
            n.put("secret_key_" + slot, k == null ? "" : k.secret);
            n.put("secret_key_" + slot + "_exist", k != null);
            n.put("key_timestamp_" + slot, k == null ? "" : KEY_TIME.format(Instant.ofEpochMilli(k.created)));
            n.put("key_expiry_timestamp_" + slot,
                  k == null || k.expiry == null ? "" : KEY_TIME.format(Instant.ofEpochMilli(k.expiry)));
         }
         Http.json(ex, 200, n);
      }
   }

   private void createSecretKey(HttpExchange ex, String uid) throws IOException, EcsError {
      ObjectNode body = bodyObject(ex);
      synchronized (this) {
         EcsObjectUser u = userInNamespace(body.deepCopy().put("user", uid));
         dropExpired(u);
         int free = u.keys[0] == null ? 0 : u.keys[1] == null ? 1 : -1;
         if (free < 0) {
            throw new EcsError(400, "1008", "User " + uid + " already has two secret keys");
         }
         // the key still held expires after the given minutes (a rotation)
         String minutes = body.path("existing_key_expiry_time_mins").asText("");
         if (!minutes.isEmpty()) {
            EcsSecretKey other = u.keys[1 - free];
            if (other != null) {
               other.expiry = System.currentTimeMillis() + Long.parseLong(minutes) * 60_000L;
            }
         }
         EcsSecretKey k = new EcsSecretKey();
         String given = body.path("secretkey").asText("");
         k.secret = given.isEmpty() ? randomChars(SECRET_CHARS, 40) : given;
         u.keys[free] = k;
         S3Front.own(uid, uid, uid);
         ObjectNode n = Http.JSON.createObjectNode();
         n.put("secret_key", k.secret);
         n.put("key_timestamp", KEY_TIME.format(Instant.ofEpochMilli(k.created)));
         n.put("key_expiry_timestamp", "");
         n.putObject("link").put("rel", "self").put("href", "/object/user-secret-keys/" + uid);
         Http.json(ex, 200, n);
      }
   }

   private void removeSecretKey(HttpExchange ex, String uid) throws IOException, EcsError {
      ObjectNode body = bodyObject(ex);
      synchronized (this) {
         EcsObjectUser u = userInNamespace(body.deepCopy().put("user", uid));
         String secret = body.path("secret_key").asText("");
         boolean removed = false;
         for (int i = 0; i < 2; i++) {
            // no secret given: every key of the user goes
            if (u.keys[i] != null && (secret.isEmpty() || secret.equals(u.keys[i].secret))) {
               u.keys[i] = null;
               removed = true;
            }
         }
         if (!removed) {
            throw new EcsError(404, "1004", "No such secret key of user " + uid);
         }
      }
      Http.send(ex, 200, null, null);
   }

   private static void dropExpired(EcsObjectUser u) {
      long now = System.currentTimeMillis();
      for (int i = 0; i < 2; i++) {
         if (u.keys[i] != null && u.keys[i].expiry != null && u.keys[i].expiry <= now) {
            u.keys[i] = null;
         }
      }
   }

   // ---- buckets and billing (from S3Mock)

   /** The name of each object user and IAM user of a namespace by the canonical id S3Front records for it. */
   private synchronized Map<String, String> owners(String namespace) {
      Map<String, String> owners = new HashMap<>();
      for (EcsObjectUser u : objectUsers.values()) {
         if (u.namespace.equals(namespace)) {
            owners.put(u.uid, u.uid);
         }
      }
      accounts.getOrDefault(namespace, new EcsIamAccount()).users.values().forEach(u -> owners.put(u.arn, u.name));
      return owners;
   }

   private void bucketList(HttpExchange ex, Map<String, String> q) throws IOException, EcsError {
      // Only the namespace parameter is read, and every matching bucket comes back in one answer,
      // whereas the ECS bucket list pages its answer by limit and marker.
      String namespace = q.getOrDefault("namespace", "");
      synchronized (this) {
         existingNamespace(namespace);
      }
      Map<String, String> owners = owners(namespace);
      ObjectNode n = Http.JSON.createObjectNode();
      ArrayNode list = n.putArray("object_bucket");
      for (CloudianS3.Bucket b : CloudianS3.ownedBy(owners.keySet())) {
         list.addObject().put("name", b.name()).put("namespace", namespace).put("owner", owners.get(b.owner()))
               .put("created", ISO.format(Instant.ofEpochMilli(b.createTime())))
               .put("vpool", VPOOL_ID);
      }
      Http.json(ex, 200, n);
   }

   private void billingInfo(HttpExchange ex, String namespace, Map<String, String> q) throws IOException, EcsError {
      synchronized (this) {
         existingNamespace(namespace);
      }
      String unit = q.getOrDefault("sizeunit", "GB").toUpperCase();
      double divisor;
      switch (unit) {
         case "KB": divisor = 1024d; break;
         case "MB": divisor = 1024d * 1024d; break;
         case "GB": divisor = 1024d * 1024d * 1024d; break;
         default: throw new EcsError(400, "1008", "sizeunit must be KB, MB or GB");
      }
      boolean detail = Boolean.parseBoolean(q.getOrDefault("include_bucket_detail", "false"));
      // Counts are read from S3Mock on each call, so sample_time and uptodate_till are both the
      // moment of the answer and never trail as ECS metering does. Deleted objects and multipart
      // parts are always reported as zero, whatever the buckets hold.
      List<CloudianS3.Bucket> buckets = CloudianS3.ownedBy(owners(namespace).keySet());
      long objects = 0;
      long bytes = 0;
      ObjectNode n = Http.JSON.createObjectNode();
      ArrayNode infos = Http.JSON.createArrayNode();
      for (CloudianS3.Bucket b : buckets) {
         objects += b.objects();
         bytes += b.bytes();
         infos.addObject().put("name", b.name()).put("namespace", namespace).put("vpool_id", VPOOL_ID)
               .put("total_objects", b.objects()).put("total_size", b.bytes() / divisor)
               .put("total_size_unit", unit).put("total_objects_deleted", 0L).put("total_size_deleted", 0d)
               .put("total_mpu_parts", 0L).put("total_mpu_size", "0");
      }
      String now = ISO.format(Instant.now());
      n.put("namespace", namespace);
      n.put("total_objects", objects);
      n.put("total_size", bytes / divisor);
      n.put("total_size_unit", unit);
      n.put("total_objects_deleted", 0L);
      n.put("total_size_deleted", 0d);
      n.put("total_mpu_parts", 0L);
      n.put("total_mpu_size", "0");
      n.put("sample_time", now);
      n.put("uptodate_till", now);
      if (detail) {
         n.set("bucket_billing_info", infos);
      }
      Http.json(ex, 200, n);
   }

   // ---- IAM (AWS query protocol)

   private void iam(HttpExchange ex) throws IOException {
      String requestId = UUID.randomUUID().toString();
      Map<String, String> p = new LinkedHashMap<>(Http.query(ex));
      p.putAll(form(Http.body(ex)));
      String action = p.get("Action");
      try {
         String namespace = ex.getRequestHeaders().getFirst("x-emc-namespace");
         if (action == null) {
            throw new EcsError(400, "MissingAction", "Action is required");
         }
         String result;
         synchronized (this) {
            if (namespace == null || !namespaces.containsKey(namespace)) {
               throw new EcsError(404, "NoSuchEntity", "The namespace " + namespace + " cannot be found.");
            }
            result = iamAct(action, p, namespace, accounts.computeIfAbsent(namespace, a -> new EcsIamAccount()));
         }
         String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               + "<" + action + "Response xmlns=\"" + IAM_NS + "\">"
               + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
               + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>"
               + "</" + action + "Response>";
         ex.getResponseHeaders().set("x-amzn-RequestId", requestId);
         Http.send(ex, 200, "text/xml", xml);
      } catch (EcsError e) {
         iamError(ex, e);
      }
   }

   private static void iamError(HttpExchange ex, EcsError e) throws IOException {
      String requestId = UUID.randomUUID().toString();
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ErrorResponse xmlns=\"" + IAM_NS + "\"><Error><Type>Sender</Type>"
            + "<Code>" + e.code + "</Code><Message>" + esc(e.getMessage()) + "</Message></Error>"
            + "<RequestId>" + requestId + "</RequestId></ErrorResponse>";
      ex.getResponseHeaders().set("x-amzn-RequestId", requestId);
      Http.send(ex, e.status, "text/xml", xml);
   }

   private String iamAct(String action, Map<String, String> p, String namespace, EcsIamAccount account)
         throws EcsError {
      switch (action) {
         case "CreateUser": {
            String name = required(p, "UserName");
            if (account.users.containsKey(name)) {
               throw new EcsError(409, "EntityAlreadyExists", "User with name " + name + " already exists.");
            }
            EcsIamUser u = new EcsIamUser();
            u.name = name;
            u.path = p.getOrDefault("Path", "/");
            u.id = "AIDA" + randomChars(KEY_CHARS, 17);
            u.arn = "urn:ecs:iam::" + namespace + ":user" + u.path + name;
            for (int i = 1; p.containsKey("Tags.member." + i + ".Key"); i++) {
               u.tags.put(p.get("Tags.member." + i + ".Key"), p.getOrDefault("Tags.member." + i + ".Value", ""));
            }
            account.users.put(name, u);
            return "<User>" + userXml(u) + "</User>";
         }
         case "GetUser":
            return "<User>" + userXml(iamUser(account, required(p, "UserName"))) + "</User>";
         case "ListUsers": {
            String prefix = p.getOrDefault("PathPrefix", "/");
            List<EcsIamUser> matched = new ArrayList<>();
            for (EcsIamUser u : account.users.values()) {
               if (u.path.startsWith(prefix)) {
                  matched.add(u);
               }
            }
            StringBuilder sb = new StringBuilder("<Users>");
            int[] page = page(matched.size(), p);
            for (int i = page[0]; i < page[1]; i++) {
               sb.append("<member>").append(userXml(matched.get(i))).append("</member>");
            }
            return sb.append("</Users>").append(marker(page, matched.size())).toString();
         }
         case "DeleteUser": {
            EcsIamUser u = iamUser(account, required(p, "UserName"));
            // Only access keys and attached managed policies block the delete here. This stub
            // keeps no inline policies, groups or login profiles, which AWS IAM also requires to
            // be removed before a user can go.
            boolean hasKeys = account.keys.values().stream().anyMatch(k -> k.user.equals(u.name));
            if (hasKeys || !u.attached.isEmpty()) {
               throw new EcsError(409, "DeleteConflict", "Cannot delete entity, must "
                     + (hasKeys ? "delete access keys" : "detach all policies") + " first.");
            }
            account.users.remove(u.name);
            return null;
         }
         case "CreatePolicy": {
            String name = required(p, "PolicyName");
            String path = p.getOrDefault("Path", "/");
            String arn = "urn:ecs:iam::" + namespace + ":policy" + path + name;
            if (account.policies.containsKey(arn)) {
               throw new EcsError(409, "EntityAlreadyExists", "A policy called " + name + " already exists.");
            }
            EcsIamPolicy pol = new EcsIamPolicy();
            pol.name = name;
            pol.path = path;
            pol.arn = arn;
            pol.id = "ANPA" + randomChars(KEY_CHARS, 17);
            // The policy document is stored exactly as sent, without parsing, whereas AWS IAM
            // refuses a malformed policy document.
            pol.document = required(p, "PolicyDocument");
            account.policies.put(arn, pol);
            return "<Policy>" + policyXml(pol) + "</Policy>";
         }
         case "GetPolicy": {
            String arn = required(p, "PolicyArn");
            EcsIamPolicy pol = account.policies.get(arn);
            if (pol == null) {
               throw new EcsError(404, "NoSuchEntity", "Policy " + arn + " does not exist.");
            }
            return "<Policy>" + policyXml(pol) + "</Policy>";
         }
         case "AttachUserPolicy": {
            EcsIamUser u = iamUser(account, required(p, "UserName"));
            String arn = required(p, "PolicyArn");
            EcsIamPolicy pol = account.policies.get(arn);
            if (pol == null) {
               throw new EcsError(404, "NoSuchEntity", "Policy " + arn + " does not exist.");
            }
            if (!u.attached.contains(arn)) {
               u.attached.add(arn);
               pol.attachments++;
            }
            return null;
         }
         case "CreateAccessKey": {
            EcsIamUser u = iamUser(account, required(p, "UserName"));
            if (account.keys.values().stream().filter(k -> k.user.equals(u.name)).count() >= 2) {
               throw new EcsError(409, "LimitExceeded", "Cannot exceed quota for AccessKeysPerUser: 2");
            }
            EcsAccessKey k = new EcsAccessKey();
            k.id = "AKIA" + randomChars(KEY_CHARS, 16);
            k.secret = randomChars(SECRET_CHARS, 40);
            k.user = u.name;
            account.keys.put(k.id, k);
            S3Front.own(k.id, u.arn, u.name);
            return "<AccessKey><UserName>" + esc(u.name) + "</UserName><AccessKeyId>" + k.id
                  + "</AccessKeyId><Status>Active</Status><SecretAccessKey>" + k.secret
                  + "</SecretAccessKey><CreateDate>" + ISO.format(Instant.ofEpochMilli(k.created))
                  + "</CreateDate></AccessKey>";
         }
         case "ListAccessKeys": {
            String name = required(p, "UserName");
            iamUser(account, name);
            List<EcsAccessKey> keys = new ArrayList<>();
            for (EcsAccessKey k : account.keys.values()) {
               if (k.user.equals(name)) {
                  keys.add(k);
               }
            }
            StringBuilder sb = new StringBuilder("<UserName>").append(esc(name)).append("</UserName><AccessKeyMetadata>");
            int[] page = page(keys.size(), p);
            for (int i = page[0]; i < page[1]; i++) {
               EcsAccessKey k = keys.get(i);
               sb.append("<member><UserName>").append(esc(k.user)).append("</UserName><AccessKeyId>").append(k.id)
                     .append("</AccessKeyId><Status>").append(k.active ? "Active" : "Inactive")
                     .append("</Status><CreateDate>").append(ISO.format(Instant.ofEpochMilli(k.created)))
                     .append("</CreateDate></member>");
            }
            return sb.append("</AccessKeyMetadata>").append(marker(page, keys.size())).toString();
         }
         case "GetAccessKeyLastUsed": {
            EcsAccessKey k = account.keys.get(required(p, "AccessKeyId"));
            if (k == null) {
               throw new EcsError(404, "NoSuchEntity", "The Access Key with id " + p.get("AccessKeyId")
                     + " cannot be found.");
            }
            // S3 requests are served by S3Mock, so no use of a key is ever seen here
            return "<UserName>" + esc(k.user) + "</UserName><AccessKeyLastUsed><ServiceName>N/A</ServiceName>"
                  + "<Region>N/A</Region></AccessKeyLastUsed>";
         }
         case "DeleteAccessKey": {
            String id = required(p, "AccessKeyId");
            EcsAccessKey k = account.keys.get(id);
            String name = p.get("UserName");
            if (k == null || (name != null && !name.equals(k.user))) {
               throw new EcsError(404, "NoSuchEntity", "The Access Key with id " + id + " cannot be found.");
            }
            account.keys.remove(id);
            return null;
         }
         default:
            throw new EcsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
      }
   }

   private static EcsIamUser iamUser(EcsIamAccount account, String name) throws EcsError {
      EcsIamUser u = account.users.get(name);
      if (u == null) {
         throw new EcsError(404, "NoSuchEntity", "The user with name " + name + " cannot be found.");
      }
      return u;
   }

   private static String required(Map<String, String> p, String name) throws EcsError {
      String v = p.get(name);
      if (v == null || v.isEmpty()) {
         throw new EcsError(400, "ValidationError", name + " is required");
      }
      return v;
   }

   /** From and to index of the page given by Marker (an index) and MaxItems (100 by default). */
   private static int[] page(int total, Map<String, String> p) {
      // Marker is read as a plain index into the matched list, whereas in AWS IAM it is an opaque
      // token returned by the previous page. A Marker or MaxItems that is not a number throws
      // NumberFormatException, which escapes iam and becomes a plain-text 500 in handle instead of
      // an IAM error document.
      int from = Math.min(total, p.containsKey("Marker") ? Integer.parseInt(p.get("Marker")) : 0);
      int max = p.containsKey("MaxItems") ? Integer.parseInt(p.get("MaxItems")) : 100;
      return new int[] {from, (int) Math.min(total, (long) from + max)};
   }

   private static String marker(int[] page, int total) {
      return page[1] < total ? "<IsTruncated>true</IsTruncated><Marker>" + page[1] + "</Marker>"
            : "<IsTruncated>false</IsTruncated>";
   }

   private static String userXml(EcsIamUser u) {
      StringBuilder sb = new StringBuilder("<Path>").append(esc(u.path)).append("</Path><UserName>")
            .append(esc(u.name)).append("</UserName><UserId>").append(u.id).append("</UserId><Arn>")
            .append(esc(u.arn)).append("</Arn><CreateDate>").append(ISO.format(Instant.ofEpochMilli(u.created)))
            .append("</CreateDate>");
      if (!u.tags.isEmpty()) {
         sb.append("<Tags>");
         u.tags.forEach((k, v) -> sb.append("<member><Key>").append(esc(k)).append("</Key><Value>")
               .append(esc(v)).append("</Value></member>"));
         sb.append("</Tags>");
      }
      return sb.toString();
   }

   private static String policyXml(EcsIamPolicy pol) {
      String created = ISO.format(Instant.ofEpochMilli(pol.created));
      return "<PolicyName>" + esc(pol.name) + "</PolicyName><PolicyId>" + pol.id + "</PolicyId><Arn>"
            + esc(pol.arn) + "</Arn><Path>" + esc(pol.path) + "</Path><DefaultVersionId>v1</DefaultVersionId>"
            + "<AttachmentCount>" + pol.attachments + "</AttachmentCount><IsAttachable>true</IsAttachable>"
            + "<CreateDate>" + created + "</CreateDate><UpdateDate>" + created + "</UpdateDate>";
   }

   // ---- helpers

   private static ObjectNode bodyObject(HttpExchange ex) throws IOException, EcsError {
      String body = Http.body(ex);
      try {
         JsonNode node = Http.JSON.readTree(body);
         if (node instanceof ObjectNode) {
            return (ObjectNode) node;
         }
      } catch (IOException e) {
         // falls through to the refusal
      }
      throw new EcsError(400, "1008", "A JSON object body is required");
   }

   private static Map<String, String> form(String body) {
      Map<String, String> params = new LinkedHashMap<>();
      if (body == null || body.isBlank()) {
         return params;
      }
      for (String pair : body.trim().split("&")) {
         int eq = pair.indexOf('=');
         String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
         params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
      return params;
   }

   private static String randomChars(String alphabet, int length) {
      StringBuilder sb = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
         sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
      }
      return sb.toString();
   }

   private static String esc(String s) {
      return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }
}
