/*
 * Plain stand-in for the telemetry collector the program sends its usage records to
 * (oss.sc.endpoint): POST /sc/api/collectors/{collector}/instances/{instance}/batch with a JSON
 * body answers 201 and keeps the record in memory; a GET lists every record received, in order,
 * as JSON objects {collector, instance, body}. It is not the real service.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TelemetryCollector implements HttpHandler {

   private static final Pattern BATCH = Pattern.compile("/sc/api/collectors/([^/]+)/instances/([^/]+)/batch");

   private final List<Map<String, Object>> received = new ArrayList<>();

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      Matcher m = BATCH.matcher(exchange.getRequestURI().getPath());
      if ("GET".equals(exchange.getRequestMethod())) {
         synchronized (received) {
            Http.json(exchange, 200, new ArrayList<>(received));
         }
      } else if ("POST".equals(exchange.getRequestMethod()) && m.matches()) {
         Map<String, Object> record = new LinkedHashMap<>();
         record.put("collector", m.group(1));
         record.put("instance", m.group(2));
         record.put("body", Http.JSON.readValue(Http.body(exchange), JsonNode.class));
         synchronized (received) {
            received.add(record);
         }
         Http.send(exchange, 201, null, null);
      } else {
         Http.send(exchange, 404, null, null);
      }
   }
}
