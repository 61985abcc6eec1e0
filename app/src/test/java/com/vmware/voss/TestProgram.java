package com.vmware.voss;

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
   private static ConfigurableApplicationContext context;

   private TestProgram() {
   }

   public static synchronized ConfigurableApplicationContext context() {
      if (context == null) {
         context = SpringApplication.run(Application.class, OseConf.getInstance().toSpringArgs(new String[] {
               "--oss.conf.path=../conf/voss-example.conf",
               "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/voss_test",
               "--server.port=0" }));
         Runtime.getRuntime().addShutdownHook(new Thread(context::close));
      }
      return context;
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
}
