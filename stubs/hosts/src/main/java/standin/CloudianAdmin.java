/*
 * Plain stand-in for the Cloudian HyperStore Admin REST API (the admin endpoint of a Cloudian
 * platform, oss.client.cloudian.admin.endpoint), as the program's Cloudian admin client calls it:
 * groups, users, S3 credentials and their status, QoS limits, system counts, bucket list,
 * version, license, object lock, regions and data center nodes, storage policies (bppolicy),
 * billing and usage. Basic auth as the system admin. State is kept in memory (CloudianState);
 * bucket lists, counts and usage come from S3 (CloudianS3), by the bucket owners that the S3 front
 * (S3Front) recorded. It is not the real service.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers the admin REST calls from in-memory state after Basic auth with one fixed system-admin
 * pair, and several answers are fixed here rather than read from a cluster: the region list,
 * object lock (always "true"), the data center node map, the version text, and a license dated
 * from midnight of this handler's start day to one year later, whereas the real admin service
 * reports these from its own configuration, build and license.
 */
public final class CloudianAdmin implements HttpHandler {

   static final String ADMIN_USER = "sysadmin";
   static final String ADMIN_PASSWORD = "admin-password";
   /** Answer of GET /system/version: the text before "Compiled" is the version. */
   static final String VERSION = "8.1.1 Compiled: 2024-06-03 10:21";
   /** How long a new storage policy stays PENDING before it turns ACTIVE. */
   private static final long PENDING_MILLIS = 1000L;
   private static final List<String> QOS_TYPES = List.of("STORAGE_QUOTA_KBYTES", "STORAGE_QUOTA_COUNT",
         "REQUEST_RATE_LIMIT", "DATAKBYTES_IN", "DATAKBYTES_OUT");

   private final CloudianState state = CloudianState.SHARED;
   private final long started = System.currentTimeMillis();

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try {
         if (!authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Cloudian Admin API\"");
            Http.send(exchange, 401, "text/plain", "Unauthorized");
            return;
         }
         route(exchange);
      } catch (CloudianUsage.BadRequest | IllegalArgumentException e) {
         Http.send(exchange, 400, "text/plain", e.getMessage());
      } catch (CloudianS3.Unreachable e) {
         Http.send(exchange, 503, "text/plain", "S3 at " + CloudianS3.ENDPOINT + " is not reachable: " + e.getMessage());
      } catch (RuntimeException e) {
         Http.send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
         exchange.close();
      }
   }

   private static boolean authorized(HttpExchange exchange) {
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
         return false;
      }
      try {
         String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
         return (ADMIN_USER + ":" + ADMIN_PASSWORD).equals(pair);
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

   private void route(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
      if (path.length() > 1 && path.endsWith("/")) {
         path = path.substring(0, path.length() - 1);
      }
      String method = ex.getRequestMethod().toUpperCase();
      Map<String, String> q = Http.query(ex);
      switch (method + " " + path) {
         case "GET /group": group(ex, q); break;
         case "PUT /group": createGroup(ex); break;
         case "POST /group": updateGroup(ex); break;
         case "DELETE /group": deleteGroup(ex, q); break;
         case "GET /group/list": listGroups(ex, q); break;
         case "GET /user/list": listUsers(ex, q); break;
         case "HEAD /user": headUser(ex, q); break;
         case "GET /user": user(ex, q); break;
         case "PUT /user": createUser(ex); break;
         case "POST /user": updateUser(ex); break;
         case "DELETE /user": deleteUser(ex, q); break;
         case "GET /user/credentials/list": listCredentials(ex, q); break;
         case "GET /user/credentials": credential(ex, q); break;
         case "PUT /user/credentials": createCredential(ex, q); break;
         case "DELETE /user/credentials": deleteCredential(ex, q); break;
         case "POST /user/credentials/status": credentialStatus(ex, q); break;
         case "GET /qos/limits": qos(ex, q); break;
         case "POST /qos/limits": setQos(ex, q); break;
         case "GET /system/regions": Http.json(ex, 200, List.of(CloudianState.REGION, "RegionB")); break;
         case "GET /system/bucketcount":
         case "GET /system/objectcount":
         case "GET /system/bytecount": count(ex, path, q); break;
         case "GET /system/bucketlist": bucketList(ex, q); break;
         case "GET /system/version": Http.send(ex, 200, "text/plain", VERSION); break;
         case "GET /system/license": license(ex); break;
         case "GET /system/objectlockenabled": Http.send(ex, 200, "text/plain", "true"); break;
         case "GET /system/dcnodelist": dcNodes(ex, q); break;
         case "GET /bppolicy/listpolicy": listPolicies(ex, q); break;
         case "GET /bppolicy": policy(ex, q); break;
         case "PUT /bppolicy": createPolicy(ex); break;
         case "POST /bppolicy": updatePolicy(ex); break;
         case "DELETE /bppolicy": deletePolicy(ex, q); break;
         case "POST /bppolicy/enable": enablePolicy(ex, q); break;
         case "DELETE /bppolicy/disable": disablePolicy(ex, q); break;
         case "GET /bppolicy/bucketsperpolicy": bucketsPerPolicy(ex); break;
         case "GET /billing": bill(ex, q); break;
         case "POST /billing": createBill(ex, q); break;
         case "GET /usage": answer(ex, CloudianUsage.usage(state, q)); break;
         default: Http.send(ex, 404, "text/plain", "No such resource: " + method + " " + path);
      }
   }

   // ---- groups

   private void group(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         answer(ex, state.groups.get(q.get("groupId")));
      }
   }

   private void createGroup(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      ObjectNode body = bodyObject(ex);
      String groupId = body.path("groupId").asText("");
      if (groupId.isEmpty()) {
         throw new CloudianUsage.BadRequest("groupId is required");
      }
      synchronized (state) {
         if (state.groups.containsKey(groupId)) {
            Http.send(ex, 409, "text/plain", "Group " + groupId + " already exists");
            return;
         }
         if (body.path("active").isMissingNode() || body.path("active").isNull()) {
            body.put("active", "true");
         }
         state.groups.put(groupId, body);
         Http.json(ex, 200, body);
      }
   }

   private void updateGroup(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      ObjectNode body = bodyObject(ex);
      synchronized (state) {
         ObjectNode group = state.groups.get(body.path("groupId").asText(""));
         if (group == null) {
            throw new CloudianUsage.BadRequest("No such group " + body.path("groupId").asText(""));
         }
         // fields sent as null are left as they were
         body.fields().forEachRemaining(f -> {
            if (!f.getValue().isNull()) {
               group.set(f.getKey(), f.getValue());
            }
         });
         Http.json(ex, 200, group);
      }
   }

   private void deleteGroup(HttpExchange ex, Map<String, String> q) throws IOException, CloudianUsage.BadRequest {
      String groupId = q.getOrDefault("groupId", "");
      if (CloudianState.ADMIN_GROUP.equals(groupId)) {
         throw new CloudianUsage.BadRequest("The system admin group cannot be deleted");
      }
      synchronized (state) {
         if (state.groups.remove(groupId) == null) {
            Http.send(ex, 404, "text/plain", "No such group " + groupId);
            return;
         }
         for (String userId : new ArrayList<>(state.users.getOrDefault(groupId, Map.of()).keySet())) {
            state.removeUser(groupId, userId);
         }
         state.users.remove(groupId);
         state.samples.keySet().removeIf(k -> k.startsWith(groupId + "|"));
         state.qos.keySet().removeIf(k -> k.startsWith(groupId + "|"));
         Http.send(ex, 200, null, null);
      }
   }

   private void listGroups(HttpExchange ex, Map<String, String> q) throws IOException {
      String prefix = q.getOrDefault("prefix", "");
      synchronized (state) {
         List<ObjectNode> groups = new ArrayList<>();
         for (ObjectNode g : state.groups.values()) {
            if (g.path("groupId").asText().startsWith(prefix)) {
               groups.add(g);
            }
         }
         answer(ex, page(groups, "groupId", q.get("offset"), q.get("limit")));
      }
   }

   // ---- users

   private void listUsers(HttpExchange ex, Map<String, String> q) throws IOException {
      String type = q.getOrDefault("userType", "all");
      String status = q.getOrDefault("userStatus", "all");
      synchronized (state) {
         List<ObjectNode> users = new ArrayList<>();
         for (ObjectNode u : state.users.getOrDefault(q.get("groupId"), Map.of()).values()) {
            boolean active = u.path("active").asText().equalsIgnoreCase("true");
            if (("all".equalsIgnoreCase(type) || type.equalsIgnoreCase(u.path("userType").asText()))
                  && ("all".equalsIgnoreCase(status) || ("active".equalsIgnoreCase(status) == active))) {
               users.add(u);
            }
         }
         answer(ex, page(users, "userId", q.get("offset"), q.get("limit")));
      }
   }

   private void headUser(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         Http.send(ex, state.user(q.get("groupId"), q.get("userId")) == null ? 204 : 200, null, null);
      }
   }

   private void user(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         if (q.containsKey("canonicalUserId")) {
            answer(ex, state.userByCanonicalId(q.get("canonicalUserId")));
         } else {
            answer(ex, state.user(q.get("groupId"), q.get("userId")));
         }
      }
   }

   private void createUser(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      ObjectNode body = bodyObject(ex);
      String groupId = body.path("groupId").asText("");
      String userId = body.path("userId").asText("");
      if (groupId.isEmpty() || userId.isEmpty()) {
         throw new CloudianUsage.BadRequest("groupId and userId are required");
      }
      synchronized (state) {
         if (!state.groups.containsKey(groupId)) {
            throw new CloudianUsage.BadRequest("No such group " + groupId);
         }
         if (state.user(groupId, userId) != null) {
            Http.send(ex, 409, "text/plain", "User " + userId + " already exists in group " + groupId);
            return;
         }
         if (!body.hasNonNull("active")) {
            body.put("active", "true");
         }
         if (!body.hasNonNull("userType")) {
            body.put("userType", "User");
         }
         body.put("canonicalUserId", CloudianState.randomHex(32));
         state.users.computeIfAbsent(groupId, g -> new TreeMap<>()).put(userId, body);
         Http.json(ex, 200, body);
      }
   }

   private void updateUser(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      ObjectNode body = bodyObject(ex);
      synchronized (state) {
         ObjectNode user = state.user(body.path("groupId").asText(""), body.path("userId").asText(""));
         if (user == null) {
            throw new CloudianUsage.BadRequest("No such user " + body.path("userId").asText("")
                  + " in group " + body.path("groupId").asText(""));
         }
         body.fields().forEachRemaining(f -> {
            if (!f.getValue().isNull() && !f.getKey().equals("canonicalUserId")) {
               user.set(f.getKey(), f.getValue());
            }
         });
         Http.json(ex, 200, user);
      }
   }

   private void deleteUser(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         String groupId = q.get("groupId");
         String userId = q.get("userId");
         if (state.user(groupId, userId) == null) {
            Http.send(ex, 404, "text/plain", "No such user " + userId + " in group " + groupId);
            return;
         }
         state.removeUser(groupId, userId);
         state.samples.remove(CloudianState.account(groupId, userId));
         Http.send(ex, 200, null, null);
      }
   }

   // ---- credentials

   private void listCredentials(HttpExchange ex, Map<String, String> q) throws IOException {
      boolean rootOnly = Boolean.parseBoolean(q.get("isRootAccountOnly"));
      synchronized (state) {
         ArrayNode list = Http.JSON.createArrayNode();
         for (CloudianState.Credential c : state.credentials.values()) {
            if (c.groupId.equals(q.get("groupId")) && c.userId.equals(q.get("userId"))
                  && (!rootOnly || c.iamUser == null)) {
               list.add(credentialJson(c));
            }
         }
         answer(ex, list.isEmpty() ? null : list);
      }
   }

   private void credential(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         CloudianState.Credential c = state.credentials.get(q.getOrDefault("accessKey", ""));
         answer(ex, c == null ? null : credentialJson(c));
      }
   }

   private void createCredential(HttpExchange ex, Map<String, String> q) throws IOException, CloudianUsage.BadRequest {
      String groupId = q.get("groupId");
      String userId = q.get("userId");
      synchronized (state) {
         if (state.user(groupId, userId) == null) {
            throw new CloudianUsage.BadRequest("No such user " + userId + " in group " + groupId);
         }
         Http.json(ex, 200, credentialJson(state.newCredential(groupId, userId, null)));
      }
   }

   private void deleteCredential(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         String accessKey = q.getOrDefault("accessKey", "");
         if (state.credentials.remove(accessKey) == null) {
            Http.send(ex, 404, "text/plain", "No such access key " + accessKey);
            return;
         }
         Http.send(ex, 200, null, null);
      }
   }

   private void credentialStatus(HttpExchange ex, Map<String, String> q) throws IOException, CloudianUsage.BadRequest {
      String isActive = q.get("isActive");
      if (!"true".equalsIgnoreCase(isActive) && !"false".equalsIgnoreCase(isActive)) {
         throw new CloudianUsage.BadRequest("isActive must be true or false");
      }
      synchronized (state) {
         CloudianState.Credential c = state.credentials.get(q.getOrDefault("accessKey", ""));
         if (c == null) {
            Http.send(ex, 404, "text/plain", "No such access key " + q.get("accessKey"));
            return;
         }
         c.active = Boolean.parseBoolean(isActive);
         Http.send(ex, 200, null, null);
      }
   }

   private static ObjectNode credentialJson(CloudianState.Credential c) {
      ObjectNode n = Http.JSON.createObjectNode();
      n.put("accessKey", c.accessKey);
      n.put("secretKey", c.secretKey);
      n.put("createDate", c.createDate);
      n.put("active", c.active);
      return n;
   }

   // ---- QoS and system

   private void qos(HttpExchange ex, Map<String, String> q) throws IOException {
      ObjectNode n = Http.JSON.createObjectNode();
      synchronized (state) {
         if (!state.groups.containsKey(q.get("groupId"))) {
            Http.send(ex, 204, null, null);
            return;
         }
         // a limit never set reads -1 (unlimited)
         Map<String, Long> limits = state.qos.getOrDefault(CloudianState.account(q.get("groupId"), q.get("userId")), Map.of());
         n.put("groupId", q.get("groupId"));
         n.put("userId", q.get("userId"));
         ArrayNode list = n.putArray("qosLimitList");
         for (String type : QOS_TYPES) {
            list.addObject().put("type", type).put("value", limits.getOrDefault(type, -1L));
         }
      }
      Http.json(ex, 200, n);
   }

   /** Sets limits of a group (userId "*") or user: a body shaped as GET answers, {"qosLimitList":[{type, value}]}. */
   private void setQos(HttpExchange ex, Map<String, String> q) throws IOException, CloudianUsage.BadRequest {
      ObjectNode body = bodyObject(ex);
      synchronized (state) {
         if (!state.groups.containsKey(q.get("groupId"))) {
            throw new CloudianUsage.BadRequest("No such group " + q.get("groupId"));
         }
         Map<String, Long> limits = state.qos.computeIfAbsent(CloudianState.account(q.get("groupId"), q.get("userId")),
               k -> new TreeMap<>());
         for (JsonNode item : body.path("qosLimitList")) {
            if (!QOS_TYPES.contains(item.path("type").asText())) {
               throw new CloudianUsage.BadRequest("No such QoS type " + item.path("type").asText());
            }
            limits.put(item.path("type").asText(), item.path("value").asLong(-1L));
         }
      }
      Http.send(ex, 200, null, null);
   }

   private void count(HttpExchange ex, String path, Map<String, String> q) throws IOException {
      String groupId = q.getOrDefault("groupId", "");
      String userId = path.endsWith("bucketcount") ? "*" : q.get("userId");
      CloudianState.Sample now = CloudianUsage.sample(state, groupId, userId);
      long buckets = state.ownedBuckets(CloudianS3.buckets(), groupId, userId).size();
      long value;
      if (path.endsWith("bucketcount")) {
         value = buckets;
      } else if (path.endsWith("objectcount")) {
         // a bucket is counted as an object too
         value = now.objects() + buckets;
      } else {
         value = now.bytes();
      }
      Http.json(ex, 200, value);
   }

   private void bucketList(HttpExchange ex, Map<String, String> q) throws IOException {
      String groupId = q.getOrDefault("groupId", "");
      List<CloudianS3.Bucket> buckets = CloudianS3.buckets();
      ArrayNode list = Http.JSON.createArrayNode();
      synchronized (state) {
         for (String userId : state.users.getOrDefault(groupId, Map.of()).keySet()) {
            List<CloudianS3.Bucket> owned = state.ownedBuckets(buckets, groupId, userId);
            if (!owned.isEmpty()) {
               ObjectNode entry = list.addObject();
               entry.put("userId", userId);
               ArrayNode metas = entry.putArray("buckets");
               for (CloudianS3.Bucket b : owned) {
                  metas.addObject().put("bucketName", b.name())
                        .put("createTime", String.valueOf(b.createTime()))
                        .put("region", b.region());
               }
            }
         }
      }
      answer(ex, list.isEmpty() ? null : list);
   }

   private void license(HttpExchange ex) throws IOException {
      ZoneId zone = ZoneId.systemDefault();
      long issued = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(started), zone)
            .atStartOfDay(zone).toInstant().toEpochMilli();
      ObjectNode n = Http.JSON.createObjectNode();
      n.put("issued", issued);
      n.put("expiration", LocalDate.ofInstant(java.time.Instant.ofEpochMilli(started), zone).plusYears(1)
            .atStartOfDay(zone).toInstant().toEpochMilli());
      n.put("enforcing", false);
      n.put("storageMode", "NET");
      n.put("storageExceeded", false);
      n.put("tieringExceeded", false);
      n.put("objectLockMode", "ENABLED");
      n.put("hyperIQ", "DISABLED");
      Http.json(ex, 200, n);
   }

   private void dcNodes(HttpExchange ex, Map<String, String> q) throws IOException {
      String region = q.get("region");
      if (region != null && !region.isEmpty() && !CloudianState.REGION.equals(region)) {
         Http.send(ex, 204, null, null);
         return;
      }
      Http.json(ex, 200, new TreeMap<>(CloudianState.DC_NODES));
   }

   // ---- storage policies

   private void listPolicies(HttpExchange ex, Map<String, String> q) throws IOException {
      String region = q.getOrDefault("region", "");
      synchronized (state) {
         state.settlePolicies();
         ArrayNode list = Http.JSON.createArrayNode();
         for (ObjectNode p : state.policies.values()) {
            if (region.isEmpty() || region.equals(p.path("region").asText())) {
               list.add(p);
            }
         }
         answer(ex, list.isEmpty() ? null : list);
      }
   }

   private void policy(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         state.settlePolicies();
         String policyId = q.getOrDefault("policyId", "");
         // no policy id: the region's default policy
         answer(ex, policyId.isEmpty() ? state.defaultPolicy(CloudianState.REGION) : state.policies.get(policyId));
      }
   }

   private void createPolicy(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      ObjectNode body = bodyObject(ex);
      String name = body.path("policyName").asText("");
      if (name.isEmpty()) {
         throw new CloudianUsage.BadRequest("policyName is required");
      }
      String region = body.path("region").asText("");
      if (region.isEmpty()) {
         region = CloudianState.REGION;
      } else if (!CloudianState.REGION.equals(region)) {
         throw new CloudianUsage.BadRequest("No such region " + region);
      }
      synchronized (state) {
         for (ObjectNode p : state.policies.values()) {
            if (name.equals(p.path("policyName").asText()) && region.equals(p.path("region").asText())) {
               Http.send(ex, 409, "text/plain", "Storage policy " + name + " already exists in region " + region);
               return;
            }
         }
         String policyId = body.path("policyId").asText("");
         if (policyId.isEmpty() || state.policies.containsKey(policyId)) {
            policyId = CloudianState.randomHex(32);
         }
         body.put("policyId", policyId);
         body.put("region", region);
         // a new policy is set up in the background: PENDING first, then ACTIVE; only an ACTIVE
         // policy may be the region default
         body.put("status", "PENDING");
         body.put("systemDefault", false);
         if (!body.has("groups") || body.get("groups").isNull()) {
            body.putArray("groups");
         }
         state.policies.put(policyId, body);
         state.pendingUntil.put(policyId, System.currentTimeMillis() + PENDING_MILLIS);
         Http.json(ex, 200, body);
      }
   }

   private void updatePolicy(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      ObjectNode body = bodyObject(ex);
      synchronized (state) {
         state.settlePolicies();
         ObjectNode policy = state.policies.get(body.path("policyId").asText(""));
         if (policy == null) {
            Http.send(ex, 404, "text/plain", "No such storage policy " + body.path("policyId").asText(""));
            return;
         }
         boolean makeDefault = body.path("systemDefault").asBoolean(false);
         if (makeDefault && !"ACTIVE".equals(policy.path("status").asText())) {
            throw new CloudianUsage.BadRequest("Only an ACTIVE storage policy can be the region default");
         }
         // id, status (see enable/disable) and region stay as they are
         Iterator<Map.Entry<String, JsonNode>> fields = body.fields();
         while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            if (!List.of("policyId", "status", "region").contains(f.getKey())) {
               policy.set(f.getKey(), f.getValue());
            }
         }
         if (makeDefault) {
            for (ObjectNode p : state.policies.values()) {
               if (p != policy && p.path("region").asText().equals(policy.path("region").asText())) {
                  p.put("systemDefault", false);
               }
            }
         }
         Http.json(ex, 200, policy);
      }
   }

   private void deletePolicy(HttpExchange ex, Map<String, String> q) throws IOException, CloudianUsage.BadRequest {
      synchronized (state) {
         ObjectNode policy = state.policies.get(q.getOrDefault("policyId", ""));
         if (policy == null) {
            Http.send(ex, 404, "text/plain", "No such storage policy " + q.get("policyId"));
            return;
         }
         if (policy.path("systemDefault").asBoolean()) {
            throw new CloudianUsage.BadRequest("The region default storage policy cannot be deleted");
         }
         state.policies.remove(q.get("policyId"));
         state.pendingUntil.remove(q.get("policyId"));
         Http.send(ex, 200, null, null);
      }
   }

   private void enablePolicy(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         state.settlePolicies();
         ObjectNode policy = state.policies.get(q.getOrDefault("policyId", ""));
         if (policy == null) {
            Http.send(ex, 404, "text/plain", "No such storage policy " + q.get("policyId"));
            return;
         }
         policy.put("status", "ACTIVE");
         state.pendingUntil.remove(q.get("policyId"));
         Http.json(ex, 200, policy);
      }
   }

   private void disablePolicy(HttpExchange ex, Map<String, String> q) throws IOException, CloudianUsage.BadRequest {
      synchronized (state) {
         ObjectNode policy = state.policies.get(q.getOrDefault("policyId", ""));
         if (policy == null) {
            Http.send(ex, 404, "text/plain", "No such storage policy " + q.get("policyId"));
            return;
         }
         if (policy.path("systemDefault").asBoolean()) {
            throw new CloudianUsage.BadRequest("The region default storage policy cannot be disabled");
         }
         policy.put("status", "DISABLED");
         state.pendingUntil.remove(q.get("policyId"));
         Http.send(ex, 200, null, null);
      }
   }

   /**
    * The bucket names per policy. S3Mock ignores the policy header of CreateBucket, so every bucket
    * is under the default policy of its region, as a bucket created without a policy is.
    */
   private void bucketsPerPolicy(HttpExchange ex) throws IOException {
      List<CloudianS3.Bucket> buckets = CloudianS3.buckets();
      synchronized (state) {
         ArrayNode list = Http.JSON.createArrayNode();
         for (ObjectNode p : state.policies.values()) {
            ObjectNode entry = list.addObject();
            entry.put("policyId", p.path("policyId").asText());
            ArrayNode names = entry.putArray("buckets");
            if (p.path("systemDefault").asBoolean()) {
               for (CloudianS3.Bucket b : buckets) {
                  if (b.region().equals(p.path("region").asText())) {
                     names.add(b.name());
                  }
               }
            }
         }
         answer(ex, list.isEmpty() ? null : list);
      }
   }

   // ---- billing

   private void bill(HttpExchange ex, Map<String, String> q) throws IOException {
      synchronized (state) {
         answer(ex, state.bills.get(billKey(q)));
      }
   }

   private void createBill(HttpExchange ex, Map<String, String> q) throws IOException, CloudianUsage.BadRequest {
      String groupId = q.get("groupId");
      String userId = q.get("userId");
      String canonicalUserId = q.get("canonicalUserId");
      synchronized (state) {
         if (CloudianUsage.isBlank(groupId) && !CloudianUsage.isBlank(canonicalUserId)) {
            ObjectNode u = state.userByCanonicalId(canonicalUserId);
            if (u != null) {
               groupId = u.path("groupId").asText();
               userId = u.path("userId").asText();
            }
         }
         if (CloudianUsage.isBlank(groupId) || !state.groups.containsKey(groupId)) {
            throw new CloudianUsage.BadRequest("No such group " + groupId);
         }
      }
      ObjectNode bill = CloudianUsage.makeBill(state, groupId, userId, canonicalUserId, q.get("billingPeriod"));
      synchronized (state) {
         state.bills.put(billKey(q), bill);
      }
      Http.json(ex, 200, bill);
   }

   private static String billKey(Map<String, String> q) {
      return q.getOrDefault("groupId", "") + "|" + q.getOrDefault("userId", "") + "|"
            + q.getOrDefault("canonicalUserId", "") + "|" + q.getOrDefault("billingPeriod", "");
   }

   // ---- helpers

   /** 200 with the JSON value, or 204 No Content when there is none. */
   private static void answer(HttpExchange ex, Object value) throws IOException {
      if (value == null) {
         Http.send(ex, 204, null, null);
      } else {
         Http.json(ex, 200, value);
      }
   }

   private static ObjectNode bodyObject(HttpExchange ex) throws IOException, CloudianUsage.BadRequest {
      String body = Http.body(ex);
      try {
         JsonNode node = Http.JSON.readTree(body);
         if (node instanceof ObjectNode) {
            return (ObjectNode) node;
         }
      } catch (IOException e) {
         // falls through to the refusal
      }
      throw new CloudianUsage.BadRequest("A JSON object body is required");
   }

   /**
    * One page of a list sorted by id: from the entry whose id is the offset (an id, not an index;
    * from the start when no entry has it), at most limit entries (100 by default). Null if empty.
    */
   private static ArrayNode page(Collection<ObjectNode> entries, String idField, String offset, String limit) {
      List<ObjectNode> sorted = new ArrayList<>(entries);
      sorted.sort((a, b) -> a.path(idField).asText().compareTo(b.path(idField).asText()));
      int from = 0;
      for (int i = 0; offset != null && i < sorted.size(); i++) {
         if (offset.equals(sorted.get(i).path(idField).asText())) {
            from = i;
            break;
         }
      }
      long max = limit == null || limit.isEmpty() ? 100L : Long.parseLong(limit);
      ArrayNode page = Http.JSON.createArrayNode();
      for (int i = from; i < sorted.size() && page.size() < max; i++) {
         page.add(sorted.get(i));
      }
      return page.isEmpty() ? null : page;
   }
}
