/*
 * The IAM and STS part of the AWS account-services stand-in (AwsAccounts): the query protocol
 * actions the program calls, on the IAM of the caller's account (users, inline and managed
 * policies, roles, access keys) and the sessions of STS, and the federation endpoint's
 * getSigninToken for a session it issued. It is not the real service.
 */
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.CloudianIam.ISO;
import static standin.CloudianIam.esc;
import static standin.CloudianIam.marker;
import static standin.CloudianIam.page;
import static standin.CloudianIam.required;

/**
 * Answers IAM and STS query-protocol actions for the caller's account from in-memory maps,
 * returning an XML body fragment, or null for actions with no result, and reporting failures as
 * IamError with an HTTP status and an AWS-style code. STS actions create session keys in the key
 * map shared through AwsAccounts, and federation accepts a session only if its id, secret and
 * token match such a key. Users, managed policies and roles live in each account's Iam. A policy's
 * attachments are kept as user and role names on the Policy, and the delete actions check these
 * before removing anything.
 */
final class AwsAccountsIam {

   static final String STS_NS = "https://sts.amazonaws.com/doc/2011-06-15/";
   static final Set<String> STS = Set.of("AssumeRole", "GetFederationToken", "GetAccessKeyInfo");
   private static final Pattern ROLE_ARN = Pattern.compile("arn:aws:iam::(\\d{12}):role/(.+)");
   private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
   private static final String SECRET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

   /** The IAM of one account. */
   static final class Iam {
      final Map<String, CloudianState.IamUser> users = new TreeMap<>();
      /** Managed policies by ARN. */
      final Map<String, Policy> policies = new LinkedHashMap<>();
      final Map<String, Role> roles = new TreeMap<>();
   }

   /** A managed policy (one version, the default) and the users and roles it is attached to. */
   static final class Policy {
      String name;
      String id;
      String arn;
      String path;
      String document;
      long created = System.currentTimeMillis();
      final Set<String> users = new TreeSet<>();
      final Set<String> roles = new TreeSet<>();
   }

   record Role(String name, String id, String arn, long created) {
   }

   private final AwsAccounts aws;

   AwsAccountsIam(AwsAccounts aws) {
      this.aws = aws;
   }

   static CloudianState.IamUser newUser(AwsAccounts.Account a, String name, String path) {
      CloudianState.IamUser u = new CloudianState.IamUser();
      u.userName = name;
      u.path = path;
      u.userId = "AIDA" + CloudianState.randomChars(ID_CHARS, 17);
      u.arn = "arn:aws:iam::" + a.id + ":user" + path + name;
      a.iam.users.put(name, u);
      return u;
   }

   static void newRole(AwsAccounts.Account a, String name) {
      a.iam.roles.putIfAbsent(name, new Role(name, "AROA" + CloudianState.randomChars(ID_CHARS, 17),
            "arn:aws:iam::" + a.id + ":role/" + name, System.currentTimeMillis()));
   }

   String act(Map<String, String> p, AwsAccounts.Key caller) throws CloudianIam.IamError {
      String action = p.get("Action");
      if (action == null) {
         throw new CloudianIam.IamError(400, "MissingAction", "Action is required");
      }
      AwsAccounts.Account a = aws.accounts.get(caller.account);
      Iam iam = a.iam;
      switch (action) {
         case "AssumeRole": {
            Matcher m = ROLE_ARN.matcher(required(p, "RoleArn"));
            AwsAccounts.Account target = m.matches() ? aws.accounts.get(m.group(1)) : null;
            // Here access depends only on the caller being in the management account and on the
            // target account having a parent and holding the role; real STS decides by the role's
            // trust policy and the caller's permissions.
            if (target == null || target.parent == null || !target.iam.roles.containsKey(m.group(2))
                  || !AwsAccounts.MANAGEMENT.equals(caller.account)) {
               throw new CloudianIam.IamError(403, "AccessDenied", "Not authorized to perform sts:AssumeRole on "
                     + p.get("RoleArn"));
            }
            Role role = target.iam.roles.get(m.group(2));
            String session = esc(required(p, "RoleSessionName"));
            return credentials(target.id) + "<AssumedRoleUser><AssumedRoleId>" + role.id() + ":" + session
                  + "</AssumedRoleId><Arn>arn:aws:sts::" + target.id + ":assumed-role/" + role.name() + "/" + session
                  + "</Arn></AssumedRoleUser>";
         }
         case "GetFederationToken": {
            // The Policy and DurationSeconds parameters are ignored here, so the session is not
            // scoped down; real STS limits a federated user to the intersection of the calling
            // user's policies and the passed session policy.
            String name = esc(required(p, "Name"));
            return credentials(a.id) + "<FederatedUser><FederatedUserId>" + a.id + ":" + name
                  + "</FederatedUserId><Arn>arn:aws:sts::" + a.id + ":federated-user/" + name + "</Arn></FederatedUser>";
         }
         case "GetAccessKeyInfo": {
            AwsAccounts.Key key = aws.keys.get(required(p, "AccessKeyId"));
            if (key == null) {
               throw new CloudianIam.IamError(400, "InvalidClientTokenId", "The access key does not exist.");
            }
            return "<Account>" + key.account + "</Account>";
         }
         case "CreateUser": {
            String name = required(p, "UserName");
            if (iam.users.containsKey(name)) {
               throw new CloudianIam.IamError(409, "EntityAlreadyExists", "User with name " + name + " already exists.");
            }
            return "<User>" + CloudianIam.userXml(newUser(a, name, p.getOrDefault("Path", "/"))) + "</User>";
         }
         case "GetUser":
            return "<User>" + CloudianIam.userXml(user(iam, p.get("UserName"), caller)) + "</User>";
         case "ListUsers": {
            String prefix = p.getOrDefault("PathPrefix", "/");
            List<CloudianState.IamUser> matched = new ArrayList<>();
            iam.users.values().stream().filter(u -> u.path.startsWith(prefix)).forEach(matched::add);
            StringBuilder sb = new StringBuilder("<Users>");
            boolean truncated = page(matched, p, u -> sb.append("<member>").append(CloudianIam.userXml(u)).append("</member>"));
            return sb.append("</Users>") + marker(truncated, p, matched.size());
         }
         case "DeleteUser": {
            CloudianState.IamUser u = user(iam, required(p, "UserName"), caller);
            if (!keys(a, u.userName).isEmpty() || !u.policies.isEmpty()
                  || iam.policies.values().stream().anyMatch(pol -> pol.users.contains(u.userName))) {
               throw new CloudianIam.IamError(409, "DeleteConflict",
                     "Cannot delete entity, must delete access keys and policies first.");
            }
            iam.users.remove(u.userName);
            return null;
         }
         case "PutUserPolicy":
            user(iam, required(p, "UserName"), caller).policies.put(required(p, "PolicyName"), required(p, "PolicyDocument"));
            return null;
         case "GetUserPolicy": {
            CloudianState.IamUser u = user(iam, required(p, "UserName"), caller);
            String name = required(p, "PolicyName");
            String document = u.policies.get(name);
            if (document == null) {
               throw noSuchEntity("The user policy with name " + name + " cannot be found.");
            }
            return "<UserName>" + esc(u.userName) + "</UserName><PolicyName>" + esc(name) + "</PolicyName><PolicyDocument>"
                  + esc(URLEncoder.encode(document, StandardCharsets.UTF_8)) + "</PolicyDocument>";
         }
         case "CreatePolicy": {
            Policy pol = new Policy();
            pol.name = required(p, "PolicyName");
            pol.path = p.getOrDefault("Path", "/");
            pol.arn = "arn:aws:iam::" + a.id + ":policy" + pol.path + pol.name;
            pol.id = "ANPA" + CloudianState.randomChars(ID_CHARS, 17);
            pol.document = required(p, "PolicyDocument");
            if (iam.policies.putIfAbsent(pol.arn, pol) != null) {
               throw new CloudianIam.IamError(409, "EntityAlreadyExists", "A policy called " + pol.name + " already exists.");
            }
            return "<Policy>" + policyXml(pol) + "</Policy>";
         }
         case "GetPolicy":
            return "<Policy>" + policyXml(policy(iam, required(p, "PolicyArn"))) + "</Policy>";
         case "ListPolicies": {
            // every policy here is the account's own (scope Local)
            List<Policy> all = new ArrayList<>(iam.policies.values());
            StringBuilder sb = new StringBuilder("<Policies>");
            boolean truncated = page(all, p, pol -> sb.append("<member>").append(policyXml(pol)).append("</member>"));
            return sb.append("</Policies>") + marker(truncated, p, all.size());
         }
         case "AttachUserPolicy":
            policy(iam, required(p, "PolicyArn")).users.add(user(iam, required(p, "UserName"), caller).userName);
            return null;
         case "DetachUserPolicy":
         case "DetachRolePolicy": {
            boolean user = "DetachUserPolicy".equals(action);
            String name = required(p, user ? "UserName" : "RoleName");
            if (!(user ? policy(iam, required(p, "PolicyArn")).users : policy(iam, required(p, "PolicyArn")).roles)
                  .remove(name)) {
               throw noSuchEntity("Policy " + p.get("PolicyArn") + " was not found to be attached to " + name);
            }
            return null;
         }
         case "ListEntitiesForPolicy": {
            Policy pol = policy(iam, required(p, "PolicyArn"));
            // Groups are always empty, roles carry no RoleId and nothing is paged here; real IAM
            // gives a RoleId for each role and pages the result with a Marker.
            StringBuilder sb = new StringBuilder("<PolicyGroups/><PolicyUsers>");
            pol.users.forEach(u -> sb.append("<member><UserName>").append(esc(u)).append("</UserName><UserId>")
                  .append(iam.users.get(u).userId).append("</UserId></member>"));
            sb.append("</PolicyUsers><PolicyRoles>");
            pol.roles.forEach(r -> sb.append("<member><RoleName>").append(esc(r)).append("</RoleName></member>"));
            return sb.append("</PolicyRoles><IsTruncated>false</IsTruncated>").toString();
         }
         case "ListPolicyVersions":
            return "<Versions><member><VersionId>v1</VersionId><IsDefaultVersion>true</IsDefaultVersion><CreateDate>"
                  + ISO.format(Instant.ofEpochMilli(policy(iam, required(p, "PolicyArn")).created))
                  + "</CreateDate></member></Versions><IsTruncated>false</IsTruncated>";
         case "DeletePolicy": {
            Policy pol = policy(iam, required(p, "PolicyArn"));
            if (!pol.users.isEmpty() || !pol.roles.isEmpty()) {
               throw new CloudianIam.IamError(409, "DeleteConflict", "Cannot delete a policy attached to entities.");
            }
            iam.policies.remove(pol.arn);
            return null;
         }
         case "ListRoles": {
            List<Role> all = new ArrayList<>(iam.roles.values());
            StringBuilder sb = new StringBuilder("<Roles>");
            boolean truncated = page(all, p, r -> sb.append("<member><Path>/</Path><RoleName>").append(r.name())
                  .append("</RoleName><RoleId>").append(r.id()).append("</RoleId><Arn>").append(r.arn())
                  .append("</Arn><CreateDate>").append(ISO.format(Instant.ofEpochMilli(r.created())))
                  .append("</CreateDate></member>"));
            return sb.append("</Roles>") + marker(truncated, p, all.size());
         }
         case "DeleteRole": {
            String name = required(p, "RoleName");
            if (!iam.roles.containsKey(name)) {
               throw noSuchEntity("The role with name " + name + " cannot be found.");
            }
            if (iam.policies.values().stream().anyMatch(pol -> pol.roles.contains(name))) {
               throw new CloudianIam.IamError(409, "DeleteConflict", "Cannot delete entity, must detach all policies first.");
            }
            iam.roles.remove(name);
            return null;
         }
         case "ListGroups":
            // no action here makes groups
            return "<Groups/><IsTruncated>false</IsTruncated>";
         case "GetLoginProfile":
            // no action here makes login profiles
            throw noSuchEntity("Login profile for " + user(iam, p.get("UserName"), caller).userName + " not found");
         case "CreateAccessKey": {
            CloudianState.IamUser u = user(iam, p.get("UserName"), caller);
            if (keys(a, u.userName).size() >= 2) {
               throw new CloudianIam.IamError(409, "LimitExceeded", "Cannot exceed quota for AccessKeysPerUser: 2");
            }
            AwsAccounts.Key k = newKey(a.id, "AKIA");
            k.user = u.userName;
            return "<AccessKey><UserName>" + esc(u.userName) + "</UserName><AccessKeyId>" + k.accessKey
                  + "</AccessKeyId><Status>Active</Status><SecretAccessKey>" + esc(k.secretKey)
                  + "</SecretAccessKey><CreateDate>" + ISO.format(Instant.ofEpochMilli(k.created))
                  + "</CreateDate></AccessKey>";
         }
         case "ListAccessKeys": {
            CloudianState.IamUser u = user(iam, p.get("UserName"), caller);
            List<AwsAccounts.Key> all = keys(a, u.userName);
            StringBuilder sb = new StringBuilder("<UserName>" + esc(u.userName) + "</UserName><AccessKeyMetadata>");
            boolean truncated = page(all, p, k -> sb.append("<member><UserName>").append(esc(k.user))
                  .append("</UserName><AccessKeyId>").append(k.accessKey).append("</AccessKeyId><Status>")
                  .append(k.status).append("</Status><CreateDate>").append(ISO.format(Instant.ofEpochMilli(k.created)))
                  .append("</CreateDate></member>"));
            return sb.append("</AccessKeyMetadata>") + marker(truncated, p, all.size());
         }
         case "UpdateAccessKey":
            key(a, p, caller).status = required(p, "Status");
            return null;
         case "DeleteAccessKey":
            aws.keys.remove(key(a, p, caller).accessKey);
            return null;
         case "GetAccessKeyLastUsed": {
            AwsAccounts.Key k = aws.keys.get(required(p, "AccessKeyId"));
            if (k == null || !k.account.equals(a.id) || k.user == null) {
               throw new CloudianIam.IamError(403, "AccessDenied", "The access key is not of this account.");
            }
            return "<UserName>" + esc(k.user) + "</UserName><AccessKeyLastUsed>" + (k.lastUsed == null
                  ? "<ServiceName>N/A</ServiceName><Region>N/A</Region>"
                  : "<LastUsedDate>" + ISO.format(Instant.ofEpochMilli(k.lastUsed)) + "</LastUsedDate><ServiceName>"
                  + k.lastService + "</ServiceName><Region>" + k.lastRegion + "</Region>") + "</AccessKeyLastUsed>";
         }
         default:
            throw new CloudianIam.IamError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
      }
   }

   /**
    * GET /federation?Action=getSigninToken&Session={"sessionId":…,"sessionKey":…,"sessionToken":…}:
    * a sign-in token, as one line of JSON, for a session that STS here issued.
    */
   void federation(HttpExchange exchange) throws IOException {
      try {
         Map<String, String> p = Http.query(exchange);
         JsonNode session = Http.JSON.readTree(p.getOrDefault("Session", "{}"));
         boolean issued;
         synchronized (aws) {
            AwsAccounts.Key k = aws.keys.get(session.path("sessionId").asText());
            issued = k != null && k.sessionToken != null && k.secretKey.equals(session.path("sessionKey").asText())
                  && k.sessionToken.equals(session.path("sessionToken").asText());
         }
         if ("getSigninToken".equals(p.get("Action")) && issued) {
            Http.json(exchange, 200, Map.of("SigninToken", CloudianState.randomChars(SECRET_CHARS, 128)));
         } else {
            Http.send(exchange, 400, "text/plain", "The action or the session credentials are not valid.");
         }
      } catch (JsonProcessingException e) {
         Http.send(exchange, 400, "text/plain", "The Session is not JSON: " + e.getOriginalMessage());
      } finally {
         exchange.close();
      }
   }

   /** A new session of an account, as STS answers it. */
   private String credentials(String account) {
      AwsAccounts.Key k = newKey(account, "ASIA");
      k.sessionToken = CloudianState.randomChars(SECRET_CHARS, 64);
      // Every session here expires one hour after it is created, whatever DurationSeconds asks
      // for; real STS honors DurationSeconds within its limits.
      return "<Credentials><AccessKeyId>" + k.accessKey + "</AccessKeyId><SecretAccessKey>" + esc(k.secretKey)
            + "</SecretAccessKey><SessionToken>" + k.sessionToken
            + "</SessionToken><Expiration>" + ISO.format(Instant.ofEpochMilli(k.created + 3600_000L))
            + "</Expiration></Credentials>";
   }

   private AwsAccounts.Key newKey(String account, String prefix) {
      AwsAccounts.Key k = new AwsAccounts.Key();
      do {
         k.accessKey = prefix + CloudianState.randomChars(ID_CHARS, 16);
      } while (aws.keys.containsKey(k.accessKey));
      k.secretKey = CloudianState.randomChars(SECRET_CHARS, 40);
      k.account = account;
      aws.keys.put(k.accessKey, k);
      S3Front.own(k.accessKey, S3Front.canonicalId(account), account);
      return k;
   }

   private List<AwsAccounts.Key> keys(AwsAccounts.Account a, String user) {
      List<AwsAccounts.Key> keys = new ArrayList<>();
      aws.keys.values().stream().filter(k -> k.account.equals(a.id) && user.equals(k.user)).forEach(keys::add);
      return keys;
   }

   /** The key AccessKeyId of the user UserName (by default the caller). */
   private AwsAccounts.Key key(AwsAccounts.Account a, Map<String, String> p, AwsAccounts.Key caller)
         throws CloudianIam.IamError {
      String user = user(a.iam, p.get("UserName"), caller).userName;
      AwsAccounts.Key k = aws.keys.get(required(p, "AccessKeyId"));
      if (k == null || !k.account.equals(a.id) || !user.equals(k.user)) {
         throw noSuchEntity("The Access Key with id " + p.get("AccessKeyId") + " cannot be found.");
      }
      return k;
   }

   /** The user named, or without a name the calling user. */
   private static CloudianState.IamUser user(Iam iam, String name, AwsAccounts.Key caller) throws CloudianIam.IamError {
      if (name == null && caller.user == null) {
         throw new CloudianIam.IamError(400, "ValidationError", "Must specify userName when calling with non-User credentials");
      }
      return CloudianIam.iamUser(iam.users, name == null ? caller.user : name);
   }

   private static Policy policy(Iam iam, String arn) throws CloudianIam.IamError {
      Policy pol = iam.policies.get(arn);
      if (pol == null) {
         throw noSuchEntity("Policy " + arn + " does not exist or is not attachable.");
      }
      return pol;
   }

   private static String policyXml(Policy pol) {
      String date = ISO.format(Instant.ofEpochMilli(pol.created));
      return "<PolicyName>" + esc(pol.name) + "</PolicyName><PolicyId>" + pol.id + "</PolicyId><Arn>" + esc(pol.arn)
            + "</Arn><Path>" + esc(pol.path) + "</Path><DefaultVersionId>v1</DefaultVersionId><AttachmentCount>"
            + (pol.users.size() + pol.roles.size()) + "</AttachmentCount><IsAttachable>true</IsAttachable><CreateDate>"
            + date + "</CreateDate><UpdateDate>" + date + "</UpdateDate>";
   }

   private static CloudianIam.IamError noSuchEntity(String message) {
      return new CloudianIam.IamError(404, "NoSuchEntity", message);
   }
}
