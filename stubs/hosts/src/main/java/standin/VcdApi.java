/*
 * Plain stand-in for the VCD API (the cloud director REST API: /api legacy XML and JSON calls,
 * /cloudapi OpenAPI calls and the OAuth token endpoints) that the program's VCD clients call. It
 * keeps its state in memory (VcdStore), seeded from vcd-seed.json; it is not the real service.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import static standin.VcdStore.bare;
import static standin.VcdStore.map;

public final class VcdApi implements HttpHandler {
   private static final String OPEN_API = "/cloudapi/1.0.0";
   private static final String ADMIN_VIEW = "General: Administrator View";

   private final VcdStore store;

   public VcdApi(String seedResource) {
      this.store = VcdStore.seeded(seedResource);
   }

   /** An error answer: status, minor error code and message. */
   static final class Fail extends RuntimeException {
      final int status;
      final String code;

      Fail(int status, String code, String message) {
         super(message);
         this.status = status;
         this.code = code;
      }
   }

   /** One request with what the handlers read from it. */
   final class Call {
      final HttpExchange ex;
      final String method;
      final String path;
      final String[] seg;
      final Map<String, String> params;
      final String base;
      final String accept;
      final String version;
      private byte[] body;
      private VcdStore.Session session;

      Call(HttpExchange ex) {
         this.ex = ex;
         this.method = ex.getRequestMethod().toUpperCase();
         String p = ex.getRequestURI().getPath();
         this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
         this.seg = path.substring(1).split("/");
         this.params = Http.query(ex);
         String host = ex.getRequestHeaders().getFirst("Host");
         this.base = "http://" + (host != null ? host : "127.0.0.1:9101");
         String a = ex.getRequestHeaders().getFirst("Accept");
         this.accept = a == null ? "" : a;
         this.version = acceptVersion(accept);
      }

      byte[] bytes() throws IOException {
         if (body == null) {
            body = ex.getRequestBody().readAllBytes();
         }
         return body;
      }

      String text() throws IOException {
         return new String(bytes(), StandardCharsets.UTF_8);
      }

      Element xml() throws IOException {
         Element e = VcdXml.parse(text());
         if (e == null) {
            throw new Fail(400, "BAD_REQUEST", "The request body is not an XML document.");
         }
         return e;
      }

      ObjectNode json() throws IOException {
         try {
            JsonNode n = Http.JSON.readTree(bytes());
            if (n instanceof ObjectNode) {
               return (ObjectNode) n;
            }
         } catch (IOException e) {
            // fall through
         }
         throw new Fail(400, "BAD_REQUEST", "The request body is not a JSON object.");
      }

      String header(String name) {
         return ex.getRequestHeaders().getFirst(name);
      }

      boolean wantsJson() {
         return accept.contains("json");
      }

      /** The session of the bearer token (or x-vcloud-authorization); 401 when absent or unknown. */
      VcdStore.Session session() {
         if (session == null) {
            String token = null;
            String auth = header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
               token = auth.substring(7).trim();
            } else if (header("x-vcloud-authorization") != null) {
               token = header("x-vcloud-authorization").trim();
            }
            session = store.sessionByToken(token);
            if (session == null) {
               throw new Fail(401, "UNAUTHORIZED", token == null ? "Missing access token." : "Invalid or expired access token.");
            }
         }
         return session;
      }

      VcdStore.User user() {
         return store.users.get(session().userId);
      }

      boolean provider() {
         return store.isSystem(session().orgId);
      }

      void requireRight(String right) {
         if (!provider() && !store.rightsOf(user()).contains(right)) {
            throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "Missing right: " + right);
         }
      }

      void requireProvider() {
         if (!provider()) {
            throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "Only provider users may do this.");
         }
      }

      /**
       * The org the caller acts in: a provider's X-VMWARE-VCLOUD-TENANT-CONTEXT (org id) or
       * X-VMWARE-VCLOUD-AUTH-CONTEXT (tenant org name), else null for "all orgs"; a tenant's own org.
       */
      String scopeOrg() {
         if (!provider()) {
            return session().orgId;
         }
         String tenant = header("X-VMWARE-VCLOUD-TENANT-CONTEXT");
         if (tenant != null && !tenant.isBlank()) {
            VcdStore.Org org = store.org(tenant);
            if (org == null) {
               throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "Unknown tenant context " + tenant);
            }
            return store.isSystem(org.id) ? null : org.id;
         }
         String authCtx = header("X-VMWARE-VCLOUD-AUTH-CONTEXT");
         if (authCtx != null && !authCtx.isBlank()) {
            VcdStore.Org org = store.orgByName(authCtx.trim());
            if (org != null && !store.isSystem(org.id)) {
               return org.id;
            }
         }
         return null;
      }

      boolean inScope(String orgId) {
         String scope = scopeOrg();
         return scope == null || scope.equals(orgId);
      }

      /** The org the caller may see; 403 for another tenant's org, 404 for an unknown one. */
      VcdStore.Org visibleOrg(String id) {
         VcdStore.Org org = store.org(id);
         if (org == null) {
            throw new Fail(404, "RESOURCE_NOT_FOUND", "No org " + id);
         }
         if (!provider() && !org.id.equals(session().orgId)) {
            throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No access to org " + id);
         }
         return org;
      }
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try {
         Call c = new Call(exchange);
         try {
            checkVersion(c);
            route(c);
         } catch (Fail f) {
            error(c, f.status, f.code, f.getMessage());
         } catch (VcdQuery.BadQuery q) {
            error(c, 400, "BAD_REQUEST", q.getMessage());
         } catch (RuntimeException e) {
            error(c, 500, "INTERNAL_SERVER_ERROR", String.valueOf(e));
         }
      } finally {
         exchange.close();
      }
   }

   private void checkVersion(Call c) {
      if (c.version != null && store.versions.stream().noneMatch(v -> v.version.equals(c.version))) {
         throw new Fail(406, "NOT_ACCEPTABLE", "API version " + c.version + " is not supported.");
      }
   }

   private static String acceptVersion(String accept) {
      for (String part : accept.split("[;,]")) {
         String p = part.trim();
         if (p.startsWith("version=")) {
            return p.substring("version=".length()).trim();
         }
      }
      return null;
   }

   private String highestVersion() {
      return store.versions.stream().filter(v -> !v.deprecated).map(v -> v.version)
            .max(VcdApi::compareVersions).orElse("37.0");
   }

   private static int compareVersions(String a, String b) {
      String[] x = a.split("\\.");
      String[] y = b.split("\\.");
      for (int i = 0; i < Math.max(x.length, y.length); i++) {
         int xi = i < x.length ? Integer.parseInt(x[i]) : 0;
         int yi = i < y.length ? Integer.parseInt(y[i]) : 0;
         if (xi != yi) {
            return Integer.compare(xi, yi);
         }
      }
      return 0;
   }

   // ------------------------------------------------------------------ routing

   private void route(Call c) throws IOException {
      String p = c.path;
      String m = c.method;
      String[] s = c.seg;
      if (p.equals("/api/versions") && m.equals("GET")) {
         versions(c);
      } else if (p.startsWith("/oauth/") && m.equals("POST")) {
         oauthToken(c);
      } else if (p.startsWith("/transfer/")) {
         transfer(c);
      } else if (p.startsWith(OPEN_API + "/")) {
         openApi(c, p.substring(OPEN_API.length()));
      } else if (p.startsWith("/api/cse/3.0/cluster/") && p.endsWith("/config") && m.equals("GET")) {
         cseClusterConfig(c, s[4]);
      } else if (p.equals("/api/sessions") && m.equals("POST")) {
         legacyLogin(c);
      } else if (p.equals("/api/session")) {
         legacySession(c);
      } else if (p.startsWith("/api/")) {
         api(c, p, m, s);
      } else {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No resource at " + p);
      }
   }

   private void api(Call c, String p, String m, String[] s) throws IOException {
      // s[0] == "api"
      if (p.equals("/api/org") && m.equals("GET")) {
         orgList(c);
      } else if (s.length == 3 && s[1].equals("org") && m.equals("GET")) {
         org(c, s[2], false);
      } else if (s.length >= 3 && s[1].equals("admin")) {
         admin(c, p, m, s);
      } else if (p.equals("/api/query") && m.equals("GET")) {
         String type = c.params.get("type");
         if (type == null) {
            throw new Fail(400, "BAD_REQUEST", "The query type is missing.");
         }
         query(c, type);
      } else if (s.length == 3 && s[2].equals("query") && m.equals("GET")) {
         query(c, queryTypeOfPath(s[1]));
      } else if (p.equals("/api/site") && m.equals("GET")) {
         site(c);
      } else if (p.equals("/api/site/associations") && m.equals("GET")) {
         siteAssociations(c);
      } else if (s.length == 3 && s[1].equals("task")) {
         task(c, s[2]);
      } else if (s.length == 5 && s[1].equals("task") && s[3].equals("action") && s[4].equals("cancel") && m.equals("POST")) {
         cancelTask(c, s[2]);
      } else if (s.length == 3 && s[1].equals("tasksList")) {
         tasksList(c, s[2]);
      } else if (s.length == 3 && s[1].equals("vApp")) {
         vApp(c, s[2]);
      } else if (s.length == 5 && (s[1].equals("vApp") || s[1].equals("vAppTemplate")) && s[3].equals("action")
            && s[4].equals("enableDownload") && m.equals("POST")) {
         enableDownload(c, s[2]);
      } else if (s.length == 3 && s[1].equals("vAppTemplate") && m.equals("GET")) {
         sendItem(c, visibleItem(c, s[2], "vAppTemplate"));
      } else if (s.length == 3 && s[1].equals("media") && m.equals("GET")) {
         sendItem(c, visibleItem(c, s[2], "media"));
      } else if (s.length == 3 && s[1].equals("vdc") && m.equals("GET")) {
         vdc(c, s[2]);
      } else if (s.length == 5 && s[1].equals("vdc") && s[3].equals("action") && s[4].equals("instantiateOvf")
            && m.equals("POST")) {
         instantiateOvf(c, s[2]);
      } else if (s.length == 3 && s[1].equals("catalog") && m.equals("GET")) {
         catalog(c, s[2], false);
      } else if (s.length == 5 && s[1].equals("catalog") && s[3].equals("action") && s[4].equals("upload")
            && m.equals("POST")) {
         catalogUpload(c, s[2]);
      } else if (s.length == 3 && s[1].equals("catalogItem") && m.equals("GET")) {
         catalogItem(c, s[2]);
      } else {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No resource at " + m + " " + p);
      }
   }

   private void admin(Call c, String p, String m, String[] s) throws IOException {
      String kind = s[2];
      // A member of an org may read its own org's admin view with "Organization: View".
      c.requireRight(kind.equals("org") && s.length == 4 && m.equals("GET") ? "Organization: View" : ADMIN_VIEW);
      if (s.length == 4 && kind.equals("query") || s.length == 4 && s[3].equals("query")) {
         if (!m.equals("GET")) {
            throw new Fail(405, "METHOD_NOT_ALLOWED", m + " " + p);
         }
         query(c, queryTypeOfPath(kind));
      } else if (kind.equals("org") && s.length == 4 && m.equals("GET")) {
         org(c, s[3], true);
      } else if (kind.equals("org") && s.length >= 5 && s[4].equals("metadata")) {
         orgMetadata(c, s);
      } else if (kind.equals("org") && s.length == 5 && s[4].equals("catalogs") && m.equals("POST")) {
         createCatalog(c, s[3]);
      } else if (kind.equals("user") && s.length == 4 && m.equals("GET")) {
         user(c, s[3]);
      } else if (kind.equals("group") && s.length == 4 && m.equals("GET")) {
         group(c, s[3]);
      } else if (kind.equals("role") && s.length == 4 && m.equals("GET")) {
         role(c, s[3]);
      } else if (kind.equals("right") && s.length == 4 && m.equals("GET")) {
         right(c, s[3]);
      } else if (kind.equals("catalog") && s.length == 4 && m.equals("GET")) {
         catalog(c, s[3], true);
      } else {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No resource at " + m + " " + p);
      }
   }

   private static String queryTypeOfPath(String plural) {
      switch (plural) {
         case "users": return "user";
         case "orgs": return "organization";
         case "rights": return "right";
         case "roles": return "role";
         case "groups": return "group";
         case "vApps": return "vApp";
         case "vAppTemplates": return "vAppTemplate";
         case "mediaList": return "media";
         case "catalogs": return "catalog";
         case "catalogItems": return "catalogItem";
         case "vdcs": return "orgVdc";
         case "tasks": return "task";
         default: throw new Fail(404, "RESOURCE_NOT_FOUND", "No query " + plural);
      }
   }

   // ------------------------------------------------------------------ versions and sign-in

   private void versions(Call c) throws IOException {
      VcdXml doc = VcdXml.el("SupportedVersions");
      for (VcdStore.ApiVersion v : store.versions) {
         doc.child(VcdXml.el("VersionInfo").attr("deprecated", v.deprecated)
               .text("Version", v.version).text("LoginUrl", c.base + "/api/sessions"));
      }
      doc.text("SchemaRoot", c.base + "/api/v1.5/schema/");
      Http.send(c.ex, 200, "application/vnd.vmware.vcloud.versions+xml;version=" + highestVersion(),
            doc.doc().replace("xmlns=\"" + VcdXml.NS + "\"", "xmlns=\"http://www.vmware.com/vcloud/versions\""));
   }

   /** The user of a Basic "user@org:password" header; 401 when it does not match. */
   private VcdStore.User basicUser(Call c) {
      String auth = c.header("Authorization");
      if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
         throw new Fail(401, "UNAUTHORIZED", "Basic credentials are required.");
      }
      String decoded;
      try {
         decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
         throw new Fail(401, "UNAUTHORIZED", "Malformed Basic credentials.");
      }
      int colon = decoded.indexOf(':');
      String login = colon < 0 ? decoded : decoded.substring(0, colon);
      String password = colon < 0 ? "" : decoded.substring(colon + 1);
      int at = login.lastIndexOf('@');
      if (at < 0) {
         throw new Fail(401, "UNAUTHORIZED", "The user name must be user@org.");
      }
      VcdStore.Org org = store.orgByName(login.substring(at + 1));
      VcdStore.User user = org == null ? null : store.userByName(org.id, login.substring(0, at));
      if (user == null || !user.password.equals(password)) {
         throw new Fail(401, "UNAUTHORIZED", "Invalid credentials.");
      }
      if (!user.enabled || user.locked || !org.enabled) {
         throw new Fail(401, "UNAUTHORIZED", "The user or organization is disabled or locked.");
      }
      return user;
   }

   private void openApiLogin(Call c, boolean providerEndpoint) throws IOException {
      VcdStore.User user = basicUser(c);
      boolean systemUser = store.isSystem(user.orgId);
      if (providerEndpoint != systemUser) {
         throw new Fail(401, "UNAUTHORIZED", providerEndpoint
               ? "Only users of the System organization sign in here."
               : "Users of the System organization sign in at /sessions/provider.");
      }
      VcdStore.Session s = store.newSession(user);
      c.ex.getResponseHeaders().set("X-VMWARE-VCLOUD-ACCESS-TOKEN", s.token);
      c.ex.getResponseHeaders().set("X-VMWARE-VCLOUD-TOKEN-TYPE", "Bearer");
      if (store.ceipId != null) {
         c.ex.getResponseHeaders().set("x-vmware-vcloud-ceip-id", store.ceipId);
      }
      sendJson(c, 200, sessionJson(c, s));
   }

   private void legacyLogin(Call c) throws IOException {
      VcdStore.User user = basicUser(c);
      VcdStore.Session s = store.newSession(user);
      c.ex.getResponseHeaders().set("X-VMWARE-VCLOUD-ACCESS-TOKEN", s.token);
      c.ex.getResponseHeaders().set("X-VMWARE-VCLOUD-TOKEN-TYPE", "Bearer");
      c.ex.getResponseHeaders().set("x-vcloud-authorization", s.token);
      if (store.ceipId != null) {
         c.ex.getResponseHeaders().set("x-vmware-vcloud-ceip-id", store.ceipId);
      }
      sendXml(c, 200, "application/vnd.vmware.vcloud.session+xml", sessionXml(c, s));
   }

   private void legacySession(Call c) throws IOException {
      VcdStore.Session s = c.session();
      if (c.method.equals("DELETE")) {
         store.sessions.remove(s.token);
         Http.send(c.ex, 204, null, null);
      } else if (c.method.equals("GET")) {
         sendXml(c, 200, "application/vnd.vmware.vcloud.session+xml", sessionXml(c, s));
      } else {
         throw new Fail(405, "METHOD_NOT_ALLOWED", c.method + " " + c.path);
      }
   }

   private String locationId(VcdStore.Org org) {
      return org.id + "@" + store.siteId;
   }

   private String uiEndpoint(Call c, VcdStore.Org org) {
      return store.isSystem(org.id) ? c.base + "/provider" : c.base + "/tenant/" + org.name;
   }

   private String sessionXml(Call c, VcdStore.Session s) {
      VcdStore.User user = store.users.get(s.userId);
      VcdStore.Org org = store.orgs.get(s.orgId);
      VcdStore.Role role = store.roleOf(user);
      VcdXml x = VcdXml.el("Session").attr("org", org.name).attr("user", user.name)
            .attr("userId", urn("user", user.id)).attr("roles", role == null ? "" : role.name)
            .attr("locationId", locationId(org)).attr("href", c.base + "/api/session")
            .attr("type", "application/vnd.vmware.vcloud.session+xml");
      x.child(VcdXml.el("Link").attr("rel", "down").attr("type", "application/vnd.vmware.vcloud.org+xml")
            .attr("name", org.name).attr("href", c.base + "/api/org/" + org.id));
      x.link("down", c.base + "/api/query", "application/vnd.vmware.vcloud.query.queryList+xml");
      x.link("remove", c.base + "/api/session", null);
      VcdXml locations = VcdXml.el("AuthorizedLocations");
      locations.child(VcdXml.el("Location").text("LocationId", locationId(org)).text("SiteName", store.siteName)
            .text("OrgName", org.name).text("RestApiEndpoint", c.base).text("UIEndpoint", uiEndpoint(c, org))
            .text("AuthContext", org.name));
      x.child(locations);
      return x.doc();
   }

   private Map<String, Object> sessionJson(Call c, VcdStore.Session s) {
      VcdStore.User user = store.users.get(s.userId);
      VcdStore.Org org = store.orgs.get(s.orgId);
      VcdStore.Role role = store.roleOf(user);
      List<String> roles = role == null ? List.of() : List.of(role.name);
      List<Object> roleRefs = role == null ? List.of() : List.of(map("name", role.name, "id", urn("role", role.id)));
      return map("id", s.id,
            "site", map("name", store.siteName, "id", urn("site", store.siteId)),
            "user", map("name", user.name, "id", urn("user", user.id)),
            "org", map("name", org.name, "id", urn("org", org.id)),
            "operatingOrg", map("name", org.name, "id", urn("org", org.id)),
            "location", locationId(org),
            "roles", roles,
            "roleRefs", roleRefs,
            "sessionIdleTimeoutMinutes", 30);
   }

   /** POST /oauth/provider/token and /oauth/tenant/{org}/token with grant_type=refresh_token. */
   private void oauthToken(Call c) throws IOException {
      String[] s = c.seg;
      boolean providerToken = s.length == 3 && s[1].equals("provider") && s[2].equals("token");
      boolean tenantToken = s.length == 4 && s[1].equals("tenant") && s[3].equals("token");
      if (!providerToken && !tenantToken) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No resource at " + c.path);
      }
      Map<String, String> form = new LinkedHashMap<>();
      for (String pair : c.text().split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                  URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
         }
      }
      String userId = store.apiTokens.get(form.getOrDefault("refresh_token", ""));
      VcdStore.User user = userId == null ? null : store.users.get(userId);
      boolean orgMatches = user != null && (providerToken ? store.isSystem(user.orgId)
            : store.orgs.get(user.orgId).name.equalsIgnoreCase(s[2]));
      if (!"refresh_token".equals(form.get("grant_type")) || !orgMatches || !user.enabled || user.locked) {
         sendJson(c, 400, map("error", "invalid_grant", "error_description", "The refresh token is not valid."));
         return;
      }
      VcdStore.Session session = store.newSession(user);
      sendJson(c, 200, map("access_token", session.token, "token_type", "Bearer", "expires_in", 2592000,
            "refresh_token", null));
   }

   // ------------------------------------------------------------------ orgs, users, groups, roles, rights

   private void orgList(Call c) throws IOException {
      c.session();
      VcdXml list = VcdXml.el("OrgList").attr("href", c.base + "/api/org").attr("type", "application/vnd.vmware.vcloud.orgList+xml");
      for (VcdStore.Org o : store.orgs.values()) {
         if (c.provider() || o.id.equals(c.session().orgId)) {
            list.child(VcdXml.el("Org").attr("href", c.base + "/api/org/" + o.id).attr("name", o.name)
                  .attr("type", "application/vnd.vmware.vcloud.org+xml"));
         }
      }
      sendXml(c, 200, "application/vnd.vmware.vcloud.orgList+xml", list.doc());
   }

   private void org(Call c, String id, boolean admin) throws IOException {
      VcdStore.Org o = c.visibleOrg(id);
      String type = admin ? "application/vnd.vmware.admin.organization+xml" : "application/vnd.vmware.vcloud.org+xml";
      VcdXml x = VcdXml.el(admin ? "AdminOrg" : "Org").attr("name", o.name).attr("id", urn("org", o.id))
            .attr("href", c.base + (admin ? "/api/admin/org/" : "/api/org/") + o.id).attr("type", type);
      x.link("down", c.base + "/api/admin/org/" + o.id + "/metadata", "application/vnd.vmware.vcloud.metadata+xml");
      for (VcdStore.Vdc v : store.vdcs.values()) {
         if (v.orgId.equals(o.id)) {
            x.child(VcdXml.el("Link").attr("rel", "down").attr("type", "application/vnd.vmware.vcloud.vdc+xml")
                  .attr("name", v.name).attr("href", c.base + "/api/vdc/" + v.id));
         }
      }
      for (VcdStore.Catalog cat : store.catalogs.values()) {
         if (cat.orgId.equals(o.id)) {
            x.child(VcdXml.el("Link").attr("rel", "down").attr("type", "application/vnd.vmware.vcloud.catalog+xml")
                  .attr("name", cat.name).attr("href", c.base + "/api/catalog/" + cat.id));
         }
      }
      x.text("Description", o.description).text("FullName", o.fullName);
      if (admin) {
         x.text("IsEnabled", o.enabled);
      }
      sendXml(c, 200, type, x.doc());
   }

   private VcdStore.User visibleUser(Call c, String id) {
      VcdStore.User u = store.users.get(bare(id));
      if (u == null || !c.provider() && !u.orgId.equals(c.session().orgId)) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No user " + id);
      }
      return u;
   }

   private VcdXml roleRef(Call c, VcdStore.Role r) {
      return r == null ? null : VcdXml.el("Role").attr("href", c.base + "/api/admin/role/" + r.id)
            .attr("id", urn("role", r.id)).attr("name", r.name).attr("type", "application/vnd.vmware.admin.role+xml");
   }

   private void user(Call c, String id) throws IOException {
      VcdStore.User u = visibleUser(c, id);
      VcdXml x = VcdXml.el("User").attr("name", u.name).attr("id", urn("user", u.id))
            .attr("href", c.base + "/api/admin/user/" + u.id).attr("type", "application/vnd.vmware.admin.user+xml");
      x.link("up", c.base + "/api/admin/org/" + u.orgId, "application/vnd.vmware.admin.organization+xml");
      x.text("FullName", u.fullName).text("EmailAddress", u.email).text("IsEnabled", u.enabled)
            .text("IsLocked", u.locked).text("IsGroupRole", u.groupRole).text("ProviderType", "INTEGRATED");
      x.child(roleRef(c, u.roleId == null ? null : store.roles.get(u.roleId)));
      VcdXml refs = VcdXml.el("GroupReferences");
      for (String gid : u.groupIds) {
         VcdStore.Group g = store.groups.get(gid);
         if (g != null) {
            refs.child(VcdXml.el("GroupReference").attr("href", c.base + "/api/admin/group/" + g.id)
                  .attr("id", urn("group", g.id)).attr("name", g.name).attr("type", "application/vnd.vmware.admin.group+xml"));
         }
      }
      x.child(refs);
      sendXml(c, 200, "application/vnd.vmware.admin.user+xml", x.doc());
   }

   private void group(Call c, String id) throws IOException {
      VcdStore.Group g = store.groups.get(bare(id));
      if (g == null || !c.provider() && !g.orgId.equals(c.session().orgId)) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No group " + id);
      }
      VcdXml x = VcdXml.el("Group").attr("name", g.name).attr("id", urn("group", g.id))
            .attr("href", c.base + "/api/admin/group/" + g.id).attr("type", "application/vnd.vmware.admin.group+xml");
      x.text("Description", g.description);
      VcdXml users = VcdXml.el("UsersList");
      for (VcdStore.User u : store.users.values()) {
         if (u.groupIds.contains(g.id)) {
            users.child(VcdXml.el("UserReference").attr("href", c.base + "/api/admin/user/" + u.id)
                  .attr("id", urn("user", u.id)).attr("name", u.name).attr("type", "application/vnd.vmware.admin.user+xml"));
         }
      }
      x.child(users).text("ProviderType", "INTEGRATED");
      x.child(roleRef(c, g.roleId == null ? null : store.roles.get(g.roleId)));
      sendXml(c, 200, "application/vnd.vmware.admin.group+xml", x.doc());
   }

   private VcdStore.Role visibleRole(Call c, String id) {
      VcdStore.Role r = store.roles.get(bare(id));
      if (r == null || !c.provider() && !r.orgId.equals(c.session().orgId)) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No role " + id);
      }
      return r;
   }

   private VcdStore.Right rightByName(String name) {
      return store.rights.values().stream().filter(r -> r.name.equals(name)).findFirst().orElse(null);
   }

   private void role(Call c, String id) throws IOException {
      VcdStore.Role r = visibleRole(c, id);
      VcdXml x = VcdXml.el("Role").attr("name", r.name).attr("id", urn("role", r.id))
            .attr("href", c.base + "/api/admin/role/" + r.id).attr("type", "application/vnd.vmware.admin.role+xml");
      x.text("Description", r.description);
      VcdXml refs = VcdXml.el("RightReferences");
      for (String name : r.rights) {
         VcdStore.Right right = rightByName(name);
         refs.child(VcdXml.el("RightReference").attr("href", right == null ? null : c.base + "/api/admin/right/" + right.id)
               .attr("name", name).attr("type", "application/vnd.vmware.admin.right+xml"));
      }
      x.child(refs);
      sendXml(c, 200, "application/vnd.vmware.admin.role+xml", x.doc());
   }

   private void right(Call c, String id) throws IOException {
      VcdStore.Right r = store.rights.get(bare(id));
      if (r == null) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No right " + id);
      }
      VcdXml x = VcdXml.el("Right").attr("name", r.name).attr("id", urn("right", r.id))
            .attr("href", c.base + "/api/admin/right/" + r.id).attr("type", "application/vnd.vmware.admin.right+xml");
      x.text("Description", r.description).text("Category", r.category).text("BundleKey", bundleKey(r));
      sendXml(c, 200, "application/vnd.vmware.admin.right+xml", x.doc());
   }

   private static String bundleKey(VcdStore.Right r) {
      return "RIGHT_" + r.name.toUpperCase().replaceAll("[^A-Z0-9]+", "_").replaceAll("_+$", "");
   }

   // ------------------------------------------------------------------ queries (/api/query, /api/.../query)

   private void query(Call c, String type) throws IOException {
      c.session();
      boolean idRecords = "idrecords".equals(c.params.get("format"));
      String fields = c.params.get("fields");
      List<Map<String, Object>> all = records(c, type, fields);
      if (!idRecords) {
         all.forEach(r -> r.remove("id"));
      }
      VcdQuery q = VcdQuery.run(all, c.params);
      String href = c.base + c.path + (c.ex.getRequestURI().getRawQuery() == null ? "" : "?" + c.ex.getRequestURI().getRawQuery());
      String recordName = Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Record";
      if (c.wantsJson()) {
         List<Object> records = new ArrayList<>();
         for (Map<String, Object> r : q.records) {
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("_type", "QueryResult" + recordName + "Type");
            rec.putAll(r);
            records.add(rec);
         }
         sendJson(c, 200, "application/vnd.vmware.vcloud.query.records+json", map(
               "otherAttributes", map(), "link", List.of(), "href", href,
               "type", "application/vnd.vmware.vcloud.query.records+json", "name", type,
               "page", q.page, "pageSize", q.pageSize, "total", q.total, "record", records));
      } else {
         VcdXml x = VcdXml.el("QueryResultRecords").attr("total", q.total).attr("pageSize", q.pageSize)
               .attr("page", q.page).attr("name", type).attr("type", "application/vnd.vmware.vcloud.query.records+xml")
               .attr("href", href);
         for (Map<String, Object> r : q.records) {
            VcdXml rec = VcdXml.el(recordName);
            r.forEach((k, v) -> {
               // Maps and lists, such as the metadata that fields=metadata@... adds, are left out
               // of XML records, so only JSON callers see a record's metadata; VCD's XML query
               // records carry it as a Metadata element.
               if (!(v instanceof Map) && !(v instanceof Collection)) {
                  rec.attr(k, v);
               }
            });
            x.child(rec);
         }
         sendXml(c, 200, "application/vnd.vmware.vcloud.query.records+xml", x.doc());
      }
   }

   /** Records of a query type that the caller may see, in the caller's org scope. */
   private List<Map<String, Object>> records(Call c, String type, String fields) {
      List<Map<String, Object>> out = new ArrayList<>();
      switch (type) {
         case "user":
         case "adminUser":
            c.requireRight(ADMIN_VIEW);
            for (VcdStore.User u : store.users.values()) {
               if (c.inScope(u.orgId)) {
                  VcdStore.Role role = store.roleOf(u);
                  VcdStore.Org org = store.orgs.get(u.orgId);
                  out.add(map("href", c.base + "/api/admin/user/" + u.id, "id", urn("user", u.id), "name", u.name,
                        "fullName", u.fullName, "email", u.email, "isEnabled", u.enabled, "isLocked", u.locked,
                        "isLdapUser", false, "org", c.base + "/api/org/" + org.id, "orgName", org.name,
                        "roleNames", role == null ? null : role.name));
               }
            }
            break;
         case "group":
         case "adminGroup":
            c.requireRight(ADMIN_VIEW);
            for (VcdStore.Group g : store.groups.values()) {
               if (c.inScope(g.orgId)) {
                  VcdStore.Role role = g.roleId == null ? null : store.roles.get(g.roleId);
                  out.add(map("href", c.base + "/api/admin/group/" + g.id, "id", urn("group", g.id), "name", g.name,
                        "isReadOnly", false, "orgName", store.orgs.get(g.orgId).name,
                        "roleName", role == null ? null : role.name, "providerType", "INTEGRATED"));
               }
            }
            break;
         case "role":
         case "adminRole":
            for (VcdStore.Role r : store.roles.values()) {
               if (c.inScope(r.orgId)) {
                  out.add(map("href", c.base + "/api/admin/role/" + r.id, "id", urn("role", r.id), "name", r.name,
                        "isReadOnly", r.readOnly, "description", r.description, "orgName", store.orgs.get(r.orgId).name));
               }
            }
            break;
         case "right":
            for (VcdStore.Right r : store.rights.values()) {
               if (c.provider() || !r.providerOnly) {
                  out.add(map("href", c.base + "/api/admin/right/" + r.id, "id", urn("right", r.id), "name", r.name,
                        "description", r.description, "category", r.category, "bundleKey", bundleKey(r)));
               }
            }
            break;
         case "organization":
         case "adminOrganization":
            for (VcdStore.Org o : store.orgs.values()) {
               if (c.provider() ? c.inScope(o.id) : o.id.equals(c.session().orgId)) {
                  Map<String, Object> r = map("href", c.base + "/api/org/" + o.id, "id", urn("org", o.id), "name", o.name,
                        "displayName", o.fullName, "isEnabled", o.enabled, "isReadOnly", false,
                        "siteId", urn("site", store.siteId),
                        "numberOfCatalogs", store.catalogs.values().stream().filter(x -> x.orgId.equals(o.id)).count(),
                        "numberOfVApps", store.items.values().stream().filter(x -> x.orgId.equals(o.id) && x.kind.equals("vApp")).count(),
                        "numberOfVdcs", store.vdcs.values().stream().filter(x -> x.orgId.equals(o.id)).count());
                  List<Object> entries = metadataFields(c, o, fields);
                  if (!entries.isEmpty()) {
                     r.put("metadata", map("metadataEntry", entries));
                  }
                  out.add(r);
               }
            }
            break;
         case "orgVdc":
         case "adminOrgVdc":
            for (VcdStore.Vdc v : store.vdcs.values()) {
               if (c.inScope(v.orgId)) {
                  out.add(map("href", c.base + "/api/vdc/" + v.id, "id", urn("vdc", v.id), "name", v.name,
                        "orgName", store.orgs.get(v.orgId).name, "isEnabled", true));
               }
            }
            break;
         case "vApp":
         case "adminVApp":
         case "vAppTemplate":
         case "adminVAppTemplate":
         case "media":
         case "adminMedia":
            String kind = type.startsWith("admin") ? Character.toLowerCase(type.charAt(5)) + type.substring(6) : type;
            for (VcdStore.Item i : store.items.values()) {
               if (i.kind.equals(kind) && c.inScope(i.orgId)) {
                  out.add(itemRecord(c, i));
               }
            }
            break;
         case "catalog":
         case "adminCatalog":
            for (VcdStore.Catalog cat : store.catalogs.values()) {
               if (c.inScope(cat.orgId)) {
                  // isPublished and isShared are fixed at false whatever the catalog's state,
                  // where VCD reports whether the catalog is published or shared.
                  out.add(map("href", c.base + "/api/catalog/" + cat.id, "id", urn("catalog", cat.id), "name", cat.name,
                        "description", cat.description, "orgName", store.orgs.get(cat.orgId).name,
                        "numberOfVAppTemplates", cat.items.values().stream().filter(x -> kindOf(x, "vAppTemplate")).count(),
                        "numberOfMedia", cat.items.values().stream().filter(x -> kindOf(x, "media")).count(),
                        "isPublished", false, "isShared", false, "creationDate", cat.created));
               }
            }
            break;
         case "catalogItem":
         case "adminCatalogItem":
            for (VcdStore.Catalog cat : store.catalogs.values()) {
               if (c.inScope(cat.orgId)) {
                  cat.items.forEach((ciId, itemId) -> {
                     VcdStore.Item i = store.items.get(itemId);
                     if (i != null) {
                        out.add(map("href", c.base + "/api/catalogItem/" + ciId, "id", urn("catalogitem", ciId),
                              "name", i.name, "entity", entityHref(c, i), "entityType", i.kind, "catalog",
                              c.base + "/api/catalog/" + cat.id, "catalogName", cat.name));
                     }
                  });
               }
            }
            break;
         case "task":
         case "adminTask":
            for (VcdStore.Task t : store.tasks.values()) {
               if (t.orgId == null ? c.provider() : c.inScope(t.orgId)) {
                  out.add(map("href", c.base + "/api/task/" + t.id, "id", urn("task", t.id), "name", t.name,
                        "status", t.status, "operationFull", t.operation, "startDate", t.startTime, "endDate", t.endTime,
                        "orgName", t.orgId == null ? null : store.orgs.get(t.orgId).name));
               }
            }
            break;
         default:
            throw new Fail(400, "BAD_REQUEST", "Unsupported query type " + type);
      }
      return out;
   }

   private boolean kindOf(String itemId, String kind) {
      VcdStore.Item i = store.items.get(itemId);
      return i != null && i.kind.equals(kind);
   }

   /** Metadata entries asked for by fields=metadata@DOMAIN:key (SYSTEM ones only for providers). */
   private List<Object> metadataFields(Call c, VcdStore.Org o, String fields) {
      List<Object> entries = new ArrayList<>();
      if (fields == null) {
         return entries;
      }
      for (String f : fields.split(",")) {
         f = f.trim();
         if (!f.startsWith("metadata")) {
            continue;
         }
         String domain = "GENERAL";
         String key = f.substring("metadata".length());
         if (key.startsWith("@")) {
            int colon = key.indexOf(':');
            domain = colon < 0 ? key.substring(1) : key.substring(1, colon);
            key = colon < 0 ? "" : key.substring(colon + 1);
         } else if (key.startsWith(":")) {
            key = key.substring(1);
         }
         if ("SYSTEM".equals(domain) && !c.provider()) {
            continue;
         }
         VcdStore.Meta meta = o.metadata.get(domain + "/" + key);
         if (meta != null) {
            entries.add(metaJson(c, o, meta));
         }
      }
      return entries;
   }

   private Map<String, Object> itemRecord(Call c, VcdStore.Item i) {
      VcdStore.Vdc vdc = i.vdcId == null ? null : store.vdcs.get(i.vdcId);
      VcdStore.User owner = i.ownerId == null ? null : store.users.get(i.ownerId);
      Map<String, Object> r = map("href", entityHref(c, i), "id", urn(i.kind.toLowerCase(), i.id), "name", i.name,
            "status", statusName(i), "isDeployed", i.deployed, "isBusy", runningTask(i) != null,
            "vdc", vdc == null ? null : urn("vdc", vdc.id), "vdcName", vdc == null ? null : vdc.name,
            "org", c.base + "/api/org/" + i.orgId, "ownerName", owner == null ? null : owner.name,
            "creationDate", i.created, "description", i.description);
      if (i.kind.equals("media")) {
         r.put("storageB", i.size);
      }
      return r;
   }

   // ------------------------------------------------------------------ site

   private void site(Call c) throws IOException {
      c.session();
      Map<String, Object> body = map("href", c.base + "/api/site", "type", "application/vnd.vmware.vcloud.site+json",
            "id", urn("site", store.siteId), "name", store.siteName, "restEndpoint", c.base,
            "restEndpointCertificate", null);
      if (c.wantsJson()) {
         sendJson(c, 200, "application/vnd.vmware.vcloud.site+json", body);
      } else {
         sendXml(c, 200, "application/vnd.vmware.vcloud.site+xml", VcdXml.el("Site").attr("id", urn("site", store.siteId))
               .attr("name", store.siteName).attr("href", c.base + "/api/site")
               .attr("type", "application/vnd.vmware.vcloud.site+xml").text("RestEndpoint", c.base).doc());
      }
   }

   private void siteAssociations(Call c) throws IOException {
      c.session();
      VcdXml x = VcdXml.el("SiteAssociations").attr("href", c.base + "/api/site/associations")
            .attr("type", "application/vnd.vmware.vcloud.siteAssociations+xml");
      x.child(VcdXml.el("SiteAssociationMember").attr("href", c.base + "/api/site/associations/" + store.siteId)
            .text("BaseUiEndpoint", c.base).text("RestEndpoint", c.base)
            .text("SiteId", urn("site", store.siteId)).text("SiteName", store.siteName).text("Status", "ACTIVE"));
      sendXml(c, 200, "application/vnd.vmware.vcloud.siteAssociations+xml", x.doc());
   }

   // ------------------------------------------------------------------ org metadata

   /** /api/admin/org/{id}/metadata[/{domain}/{key}]: GET, POST (Metadata), PUT (MetadataValue), DELETE. */
   private void orgMetadata(Call c, String[] s) throws IOException {
      VcdStore.Org o = c.visibleOrg(s[3]);
      if (s.length == 5) {
         if (c.method.equals("GET")) {
            List<VcdStore.Meta> visible = o.metadata.values().stream()
                  .filter(m -> c.provider() || !"SYSTEM".equals(m.domain)).collect(Collectors.toList());
            if (c.wantsJson()) {
               sendJson(c, 200, "application/vnd.vmware.vcloud.metadata+json", map(
                     "href", c.base + c.path, "type", "application/vnd.vmware.vcloud.metadata+json",
                     "metadataEntry", visible.stream().map(m -> metaJson(c, o, m)).collect(Collectors.toList())));
            } else {
               VcdXml x = VcdXml.el("Metadata").attr("href", c.base + c.path).attr("type", "application/vnd.vmware.vcloud.metadata+xml");
               visible.forEach(m -> x.child(metaXml(m, "MetadataEntry")));
               sendXml(c, 200, "application/vnd.vmware.vcloud.metadata+xml", x.doc());
            }
         } else if (c.method.equals("POST")) {
            Element root = c.xml();
            List<VcdStore.Meta> entries = new ArrayList<>();
            for (Element e : VcdXml.children(root, "MetadataEntry")) {
               entries.add(readMeta(e, null, null));
            }
            entries.forEach(m -> checkMetaWrite(c, m));
            entries.forEach(m -> o.metadata.put(m.domain + "/" + m.key, m));
            sendTask(c, 202, doneTask(c, o.id, "metadataUpdate", "Updated metadata on organization " + o.name));
         } else {
            throw new Fail(405, "METHOD_NOT_ALLOWED", c.method + " " + c.path);
         }
         return;
      }
      String domain = s.length >= 7 ? s[5] : "GENERAL";
      String key = s.length >= 7 ? s[6] : s[5];
      VcdStore.Meta existing = o.metadata.get(domain + "/" + key);
      if ("SYSTEM".equals(domain) && !c.provider()) {
         throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No access to SYSTEM metadata.");
      }
      switch (c.method) {
         case "GET":
            if (existing == null) {
               throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No metadata entry " + domain + ":" + key + " on org " + o.name);
            }
            if (c.wantsJson()) {
               Map<String, Object> body = metaJson(c, o, existing);
               body.put("type", "application/vnd.vmware.vcloud.metadata.value+json");
               sendJson(c, 200, "application/vnd.vmware.vcloud.metadata.value+json", body);
            } else {
               sendXml(c, 200, "application/vnd.vmware.vcloud.metadata.value+xml", metaXml(existing, "MetadataValue").doc());
            }
            break;
         case "PUT":
            VcdStore.Meta m = readMeta(c.xml(), domain, key);
            checkMetaWrite(c, m);
            o.metadata.put(m.domain + "/" + m.key, m);
            sendTask(c, 202, doneTask(c, o.id, "metadataUpdate", "Updated metadata " + key + " on organization " + o.name));
            break;
         case "DELETE":
            // the program removes the account-resetting entry whether or not it set one
            o.metadata.remove(domain + "/" + key);
            sendTask(c, 202, doneTask(c, o.id, "metadataDelete", "Deleted metadata " + key + " on organization " + o.name));
            break;
         default:
            throw new Fail(405, "METHOD_NOT_ALLOWED", c.method + " " + c.path);
      }
   }

   private void checkMetaWrite(Call c, VcdStore.Meta m) {
      if ("SYSTEM".equals(m.domain) && !c.provider()) {
         throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "Only providers write SYSTEM metadata.");
      }
      if (m.key == null || m.key.isBlank()) {
         throw new Fail(400, "BAD_REQUEST", "A metadata entry needs a key.");
      }
   }

   private static VcdStore.Meta readMeta(Element e, String domain, String key) {
      VcdStore.Meta m = new VcdStore.Meta();
      Element d = VcdXml.child(e, "Domain");
      m.domain = d != null ? d.getTextContent().trim() : domain != null ? domain : "GENERAL";
      m.visibility = d != null && VcdXml.attr(d, "visibility") != null ? VcdXml.attr(d, "visibility") : "READWRITE";
      m.key = VcdXml.childText(e, "Key") != null ? VcdXml.childText(e, "Key") : key;
      Element tv = VcdXml.child(e, "TypedValue");
      m.type = tv != null && VcdXml.attr(tv, "type") != null ? VcdXml.attr(tv, "type") : "MetadataStringValue";
      if (m.type.contains(":")) {
         m.type = m.type.substring(m.type.indexOf(':') + 1);
      }
      m.value = tv == null ? VcdXml.childText(e, "Value") : VcdXml.childText(tv, "Value");
      return m;
   }

   private Map<String, Object> metaJson(Call c, VcdStore.Org o, VcdStore.Meta m) {
      return map("href", c.base + "/api/admin/org/" + o.id + "/metadata/" + m.domain + "/" + m.key,
            "domain", map("value", m.domain, "visibility", m.visibility), "key", m.key,
            "typedValue", map("_type", m.type, "value", m.value));
   }

   private static VcdXml metaXml(VcdStore.Meta m, String element) {
      return VcdXml.el(element).child(VcdXml.el("Domain").attr("visibility", m.visibility).content(m.domain))
            .text("Key", "MetadataValue".equals(element) ? null : m.key)
            .child(VcdXml.el("TypedValue").attr("xsi:type", m.type).text("Value", m.value));
   }

   // ------------------------------------------------------------------ tasks

   private VcdStore.Task visibleTask(Call c, String id) {
      VcdStore.Task t = store.tasks.get(bare(id));
      if (t == null || !c.provider() && (t.orgId == null || !t.orgId.equals(c.session().orgId))) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No task " + id);
      }
      return t;
   }

   private void task(Call c, String id) throws IOException {
      VcdStore.Task t = visibleTask(c, id);
      if (c.method.equals("GET")) {
         sendTask(c, 200, t);
      } else if (c.method.equals("PUT")) {
         c.requireRight("Task: Resume, Abort, or Fail");
         Element e = c.xml();
         readTask(e, t);
         if (t.endTime == null && isFinal(t.status)) {
            t.endTime = Instant.now().toString();
         }
         sendTask(c, 200, t);
      } else {
         throw new Fail(405, "METHOD_NOT_ALLOWED", c.method + " " + c.path);
      }
   }

   private static boolean isFinal(String status) {
      return "success".equals(status) || "error".equals(status) || "aborted".equals(status) || "canceled".equals(status);
   }

   private void cancelTask(Call c, String id) throws IOException {
      VcdStore.Task t = visibleTask(c, id);
      c.requireRight("Task: Resume, Abort, or Fail");
      t.cancelRequested = true;
      if (t.internal && !isFinal(t.status)) {
         store.finish(t, "aborted", "Canceled by " + c.user().name);
      }
      Http.send(c.ex, 204, null, null);
   }

   /** POST /api/tasksList/{orgId}: the posted Task is kept and answered with its id and href. */
   private void tasksList(Call c, String orgId) throws IOException {
      VcdStore.Org o = c.visibleOrg(orgId);
      if (c.method.equals("POST")) {
         Element e = c.xml();
         VcdStore.Task t = store.newTask(o.id, null, null, false);
         t.status = "queued";
         readTask(e, t);
         t.user = t.user != null ? t.user : userRef(c, c.user());
         t.organization = t.organization != null ? t.organization : orgRef(c, o);
         t.owner = t.owner != null ? t.owner : t.organization;
         sendTask(c, 201, t);
      } else if (c.method.equals("GET")) {
         VcdXml x = VcdXml.el("TasksList").attr("href", c.base + c.path).attr("type", "application/vnd.vmware.vcloud.tasksList+xml");
         store.tasks.values().stream().filter(t -> o.id.equals(t.orgId)).forEach(t -> x.child(taskXml(c, t)));
         sendXml(c, 200, "application/vnd.vmware.vcloud.tasksList+xml", x.doc());
      } else {
         throw new Fail(405, "METHOD_NOT_ALLOWED", c.method + " " + c.path);
      }
   }

   private static void readTask(Element e, VcdStore.Task t) {
      t.name = pick(VcdXml.attr(e, "name"), t.name);
      t.operation = pick(VcdXml.attr(e, "operation"), t.operation);
      t.operationName = pick(VcdXml.attr(e, "operationName"), t.operationName);
      t.serviceNamespace = pick(VcdXml.attr(e, "serviceNamespace"), t.serviceNamespace);
      t.status = pick(VcdXml.attr(e, "status"), t.status);
      t.startTime = pick(VcdXml.attr(e, "startTime"), t.startTime);
      t.endTime = pick(VcdXml.attr(e, "endTime"), t.endTime);
      t.expiryTime = pick(VcdXml.attr(e, "expiryTime"), t.expiryTime);
      String progress = VcdXml.childText(e, "Progress");
      if (progress != null && !progress.isBlank()) {
         t.progress = Integer.valueOf(progress.trim());
      }
      t.details = pick(VcdXml.childText(e, "Details"), t.details);
      Element result = VcdXml.child(e, "Result");
      if (result != null) {
         t.resultContent = pick(VcdXml.childText(result, "ResultContent"), t.resultContent);
      }
      t.owner = pickRef(VcdXml.child(e, "Owner"), t.owner);
      t.user = pickRef(VcdXml.child(e, "User"), t.user);
      t.organization = pickRef(VcdXml.child(e, "Organization"), t.organization);
   }

   private static String pick(String value, String fallback) {
      return value == null || value.isEmpty() ? fallback : value;
   }

   private static VcdStore.Ref pickRef(Element e, VcdStore.Ref fallback) {
      if (e == null) {
         return fallback;
      }
      VcdStore.Ref r = new VcdStore.Ref();
      r.href = VcdXml.attr(e, "href");
      r.id = VcdXml.attr(e, "id");
      r.name = VcdXml.attr(e, "name");
      r.type = VcdXml.attr(e, "type");
      return r;
   }

   private VcdStore.Ref userRef(Call c, VcdStore.User u) {
      VcdStore.Ref r = new VcdStore.Ref();
      r.href = c.base + "/api/admin/user/" + u.id;
      r.id = urn("user", u.id);
      r.name = u.name;
      r.type = "application/vnd.vmware.admin.user+xml";
      return r;
   }

   private VcdStore.Ref orgRef(Call c, VcdStore.Org o) {
      VcdStore.Ref r = new VcdStore.Ref();
      r.href = c.base + "/api/org/" + o.id;
      r.id = urn("org", o.id);
      r.name = o.name;
      r.type = "application/vnd.vmware.vcloud.org+xml";
      return r;
   }

   /** A task of this stand-in's own that completed when the request was served. */
   private VcdStore.Task doneTask(Call c, String orgId, String name, String operation) {
      // The task ends in success before the answer is sent, so a caller polling it never sees it
      // queued or running; in VCD the work goes on after the answer and the task moves through
      // those states.
      VcdStore.Task t = newInternalTask(c, orgId, name, operation);
      store.finish(t, "success", null);
      return t;
   }

   private VcdStore.Task newInternalTask(Call c, String orgId, String name, String operation) {
      VcdStore.Task t = store.newTask(orgId, name, operation, true);
      t.user = userRef(c, c.user());
      VcdStore.Org o = orgId == null ? null : store.orgs.get(orgId);
      t.organization = o == null ? null : orgRef(c, o);
      t.owner = t.organization;
      return t;
   }

   private void sendTask(Call c, int status, VcdStore.Task t) throws IOException {
      if (c.wantsJson()) {
         sendJson(c, status, "application/vnd.vmware.vcloud.task+json", taskJson(c, t));
      } else {
         sendXml(c, status, "application/vnd.vmware.vcloud.task+xml", taskXml(c, t).doc());
      }
   }

   private VcdXml taskXml(Call c, VcdStore.Task t) {
      VcdXml x = VcdXml.el("Task").attr("cancelRequested", t.cancelRequested).attr("endTime", t.endTime)
            .attr("expiryTime", t.expiryTime).attr("operation", t.operation).attr("operationName", t.operationName)
            .attr("serviceNamespace", t.serviceNamespace).attr("startTime", t.startTime).attr("status", t.status)
            .attr("name", t.name).attr("id", urn("task", t.id)).attr("href", c.base + "/api/task/" + t.id)
            .attr("type", "application/vnd.vmware.vcloud.task+xml");
      if (!isFinal(t.status)) {
         x.link("task:cancel", c.base + "/api/task/" + t.id + "/action/cancel", null);
      }
      x.child(refXml("Owner", t.owner)).child(refXml("User", t.user)).child(refXml("Organization", t.organization));
      x.text("Progress", t.progress).text("Details", t.details);
      if (t.resultContent != null) {
         x.child(VcdXml.el("Result").text("ResultContent", t.resultContent));
      }
      return x;
   }

   private static VcdXml refXml(String name, VcdStore.Ref r) {
      return r == null ? null : VcdXml.el(name).attr("href", r.href).attr("id", r.id).attr("name", r.name).attr("type", r.type);
   }

   private Map<String, Object> taskJson(Call c, VcdStore.Task t) {
      return map("href", c.base + "/api/task/" + t.id, "type", "application/vnd.vmware.vcloud.task+json",
            "id", urn("task", t.id), "name", t.name, "status", t.status, "operation", t.operation,
            "operationName", t.operationName, "serviceNamespace", t.serviceNamespace, "startTime", t.startTime,
            "endTime", t.endTime, "expiryTime", t.expiryTime, "cancelRequested", t.cancelRequested,
            "owner", refJson(t.owner), "user", refJson(t.user), "organization", refJson(t.organization),
            "progress", t.progress, "details", t.details,
            "result", t.resultContent == null ? null : map("resultContent", t.resultContent));
   }

   private static Map<String, Object> refJson(VcdStore.Ref r) {
      return r == null ? null : map("href", r.href, "id", r.id, "name", r.name, "type", r.type);
   }

   // ------------------------------------------------------------------ vDCs, vApps, templates, media, catalogs

   private void vdc(Call c, String id) throws IOException {
      VcdStore.Vdc v = store.vdcs.get(bare(id));
      if (v == null || !c.provider() && !v.orgId.equals(c.session().orgId)) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No vDC " + id);
      }
      // The vDC answer carries no allocation model, compute capacity or storage profiles, which
      // VCD's Vdc element holds; its status is fixed at 1 and IsEnabled at true.
      VcdXml x = VcdXml.el("Vdc").attr("name", v.name).attr("id", urn("vdc", v.id)).attr("href", c.base + "/api/vdc/" + v.id)
            .attr("type", "application/vnd.vmware.vcloud.vdc+xml").attr("status", 1);
      x.link("up", c.base + "/api/org/" + v.orgId, "application/vnd.vmware.vcloud.org+xml");
      x.link("add", c.base + "/api/vdc/" + v.id + "/action/instantiateOvf", "application/vnd.vmware.vcloud.instantiateOvfParams+xml");
      VcdXml entities = VcdXml.el("ResourceEntities");
      for (VcdStore.Item i : store.items.values()) {
         if (v.id.equals(i.vdcId)) {
            entities.child(VcdXml.el("ResourceEntity").attr("href", entityHref(c, i)).attr("id", urn(i.kind.toLowerCase(), i.id))
                  .attr("name", i.name).attr("type", itemType(i)));
         }
      }
      x.child(entities).text("IsEnabled", true);
      sendXml(c, 200, "application/vnd.vmware.vcloud.vdc+xml", x.doc());
   }

   private VcdStore.Item visibleItem(Call c, String id, String kind) {
      VcdStore.Item i = store.items.get(bare(id));
      boolean kindOk = i != null && (kind == null ? !i.kind.equals("media") : i.kind.equals(kind));
      if (!kindOk || !c.provider() && !i.orgId.equals(c.session().orgId)) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No " + (kind == null ? "vApp" : kind) + " " + id);
      }
      return i;
   }

   /** /api/vApp/vapp-{id}: GET (also answers for vApp templates being uploaded) and DELETE. */
   private void vApp(Call c, String id) throws IOException {
      VcdStore.Item i = visibleItem(c, id, null);
      if (c.method.equals("GET")) {
         sendItem(c, i);
      } else if (c.method.equals("DELETE")) {
         c.requireRight(i.kind.equals("vApp") ? "vApp: Delete" : "vApp Template / Media: Create / Upload");
         if (i.deployed) {
            throw new Fail(400, "BAD_REQUEST", "The vApp " + i.name + " is deployed; undeploy it first.");
         }
         store.items.remove(i.id);
         store.catalogs.values().forEach(cat -> cat.items.values().remove(i.id));
         sendTask(c, 202, doneTask(c, i.orgId, "vdcDeleteVapp", "Deleted " + i.kind + " " + i.name));
      } else {
         throw new Fail(405, "METHOD_NOT_ALLOWED", c.method + " " + c.path);
      }
   }

   private void enableDownload(Call c, String id) throws IOException {
      VcdStore.Item i = visibleItem(c, id, null);
      c.requireRight(i.kind.equals("vApp") ? "vApp: Download" : "vApp Template: Download");
      if (i.deployed) {
         throw new Fail(400, "BAD_REQUEST", "The vApp " + i.name + " must be powered off to be downloaded.");
      }
      i.downloadId = UUID.randomUUID().toString();
      sendTask(c, 202, doneTask(c, i.orgId, "vappEnableDownload", "Enabled download of " + i.kind + " " + i.name));
   }

   /** POST /api/vdc/{id}/action/instantiateOvf: a new vApp waiting for its OVF descriptor. */
   private void instantiateOvf(Call c, String vdcId) throws IOException {
      VcdStore.Vdc v = store.vdcs.get(bare(vdcId));
      if (v == null || !c.provider() && !v.orgId.equals(c.session().orgId)) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No vDC " + vdcId);
      }
      c.requireRight("vApp: Create / Reconfigure a vApp");
      Element params = c.xml();
      String name = VcdXml.attr(params, "name");
      if (name == null || name.isBlank()) {
         throw new Fail(400, "BAD_REQUEST", "InstantiateOvfParams needs a name.");
      }
      boolean clash = store.items.values().stream().anyMatch(x -> x.kind.equals("vApp") && v.id.equals(x.vdcId) && x.name.equals(name));
      if (clash) {
         throw new Fail(400, "DUPLICATE_NAME", "A vApp named " + name + " already exists in vDC " + v.name);
      }
      VcdStore.Item i = newItem(c, "vApp", v.orgId, name, VcdXml.childText(params, "Description"));
      i.vdcId = v.id;
      i.ovfDescriptorUploaded = false;
      i.expectedFiles.add("descriptor.ovf");
      i.taskId = newInternalTask(c, v.orgId, "vdcUploadOvfContents", "Creating vApp " + name).id;
      sendItem(c, 201, i);
   }

   private VcdStore.Item newItem(Call c, String kind, String orgId, String name, String description) {
      VcdStore.Item i = new VcdStore.Item();
      i.kind = kind;
      i.id = UUID.randomUUID().toString();
      i.orgId = orgId;
      i.name = name;
      i.description = description;
      i.ownerId = c.session().userId;
      i.status = 0;
      store.items.put(i.id, i);
      return i;
   }

   private VcdStore.Catalog visibleCatalog(Call c, String id) {
      VcdStore.Catalog cat = store.catalogs.get(bare(id));
      if (cat == null || !c.provider() && !cat.orgId.equals(c.session().orgId)) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No catalog " + id);
      }
      return cat;
   }

   private void catalog(Call c, String id, boolean admin) throws IOException {
      VcdStore.Catalog cat = visibleCatalog(c, id);
      String type = admin ? "application/vnd.vmware.admin.catalog+xml" : "application/vnd.vmware.vcloud.catalog+xml";
      sendXml(c, 200, type, catalogXml(c, cat, admin).doc());
   }

   private VcdXml catalogXml(Call c, VcdStore.Catalog cat, boolean admin) {
      VcdXml x = VcdXml.el(admin ? "AdminCatalog" : "Catalog").attr("name", cat.name).attr("id", urn("catalog", cat.id))
            .attr("href", c.base + (admin ? "/api/admin/catalog/" : "/api/catalog/") + cat.id)
            .attr("type", admin ? "application/vnd.vmware.admin.catalog+xml" : "application/vnd.vmware.vcloud.catalog+xml");
      x.link("up", c.base + "/api/org/" + cat.orgId, "application/vnd.vmware.vcloud.org+xml");
      x.link("add", c.base + "/api/catalog/" + cat.id + "/action/upload", "application/vnd.vmware.vcloud.media+xml");
      x.link("add", c.base + "/api/catalog/" + cat.id + "/action/upload", "application/vnd.vmware.vcloud.uploadVAppTemplateParams+xml");
      x.text("Description", cat.description);
      VcdXml items = VcdXml.el("CatalogItems");
      cat.items.forEach((ciId, itemId) -> {
         VcdStore.Item i = store.items.get(itemId);
         if (i != null) {
            items.child(VcdXml.el("CatalogItem").attr("href", c.base + "/api/catalogItem/" + ciId)
                  .attr("id", urn("catalogitem", ciId)).attr("name", i.name).attr("type", "application/vnd.vmware.vcloud.catalogItem+xml"));
         }
      });
      x.child(items).text("IsPublished", false).text("DateCreated", cat.created);
      return x;
   }

   /** POST /api/admin/org/{id}/catalogs with an AdminCatalog. */
   private void createCatalog(Call c, String orgId) throws IOException {
      VcdStore.Org o = c.visibleOrg(orgId);
      c.requireRight("Catalog: Create / Delete a Catalog");
      Element e = c.xml();
      String name = VcdXml.attr(e, "name");
      if (name == null || name.isBlank()) {
         throw new Fail(400, "BAD_REQUEST", "AdminCatalog needs a name.");
      }
      if (store.catalogs.values().stream().anyMatch(x -> x.orgId.equals(o.id) && x.name.equals(name))) {
         throw new Fail(400, "DUPLICATE_NAME", "A catalog named " + name + " already exists in org " + o.name);
      }
      VcdStore.Catalog cat = new VcdStore.Catalog();
      cat.id = UUID.randomUUID().toString();
      cat.orgId = o.id;
      cat.name = name;
      cat.description = VcdXml.childText(e, "Description");
      store.catalogs.put(cat.id, cat);
      sendXml(c, 201, "application/vnd.vmware.admin.catalog+xml", catalogXml(c, cat, true).doc());
   }

   /** POST /api/catalog/{id}/action/upload with UploadVAppTemplateParams or Media: answers the CatalogItem. */
   private void catalogUpload(Call c, String catalogId) throws IOException {
      VcdStore.Catalog cat = visibleCatalog(c, catalogId);
      c.requireRight("vApp Template / Media: Create / Upload");
      Element e = c.xml();
      String root = e.getLocalName();
      String name = VcdXml.attr(e, "name");
      if (name == null || name.isBlank()) {
         throw new Fail(400, "BAD_REQUEST", root + " needs a name.");
      }
      boolean clash = cat.items.values().stream().map(store.items::get)
            .anyMatch(x -> x != null && x.name.equals(name));
      if (clash) {
         throw new Fail(400, "DUPLICATE_NAME", "The catalog " + cat.name + " already holds an item named " + name);
      }
      VcdStore.Item i;
      if ("Media".equals(root)) {
         i = newItem(c, "media", cat.orgId, name, VcdXml.childText(e, "Description"));
         i.imageType = VcdXml.attr(e, "imageType");
         String size = VcdXml.attr(e, "size");
         i.size = size == null || size.isBlank() ? 0 : Long.parseLong(size.trim());
         i.expectedFiles.add("file");
         i.taskId = newInternalTask(c, cat.orgId, "vdcUploadMedia", "Uploading media " + name).id;
      } else if ("UploadVAppTemplateParams".equals(root)) {
         i = newItem(c, "vAppTemplate", cat.orgId, name, VcdXml.childText(e, "Description"));
         i.ovfDescriptorUploaded = false;
         i.expectedFiles.add("descriptor.ovf");
         i.taskId = newInternalTask(c, cat.orgId, "vdcUploadOvfContents", "Uploading vApp template " + name).id;
      } else {
         throw new Fail(400, "BAD_REQUEST", "Unsupported upload body " + root);
      }
      i.catalogId = cat.id;
      store.vdcs.values().stream().filter(v -> v.orgId.equals(cat.orgId)).findFirst().ifPresent(v -> i.vdcId = v.id);
      String ciId = UUID.randomUUID().toString();
      cat.items.put(ciId, i.id);
      sendXml(c, 201, "application/vnd.vmware.vcloud.catalogItem+xml", catalogItemXml(c, ciId, cat, i).doc());
   }

   private void catalogItem(Call c, String id) throws IOException {
      String ciId = bare(id);
      VcdStore.Catalog cat = store.catalogs.values().stream().filter(x -> x.items.containsKey(ciId)).findFirst()
            .orElseThrow(() -> new Fail(404, "RESOURCE_NOT_FOUND", "No catalog item " + id));
      visibleCatalog(c, cat.id);
      VcdStore.Item i = store.items.get(cat.items.get(ciId));
      if (i == null) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No catalog item " + id);
      }
      sendXml(c, 200, "application/vnd.vmware.vcloud.catalogItem+xml", catalogItemXml(c, ciId, cat, i).doc());
   }

   private VcdXml catalogItemXml(Call c, String ciId, VcdStore.Catalog cat, VcdStore.Item i) {
      VcdXml x = VcdXml.el("CatalogItem").attr("size", i.size).attr("name", i.name).attr("id", urn("catalogitem", ciId))
            .attr("href", c.base + "/api/catalogItem/" + ciId).attr("type", "application/vnd.vmware.vcloud.catalogItem+xml");
      x.link("up", c.base + "/api/catalog/" + cat.id, "application/vnd.vmware.vcloud.catalog+xml");
      x.text("Description", i.description);
      x.child(VcdXml.el("Entity").attr("href", entityHref(c, i)).attr("id", urn(i.kind.toLowerCase(), i.id))
            .attr("name", i.name).attr("type", itemType(i)));
      x.text("DateCreated", i.created).text("VersionNumber", 1);
      return x;
   }

   private static String itemType(VcdStore.Item i) {
      switch (i.kind) {
         case "vApp": return "application/vnd.vmware.vcloud.vApp+xml";
         case "vAppTemplate": return "application/vnd.vmware.vcloud.vAppTemplate+xml";
         default: return "application/vnd.vmware.vcloud.media+xml";
      }
   }

   private static String entityHref(Call c, VcdStore.Item i) {
      switch (i.kind) {
         case "vApp": return c.base + "/api/vApp/vapp-" + i.id;
         case "vAppTemplate": return c.base + "/api/vAppTemplate/vappTemplate-" + i.id;
         default: return c.base + "/api/media/" + i.id;
      }
   }

   private static String statusName(VcdStore.Item i) {
      switch (i.status) {
         case 0: return "UNRESOLVED";
         case 1: return "RESOLVED";
         case 4: return "POWERED_ON";
         case 8: return "POWERED_OFF";
         default: return "UNKNOWN";
      }
   }

   private VcdStore.Task runningTask(VcdStore.Item i) {
      VcdStore.Task t = i.taskId == null ? null : store.tasks.get(i.taskId);
      return t == null || isFinal(t.status) && !"error".equals(t.status) ? null : t;
   }

   private void sendItem(Call c, VcdStore.Item i) throws IOException {
      sendItem(c, 200, i);
   }

   private void sendItem(Call c, int status, VcdStore.Item i) throws IOException {
      String root = i.kind.equals("vApp") ? "VApp" : i.kind.equals("vAppTemplate") ? "VAppTemplate" : "Media";
      VcdXml x = VcdXml.el(root);
      if (i.kind.equals("media")) {
         x.attr("imageType", i.imageType).attr("size", i.size);
      } else {
         x.attr("ovfDescriptorUploaded", i.ovfDescriptorUploaded);
         if (i.kind.equals("vApp")) {
            x.attr("deployed", i.deployed);
         }
      }
      x.attr("status", i.status).attr("name", i.name).attr("id", urn(i.kind.toLowerCase(), i.id))
            .attr("href", entityHref(c, i)).attr("type", itemType(i));
      if (i.vdcId != null) {
         x.link("up", c.base + "/api/vdc/" + i.vdcId, "application/vnd.vmware.vcloud.vdc+xml");
      }
      if (i.catalogId != null) {
         x.link("catalogItem", c.base + "/api/catalog/" + i.catalogId, "application/vnd.vmware.vcloud.catalog+xml");
      }
      if (!i.kind.equals("media")) {
         x.link("enable", entityHref(c, i) + "/action/enableDownload", null);
      }
      if (i.downloadId != null) {
         x.link("download:ovaDefault", c.base + "/transfer/" + i.downloadId + "/" + i.name + ".ova", null);
         x.link("disable", entityHref(c, i) + "/action/disableDownload", null);
      }
      if (i.kind.equals("vApp")) {
         x.link("remove", entityHref(c, i), null);
      }
      x.text("Description", i.description);
      VcdStore.Task t = runningTask(i);
      if (t != null) {
         x.child(VcdXml.el("Tasks").child(taskXml(c, t)));
      }
      List<String> pending = i.expectedFiles.stream().filter(f -> !i.files.containsKey(f)).collect(Collectors.toList());
      if (!pending.isEmpty() || i.status == 0) {
         VcdXml files = VcdXml.el("Files");
         for (String f : i.expectedFiles) {
            byte[] data = i.files.get(f);
            files.child(VcdXml.el("File").attr("size", data == null ? -1 : data.length)
                  .attr("bytesTransferred", data == null ? 0 : data.length).attr("name", f)
                  .link("upload:default", c.base + "/transfer/" + i.transferId + "/" + f, null));
         }
         x.child(files);
      }
      if (i.kind.equals("vApp")) {
         VcdStore.User owner = i.ownerId == null ? null : store.users.get(i.ownerId);
         if (owner != null) {
            x.child(VcdXml.el("Owner").attr("type", "application/vnd.vmware.vcloud.owner+xml")
                  .child(VcdXml.el("User").attr("href", c.base + "/api/admin/user/" + owner.id).attr("name", owner.name)
                        .attr("type", "application/vnd.vmware.admin.user+xml")));
         }
         x.text("InMaintenanceMode", false);
      }
      x.text("DateCreated", i.created);
      sendXml(c, status, itemType(i), x.doc());
   }

   // ------------------------------------------------------------------ transfers (upload and download)

   private void transfer(Call c) throws IOException {
      String[] s = c.seg;
      if (s.length < 3) {
         throw new Fail(404, "RESOURCE_NOT_FOUND", "No transfer at " + c.path);
      }
      String tid = s[1];
      String file = String.join("/", List.of(s).subList(2, s.length));
      if (c.method.equals("PUT")) {
         VcdStore.Item i = store.items.values().stream().filter(x -> x.transferId.equals(tid)).findFirst()
               .orElseThrow(() -> new Fail(404, "RESOURCE_NOT_FOUND", "No upload session " + tid));
         upload(c, i, file);
      } else if (c.method.equals("GET") || c.method.equals("HEAD")) {
         VcdStore.Item i = store.items.values().stream().filter(x -> tid.equals(x.downloadId)).findFirst()
               .orElseThrow(() -> new Fail(404, "RESOURCE_NOT_FOUND", "No download " + tid));
         download(c, i);
      } else {
         throw new Fail(405, "METHOD_NOT_ALLOWED", c.method + " " + c.path);
      }
   }

   private void upload(Call c, VcdStore.Item i, String file) throws IOException {
      byte[] data = c.bytes();
      if (i.kind.equals("media")) {
         i.files.put("file", data);
         i.size = data.length;
      } else if (file.endsWith(".ovf")) {
         i.files.put("descriptor.ovf", data);
         i.expectedFiles.clear();
         i.expectedFiles.add("descriptor.ovf");
         Element envelope = VcdXml.parse(new String(data, StandardCharsets.UTF_8));
         if (envelope == null) {
            failItem(i, "The OVF descriptor is not valid XML.");
            throw new Fail(400, "BAD_REQUEST", "The OVF descriptor is not valid XML.");
         }
         Element refs = VcdXml.child(envelope, "References");
         for (Element f : VcdXml.children(refs, "File")) {
            String href = VcdXml.attr(f, "href");
            if (href != null && !i.expectedFiles.contains(href)) {
               i.expectedFiles.add(href);
            }
         }
         i.ovfDescriptorUploaded = true;
      } else {
         if (!Boolean.TRUE.equals(i.ovfDescriptorUploaded)) {
            throw new Fail(400, "BAD_REQUEST", "Upload the OVF descriptor before " + file);
         }
         i.files.put(file, data);
         if (!i.expectedFiles.contains(file)) {
            i.expectedFiles.add(file);
         }
      }
      if (i.expectedFiles.stream().allMatch(i.files::containsKey)) {
         i.status = i.kind.equals("media") ? 1 : 8;
         VcdStore.Task t = i.taskId == null ? null : store.tasks.get(i.taskId);
         if (t != null && !isFinal(t.status)) {
            store.finish(t, "success", null);
         }
      } else {
         VcdStore.Task t = i.taskId == null ? null : store.tasks.get(i.taskId);
         if (t != null && !isFinal(t.status)) {
            long done = i.expectedFiles.stream().filter(i.files::containsKey).count();
            t.progress = (int) (100 * done / i.expectedFiles.size());
         }
      }
      Http.send(c.ex, 200, null, null);
   }

   private void failItem(VcdStore.Item i, String details) {
      VcdStore.Task t = i.taskId == null ? null : store.tasks.get(i.taskId);
      if (t != null) {
         store.finish(t, "error", details);
      }
   }

   /** The OVA of the item: its uploaded descriptor and disks, or a descriptor made from what it holds. */
   private byte[] ova(VcdStore.Item i) {
      Map<String, byte[]> entries = new LinkedHashMap<>();
      byte[] ovf = i.files.get("descriptor.ovf");
      if (ovf == null) {
         ovf = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               + "<Envelope xmlns=\"http://schemas.dmtf.org/ovf/envelope/1\" xmlns:ovf=\"http://schemas.dmtf.org/ovf/envelope/1\">\n"
               + "  <References/>\n"
               + "  <VirtualSystemCollection ovf:id=\"" + VcdXml.escape(i.name) + "\">\n"
               + "    <Info>vApp " + VcdXml.escape(i.name) + "</Info>\n"
               + "    <Name>" + VcdXml.escape(i.name) + "</Name>\n"
               + "  </VirtualSystemCollection>\n"
               + "</Envelope>\n").getBytes(StandardCharsets.UTF_8);
      }
      entries.put(i.name + ".ovf", ovf);
      for (String f : i.expectedFiles) {
         if (!f.equals("descriptor.ovf") && i.files.containsKey(f)) {
            entries.put(f, i.files.get(f));
         }
      }
      return VcdTar.ova(entries);
   }

   private void download(Call c, VcdStore.Item i) throws IOException {
      byte[] data = ova(i);
      int from = 0;
      int to = data.length - 1;
      int status = 200;
      String range = c.header("Range");
      if (range != null && range.startsWith("bytes=")) {
         String[] r = range.substring(6).split("-", 2);
         try {
            from = r[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
            to = r[0].isEmpty() || r.length < 2 || r[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1]), data.length - 1);
         } catch (NumberFormatException e) {
            throw new Fail(416, "BAD_REQUEST", "Bad range " + range);
         }
         if (from > to || from >= data.length) {
            c.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            Http.send(c.ex, 416, null, null);
            return;
         }
         status = 206;
         c.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
      }
      c.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      c.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
      int length = to - from + 1;
      if (c.method.equals("HEAD")) {
         c.ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
         c.ex.sendResponseHeaders(status, -1);
         return;
      }
      c.ex.sendResponseHeaders(status, length);
      try (OutputStream out = c.ex.getResponseBody()) {
         out.write(data, from, length);
      }
   }

   // ------------------------------------------------------------------ OpenAPI (/cloudapi/1.0.0)

   private void openApi(Call c, String p) throws IOException {
      String[] s = p.substring(1).split("/");
      String m = c.method;
      if (s[0].equals("sessions")) {
         sessions(c, s);
         return;
      }
      c.session();
      switch (s[0]) {
         case "orgs":
            if (s.length == 1 && m.equals("GET")) {
               openApiPage(c, store.orgs.values().stream().filter(o -> c.provider() ? c.inScope(o.id) : o.id.equals(c.session().orgId))
                     .map(o -> orgJson(c, o)).collect(Collectors.toList()));
            } else if (s.length == 2 && m.equals("GET")) {
               sendJson(c, 200, orgJson(c, c.visibleOrg(s[1])));
            } else {
               throw notFound(c);
            }
            return;
         case "users":
            c.requireRight(ADMIN_VIEW);
            if (s.length == 1 && m.equals("GET")) {
               openApiPage(c, store.users.values().stream().filter(u -> c.inScope(u.orgId)).map(this::userJson)
                     .collect(Collectors.toList()));
            } else if (s.length == 2 && m.equals("GET")) {
               sendJson(c, 200, userJson(visibleUser(c, s[1])));
            } else {
               throw notFound(c);
            }
            return;
         case "groups":
            c.requireRight(ADMIN_VIEW);
            if (s.length == 1 && m.equals("GET")) {
               openApiPage(c, store.groups.values().stream().filter(g -> c.inScope(g.orgId)).map(this::groupJson)
                     .collect(Collectors.toList()));
            } else {
               throw notFound(c);
            }
            return;
         case "roles":
            if (s.length == 1 && m.equals("GET")) {
               openApiPage(c, store.roles.values().stream().filter(r -> c.inScope(r.orgId)).map(this::roleJson)
                     .collect(Collectors.toList()));
            } else if (s.length == 2 && m.equals("GET")) {
               sendJson(c, 200, roleJson(visibleRole(c, s[1])));
            } else if (s.length == 3 && s[2].equals("rights") && m.equals("GET")) {
               VcdStore.Role r = visibleRole(c, s[1]);
               openApiPage(c, r.rights.stream().map(n -> {
                  VcdStore.Right right = rightByName(n);
                  return map("name", n, "id", right == null ? null : urn("right", right.id));
               }).collect(Collectors.toList()));
            } else {
               throw notFound(c);
            }
            return;
         case "rights":
            if (s.length == 1 && m.equals("GET")) {
               openApiPage(c, store.rights.values().stream().filter(r -> c.provider() || !r.providerOnly)
                     .map(this::rightJson).collect(Collectors.toList()));
            } else if (s.length == 2 && m.equals("GET")) {
               VcdStore.Right r = store.rights.get(bare(s[1]));
               if (r == null) {
                  throw notFound(c);
               }
               sendJson(c, 200, rightJson(r));
            } else {
               throw notFound(c);
            }
            return;
         case "site":
            sendJson(c, 200, map("id", urn("site", store.siteId), "name", store.siteName, "restEndpoint", c.base));
            return;
         case "interfaces":
            interfaces(c, s);
            return;
         case "entityTypes":
            entityTypes(c, s);
            return;
         case "entities":
            entities(c, s);
            return;
         default:
            throw notFound(c);
      }
   }

   private static Fail notFound(Call c) {
      return new Fail(404, "NOT_FOUND", "No resource at " + c.method + " " + c.path);
   }

   private void sessions(Call c, String[] s) throws IOException {
      String m = c.method;
      if (s.length == 1 && m.equals("POST")) {
         openApiLogin(c, false);
      } else if (s.length == 2 && s[1].equals("provider") && m.equals("POST")) {
         openApiLogin(c, true);
      } else if (s.length == 2 && m.equals("GET")) {
         VcdStore.Session own = c.session();
         VcdStore.Session target = s[1].equals("current") ? own : store.sessions.values().stream()
               .filter(x -> x.id.equals(s[1])).findFirst().orElse(null);
         if (target == null || target != own && !c.provider()) {
            throw new Fail(404, "NOT_FOUND", "No session " + s[1]);
         }
         sendJson(c, 200, sessionJson(c, target));
      } else if (s.length == 2 && m.equals("DELETE")) {
         VcdStore.Session own = c.session();
         if (!s[1].equals("current") && !s[1].equals(own.id)) {
            throw new Fail(404, "NOT_FOUND", "No session " + s[1]);
         }
         store.sessions.remove(own.token);
         Http.send(c.ex, 204, null, null);
      } else if (s.length == 3 && s[2].equals("accessibleLocations") && m.equals("GET")) {
         VcdStore.Session own = c.session();
         if (!s[1].equals("current") && !s[1].equals(own.id)) {
            throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "Not the caller's session: " + s[1]);
         }
         // a provider acting in a tenant's context reaches that tenant's org
         VcdStore.Org org = store.orgs.get(c.scopeOrg() == null ? own.orgId : c.scopeOrg());
         List<Map<String, Object>> locations = List.of(map("locationId", locationId(org),
               "site", map("name", store.siteName, "id", urn("site", store.siteId)),
               "org", map("name", org.name, "id", urn("org", org.id)),
               "restApiEndpoint", c.base, "uiEndpoint", uiEndpoint(c, org), "apiVersion", highestVersion()));
         openApiPage(c, locations);
      } else {
         throw notFound(c);
      }
   }

   private Map<String, Object> orgJson(Call c, VcdStore.Org o) {
      // runningVMCount and diskCount are fixed at 0 whatever the org holds, where VCD counts them.
      return map("id", urn("org", o.id), "name", o.name, "displayName", o.fullName, "description", o.description,
            "isEnabled", o.enabled,
            "orgVdcCount", store.vdcs.values().stream().filter(x -> x.orgId.equals(o.id)).count(),
            "catalogCount", store.catalogs.values().stream().filter(x -> x.orgId.equals(o.id)).count(),
            "vappCount", store.items.values().stream().filter(x -> x.orgId.equals(o.id) && x.kind.equals("vApp")).count(),
            "runningVMCount", 0,
            "userCount", store.users.values().stream().filter(x -> x.orgId.equals(o.id)).count(),
            "diskCount", 0, "canPublish", store.isSystem(o.id));
   }

   private Map<String, Object> userJson(VcdStore.User u) {
      VcdStore.Role role = store.roleOf(u);
      VcdStore.Org org = store.orgs.get(u.orgId);
      // providerType is fixed whatever the user's source, as LOCAL here and as INTEGRATED in the
      // XML user answer, where VCD reports the source the user comes from.
      return map("id", urn("user", u.id), "username", u.name, "fullName", u.fullName, "email", u.email,
            "roleEntityRefs", role == null ? List.of() : List.of(map("name", role.name, "id", urn("role", role.id))),
            "orgEntityRef", map("name", org.name, "id", urn("org", org.id)),
            "enabled", u.enabled, "locked", u.locked, "isGroupRole", u.groupRole, "providerType", "LOCAL",
            "nameInSource", u.name, "deployedVmQuota", 0, "storedVmQuota", 0);
   }

   private Map<String, Object> groupJson(VcdStore.Group g) {
      VcdStore.Role role = g.roleId == null ? null : store.roles.get(g.roleId);
      VcdStore.Org org = store.orgs.get(g.orgId);
      return map("id", urn("group", g.id), "name", g.name, "description", g.description,
            "orgEntityRef", map("name", org.name, "id", urn("org", org.id)),
            "roleEntityRefs", role == null ? List.of() : List.of(map("name", role.name, "id", urn("role", role.id))),
            "providerType", "LOCAL", "nameInSource", g.name);
   }

   private Map<String, Object> roleJson(VcdStore.Role r) {
      return map("id", urn("role", r.id), "name", r.name, "description", r.description,
            "bundleKey", "com.vmware.vcloud.undefined.key", "readOnly", r.readOnly);
   }

   private Map<String, Object> rightJson(VcdStore.Right r) {
      // rightType is derived from whether the name contains View and impliedRights is always
      // empty, where VCD keeps both per right.
      return map("id", urn("right", r.id), "name", r.name, "description", r.description,
            "category", r.category, "bundleKey", bundleKey(r),
            "rightType", r.name.contains("View") ? "VIEW" : "MODIFY", "serviceNamespace", "com.vmware.vcloud",
            "impliedRights", List.of());
   }

   private void openApiPage(Call c, List<? extends Map<String, Object>> all) throws IOException {
      openApiPage(c, all, null);
   }

   private void openApiPage(Call c, List<? extends Map<String, Object>> all, Function<Map<String, Object>, String> linkOf)
         throws IOException {
      List<Map<String, Object>> list = new ArrayList<>(all);
      VcdQuery q = VcdQuery.run(list, c.params);
      if (linkOf != null) {
         for (Map<String, Object> r : q.records) {
            String link = linkOf.apply(r);
            if (link != null) {
               c.ex.getResponseHeaders().add("Link", link);
            }
         }
      }
      sendJson(c, 200, map("resultTotal", q.total, "pageCount", q.pageCount(), "page", q.page,
            "pageSize", q.pageSize, "associations", null, "values", q.records));
   }

   // ------------------------------------------------------------------ runtime defined entities

   private void interfaces(Call c, String[] s) throws IOException {
      String m = c.method;
      if (s.length == 1 && m.equals("GET")) {
         openApiPage(c, store.interfaces.values().stream().map(this::asMap).collect(Collectors.toList()));
      } else if (s.length == 1 && m.equals("POST")) {
         c.requireProvider();
         ObjectNode body = c.json();
         String id = "urn:vcloud:interface:" + need(body, "vendor") + ":" + need(body, "nss") + ":" + need(body, "version");
         if (store.interfaces.containsKey(id)) {
            throw new Fail(400, "DUPLICATE_NAME", "The interface " + id + " already exists.");
         }
         body.put("id", id);
         if (!body.has("readonly")) {
            body.put("readonly", false);
         }
         store.interfaces.put(id, body);
         sendJson(c, 201, body);
      } else if (s.length == 2) {
         ObjectNode existing = store.interfaces.get(s[1]);
         if (existing == null) {
            throw new Fail(404, "NOT_FOUND", "No interface " + s[1]);
         }
         if (m.equals("GET")) {
            sendJson(c, 200, existing);
         } else if (m.equals("PUT")) {
            c.requireProvider();
            ObjectNode body = c.json();
            body.put("id", s[1]);
            store.interfaces.put(s[1], body);
            sendJson(c, 200, body);
         } else if (m.equals("DELETE")) {
            c.requireProvider();
            boolean used = store.entityTypes.values().stream().anyMatch(t -> contains(t.path("interfaces"), s[1]));
            if (used) {
               throw new Fail(400, "BAD_REQUEST", "The interface " + s[1] + " is used by entity types.");
            }
            store.interfaces.remove(s[1]);
            Http.send(c.ex, 204, null, null);
         } else {
            throw notFound(c);
         }
      } else {
         throw notFound(c);
      }
   }

   private void entityTypes(Call c, String[] s) throws IOException {
      String m = c.method;
      if (s.length == 1 && m.equals("GET")) {
         openApiPage(c, store.entityTypes.values().stream().map(this::asMap).collect(Collectors.toList()));
      } else if (s.length == 1 && m.equals("POST")) {
         c.requireProvider();
         ObjectNode body = c.json();
         String id = "urn:vcloud:type:" + need(body, "vendor") + ":" + need(body, "nss") + ":" + need(body, "version");
         if (store.entityTypes.containsKey(id)) {
            throw new Fail(400, "DUPLICATE_NAME", "The entity type " + id + " already exists.");
         }
         // Only the listed interfaces are checked; the type's schema is neither required nor
         // validated, where VCD requires a JSON schema for a new entity type.
         for (JsonNode i : body.path("interfaces")) {
            if (!store.interfaces.containsKey(i.asText())) {
               throw new Fail(400, "BAD_REQUEST", "No interface " + i.asText());
            }
         }
         body.put("id", id);
         if (!body.has("readonly")) {
            body.put("readonly", false);
         }
         store.entityTypes.put(id, body);
         sendJson(c, 201, body);
      } else if (s.length == 2) {
         ObjectNode type = store.entityTypes.get(s[1]);
         if (type == null) {
            throw new Fail(404, "NOT_FOUND", "No entity type " + s[1]);
         }
         if (m.equals("GET")) {
            sendJson(c, 200, type);
         } else if (m.equals("PUT")) {
            c.requireProvider();
            ObjectNode body = c.json();
            body.put("id", s[1]);
            store.entityTypes.put(s[1], body);
            sendJson(c, 200, body);
         } else if (m.equals("DELETE")) {
            c.requireProvider();
            if (store.entities.values().stream().anyMatch(e -> s[1].equals(e.path("entityType").asText()))) {
               throw new Fail(400, "BAD_REQUEST", "The entity type " + s[1] + " still has entities.");
            }
            store.entityTypes.remove(s[1]);
            store.grants.values().removeIf(g -> s[1].equals(g.path("objectId").asText()));
            Http.send(c.ex, 204, null, null);
         } else if (m.equals("POST")) {
            createEntity(c, type);
         } else {
            throw notFound(c);
         }
      } else if (s.length >= 3 && s[2].equals("accessControls")) {
         if (!store.entityTypes.containsKey(s[1])) {
            throw new Fail(404, "NOT_FOUND", "No entity type " + s[1]);
         }
         c.requireProvider();
         accessControls(c, s[1], s.length == 4 ? s[3] : null);
      } else {
         throw notFound(c);
      }
   }

   /** POST /entityTypes/{typeId}: a new entity in PRE_CREATED, answered 202 with the task in Location. */
   private void createEntity(Call c, ObjectNode type) throws IOException {
      ObjectNode body = c.json();
      if (!body.hasNonNull("name")) {
         throw new Fail(400, "BAD_REQUEST", "An entity needs a name.");
      }
      String typeId = type.get("id").asText();
      String[] parts = typeId.split(":");
      String id = "urn:vcloud:entity:" + parts[3] + ":" + parts[4] + ":" + UUID.randomUUID();
      ObjectNode entity = Http.JSON.createObjectNode();
      entity.put("id", id);
      entity.put("entityType", typeId);
      entity.put("name", body.get("name").asText());
      entity.put("externalId", body.path("externalId").asText(null));
      entity.set("entity", body.has("entity") ? body.get("entity") : Http.JSON.createObjectNode());
      entity.put("state", "PRE_CREATED");
      VcdStore.User u = c.user();
      VcdStore.Org o = store.orgs.get(u.orgId);
      entity.set("owner", Http.JSON.valueToTree(map("name", u.name, "id", urn("user", u.id))));
      entity.set("org", Http.JSON.valueToTree(map("name", o.name, "id", urn("org", o.id))));
      store.entities.put(id, entity);
      VcdStore.Task t = doneTask(c, o.id, "createDefinedEntity", "Created entity " + id);
      t.resultContent = id;
      c.ex.getResponseHeaders().set("Location", c.base + "/api/task/" + t.id);
      Http.send(c.ex, 202, null, null);
   }

   private ObjectNode visibleEntity(Call c, String id) {
      ObjectNode e = store.entities.get(id);
      if (e == null || !c.provider() && !canRead(c, e)) {
         throw new Fail(404, "NOT_FOUND", "No entity " + id);
      }
      return e;
   }

   private boolean canRead(Call c, ObjectNode e) {
      return ownOrg(c, e) || grantOf(c, e.get("id").asText()) != null;
   }

   private boolean ownOrg(Call c, ObjectNode e) {
      return bare(e.path("org").path("id").asText()).equals(c.session().orgId);
   }

   /** Full control: providers, the owner, the org's administrators and FullControl grantees. */
   private boolean canRemove(Call c, ObjectNode e) {
      if (c.provider()) {
         return true;
      }
      if (bare(e.path("owner").path("id").asText()).equals(c.session().userId)) {
         return true;
      }
      if (ownOrg(c, e) && store.rightsOf(c.user()).contains("General: Administrator Control")) {
         return true;
      }
      String level = grantOf(c, e.get("id").asText());
      return level != null && level.endsWith("FullControl");
   }

   private boolean canEdit(Call c, ObjectNode e) {
      String level = grantOf(c, e.get("id").asText());
      return canRemove(c, e) || level != null && (level.endsWith("ReadWrite") || level.endsWith("FullControl"));
   }

   /** The access level a grant gives the caller (as member or as tenant) on an object, or null. */
   private String grantOf(Call c, String objectId) {
      for (ObjectNode g : store.grants.values()) {
         if (!objectId.equals(g.path("objectId").asText())) {
            continue;
         }
         String member = g.path("memberId").asText("");
         String tenant = g.path("tenant").path("id").asText("");
         if (!member.isEmpty() && bare(member).equals(c.session().userId)
               || !tenant.isEmpty() && bare(tenant).equals(c.session().orgId)) {
            return g.path("accessLevelId").asText();
         }
      }
      return null;
   }

   private void entities(Call c, String[] s) throws IOException {
      String m = c.method;
      if (s.length >= 2 && s[1].equals("types") && m.equals("GET") && (s.length == 4 || s.length == 5)) {
         String prefix = "urn:vcloud:type:" + s[2] + ":" + s[3] + ":";
         openApiPage(c, store.entities.values().stream()
               .filter(e -> s.length == 5 ? e.path("entityType").asText().equals(prefix + s[4])
                     : e.path("entityType").asText().startsWith(prefix))
               .filter(e -> c.provider() || canRead(c, e)).map(this::asMap).collect(Collectors.toList()));
      } else if (s.length == 5 && s[1].equals("interfaces") && m.equals("GET")) {
         String iface = "urn:vcloud:interface:" + s[2] + ":" + s[3] + ":" + s[4];
         if (!store.interfaces.containsKey(iface)) {
            throw new Fail(404, "NOT_FOUND", "No interface " + iface);
         }
         openApiPage(c, store.entities.values().stream()
               .filter(e -> {
                  ObjectNode type = store.entityTypes.get(e.path("entityType").asText());
                  return type != null && contains(type.path("interfaces"), iface);
               })
               .filter(e -> c.provider() || canRead(c, e))
               .map(this::asMap).collect(Collectors.toList()), r -> entityLink(c, (String) r.get("id")));
      } else if (s.length == 2) {
         ObjectNode e = visibleEntity(c, s[1]);
         if (m.equals("GET")) {
            c.ex.getResponseHeaders().add("Link", entityLink(c, s[1]));
            sendJson(c, 200, e);
         } else if (m.equals("PUT")) {
            if (!canEdit(c, e)) {
               throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No write access to entity " + s[1]);
            }
            ObjectNode body = c.json();
            if (body.has("name")) {
               e.put("name", body.get("name").asText());
            }
            if (body.has("entity")) {
               e.set("entity", body.get("entity"));
            }
            if (body.has("externalId")) {
               e.set("externalId", body.get("externalId"));
            }
            sendJson(c, 200, e);
         } else if (m.equals("DELETE")) {
            if (!canRemove(c, e)) {
               throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No full control of entity " + s[1]);
            }
            store.entities.remove(s[1]);
            store.grants.values().removeIf(g -> s[1].equals(g.path("objectId").asText()));
            Http.send(c.ex, 204, null, null);
         } else {
            throw notFound(c);
         }
      } else if (s.length == 3 && s[2].equals("resolve") && m.equals("POST")) {
         ObjectNode e = visibleEntity(c, s[1]);
         if (!canEdit(c, e)) {
            throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No write access to entity " + s[1]);
         }
         // Resolving always succeeds without checking the entity against its type's schema, where
         // VCD validates it and sets RESOLUTION_ERROR when it does not match.
         e.put("state", "RESOLVED");
         sendJson(c, 200, map("id", s[1], "entityState", "RESOLVED", "entity", e.get("entity"), "message", null));
      } else if (s.length >= 3 && s[2].equals("accessControls")) {
         ObjectNode e = visibleEntity(c, s[1]);
         if (!c.method.equals("GET") && !canRemove(c, e)) {
            throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No full control of entity " + s[1]);
         }
         accessControls(c, s[1], s.length == 4 ? s[3] : null);
      } else if (s.length == 5 && s[2].equals("behaviors") && s[4].equals("invocations") && m.equals("POST")) {
         invokeBehavior(c, visibleEntity(c, s[1]), s[3]);
      } else {
         throw notFound(c);
      }
   }

   /** The Link header the entity list carries for an entity: rel "edit" and, with full control, "remove". */
   private String entityLink(Call c, String id) {
      ObjectNode e = store.entities.get(id);
      String rel = canRemove(c, e) ? "edit remove" : canEdit(c, e) ? "edit" : "";
      if (rel.isEmpty()) {
         return null;
      }
      return "<" + c.base + OPEN_API + "/entities/" + id + ">;rel=\"" + rel + "\";type=\"application/json\";model=\"DefinedEntity\";title=\"" + id + "\"";
   }

   /** Behaviors: createKubeConfig answers the kube config text, getFullEntity the entity; both through a task. */
   private void invokeBehavior(Call c, ObjectNode e, String behavior) throws IOException {
      if (!canEdit(c, e)) {
         throw new Fail(403, "ACCESS_TO_RESOURCE_IS_FORBIDDEN", "No access to invoke " + behavior);
      }
      VcdStore.Task t = newInternalTask(c, bare(e.path("org").path("id").asText()), "definedEntityBehaviorInvocation",
            "Invoking " + behavior + " on " + e.get("id").asText());
      // Behaviors are told apart only by a substring of their id, and only these two are known;
      // any other id fails here with 400, where VCD runs whatever behavior the entity's interfaces
      // or type define.
      if (behavior.contains(":getFullEntity:")) {
         t.resultContent = Http.JSON.writeValueAsString(e);
         store.finish(t, "success", null);
      } else if (behavior.contains(":createKubeConfig:")) {
         String kubeConfig = findKubeConfig(e.path("entity"));
         if (kubeConfig == null) {
            store.finish(t, "error", "The entity holds no kube config.");
         } else {
            t.resultContent = kubeConfig;
            store.finish(t, "success", null);
         }
      } else {
         store.tasks.remove(t.id);
         throw new Fail(400, "BAD_REQUEST", "Unknown behavior " + behavior);
      }
      c.ex.getResponseHeaders().set("Location", c.base + "/api/task/" + t.id);
      Http.send(c.ex, 202, null, null);
   }

   /** GET /api/cse/3.0/cluster/{id}/config: {message: kube config} of a CSE native cluster entity. */
   private void cseClusterConfig(Call c, String id) throws IOException {
      c.session();
      ObjectNode e = visibleEntity(c, id);
      String kubeConfig = findKubeConfig(e.path("entity"));
      if (kubeConfig == null) {
         throw new Fail(404, "NOT_FOUND", "The cluster " + id + " holds no kube config.");
      }
      sendJson(c, 200, map("message", kubeConfig));
   }

   private static String findKubeConfig(JsonNode node) {
      if (node.isObject()) {
         for (java.util.Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            if (f.getKey().equalsIgnoreCase("kubeConfig") && f.getValue().isTextual()) {
               return f.getValue().asText();
            }
            String found = findKubeConfig(f.getValue());
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** GET (page), POST (new grant) on .../accessControls, and GET/DELETE on .../accessControls/{id}. */
   private void accessControls(Call c, String objectId, String grantId) throws IOException {
      String m = c.method;
      if (grantId == null && m.equals("GET")) {
         openApiPage(c, store.grants.values().stream().filter(g -> objectId.equals(g.path("objectId").asText()))
               .map(this::asMap).collect(Collectors.toList()));
      } else if (grantId == null && m.equals("POST")) {
         ObjectNode body = c.json();
         // The access level is taken as sent, with no check that it names a known level such as
         // ReadOnly, ReadWrite or FullControl, where VCD rejects an unknown level.
         String level = need(body, "accessLevelId");
         String grantType = body.path("grantType").asText("MembershipAccessControlGrant");
         if (grantType.equals("MembershipAccessControlGrant") && !body.hasNonNull("memberId")) {
            throw new Fail(400, "BAD_REQUEST", "A membership grant needs a memberId.");
         }
         if (grantType.equals("MembershipAccessControlGrant") && store.users.get(bare(body.get("memberId").asText())) == null
               && store.groups.get(bare(body.get("memberId").asText())) == null) {
            throw new Fail(400, "BAD_REQUEST", "No member " + body.get("memberId").asText());
         }
         ObjectNode g = Http.JSON.createObjectNode();
         g.put("id", "urn:vcloud:accessControl:" + UUID.randomUUID());
         g.put("grantType", grantType);
         g.put("objectId", objectId);
         g.put("accessLevelId", level);
         if (body.hasNonNull("memberId")) {
            g.put("memberId", body.get("memberId").asText());
         }
         if (body.has("tenant")) {
            g.set("tenant", body.get("tenant"));
         }
         store.grants.put(g.get("id").asText(), g);
         sendJson(c, 201, g);
      } else if (grantId != null) {
         ObjectNode g = store.grants.get(grantId);
         if (g == null || !objectId.equals(g.path("objectId").asText())) {
            throw new Fail(404, "NOT_FOUND", "No access control " + grantId);
         }
         if (m.equals("GET")) {
            sendJson(c, 200, g);
         } else if (m.equals("DELETE")) {
            store.grants.remove(grantId);
            Http.send(c.ex, 204, null, null);
         } else {
            throw notFound(c);
         }
      } else {
         throw notFound(c);
      }
   }

   private static boolean contains(JsonNode array, String value) {
      if (array instanceof ArrayNode) {
         for (JsonNode n : array) {
            if (value.equals(n.asText())) {
               return true;
            }
         }
      }
      return false;
   }

   private static String need(ObjectNode body, String field) {
      JsonNode v = body.get(field);
      if (v == null || v.isNull() || v.asText().isBlank()) {
         throw new Fail(400, "BAD_REQUEST", "The field " + field + " is required.");
      }
      return v.asText();
   }

   @SuppressWarnings("unchecked")
   private Map<String, Object> asMap(ObjectNode node) {
      return Http.JSON.convertValue(node, LinkedHashMap.class);
   }

   // ------------------------------------------------------------------ answers

   private static String urn(String kind, String id) {
      return "urn:vcloud:" + kind + ":" + id;
   }

   private String contentVersion(Call c) {
      return c.version != null ? c.version : highestVersion();
   }

   private void sendXml(Call c, int status, String type, String body) throws IOException {
      Http.send(c.ex, status, type + ";version=" + contentVersion(c), body);
   }

   private void sendJson(Call c, int status, Object body) throws IOException {
      sendJson(c, status, "application/json", body);
   }

   private void sendJson(Call c, int status, String type, Object body) throws IOException {
      Http.send(c.ex, status, type + ";version=" + contentVersion(c), Http.JSON.writeValueAsString(body));
   }

   /** cloudapi and JSON callers get a JSON error; /api callers an XML Error element. */
   private void error(Call c, int status, String code, String message) throws IOException {
      if (status == 401) {
         c.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"VCD stand-in\"");
      }
      if (c.path.startsWith(OPEN_API) || c.path.startsWith("/oauth") || c.wantsJson() && !c.accept.contains("xml")) {
         Http.send(c.ex, status, "application/json", Http.JSON.writeValueAsString(
               map("minorErrorCode", code, "message", message, "stackTrace", null)));
      } else {
         Http.send(c.ex, status, "application/vnd.vmware.vcloud.error+xml",
               VcdXml.el("Error").attr("minorErrorCode", code).attr("message", message)
                     .attr("majorErrorCode", status).doc());
      }
   }
}
