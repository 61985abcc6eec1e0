/*
 * In-memory state shared by the plain stand-ins for the Cloudian HyperStore Admin REST API
 * (CloudianAdmin) and the Cloudian IAM endpoint (CloudianIam): groups, users, S3 credentials
 * (root and IAM user keys), IAM users, storage policies, QoS limits, bills and usage samples. Nothing is
 * written to disk; a restart starts again from the admin group, its admin user and one default
 * storage policy.
 */
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CloudianState {

   /** The only region of this stand-in (the program's default region name). */
   static final String REGION = "Default";
   /** The data centers of that region and their nodes. */
   static final Map<String, List<String>> DC_NODES = Map.of("DC1", List.of("node1", "node2", "node3"));
   /** The system admin group, which every Cloudian system has. */
   static final String ADMIN_GROUP = "0";

   private static final SecureRandom RANDOM = new SecureRandom();
   private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
   private static final String SECRET_CHARS =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

   /** The one state both stand-ins work on. */
   static final CloudianState SHARED = new CloudianState();

   /** Groups by group id (the sent JSON, kept as sent). */
   final Map<String, ObjectNode> groups = new TreeMap<>();
   /** Users by group id, then user id. */
   final Map<String, Map<String, ObjectNode>> users = new HashMap<>();
   /** S3 credentials, root and IAM user keys, by access key. */
   final Map<String, Credential> credentials = new LinkedHashMap<>();
   /** IAM users by account ("groupId|userId" of the root user), then user name. */
   final Map<String, Map<String, IamUser>> iamUsers = new HashMap<>();
   /** Storage policies by policy id. */
   final Map<String, ObjectNode> policies = new LinkedHashMap<>();
   /** Time at which a new (PENDING) policy becomes ACTIVE, by policy id. */
   final Map<String, Long> pendingUntil = new HashMap<>();
   /** Generated bills by "groupId|userId|canonicalUserId|period". */
   final Map<String, ObjectNode> bills = new HashMap<>();
   /** Usage samples taken from S3, by usage id ("groupId|userId" or "groupId|*"). */
   final Map<String, List<Sample>> samples = new HashMap<>();
   /** QoS limits set through the admin API, by "groupId|userId" ("groupId|*" for the group), then type. */
   final Map<String, Map<String, Long>> qos = new HashMap<>();

   /** An S3 key pair; iamUser is null for a key of the root (admin API) user. */
   static final class Credential {
      String accessKey;
      String secretKey;
      boolean active = true;
      long createDate = System.currentTimeMillis();
      String groupId;
      String userId;
      String iamUser;
   }

   /** An IAM user under a root user's account. */
   static final class IamUser {
      String userName;
      String userId;
      String path;
      String arn;
      long createDate = System.currentTimeMillis();
      final Map<String, String> policies = new LinkedHashMap<>();
   }

   /** Storage taken up at one time: objects and bytes of the buckets counted for a usage id. */
   record Sample(long time, long objects, long bytes) {
   }

   private CloudianState() {
      ObjectNode admins = Http.JSON.createObjectNode();
      admins.put("groupId", ADMIN_GROUP);
      admins.put("groupName", "System Admin Group");
      admins.put("active", "true");
      groups.put(ADMIN_GROUP, admins);

      ObjectNode admin = Http.JSON.createObjectNode();
      admin.put("userId", "admin");
      admin.put("userType", "SystemAdmin");
      admin.put("fullName", "System Admin");
      admin.put("groupId", ADMIN_GROUP);
      admin.put("active", "true");
      admin.put("canonicalUserId", randomHex(32));
      users.computeIfAbsent(ADMIN_GROUP, g -> new TreeMap<>()).put("admin", admin);

      // Every region has a default storage policy, used by buckets created without one.
      ObjectNode policy = Http.JSON.createObjectNode();
      String policyId = randomHex(32);
      policy.put("policyId", policyId);
      policy.put("policyName", "Default-3-Replicas");
      policy.put("policyDescription", "Three replicas in DC1");
      policy.putObject("replicationScheme").put("DC1", "3");
      policy.put("defaultProtectionScheme", "HSFS");
      policy.putArray("groups");
      policy.put("region", REGION);
      policy.put("status", "ACTIVE");
      policy.put("systemDefault", true);
      policy.put("sizeThreshold", 0);
      policy.put("compressionType", "NONE");
      policy.put("encryptionEnabled", false);
      policy.put("encryptionType", "NONE");
      policy.put("elasticsearchEnabled", false);
      ObjectNode levels = policy.putObject("consistencyLevel");
      for (String level : List.of("read", "write", "writeNew", "metadataR", "metadataW", "readEC", "writeEC")) {
         levels.putArray(level).add("QUORUM");
      }
      policies.put(policyId, policy);
   }

   static String randomHex(int length) {
      StringBuilder sb = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
         sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
      }
      return sb.toString();
   }

   static String randomChars(String alphabet, int length) {
      StringBuilder sb = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
         sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
      }
      return sb.toString();
   }

   /** A new key pair for a root user (iamUser null) or an IAM user. */
   synchronized Credential newCredential(String groupId, String userId, String iamUser) {
      Credential c = new Credential();
      do {
         c.accessKey = randomChars(KEY_CHARS, 20);
      } while (credentials.containsKey(c.accessKey));
      c.secretKey = randomChars(SECRET_CHARS, 40);
      c.groupId = groupId;
      c.userId = userId;
      c.iamUser = iamUser;
      credentials.put(c.accessKey, c);
      S3Front.own(c.accessKey, user(groupId, userId).path("canonicalUserId").asText(), userId);
      return c;
   }

   ObjectNode user(String groupId, String userId) {
      Map<String, ObjectNode> members = users.get(groupId);
      return members == null || userId == null ? null : members.get(userId);
   }

   ObjectNode userByCanonicalId(String canonicalUserId) {
      for (Map<String, ObjectNode> members : users.values()) {
         for (ObjectNode u : members.values()) {
            if (canonicalUserId.equals(u.path("canonicalUserId").asText(null))) {
               return u;
            }
         }
      }
      return null;
   }

   /** Drops a user with its keys and IAM users. */
   void removeUser(String groupId, String userId) {
      Map<String, ObjectNode> members = users.get(groupId);
      if (members != null) {
         members.remove(userId);
      }
      credentials.values().removeIf(c -> c.groupId.equals(groupId) && c.userId.equals(userId));
      iamUsers.remove(account(groupId, userId));
   }

   static String account(String groupId, String userId) {
      return groupId + "|" + userId;
   }

   /** The buckets that a group ("*" or null user) or one of its users owns. */
   synchronized List<CloudianS3.Bucket> ownedBuckets(List<CloudianS3.Bucket> buckets, String groupId, String userId) {
      boolean allUsers = userId == null || userId.isEmpty() || "*".equals(userId);
      List<CloudianS3.Bucket> owned = new ArrayList<>();
      for (ObjectNode u : users.getOrDefault(groupId, Map.of()).values()) {
         if (allUsers || u.path("userId").asText().equals(userId)) {
            buckets.stream().filter(b -> u.path("canonicalUserId").asText().equals(b.owner())).forEach(owned::add);
         }
      }
      return owned;
   }

   /** A pending policy whose time has come turns ACTIVE. */
   void settlePolicies() {
      long now = System.currentTimeMillis();
      pendingUntil.entrySet().removeIf(e -> {
         if (e.getValue() > now) {
            return false;
         }
         ObjectNode p = policies.get(e.getKey());
         if (p != null && "PENDING".equals(p.path("status").asText())) {
            p.put("status", "ACTIVE");
         }
         return true;
      });
   }

   ObjectNode defaultPolicy(String region) {
      for (ObjectNode p : policies.values()) {
         if (p.path("systemDefault").asBoolean() && region.equals(p.path("region").asText())) {
            return p;
         }
      }
      return null;
   }
}
