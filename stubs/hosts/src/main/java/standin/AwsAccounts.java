/*
 * Plain stand-in for the AWS account services the Amazon platform calls (oss.client.amazon.iam,
 * .organizations, .sts and .kms.endpoint): Organizations and KMS in the JSON 1.1 protocol
 * (X-Amz-Target), IAM and STS in the query protocol and the console sign-in federation endpoint
 * (oss.client.amazon.signin.endpoint, /federation) in AwsAccountsIam. One organization, whose
 * management account 100000000001 holds the IAM user "provider" with the key
 * PRIMARY_KEY / PRIMARY_SECRET; accounts, organizational units, service control policies,
 * handshakes, IAM users, policies, roles, access keys, assumed-role sessions and KMS keys are what
 * it was asked to make, in memory. Signatures are not checked: the key named in the SigV4
 * Credential tells the caller. An invited account exists once invited and joins when any caller
 * accepts the handshake (AcceptHandshake); created and joined accounts have the role
 * OrganizationAccountAccessRole, which the management account may assume. It is not the real
 * service.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AwsAccounts implements HttpHandler {

   static final String MANAGEMENT = "100000000001";
   static final String PRIMARY_KEY = "PRIMARY_KEY";
   static final String PRIMARY_SECRET = "PRIMARY_SECRET";
   static final String ACCESS_ROLE = "OrganizationAccountAccessRole";
   private static final String LOWER = "abcdefghijklmnopqrstuvwxyz0123456789";
   private static final String FULL_ACCESS = "p-FullAWSAccess";
   /** The key, region and service of the SigV4 Credential=AKID/date/region/service/aws4_request. */
   private static final Pattern SCOPE = Pattern.compile("Credential=([^/,\\s]+)/[^/]+/([^/]+)/([^/]+)/");

   /** An AWS account; parent is null while it is not in the organization. */
   static final class Account {
      String id;
      String name;
      String email;
      String status = "ACTIVE";
      String joinedMethod;
      long joined = System.currentTimeMillis();
      String parent;
      final AwsAccountsIam.Iam iam = new AwsAccountsIam.Iam();
      final Map<String, ObjectNode> kmsKeys = new LinkedHashMap<>();
      final Map<String, String> aliases = new TreeMap<>();
   }

   /** An access key: of an IAM user, or (user null) of an assumed-role or federated session. */
   static final class Key {
      String accessKey;
      String secretKey;
      String sessionToken;
      String account;
      String user;
      String status = "Active";
      long created = System.currentTimeMillis();
      Long lastUsed;
      String lastService;
      String lastRegion;
   }

   final String orgId = "o-" + CloudianState.randomChars(LOWER, 10);
   final String rootId = "r-" + CloudianState.randomChars(LOWER, 4);
   final Map<String, Account> accounts = new LinkedHashMap<>();
   /** Organizational units: Id, Arn, Name, and Parent (not sent). */
   final Map<String, ObjectNode> ous = new LinkedHashMap<>();
   /** Service control policies by id: the PolicySummary with the Content. */
   final Map<String, ObjectNode> policies = new LinkedHashMap<>();
   final Map<String, Set<String>> attached = new LinkedHashMap<>();
   final Map<String, ObjectNode> createStatus = new LinkedHashMap<>();
   final Map<String, ObjectNode> handshakes = new LinkedHashMap<>();
   final Map<String, Key> keys = new LinkedHashMap<>();
   private final AwsAccountsIam query = new AwsAccountsIam(this);

   public AwsAccounts() {
      Account management = newAccount(MANAGEMENT, "management", "management@example.com", "CREATED");
      management.parent = rootId;
      AwsAccountsIam.newUser(management, "provider", "/");
      Key key = new Key();
      key.accessKey = PRIMARY_KEY;
      key.secretKey = PRIMARY_SECRET;
      key.account = MANAGEMENT;
      key.user = "provider";
      keys.put(key.accessKey, key);
      ObjectNode full = summary(FULL_ACCESS, "FullAWSAccess", "Allows access to every operation", true);
      full.put("Content", "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"*\","
            + "\"Resource\":\"*\"}]}");
      policies.put(FULL_ACCESS, full);
      attach(FULL_ACCESS, rootId);
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
      if ("/federation".equals(exchange.getRequestURI().getPath())) {
         query.federation(exchange);
         return;
      }
      if (target == null) {
         Map<String, String> params = CloudianIam.params(exchange);
         String ns = AwsAccountsIam.STS.contains(params.get("Action")) ? AwsAccountsIam.STS_NS : CloudianIam.NS;
         CloudianIam.answer(exchange, ns, params, p -> {
            synchronized (this) {
               return query.act(p, caller(exchange, 403, "InvalidClientTokenId"));
            }
         });
         return;
      }
      try {
         String body = Http.body(exchange);
         JsonNode in = Http.JSON.readTree(body.isBlank() ? "{}" : body);
         ObjectNode out;
         synchronized (this) {
            Key caller = caller(exchange, 400, "UnrecognizedClientException");
            String action = target.substring(target.indexOf('.') + 1);
            out = target.startsWith("TrentService.") ? kms(action, in, accounts.get(caller.account))
                  : organizations(action, in, caller);
         }
         Http.send(exchange, 200, "application/x-amz-json-1.1", Http.JSON.writeValueAsString(out));
      } catch (CloudianIam.IamError e) {
         exchange.getResponseHeaders().set("x-amzn-ErrorType", e.code);
         ObjectNode error = Http.JSON.createObjectNode().put("__type", e.code).put("message", e.getMessage());
         Http.send(exchange, e.status, "application/x-amz-json-1.1", Http.JSON.writeValueAsString(error));
      } catch (RuntimeException e) {
         Http.send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
         exchange.close();
      }
   }

   /** The active key that signs the request (SigV4 Credential=AKID/...); its last use is now. */
   private Key caller(HttpExchange exchange, int status, String code) throws CloudianIam.IamError {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      Matcher m = SCOPE.matcher(auth == null ? "" : auth);
      Key key = m.find() ? keys.get(m.group(1)) : null;
      if (key == null || !"Active".equals(key.status)) {
         throw new CloudianIam.IamError(status, code, "The security token included in the request is invalid.");
      }
      key.lastUsed = System.currentTimeMillis();
      key.lastRegion = m.group(2);
      key.lastService = m.group(3);
      return key;
   }

   Account newAccount(String id, String name, String email, String joinedMethod) {
      Account a = new Account();
      a.id = id;
      a.name = name;
      a.email = email;
      a.joinedMethod = joinedMethod;
      accounts.put(id, a);
      return a;
   }

   /** A member account for the management account to reach: its access role, and FullAWSAccess. */
   private void join(Account a, String joinedMethod) {
      a.parent = rootId;
      a.joinedMethod = joinedMethod;
      a.joined = System.currentTimeMillis();
      AwsAccountsIam.newRole(a, ACCESS_ROLE);
      attach(FULL_ACCESS, a.id);
   }

   private ObjectNode organizations(String action, JsonNode in, Key caller) throws CloudianIam.IamError {
      if (!MANAGEMENT.equals(caller.account) && !"AcceptHandshake".equals(action)) {
         throw error("AccessDeniedException", "You don't have permissions to access this resource.");
      }
      ObjectNode out = Http.JSON.createObjectNode();
      switch (action) {
         case "ListRoots":
            out.putArray("Roots").addObject().put("Id", rootId).put("Arn", arn("root", rootId)).put("Name", "Root")
                  .putArray("PolicyTypes").addObject().put("Type", "SERVICE_CONTROL_POLICY").put("Status", "ENABLED");
            return out;
         case "DescribeOrganization":
            out.putObject("Organization").put("Id", orgId).put("Arn", arn("organization", "")).put("FeatureSet", "ALL")
                  .put("MasterAccountId", MANAGEMENT).put("MasterAccountArn", arn("account", MANAGEMENT))
                  .put("MasterAccountEmail", accounts.get(MANAGEMENT).email);
            return out;
         case "ListOrganizationalUnitsForParent": {
            String parent = parent(text(in, "ParentId"));
            ArrayNode list = out.putArray("OrganizationalUnits");
            ous.values().stream().filter(ou -> parent.equals(ou.path("Parent").asText())).forEach(ou -> list.add(sent(ou)));
            return out;
         }
         case "CreateOrganizationalUnit": {
            String parent = parent(text(in, "ParentId"));
            String name = text(in, "Name");
            if (ous.values().stream().anyMatch(ou -> parent.equals(ou.path("Parent").asText())
                  && name.equals(ou.path("Name").asText()))) {
               throw error("DuplicateOrganizationalUnitException", "An OU with the same name already exists.");
            }
            String id = "ou-" + rootId.substring(2) + "-" + CloudianState.randomChars(LOWER, 8);
            ObjectNode ou = Http.JSON.createObjectNode().put("Id", id).put("Arn", arn("ou", id)).put("Name", name)
                  .put("Parent", parent);
            ous.put(id, ou);
            attach(FULL_ACCESS, id);
            out.set("OrganizationalUnit", sent(ou));
            return out;
         }
         case "DescribeOrganizationalUnit":
            out.set("OrganizationalUnit", sent(ou(text(in, "OrganizationalUnitId"))));
            return out;
         case "DeleteOrganizationalUnit": {
            String id = ou(text(in, "OrganizationalUnitId")).path("Id").asText();
            if (!children(id, null).isEmpty()) {
               throw error("OrganizationalUnitNotEmptyException", "The organizational unit still has children.");
            }
            ous.remove(id);
            attached.values().forEach(targets -> targets.remove(id));
            return out;
         }
         case "ListChildren": {
            ArrayNode list = out.putArray("Children");
            children(parent(text(in, "ParentId")), text(in, "ChildType"))
                  .forEach(c -> list.addObject().put("Id", c[0]).put("Type", c[1]));
            return out;
         }
         case "ListParents": {
            String child = text(in, "ChildId");
            if (!ous.containsKey(child) && (!accounts.containsKey(child) || accounts.get(child).parent == null)) {
               throw error("ChildNotFoundException", "No child with the id " + child + " in the organization.");
            }
            String parent = ous.containsKey(child) ? ous.get(child).path("Parent").asText() : accounts.get(child).parent;
            out.putArray("Parents").addObject().put("Id", parent).put("Type", parent.equals(rootId) ? "ROOT"
                  : "ORGANIZATIONAL_UNIT");
            return out;
         }
         case "MoveAccount": {
            Account a = member(text(in, "AccountId"));
            if (!a.parent.equals(text(in, "SourceParentId"))) {
               throw error("SourceParentNotFoundException", "The account is not under the source parent.");
            }
            String destination = parent(text(in, "DestinationParentId"));
            if (destination.equals(a.parent)) {
               throw error("DuplicateAccountException", "The account is already under the destination parent.");
            }
            a.parent = destination;
            return out;
         }
         case "RemoveAccountFromOrganization": {
            Account a = member(text(in, "AccountId"));
            if (MANAGEMENT.equals(a.id)) {
               throw error("ConstraintViolationException", "The management account cannot be removed.");
            }
            a.parent = null;
            attached.values().forEach(targets -> targets.remove(a.id));
            return out;
         }
         case "DescribeAccount":
            out.set("Account", account(member(text(in, "AccountId"))));
            return out;
         case "ListAccounts":
         case "ListAccountsForParent": {
            String parent = "ListAccounts".equals(action) ? null : parent(text(in, "ParentId"));
            ArrayNode list = out.putArray("Accounts");
            // Every matching account comes back in one answer with no NextToken and MaxResults
            // ignored, while AWS Organizations pages these lists.
            accounts.values().stream().filter(a -> a.parent != null && (parent == null || parent.equals(a.parent)))
                  .forEach(a -> list.add(account(a)));
            return out;
         }
         case "CreateAccount": {
            String email = text(in, "Email");
            if (accounts.values().stream().anyMatch(a -> email.equals(a.email))) {
               throw error("DuplicateAccountException", "An account with this email address already exists.");
            }
            Account a = newAccount(newAccountId(), text(in, "AccountName"), email, "CREATED");
            join(a, "CREATED");
            ObjectNode status = Http.JSON.createObjectNode().put("Id", "car-" + CloudianState.randomChars(LOWER, 32))
                  .put("AccountName", a.name).put("State", "IN_PROGRESS").put("RequestedTimestamp", seconds(a.joined));
            out.set("CreateAccountStatus", status.deepCopy());
            // the account is made at once: asked again, the request has succeeded
            createStatus.put(status.path("Id").asText(), status.put("State", "SUCCEEDED").put("AccountId", a.id)
                  .put("CompletedTimestamp", seconds(a.joined)));
            return out;
         }
         case "DescribeCreateAccountStatus": {
            ObjectNode status = createStatus.get(text(in, "CreateAccountRequestId"));
            if (status == null) {
               throw error("CreateAccountStatusNotFoundException", "No create account request with this id.");
            }
            out.set("CreateAccountStatus", status);
            return out;
         }
         case "InviteAccountToOrganization": {
            String id = in.path("Target").path("Id").asText();
            if (!"ACCOUNT".equals(in.path("Target").path("Type").asText()) || !id.matches("\\d{12}")) {
               throw error("InvalidInputException", "The target must be an account id.");
            }
            Account a = accounts.containsKey(id) ? accounts.get(id) : newAccount(id, "account " + id, id + "@example.com", null);
            if (a.parent != null) {
               throw error("HandshakeConstraintViolationException", "The account is already in an organization.");
            }
            if (handshakes.values().stream().anyMatch(h -> "OPEN".equals(h.path("State").asText())
                  && id.equals(h.path("Parties").path(1).path("Id").asText()))) {
               throw error("DuplicateHandshakeException", "An open handshake for this account exists.");
            }
            String hid = "h-" + CloudianState.randomChars(LOWER, 32);
            long now = System.currentTimeMillis();
            ObjectNode h = Http.JSON.createObjectNode().put("Id", hid).put("Arn", arn("handshake", hid))
                  .put("State", "OPEN").put("Action", "INVITE").put("RequestedTimestamp", seconds(now))
                  .put("ExpirationTimestamp", seconds(now + 15L * 24 * 3600 * 1000));
            ArrayNode parties = h.putArray("Parties");
            parties.addObject().put("Id", orgId).put("Type", "ORGANIZATION");
            parties.addObject().put("Id", id).put("Type", "ACCOUNT");
            h.putArray("Resources").addObject().put("Type", "NOTES").put("Value", in.path("Notes").asText());
            handshakes.put(hid, h);
            out.set("Handshake", h);
            return out;
         }
         case "CancelHandshake":
         case "AcceptHandshake": {
            ObjectNode h = handshakes.get(text(in, "HandshakeId"));
            if (h == null) {
               throw error("HandshakeNotFoundException", "No handshake with this id.");
            }
            if (!"OPEN".equals(h.path("State").asText())) {
               throw error("InvalidHandshakeTransitionException", "The handshake is " + h.path("State").asText());
            }
            h.put("State", "CancelHandshake".equals(action) ? "CANCELED" : "ACCEPTED");
            if ("AcceptHandshake".equals(action)) {
               join(accounts.get(h.path("Parties").path(1).path("Id").asText()), "INVITED");
            }
            out.set("Handshake", h);
            return out;
         }
         case "ListHandshakesForOrganization": {
            ArrayNode list = out.putArray("Handshakes");
            handshakes.values().forEach(list::add);
            return out;
         }
         case "ListPolicies":
         case "ListPoliciesForTarget": {
            String target = "ListPolicies".equals(action) ? null : target(text(in, "TargetId"));
            ArrayNode list = out.putArray("Policies");
            // Filter is ignored here and every policy is listed, whereas AWS Organizations
            // requires Filter and returns only policies of the named type.
            policies.values().stream().filter(p -> target == null || attached.get(p.path("Id").asText()).contains(target))
                  .forEach(p -> list.add(p.deepCopy().without("Content")));
            return out;
         }
         case "CreatePolicy": {
            String name = text(in, "Name");
            if (policies.values().stream().anyMatch(p -> name.equals(p.path("Name").asText()))) {
               throw error("DuplicatePolicyException", "A policy with the same name already exists.");
            }
            String id = "p-" + CloudianState.randomChars(LOWER, 8);
            // The request's Type is ignored and every new policy is a service control policy,
            // while AWS Organizations requires Type and can also create other policy types.
            ObjectNode p = summary(id, name, in.path("Description").asText(), false);
            p.put("Content", text(in, "Content"));
            policies.put(id, p);
            attached.put(id, new HashSet<>());
            out.putObject("Policy").put("Content", p.path("Content").asText())
                  .set("PolicySummary", p.deepCopy().without("Content"));
            return out;
         }
         case "AttachPolicy":
         case "DetachPolicy": {
            Set<String> targets = attached.get(text(in, "PolicyId"));
            if (targets == null) {
               throw error("PolicyNotFoundException", "No policy with this id.");
            }
            String target = target(text(in, "TargetId"));
            if ("AttachPolicy".equals(action) ? !targets.add(target) : !targets.remove(target)) {
               throw error("AttachPolicy".equals(action) ? "DuplicatePolicyAttachmentException"
                     : "PolicyNotAttachedException", "The policy is " + ("AttachPolicy".equals(action) ? "" : "not ")
                     + "attached to the target.");
            }
            return out;
         }
         default:
            throw error("InvalidAction", "The action " + action + " is not valid for this web service.");
      }
   }

   private ObjectNode kms(String action, JsonNode in, Account a) throws CloudianIam.IamError {
      ObjectNode out = Http.JSON.createObjectNode();
      switch (action) {
         case "CreateKey": {
            String id = UUID.randomUUID().toString();
            // KeyUsage, KeySpec and Policy in the request are ignored and every key is an enabled
            // ENCRYPT_DECRYPT customer key, whereas AWS KMS honours the requested usage.
            ObjectNode key = Http.JSON.createObjectNode().put("KeyId", id).put("Arn", kmsArn(a, "key/" + id))
                  .put("AWSAccountId", a.id).put("CreationDate", seconds(System.currentTimeMillis())).put("Enabled", true)
                  .put("Description", in.path("Description").asText()).put("KeyState", "Enabled")
                  .put("KeyUsage", "ENCRYPT_DECRYPT").put("KeyManager", "CUSTOMER");
            a.kmsKeys.put(id, key);
            out.set("KeyMetadata", key);
            return out;
         }
         case "CreateAlias": {
            // Any alias name is accepted here, while AWS KMS refuses names that do not begin with
            // alias/.
            String alias = text(in, "AliasName");
            if (!a.kmsKeys.containsKey(text(in, "TargetKeyId"))) {
               throw error("NotFoundException", "No key with this id.");
            }
            if (a.aliases.putIfAbsent(alias, text(in, "TargetKeyId")) != null) {
               throw error("AlreadyExistsException", "An alias with this name already exists.");
            }
            return out;
         }
         case "ListKeys": {
            ArrayNode list = out.putArray("Keys");
            a.kmsKeys.values().forEach(k -> list.addObject().put("KeyId", k.path("KeyId").asText())
                  .put("KeyArn", k.path("Arn").asText()));
            // Limit and Marker are ignored and all keys come in one answer with Truncated false,
            // as ListAliases does below; AWS KMS pages with NextMarker.
            return out.put("Truncated", false);
         }
         case "ListAliases": {
            String keyId = in.path("KeyId").asText(null);
            ArrayNode list = out.putArray("Aliases");
            a.aliases.forEach((alias, key) -> {
               if (keyId == null || keyId.equals(key)) {
                  list.addObject().put("AliasName", alias).put("AliasArn", kmsArn(a, alias)).put("TargetKeyId", key);
               }
            });
            return out.put("Truncated", false);
         }
         default:
            throw error("InvalidAction", "The action " + action + " is not valid for this web service.");
      }
   }

   private void attach(String policy, String target) {
      attached.computeIfAbsent(policy, p -> new HashSet<>()).add(target);
   }

   /** The accounts and units directly under a parent, as {id, type}, of one type or (null) both. */
   private List<String[]> children(String parent, String type) {
      List<String[]> children = new ArrayList<>();
      if (!"ORGANIZATIONAL_UNIT".equals(type)) {
         accounts.values().stream().filter(a -> parent.equals(a.parent)).forEach(a -> children.add(new String[] {a.id, "ACCOUNT"}));
      }
      if (!"ACCOUNT".equals(type)) {
         ous.values().stream().filter(ou -> parent.equals(ou.path("Parent").asText()))
               .forEach(ou -> children.add(new String[] {ou.path("Id").asText(), "ORGANIZATIONAL_UNIT"}));
      }
      return children;
   }

   private String parent(String id) throws CloudianIam.IamError {
      if (!rootId.equals(id) && !ous.containsKey(id)) {
         throw error("ParentNotFoundException", "No parent with the id " + id);
      }
      return id;
   }

   private String target(String id) throws CloudianIam.IamError {
      if (!rootId.equals(id) && !ous.containsKey(id) && (!accounts.containsKey(id) || accounts.get(id).parent == null)) {
         throw error("TargetNotFoundException", "No target with the id " + id);
      }
      return id;
   }

   private ObjectNode ou(String id) throws CloudianIam.IamError {
      ObjectNode ou = ous.get(id);
      if (ou == null) {
         throw error("OrganizationalUnitNotFoundException", "No organizational unit with the id " + id);
      }
      return ou;
   }

   /** An account of the organization. */
   private Account member(String id) throws CloudianIam.IamError {
      Account a = accounts.get(id);
      if (a == null || a.parent == null) {
         throw error("AccountNotFoundException", "No account with the id " + id + " in the organization.");
      }
      return a;
   }

   private String newAccountId() {
      String id;
      do {
         id = CloudianState.randomChars("0123456789", 12);
      } while (id.startsWith("0") || accounts.containsKey(id));
      return id;
   }

   private ObjectNode account(Account a) {
      return Http.JSON.createObjectNode().put("Id", a.id).put("Arn", arn("account", a.id)).put("Email", a.email)
            .put("Name", a.name).put("Status", a.status).put("JoinedMethod", a.joinedMethod)
            .put("JoinedTimestamp", seconds(a.joined));
   }

   private ObjectNode summary(String id, String name, String description, boolean awsManaged) {
      return Http.JSON.createObjectNode().put("Id", id).put("Arn", arn("policy", "service_control_policy/" + id))
            .put("Name", name).put("Description", description).put("Type", "SERVICE_CONTROL_POLICY")
            .put("AwsManaged", awsManaged);
   }

   /** An organizational unit as it is sent, without its parent. */
   private static ObjectNode sent(ObjectNode ou) {
      return ou.deepCopy().without("Parent");
   }

   private String arn(String type, String id) {
      return "arn:aws:organizations::" + MANAGEMENT + ":" + type + "/" + orgId + (id.isEmpty() ? "" : "/" + id);
   }

   /**
    * The region is always us-east-1 here, whatever region the request was signed for, while an AWS
    * KMS ARN carries the key's own region.
    */
   private static String kmsArn(Account a, String resource) {
      return "arn:aws:kms:us-east-1:" + a.id + ":" + resource;
   }

   /** JSON 1.1 timestamps are epoch seconds. */
   private static double seconds(long millis) {
      return millis / 1000.0;
   }

   private static String text(JsonNode in, String field) throws CloudianIam.IamError {
      String value = in.path(field).asText();
      if (value.isEmpty()) {
         throw error("InvalidInputException", field + " is required");
      }
      return value;
   }

   private static CloudianIam.IamError error(String code, String message) {
      return new CloudianIam.IamError(400, code, message);
   }
}
