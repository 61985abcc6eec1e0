package com.vmware.voss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.voss.env.OseConf;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The program as Application.main joins it (the example config through OseConf, then Spring),
 * against the test database; started once for all the tests of a run.
 */
public final class TestProgram {
   private static final HttpClient HTTP = HttpClient.newHttpClient();
   private static ConfigurableApplicationContext context;

   private TestProgram() {
   }

   public static synchronized ConfigurableApplicationContext context() {
      if (context == null) {
         context = start();
      }
      return context;
   }

   /**
    * Another instance of the program in this JVM: the example config, the test database (system
    * property voss.test.db, default voss_test), a free port, then the given arguments, which win.
    */
   public static ConfigurableApplicationContext start(String... args) {
      String[] all = new String[args.length + 3];
      all[0] = "--oss.conf.path=../conf/voss-example.conf";
      all[1] = "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("voss.test.db", "voss_test");
      all[2] = "--server.port=0";
      System.arraycopy(args, 0, all, 3, args.length);
      ConfigurableApplicationContext started = SpringApplication.run(Application.class, OseConf.getInstance().toSpringArgs(all));
      Runtime.getRuntime().addShutdownHook(new Thread(started::close));
      return started;
   }

   public static <T> T bean(Class<T> type) {
      return context().getBean(type);
   }

   public static int port() {
      return ((WebServerApplicationContext) context()).getWebServer().getPort();
   }

   /** A session token of the VCD stand-in: credentials user@org:password, session "" or "/provider". */
   public static String vcdToken(String credentials, String session) throws Exception {
      String vcd = context().getEnvironment().getProperty("oss.vcd-endpoint.url");
      HttpResponse<String> response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(vcd + "/cloudapi/1.0.0/sessions" + session))
                  .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        credentials.getBytes(StandardCharsets.UTF_8)))
                  .header("Accept", "application/json;version=37.2")
                  .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() != 200) {
         throw new IllegalStateException("VCD sign-in failed: " + response.body());
      }
      return response.headers().firstValue("X-VMWARE-VCLOUD-ACCESS-TOKEN").orElseThrow();
   }

   /**
    * A request to the program on the port with a VCD token: a body in braces goes as JSON, another
    * as text; the answer's status is checked unless status is null.
    */
   public static HttpResponse<String> send(int port, String method, String path, String token, String body,
         Integer status) throws Exception {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("Authorization", "Bearer " + token)
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
      if (body != null) {
         request.header("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
      }
      HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
      if (status != null) {
         assertEquals(status.intValue(), response.statusCode(), method + " " + path + ": " + response.body());
      }
      return response;
   }
}
