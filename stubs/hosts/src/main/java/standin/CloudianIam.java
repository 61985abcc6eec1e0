/*
 * Plain stand-in for the Cloudian IAM endpoint (oss.client.cloudian.iam.endpoint): the AWS IAM
 * query protocol (Action=...&Version=2010-05-08, form body or query string) with the XML answers
 * the AWS SDK IAM client reads, for the actions the program uses: CreateUser, GetUser, ListUsers,
 * DeleteUser, CreateAccessKey, ListAccessKeys, DeleteAccessKey, PutUserPolicy, ListUserPolicies
 * and DeleteUserPolicy. The caller's account is the root user whose active S3 key signs the
 * request (the signature itself is not checked). IAM users and their keys live in the state
 * shared with the Admin API stand-in (CloudianState). It is not the real service.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each request by merging query and form parameters, resolving the caller from the SigV4
 * Credential key, and switching on Action under the lock on the shared state. The chosen action's
 * result or IamError is then wrapped in the query-protocol XML envelope.
 */
public final class CloudianIam implements HttpHandler {

   static final String NS = "https://iam.amazonaws.com/doc/2010-05-08/";
   private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");
   static final DateTimeFormatter ISO =
         DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
   private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

   private final CloudianState state = CloudianState.SHARED;

   /** An error answer of the AWS query protocol (IAM, STS) or JSON protocol (AwsAccounts). */
   static final class IamError extends Exception {
      final int status;
      final String code;

      IamError(int status, String code, String message) {
         super(message);
         this.status = status;
         this.code = code;
      }
   }

   /** One action of the query protocol: the inner XML of its Result element, or null for none. */
   interface QueryAction {
      String act(Map<String, String> params) throws IamError;
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      answer(exchange, NS, params(exchange), p -> {
         synchronized (state) {
            CloudianState.Credential caller = caller(exchange);
            return act(p, CloudianState.account(caller.groupId, caller.userId), caller);
         }
      });
   }

   /** The parameters of a query-protocol request: the query string and the form body. */
   static Map<String, String> params(HttpExchange exchange) throws IOException {
      Map<String, String> params = new LinkedHashMap<>(Http.query(exchange));
      params.putAll(form(Http.body(exchange)));
      return params;
   }

   /** Answers a query-protocol request in the XML of namespace ns: the action's result or its error. */
   static void answer(HttpExchange exchange, String ns, Map<String, String> params, QueryAction action)
         throws IOException {
      String requestId = UUID.randomUUID().toString();
      try {
         String result = action.act(params);
         String name = params.get("Action");
         String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               + "<" + name + "Response xmlns=\"" + ns + "\">"
               + (result == null ? "" : "<" + name + "Result>" + result + "</" + name + "Result>")
               + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>"
               + "</" + name + "Response>";
         exchange.getResponseHeaders().set("x-amzn-RequestId", requestId);
         Http.send(exchange, 200, "text/xml", xml);
      } catch (IamError e) {
         String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               + "<ErrorResponse xmlns=\"" + ns + "\"><Error><Type>Sender</Type>"
               + "<Code>" + e.code + "</Code><Message>" + esc(e.getMessage()) + "</Message></Error>"
               + "<RequestId>" + requestId + "</RequestId></ErrorResponse>";
         exchange.getResponseHeaders().set("x-amzn-RequestId", requestId);
         Http.send(exchange, e.status, "text/xml", xml);
      } catch (RuntimeException e) {
         // A non-numeric Marker or MaxItems ends up here and gets a plain-text 500, where IAM
         // answers with an XML ErrorResponse.
         Http.send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
         exchange.close();
      }
   }

   /** The root user's key that signs the request (SigV4 Credential=AKID/...). */
   private CloudianState.Credential caller(HttpExchange exchange) throws IamError {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (auth == null) {
         throw new IamError(403, "MissingAuthenticationToken", "Request is missing Authentication Token");
      }
      Matcher m = CREDENTIAL.matcher(auth);
      CloudianState.Credential c = m.find() ? state.credentials.get(m.group(1)) : null;
      if (c == null || !c.active) {
         throw new IamError(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
      }
      // Every key of an IAM user is refused here, whatever its policies. IAM instead evaluates the
      // policies of that user.
      if (c.iamUser != null) {
         throw new IamError(403, "AccessDenied", "User " + c.iamUser + " is not authorized to perform IAM actions");
      }
      return c;
   }

   private String act(Map<String, String> p, String account, CloudianState.Credential caller) throws IamError {
      String action = p.get("Action");
      if (action == null) {
         throw new IamError(400, "MissingAction", "Action is required");
      }
      Map<String, CloudianState.IamUser> users = state.iamUsers.computeIfAbsent(account, a -> new TreeMap<>());
      switch (action) {
         case "CreateUser": {
            String name = required(p, "UserName");
            // User names are matched case-sensitively here, so Bob and bob can both exist, while
            // IAM treats them as the same name. UserName and Path are not checked against IAM's
            // character and length rules.
            if (users.containsKey(name)) {
               throw new IamError(409, "EntityAlreadyExists", "User with name " + name + " already exists.");
            }
            CloudianState.IamUser u = new CloudianState.IamUser();
            u.userName = name;
            u.path = p.getOrDefault("Path", "/");
            u.userId = "AIDA" + CloudianState.randomChars(ID_CHARS, 17);
            u.arn = "arn:aws:iam::" + canonicalId(caller) + ":user" + u.path + name;
            users.put(name, u);
            return "<User>" + userXml(u) + "</User>";
         }
         case "GetUser":
            // UserName is required here, while IAM's GetUser without it describes the caller.
            return "<User>" + userXml(iamUser(users, required(p, "UserName"))) + "</User>";
         case "ListUsers": {
            String prefix = p.getOrDefault("PathPrefix", "/");
            List<CloudianState.IamUser> matched = new ArrayList<>();
            for (CloudianState.IamUser u : users.values()) {
               if (u.path.startsWith(prefix)) {
                  matched.add(u);
               }
            }
            StringBuilder sb = new StringBuilder("<Users>");
            boolean truncated = page(matched, p, u -> sb.append("<member>").append(userXml(u)).append("</member>"));
            sb.append("</Users>");
            return sb + marker(truncated, p, matched.size());
         }
         case "DeleteUser": {
            CloudianState.IamUser u = iamUser(users, required(p, "UserName"));
            boolean hasKeys = state.credentials.values().stream().anyMatch(c -> owns(c, caller, u.userName));
            // Only access keys and inline policies block deletion here. IAM also requires removing
            // the login profile, MFA devices, group memberships and attached policies first.
            if (hasKeys || !u.policies.isEmpty()) {
               throw new IamError(409, "DeleteConflict", "Cannot delete entity, must delete "
                     + (hasKeys ? "access keys" : "policies") + " first.");
            }
            users.remove(u.userName);
            return null;
         }
         case "CreateAccessKey": {
            // UserName is required and keys are unlimited here. IAM creates a key for the caller
            // when UserName is absent and refuses a third key with LimitExceeded.
            CloudianState.IamUser u = iamUser(users, required(p, "UserName"));
            CloudianState.Credential c = state.newCredential(caller.groupId, caller.userId, u.userName);
            return "<AccessKey><UserName>" + esc(u.userName) + "</UserName><AccessKeyId>" + c.accessKey
                  + "</AccessKeyId><Status>Active</Status><SecretAccessKey>" + esc(c.secretKey)
                  + "</SecretAccessKey><CreateDate>" + ISO.format(Instant.ofEpochMilli(c.createDate))
                  + "</CreateDate></AccessKey>";
         }
         case "ListAccessKeys": {
            // without UserName, the caller's own (root) keys
            String name = p.get("UserName");
            if (name != null) {
               iamUser(users, name);
            }
            List<CloudianState.Credential> keys = new ArrayList<>();
            for (CloudianState.Credential c : state.credentials.values()) {
               if (name == null ? c.iamUser == null && c.groupId.equals(caller.groupId) && c.userId.equals(caller.userId)
                     : owns(c, caller, name)) {
                  keys.add(c);
               }
            }
            StringBuilder sb = new StringBuilder();
            if (name != null) {
               sb.append("<UserName>").append(esc(name)).append("</UserName>");
            }
            sb.append("<AccessKeyMetadata>");
            boolean truncated = page(keys, p, c -> sb.append("<member>")
                  .append(c.iamUser == null ? "" : "<UserName>" + esc(c.iamUser) + "</UserName>")
                  .append("<AccessKeyId>").append(c.accessKey).append("</AccessKeyId>")
                  .append("<Status>").append(c.active ? "Active" : "Inactive").append("</Status>")
                  .append("<CreateDate>").append(ISO.format(Instant.ofEpochMilli(c.createDate))).append("</CreateDate>")
                  .append("</member>"));
            sb.append("</AccessKeyMetadata>");
            return sb + marker(truncated, p, keys.size());
         }
         case "DeleteAccessKey": {
            String keyId = required(p, "AccessKeyId");
            String name = p.get("UserName");
            CloudianState.Credential c = state.credentials.get(keyId);
            if (c == null || !(name == null ? c.iamUser == null && c.groupId.equals(caller.groupId)
                  && c.userId.equals(caller.userId) : owns(c, caller, name))) {
               throw new IamError(404, "NoSuchEntity", "The Access Key with id " + keyId + " cannot be found.");
            }
            state.credentials.remove(keyId);
            return null;
         }
         case "PutUserPolicy": {
            CloudianState.IamUser u = iamUser(users, required(p, "UserName"));
            // Any text is stored as the document, while IAM rejects malformed policy JSON with
            // MalformedPolicyDocument.
            u.policies.put(required(p, "PolicyName"), required(p, "PolicyDocument"));
            return null;
         }
         case "ListUserPolicies": {
            CloudianState.IamUser u = iamUser(users, required(p, "UserName"));
            List<String> names = new ArrayList<>(u.policies.keySet());
            StringBuilder sb = new StringBuilder("<PolicyNames>");
            boolean truncated = page(names, p, n -> sb.append("<member>").append(esc(n)).append("</member>"));
            sb.append("</PolicyNames>");
            return sb + marker(truncated, p, names.size());
         }
         case "DeleteUserPolicy": {
            CloudianState.IamUser u = iamUser(users, required(p, "UserName"));
            String policyName = required(p, "PolicyName");
            if (u.policies.remove(policyName) == null) {
               throw new IamError(404, "NoSuchEntity", "The user policy with name " + policyName + " cannot be found.");
            }
            return null;
         }
         default:
            throw new IamError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
      }
   }

   private static boolean owns(CloudianState.Credential c, CloudianState.Credential root, String iamUser) {
      return iamUser.equals(c.iamUser) && c.groupId.equals(root.groupId) && c.userId.equals(root.userId);
   }

   private String canonicalId(CloudianState.Credential root) {
      var u = state.user(root.groupId, root.userId);
      return u == null ? root.groupId + "-" + root.userId : u.path("canonicalUserId").asText();
   }

   static CloudianState.IamUser iamUser(Map<String, CloudianState.IamUser> users, String name) throws IamError {
      CloudianState.IamUser u = users.get(name);
      if (u == null) {
         throw new IamError(404, "NoSuchEntity", "The user with name " + name + " cannot be found.");
      }
      return u;
   }

   static String required(Map<String, String> p, String name) throws IamError {
      String v = p.get(name);
      if (v == null || v.isEmpty()) {
         throw new IamError(400, "ValidationError", name + " is required");
      }
      return v;
   }

   /** Adds the page given by Marker (an index) and MaxItems (100 by default); true if more follow. */
   static <T> boolean page(List<T> all, Map<String, String> p, java.util.function.Consumer<T> add) {
      int from = p.containsKey("Marker") ? Integer.parseInt(p.get("Marker")) : 0;
      // MaxItems has no range check, while IAM accepts only 1 to 1000. With 0, nothing is added
      // and the page reads as truncated whenever items remain at Marker.
      long max = p.containsKey("MaxItems") ? Long.parseLong(p.get("MaxItems")) : 100L;
      int i = from;
      for (; i < all.size() && i - from < max; i++) {
         add.accept(all.get(i));
      }
      return i < all.size();
   }

   static String marker(boolean truncated, Map<String, String> p, int total) {
      if (!truncated) {
         return "<IsTruncated>false</IsTruncated>";
      }
      int from = p.containsKey("Marker") ? Integer.parseInt(p.get("Marker")) : 0;
      long max = p.containsKey("MaxItems") ? Long.parseLong(p.get("MaxItems")) : 100L;
      return "<IsTruncated>true</IsTruncated><Marker>" + Math.min(total, from + max) + "</Marker>";
   }

   static String userXml(CloudianState.IamUser u) {
      return "<Path>" + esc(u.path) + "</Path><UserName>" + esc(u.userName) + "</UserName><UserId>" + u.userId
            + "</UserId><Arn>" + esc(u.arn) + "</Arn><CreateDate>" + ISO.format(Instant.ofEpochMilli(u.createDate))
            + "</CreateDate>";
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

   static String esc(String s) {
      return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }
}
