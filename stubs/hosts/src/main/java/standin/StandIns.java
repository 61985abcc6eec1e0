/*
 * Starts the plain stand-ins of stubs/hosts, each on its own port of 127.0.0.1. They stand in for
 * hosts that cannot be had on this machine; none of them is the real service.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandIns {

   private StandIns() {
   }

   /** The stand-ins by port. */
   static Map<Integer, HttpHandler> all() {
      Map<Integer, HttpHandler> hosts = new LinkedHashMap<>();
      hosts.put(9090, new S3Front());
      hosts.put(9101, new VcdApi("vcd-seed.json"));
      hosts.put(9102, new CloudianAdmin());
      hosts.put(9103, new CloudianIam());
      hosts.put(9104, new EcsMgmt());
      hosts.put(9105, new AwsAccounts());
      hosts.put(9106, new Osis());
      hosts.put(9107, new KubeApi());
      hosts.put(9108, new TelemetryCollector());
      return hosts;
   }

   public static void main(String[] args) throws IOException {
      for (Map.Entry<Integer, HttpHandler> host : all().entrySet()) {
         HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", host.getKey()), 0);
         server.createContext("/", host.getValue());
         server.setExecutor(Executors.newCachedThreadPool());
         server.start();
         System.out.println(host.getValue().getClass().getSimpleName() + " on 127.0.0.1:" + host.getKey());
      }
   }
}
