/*
 * Reads the buckets and objects that the Cloudian Admin API stand-in (CloudianAdmin) counts from
 * the S3 front (S3Front) on http://127.0.0.1:9090, which hands them on to S3Mock and accepts any
 * credentials: plain unsigned GETs of ListBuckets and ListObjectsV2; each bucket's owner is the one
 * the front recorded.
 */
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

final class CloudianS3 {

   static final String ENDPOINT = "http://127.0.0.1:9090";

   /** Counts are reused for this long, since one usage call asks for several of them. */
   private static final long CACHE_MILLIS = 2000;

   private static final HttpClient CLIENT = HttpClient.newBuilder()
         .connectTimeout(Duration.ofSeconds(5)).build();

   /** A bucket as the admin API lists it, with its owner's canonical id (null if none is recorded). */
   record Bucket(String name, long createTime, String region, long objects, long bytes, String owner) {
   }

   /** S3 could not be read. */
   static final class Unreachable extends IOException {
      Unreachable(String message, Throwable cause) {
         super(message, cause);
      }
   }

   private static List<Bucket> cached;
   private static long cachedAt;

   private CloudianS3() {
   }

   /** Every S3Mock bucket with its object count and byte count. */
   static synchronized List<Bucket> buckets() throws IOException {
      long now = System.currentTimeMillis();
      if (cached != null && now - cachedAt < CACHE_MILLIS) {
         return cached;
      }
      List<Bucket> buckets = new ArrayList<>();
      Document list = get("/");
      NodeList entries = list.getElementsByTagName("Bucket");
      for (int i = 0; i < entries.getLength(); i++) {
         Element bucket = (Element) entries.item(i);
         String name = text(bucket, "Name");
         String created = text(bucket, "CreationDate");
         long createTime = created == null ? 0L : Instant.parse(created).toEpochMilli();
         long[] totals = totals(name);
         // The stand-in has one region, so every bucket is in it.
         buckets.add(new Bucket(name, createTime, CloudianState.REGION, totals[0], totals[1],
               S3Front.bucketOwner(name)));
      }
      cached = buckets;
      cachedAt = now;
      return buckets;
   }

   /** The buckets whose recorded owner is one of these canonical ids. */
   static List<Bucket> ownedBy(Collection<String> owners) throws IOException {
      return buckets().stream().filter(b -> owners.contains(b.owner())).toList();
   }

   /** Object count and byte count of a bucket, over every page of ListObjectsV2. */
   private static long[] totals(String bucket) throws IOException {
      long objects = 0;
      long bytes = 0;
      String token = null;
      do {
         String path = "/" + enc(bucket) + "?list-type=2&max-keys=1000"
               + (token == null ? "" : "&continuation-token=" + enc(token));
         Document page = get(path);
         NodeList contents = page.getElementsByTagName("Contents");
         for (int i = 0; i < contents.getLength(); i++) {
            objects++;
            String size = text((Element) contents.item(i), "Size");
            bytes += size == null ? 0L : Long.parseLong(size.trim());
         }
         boolean truncated = "true".equals(text(page.getDocumentElement(), "IsTruncated"));
         token = truncated ? text(page.getDocumentElement(), "NextContinuationToken") : null;
      } while (token != null);
      return new long[] {objects, bytes};
   }

   private static Document get(String path) throws IOException {
      HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT + path))
            .timeout(Duration.ofSeconds(30)).GET().build();
      try {
         HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
         if (response.statusCode() != 200) {
            throw new Unreachable("S3 GET " + path + " answered " + response.statusCode(), null);
         }
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(false);
         return factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body()));
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new Unreachable("interrupted", e);
      } catch (Exception e) {
         throw e instanceof Unreachable ? (Unreachable) e : new Unreachable("S3 GET " + path + ": " + e, e);
      }
   }

   /** Text of the first direct child element of that name. */
   private static String text(Element parent, String tag) {
      for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
            return n.getTextContent();
         }
      }
      return null;
   }

   private static String enc(String s) {
      return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
   }
}
