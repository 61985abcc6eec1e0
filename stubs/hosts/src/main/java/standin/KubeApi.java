/*
 * Plain stand-in for the REST API of a Kubernetes cluster (an API server with Velero running in
 * it), as the program's Kubernetes client calls it for an external cluster added with a
 * kubeconfig that points here (server http://127.0.0.1:<port>, bearer token TOKEN). It answers
 * /version, and GET/POST/PUT/PATCH/DELETE on /api/v1/[namespaces/{ns}/]{plural}[/{name}] and
 * /apis/{group}/{version}/[namespaces/{ns}/]{plural}[/{name}]: it keeps the objects it is sent
 * (namespaces, secrets, service accounts, roles and bindings, deployments, daemonsets, jobs,
 * CRDs, the Velero custom resources...) in memory and lists them by label selector. It holds one
 * node; pods are not stored but listed, Running, one for each deployment, daemonset and job of
 * the namespace, with the labels of its pod template (also as watch events, after which the watch
 * ends). In place of Velero's controllers, a created backup or restore is Completed at once, a
 * backup storage location Available, a server status request Processed, and a delete backup
 * request removes its backup; a job running "velero install --secret-file F" leaves the secret
 * cloud-credentials (key cloud: F, read from the secret volume mounted over F), as the install
 * does. It is not a real cluster.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KubeApi implements HttpHandler {

   static final String TOKEN = "kube-token";
   static final String NODE_NAME = "kube-node-1";
   /** Velero's default backup time to live: 30 days. */
   private static final Duration DEFAULT_TTL = Duration.ofHours(720);
   private static final Pattern TTL = Pattern.compile("(\\d+)h(\\d+)m(\\d+)s", Pattern.CASE_INSENSITIVE);
   /** Kinds by plural name; other plurals get their name capitalised, without the final s. */
   private static final Map<String, String> KINDS = new LinkedHashMap<>();

   static {
      String[] kinds = {"namespaces", "Namespace", "nodes", "Node", "pods", "Pod", "secrets", "Secret",
         "configmaps", "ConfigMap", "serviceaccounts", "ServiceAccount", "clusterroles", "ClusterRole",
         "clusterrolebindings", "ClusterRoleBinding", "roles", "Role", "rolebindings", "RoleBinding",
         "deployments", "Deployment", "daemonsets", "DaemonSet", "jobs", "Job", "storageclasses", "StorageClass",
         "customresourcedefinitions", "CustomResourceDefinition", "backups", "Backup", "restores", "Restore",
         "schedules", "Schedule", "backupstoragelocations", "BackupStorageLocation",
         "volumesnapshotlocations", "VolumeSnapshotLocation", "deletebackuprequests", "DeleteBackupRequest",
         "serverstatusrequests", "ServerStatusRequest"};
      for (int i = 0; i < kinds.length; i += 2) {
         KINDS.put(kinds[i], kinds[i + 1]);
      }
   }

   /** Objects by "group/version/plural", then by "namespace/name" (namespace empty when cluster-scoped). */
   private final Map<String, Map<String, ObjectNode>> store = new LinkedHashMap<>();
   private long resourceVersion = 1;

   /** A parsed resource path. */
   private static final class KubePath {
      String groupVersion;
      String namespace = "";
      String plural;
      String name;
      String subresource;

      String type() {
         return groupVersion + "/" + plural;
      }
   }

   /** A refusal, answered as a Kubernetes Status. */
   private static final class KubeError extends RuntimeException {
      final int code;
      final String reason;

      KubeError(int code, String reason, String message) {
         super(message);
         this.code = code;
         this.reason = reason;
      }
   }

   public KubeApi() {
      ObjectNode node = object("v1", "Node", NODE_NAME, null);
      node.putObject("status").putArray("conditions").addObject().put("type", "Ready").put("status", "True");
      put("v1/nodes", node);
      for (String ns : new String[] {"default", "kube-system"}) {
         ObjectNode namespace = object("v1", "Namespace", ns, null);
         namespace.putObject("status").put("phase", "Active");
         put("v1/namespaces", namespace);
      }
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try {
         String header = exchange.getRequestHeaders().getFirst("Authorization");
         if (!("Bearer " + TOKEN).equals(header)) {
            throw new KubeError(401, "Unauthorized", "Unauthorized");
         }
         String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
         if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
         }
         String method = exchange.getRequestMethod().toUpperCase();
         Map<String, String> query = Http.query(exchange);
         if ("/version".equals(path)) {
            Http.json(exchange, 200, version());
            return;
         }
         KubePath p = parse(path);
         synchronized (this) {
            route(exchange, method, p, query);
         }
      } catch (KubeError e) {
         Http.json(exchange, e.code, status(e.code, e.reason, e.getMessage()));
      } catch (RuntimeException e) {
         Http.json(exchange, 500, status(500, "InternalError", String.valueOf(e)));
      } finally {
         exchange.close();
      }
   }

   private void route(HttpExchange ex, String method, KubePath p, Map<String, String> query) throws IOException {
      // Only labelSelector and watch are read from the query: fieldSelector, limit and continue
      // are ignored, so a list here is always whole and unpaged, unlike the Kubernetes API server.
      String selector = query.get("labelSelector");
      switch (method) {
         case "GET":
            if (p.name != null) {
               Http.json(ex, 200, get(p));
            } else if ("true".equals(query.get("watch"))) {
               watch(ex, list(p, selector));
            } else {
               ObjectNode list = Http.JSON.createObjectNode();
               list.put("apiVersion", p.groupVersion).put("kind", kind(p.plural) + "List");
               list.putObject("metadata").put("resourceVersion", String.valueOf(resourceVersion));
               list.putArray("items").addAll(list(p, selector));
               Http.json(ex, 200, list);
            }
            return;
         case "POST":
            if (p.name != null) {
               throw new KubeError(405, "MethodNotAllowed", "POST is for collections");
            }
            Http.json(ex, 201, create(p, (ObjectNode) body(ex)));
            return;
         case "PUT":
            Http.json(ex, 200, replace(p, (ObjectNode) body(ex)));
            return;
         case "PATCH":
            // The patch type is taken from the body and not from the Content-Type header as
            // Kubernetes does: an array is a JSON patch and anything else a merge patch, so a
            // strategic merge patch replaces lists whole instead of merging them by key.
            Http.json(ex, 200, patch(p, body(ex)));
            return;
         case "DELETE":
            if (p.name == null) {
               for (JsonNode item : list(p, selector)) {
                  delete(p.type(), item.path("metadata").path("namespace").asText(""),
                     item.path("metadata").path("name").asText());
               }
            } else {
               get(p);
               delete(p.type(), p.namespace, p.name);
            }
            Http.json(ex, 200, status(200, null, null));
            return;
         default:
            throw new KubeError(405, "MethodNotAllowed", method + " is not supported");
      }
   }

   /** /api/v1/... or /apis/{group}/{version}/..., then [namespaces/{ns}/]{plural}[/{name}[/{sub}]]. */
   private static KubePath parse(String path) {
      String[] s = path.substring(1).split("/");
      KubePath p = new KubePath();
      int i;
      if (s.length >= 3 && "api".equals(s[0]) && "v1".equals(s[1])) {
         p.groupVersion = "v1";
         i = 2;
      } else if (s.length >= 4 && "apis".equals(s[0])) {
         p.groupVersion = s[1] + "/" + s[2];
         i = 3;
      } else {
         // Discovery paths such as /api, /api/v1 and /apis get 404 here, where the Kubernetes API
         // server answers them with the groups and resources it serves.
         throw new KubeError(404, "NotFound", "the server could not find the requested resource");
      }
      if ("namespaces".equals(s[i]) && s.length > i + 2) {
         p.namespace = s[i + 1];
         i += 2;
      }
      p.plural = s[i];
      p.name = s.length > i + 1 ? s[i + 1] : null;
      // The subresource is parsed but never read, so a status, scale or log path acts on the whole
      // object, unlike Kubernetes, where for example a PUT to a status subresource changes only
      // the status.
      p.subresource = s.length > i + 2 ? s[i + 2] : null;
      return p;
   }

   private static String kind(String plural) {
      String kind = KINDS.get(plural);
      if (kind == null) {
         kind = Character.toUpperCase(plural.charAt(0)) + plural.substring(1, plural.length() - 1);
      }
      return kind;
   }

   private ObjectNode get(KubePath p) {
      if ("pods".equals(p.plural)) {
         for (ObjectNode pod : list(p, null)) {
            if (p.name.equals(pod.path("metadata").path("name").asText())) {
               return pod;
            }
         }
      }
      ObjectNode found = store.getOrDefault(p.type(), Map.of()).get(p.namespace + "/" + p.name);
      if (found == null) {
         throw new KubeError(404, "NotFound", String.format("%s \"%s\" not found", p.plural, p.name));
      }
      return found;
   }

   /** The objects of a type, in the namespace if one is given, that match the label selector. */
   private List<ObjectNode> list(KubePath p, String selector) {
      List<ObjectNode> items = new ArrayList<>();
      Iterable<ObjectNode> all = "pods".equals(p.plural) && "v1".equals(p.groupVersion) ? pods(p.namespace)
         : store.getOrDefault(p.type(), Map.of()).values();
      for (ObjectNode item : all) {
         if ((p.namespace.isEmpty() || p.namespace.equals(item.path("metadata").path("namespace").asText()))
            && matches(item.path("metadata").path("labels"), selector)) {
            items.add(item);
         }
      }
      return items;
   }

   /** Terms joined by commas: key=value, key==value, key!=value, key, !key. */
   private static boolean matches(JsonNode labels, String selector) {
      if (selector == null || selector.isBlank()) {
         return true;
      }
      // Only equality and existence terms are handled: a set-based term such as "env in (a,b)" is
      // split at its comma and its parts read as existence checks, where Kubernetes matches it as
      // a set.
      for (String term : selector.split(",")) {
         term = term.trim();
         int ne = term.indexOf("!=");
         int eq = term.indexOf('=');
         if (ne > 0) {
            if (term.substring(ne + 2).trim().equals(labels.path(term.substring(0, ne).trim()).asText(null))) {
               return false;
            }
         } else if (eq > 0) {
            String value = term.substring(term.startsWith("=", eq + 1) ? eq + 2 : eq + 1).trim();
            if (!value.equals(labels.path(term.substring(0, eq).trim()).asText(null))) {
               return false;
            }
         } else if (term.startsWith("!") ? labels.has(term.substring(1)) : !labels.has(term)) {
            return false;
         }
      }
      return true;
   }

   /** One Running pod for each deployment, daemonset and job of the namespace (all if empty). */
   private List<ObjectNode> pods(String namespace) {
      List<ObjectNode> pods = new ArrayList<>();
      for (String type : new String[] {"apps/v1/deployments", "apps/v1/daemonsets", "batch/v1/jobs"}) {
         for (ObjectNode owner : store.getOrDefault(type, Map.of()).values()) {
            JsonNode meta = owner.path("metadata");
            if (!namespace.isEmpty() && !namespace.equals(meta.path("namespace").asText())) {
               continue;
            }
            String name = meta.path("name").asText();
            ObjectNode pod = object("v1", "Pod", name + "-" + meta.path("uid").asText().substring(0, 5),
               meta.path("namespace").asText());
            JsonNode labels = owner.path("spec").path("template").path("metadata").path("labels");
            if (labels.isObject()) {
               ((ObjectNode) pod.get("metadata")).set("labels", labels.deepCopy());
            }
            ObjectNode status = pod.putObject("status").put("phase", "Running").put("startTime", now());
            JsonNode containers = owner.path("spec").path("template").path("spec").path("containers");
            ArrayNode statuses = status.putArray("containerStatuses");
            for (JsonNode container : containers) {
               ObjectNode cs = statuses.addObject().put("name", container.path("name").asText())
                  .put("image", container.path("image").asText()).put("ready", true).put("restartCount", 0);
               cs.putObject("state").putObject("running").put("startedAt", now());
            }
            pods.add(pod);
         }
      }
      return pods;
   }

   /** Each object as an ADDED watch event, one JSON document a line; then the watch ends. */
   private static void watch(HttpExchange ex, List<ObjectNode> items) throws IOException {
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(200, 0);
      try (OutputStream out = ex.getResponseBody()) {
         for (ObjectNode item : items) {
            ObjectNode event = Http.JSON.createObjectNode().put("type", "ADDED");
            event.set("object", item);
            out.write((Http.JSON.writeValueAsString(event) + "\n").getBytes(StandardCharsets.UTF_8));
         }
      }
   }

   private ObjectNode create(KubePath p, ObjectNode obj) {
      ObjectNode meta = obj.has("metadata") ? (ObjectNode) obj.get("metadata") : obj.putObject("metadata");
      if (!meta.hasNonNull("name") && meta.hasNonNull("generateName")) {
         meta.put("name", meta.get("generateName").asText() + UUID.randomUUID().toString().substring(0, 5));
      }
      if (!meta.hasNonNull("name")) {
         throw new KubeError(422, "Invalid", "metadata.name: Required value");
      }
      String name = meta.get("name").asText();
      if (!p.namespace.isEmpty()) {
         if (!store.getOrDefault("v1/namespaces", Map.of()).containsKey("/" + p.namespace)) {
            throw new KubeError(404, "NotFound", String.format("namespaces \"%s\" not found", p.namespace));
         }
         // A namespace in the body is overwritten with the one in the path, where Kubernetes
         // refuses such a mismatch with 400 BadRequest.
         meta.put("namespace", p.namespace);
      }
      if (store.getOrDefault(p.type(), Map.of()).containsKey(p.namespace + "/" + name)) {
         throw new KubeError(409, "AlreadyExists", String.format("%s \"%s\" already exists", p.plural, name));
      }
      obj.put("apiVersion", p.groupVersion).put("kind", kind(p.plural));
      meta.put("uid", UUID.randomUUID().toString()).put("creationTimestamp", now());
      if ("secrets".equals(p.plural) && obj.has("stringData")) {
         ObjectNode data = obj.has("data") ? (ObjectNode) obj.get("data") : obj.putObject("data");
         obj.get("stringData").fields().forEachRemaining(e -> data.put(e.getKey(),
            Base64.getEncoder().encodeToString(e.getValue().asText().getBytes(StandardCharsets.UTF_8))));
         obj.remove("stringData");
      }
      if ("velero.io/v1".equals(p.groupVersion)) {
         velero(p, obj);
      } else if ("namespaces".equals(p.plural)) {
         obj.putObject("status").put("phase", "Active");
      }
      // Any plural under any group is stored, whether or not a CRD for it was created, where
      // Kubernetes answers 404 for a resource type it does not serve.
      put(p.type(), obj);
      if ("jobs".equals(p.plural)) {
         veleroInstall(obj);
      }
      return obj;
   }

   /** What "velero install --namespace N --secret-file F" leaves for the program: N/cloud-credentials. */
   private void veleroInstall(ObjectNode job) {
      JsonNode spec = job.path("spec").path("template").path("spec");
      for (JsonNode container : spec.path("containers")) {
         List<String> args = new ArrayList<>();
         container.path("command").forEach(a -> args.add(a.asText()));
         container.path("args").forEach(a -> args.add(a.asText()));
         int file = args.indexOf("--secret-file") + 1;
         int ns = args.indexOf("--namespace") + 1;
         if (!args.contains("install") || file == 0 || file == args.size() || ns == 0 || ns == args.size()) {
            continue;
         }
         for (JsonNode mount : container.path("volumeMounts")) {
            String dir = mount.path("mountPath").asText() + "/";
            for (JsonNode volume : spec.path("volumes")) {
               ObjectNode source = store.getOrDefault("v1/secrets", Map.of()).get(job.path("metadata").path("namespace")
                  .asText() + "/" + volume.path("secret").path("secretName").asText());
               if (args.get(file).startsWith(dir) && volume.path("name").equals(mount.path("name")) && source != null) {
                  ObjectNode secret = object("v1", "Secret", "cloud-credentials", args.get(ns));
                  secret.putObject("data").set("cloud", source.path("data").get(args.get(file).substring(dir.length())));
                  put("v1/secrets", secret);
               }
            }
         }
      }
   }

   /** What Velero's controllers do with a new object of theirs, done at once. */
   private void velero(KubePath p, ObjectNode obj) {
      String now = now();
      switch (p.plural) {
         case "backups":
            Matcher ttl = TTL.matcher(obj.path("spec").path("ttl").asText(""));
            Duration life = ttl.find() ? Duration.ofHours(Long.parseLong(ttl.group(1)))
               .plusMinutes(Long.parseLong(ttl.group(2))).plusSeconds(Long.parseLong(ttl.group(3))) : DEFAULT_TTL;
            obj.putObject("status").put("phase", "Completed").put("version", 1).put("startTimestamp", now)
               .put("completionTimestamp", now)
               .put("expiration", Instant.parse(now).plus(life).toString());
            break;
         case "restores":
            obj.putObject("status").put("phase", "Completed").put("startTimestamp", now)
               .put("completionTimestamp", now);
            break;
         case "schedules":
            // No backups are ever made from a schedule here, unlike Velero, which starts one at
            // each time of the schedule's cron expression.
            obj.putObject("status").put("phase", "Enabled");
            break;
         case "backupstoragelocations":
            obj.putObject("status").put("phase", "Available").put("lastValidationTime", now);
            break;
         case "serverstatusrequests":
            obj.putObject("status").put("phase", "Processed").put("processedTimestamp", now)
               .put("serverVersion", "v1.12.0").putArray("plugins");
            break;
         case "deletebackuprequests":
            delete("velero.io/v1/backups", p.namespace, obj.path("spec").path("backupName").asText());
            obj.putObject("status").put("phase", "Processed");
            break;
         default:
            break;
      }
   }

   private ObjectNode replace(KubePath p, ObjectNode obj) {
      ObjectNode old = get(p);
      ObjectNode meta = obj.has("metadata") ? (ObjectNode) obj.get("metadata") : obj.putObject("metadata");
      String version = meta.path("resourceVersion").asText("");
      if (!version.isEmpty() && !version.equals(old.path("metadata").path("resourceVersion").asText())) {
         throw new KubeError(409, "Conflict", String.format("Operation cannot be fulfilled on %s \"%s\": the object "
            + "has been modified; please apply your changes to the latest version and try again", p.plural, p.name));
      }
      meta.put("name", p.name).set("uid", old.path("metadata").get("uid"));
      meta.set("creationTimestamp", old.path("metadata").get("creationTimestamp"));
      if (!p.namespace.isEmpty()) {
         meta.put("namespace", p.namespace);
      }
      obj.put("apiVersion", p.groupVersion).put("kind", kind(p.plural));
      put(p.type(), obj);
      return obj;
   }

   /** A JSON patch (an array of add, replace and remove operations) or a merge patch. */
   private ObjectNode patch(KubePath p, JsonNode patch) {
      ObjectNode obj = get(p).deepCopy();
      if (patch.isArray()) {
         // Any op other than remove is applied as an add or a replace, so test, move and copy do
         // not act as JSON patch defines them, and a replace of a missing key is not refused.
         for (JsonNode op : patch) {
            String[] keys = op.path("path").asText().substring(1).split("/");
            JsonNode parent = obj;
            for (int i = 0; i < keys.length - 1; i++) {
               String key = keys[i].replace("~1", "/").replace("~0", "~");
               parent = parent.isArray() ? parent.path(Integer.parseInt(key)) : ((ObjectNode) parent).with(key);
            }
            String last = keys[keys.length - 1].replace("~1", "/").replace("~0", "~");
            if (parent.isArray()) {
               ArrayNode array = (ArrayNode) parent;
               int at = "-".equals(last) ? array.size() : Integer.parseInt(last);
               if ("remove".equals(op.path("op").asText()) || "replace".equals(op.path("op").asText())) {
                  array.remove(at);
               }
               if (!"remove".equals(op.path("op").asText())) {
                  array.insert(at, op.get("value"));
               }
            } else if ("remove".equals(op.path("op").asText())) {
               ((ObjectNode) parent).remove(last);
            } else {
               ((ObjectNode) parent).set(last, op.get("value"));
            }
         }
      } else {
         merge(obj, patch);
      }
      put(p.type(), obj);
      return obj;
   }

   private static void merge(ObjectNode target, JsonNode patch) {
      for (Iterator<Map.Entry<String, JsonNode>> it = patch.fields(); it.hasNext(); ) {
         Map.Entry<String, JsonNode> e = it.next();
         if (e.getValue().isNull()) {
            target.remove(e.getKey());
         } else if (e.getValue().isObject() && target.path(e.getKey()).isObject()) {
            merge((ObjectNode) target.get(e.getKey()), e.getValue());
         } else {
            target.set(e.getKey(), e.getValue());
         }
      }
   }

   /** Deleting a namespace deletes everything in it. */
   private void delete(String type, String namespace, String name) {
      // The object goes at once, whatever its finalizers or a grace period, where Kubernetes would
      // wait on them; a namespace is not left Terminating first.
      store.getOrDefault(type, new LinkedHashMap<>()).remove(namespace + "/" + name);
      if ("v1/namespaces".equals(type)) {
         for (Map<String, ObjectNode> objects : store.values()) {
            objects.keySet().removeIf(key -> key.startsWith(name + "/"));
         }
      }
   }

   private void put(String type, ObjectNode obj) {
      ObjectNode meta = (ObjectNode) obj.get("metadata");
      meta.put("resourceVersion", String.valueOf(++resourceVersion));
      store.computeIfAbsent(type, t -> new LinkedHashMap<>())
         .put(meta.path("namespace").asText("") + "/" + meta.get("name").asText(), obj);
   }

   private static ObjectNode object(String apiVersion, String kind, String name, String namespace) {
      ObjectNode obj = Http.JSON.createObjectNode().put("apiVersion", apiVersion).put("kind", kind);
      ObjectNode meta = obj.putObject("metadata").put("name", name).put("uid", UUID.randomUUID().toString())
         .put("creationTimestamp", now());
      if (namespace != null) {
         meta.put("namespace", namespace);
      }
      return obj;
   }

   private static JsonNode body(HttpExchange ex) throws IOException {
      JsonNode body = Http.JSON.readTree(Http.body(ex));
      if (body == null || !(body.isObject() || body.isArray())) {
         throw new KubeError(400, "BadRequest", "the body of the request is not a JSON object");
      }
      return body;
   }

   private static ObjectNode status(int code, String reason, String message) {
      ObjectNode status = Http.JSON.createObjectNode().put("kind", "Status").put("apiVersion", "v1");
      status.putObject("metadata");
      status.put("status", reason == null ? "Success" : "Failure").put("code", code);
      if (reason != null) {
         status.put("reason", reason).put("message", message);
      }
      return status;
   }

   private static ObjectNode version() {
      return Http.JSON.createObjectNode().put("major", "1").put("minor", "27").put("gitVersion", "v1.27.3")
         .put("gitCommit", "").put("gitTreeState", "clean").put("buildDate", "2023-06-14T09:47:40Z")
         .put("goVersion", "go1.20.5").put("compiler", "gc").put("platform", "linux/amd64");
   }

   private static String now() {
      return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
   }
}
