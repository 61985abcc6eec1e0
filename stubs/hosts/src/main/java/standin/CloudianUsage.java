/*
 * Usage records and bills of the plain stand-in for the Cloudian HyperStore Admin REST API
 * (CloudianAdmin): GET /usage and GET|POST /billing. Storage usage (SB bytes, SO objects) is
 * sampled from S3Mock each time a group's usage or counts are asked for, and the samples are
 * kept in memory; request and transfer usage (HG, HP, HD, BI, BO) is never seen by the stand-in.
 */
package standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CloudianUsage {

   /** Two samples of one usage id closer than this are merged into the later one. */
   private static final long SAMPLE_MILLIS = 60_000L;
   private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
   private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
   private static final double GIGABYTE = 1024d * 1024 * 1024;

   private CloudianUsage() {
   }

   /** Current storage of a group ("*" user) or user, recorded as a usage sample. */
   static CloudianState.Sample sample(CloudianState state, String groupId, String userId) throws IOException {
      long objects = 0;
      long bytes = 0;
      for (CloudianS3.Bucket b : state.ownedBuckets(CloudianS3.buckets(), groupId, userId)) {
         objects += b.objects();
         bytes += b.bytes();
      }
      CloudianState.Sample s = new CloudianState.Sample(System.currentTimeMillis(), objects, bytes);
      String key = CloudianState.account(groupId, userId == null || userId.isEmpty() ? "*" : userId);
      synchronized (state) {
         List<CloudianState.Sample> list = state.samples.computeIfAbsent(key, k -> new ArrayList<>());
         if (!list.isEmpty() && s.time() - list.get(list.size() - 1).time() < SAMPLE_MILLIS) {
            list.remove(list.size() - 1);
         }
         list.add(s);
      }
      return s;
   }

   /**
    * GET /usage: id is "groupId|userId" or "groupId|*" (or canonicalUserId names the user),
    * operation SB or SO, startTime and endTime as yyyyMMddHHmm (local time), granularity raw,
    * hour, day or month. Returns at most pageSize + 1 records from the offset timestamp on, so
    * that the caller sees whether there are more.
    */
   static Object usage(CloudianState state, Map<String, String> q) throws BadRequest {
      String id = q.get("id");
      if (isBlank(id) && !isBlank(q.get("canonicalUserId"))) {
         synchronized (state) {
            ObjectNode u = state.userByCanonicalId(q.get("canonicalUserId"));
            if (u == null) {
               return null;
            }
            id = CloudianState.account(u.path("groupId").asText(), u.path("userId").asText());
         }
      }
      if (isBlank(id) || !id.contains("|")) {
         throw new BadRequest("id must be groupId|userId");
      }
      String operation = q.get("operation");
      if (isBlank(operation)) {
         throw new BadRequest("operation is required");
      }
      long start = minute(q.get("startTime"));
      long end = minute(q.get("endTime"));
      String granularity = isBlank(q.get("granularity")) ? "raw" : q.get("granularity").toLowerCase();
      if (!List.of("raw", "hour", "day", "month").contains(granularity)) {
         throw new BadRequest("granularity must be raw, hour, day or month");
      }
      boolean reversed = Boolean.parseBoolean(q.get("reversed"));
      int pageSize = isBlank(q.get("pageSize")) ? 100 : Integer.parseInt(q.get("pageSize"));
      String region = q.get("region");
      if (!isBlank(region) && !"ALL".equalsIgnoreCase(region) && !CloudianState.REGION.equals(region)) {
         return null;
      }
      String groupId = id.substring(0, id.indexOf('|'));
      String userId = id.substring(id.indexOf('|') + 1);
      if (!"SB".equalsIgnoreCase(operation) && !"SO".equalsIgnoreCase(operation)) {
         // no request or transfer usage passes through the stand-in
         return null;
      }
      try {
         sample(state, groupId, userId);
      } catch (IOException e) {
         // S3 is not reachable: the samples taken so far still answer
      }
      boolean bytes = "SB".equalsIgnoreCase(operation);
      List<CloudianState.Sample> window = new ArrayList<>();
      synchronized (state) {
         for (CloudianState.Sample s : state.samples.getOrDefault(CloudianState.account(groupId, userId), List.of())) {
            if (s.time() >= start && s.time() < end) {
               window.add(s);
            }
         }
      }
      // period start -> values in it
      Map<Long, List<Long>> periods = new TreeMap<>();
      for (CloudianState.Sample s : window) {
         long period = "raw".equals(granularity) ? s.time() : periodStart(s.time(), granularity);
         periods.computeIfAbsent(period, p -> new ArrayList<>()).add(bytes ? s.bytes() : s.objects());
      }
      List<ObjectNode> records = new ArrayList<>();
      for (Map.Entry<Long, List<Long>> p : periods.entrySet()) {
         long sum = 0;
         long max = 0;
         for (long v : p.getValue()) {
            sum += v;
            max = Math.max(max, v);
         }
         int count = p.getValue().size();
         ObjectNode r = Http.JSON.createObjectNode();
         r.put("groupId", groupId);
         r.put("userId", userId);
         r.put("region", CloudianState.REGION);
         r.put("operation", operation.toUpperCase());
         r.put("timestamp", String.valueOf(p.getKey()));
         r.put("value", String.valueOf(sum));
         r.put("count", String.valueOf(count));
         r.put("averageValue", String.valueOf(Math.round((double) sum / count)));
         r.put("maxValue", String.valueOf(max));
         records.add(r);
      }
      Comparator<ObjectNode> byTime = Comparator.comparingLong(r -> Long.parseLong(r.path("timestamp").asText()));
      records.sort(reversed ? byTime.reversed() : byTime);
      String marker = q.get("offset");
      ArrayNode page = Http.JSON.createArrayNode();
      for (ObjectNode r : records) {
         long ts = Long.parseLong(r.path("timestamp").asText());
         if (!isBlank(marker) && (reversed ? ts > Long.parseLong(marker) : ts < Long.parseLong(marker))) {
            continue;
         }
         if (page.size() > pageSize) {
            break;
         }
         page.add(r);
      }
      return page.isEmpty() ? null : page;
   }

   /**
    * POST /billing: makes the bill of a group (or one user of it) for billingPeriod (yyyyMM) from
    * the storage samples of that month. No rating plan is set up, so every price is 0.
    */
   static ObjectNode makeBill(CloudianState state, String groupId, String userId, String canonicalUserId,
         String period) throws BadRequest {
      YearMonth month;
      try {
         month = YearMonth.parse(period, MONTH);
      } catch (DateTimeParseException | NullPointerException e) {
         throw new BadRequest("billingPeriod must be yyyyMM");
      }
      ZoneId zone = ZoneId.systemDefault();
      long start = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
      long end = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli();
      String user = isBlank(userId) ? "*" : userId;
      long now = System.currentTimeMillis();
      if (now >= start && now < end) {
         try {
            sample(state, groupId, user);
         } catch (IOException e) {
            // S3 is not reachable: bill from the samples taken so far
         }
      }
      double byteSum = 0;
      int n = 0;
      synchronized (state) {
         for (CloudianState.Sample s : state.samples.getOrDefault(CloudianState.account(groupId, user), List.of())) {
            if (s.time() >= start && s.time() < end) {
               byteSum += s.bytes();
               n++;
            }
         }
      }
      ObjectNode items = Http.JSON.createObjectNode();
      items.set("SB", item("SB", n == 0 ? 0d : byteSum / n / GIGABYTE));
      for (String type : List.of("HG", "HP", "HD", "BI", "BO")) {
         items.set(type, item(type, 0d));
      }
      ObjectNode bill = Http.JSON.createObjectNode();
      bill.put("billId", CloudianState.randomHex(16));
      bill.put("groupId", groupId);
      bill.put("userId", userId);
      bill.put("canonicalUserId", canonicalUserId);
      bill.put("currency", "USD");
      bill.put("startCal", String.valueOf(start));
      bill.put("endCal", String.valueOf(end));
      bill.put("notes", "");
      bill.put("total", 0d);
      bill.put("whitelistTotal", 0d);
      ObjectNode regionBill = bill.putArray("regionBills").addObject();
      regionBill.put("currency", "USD");
      regionBill.put("region", CloudianState.REGION);
      regionBill.put("total", 0d);
      regionBill.put("whitelistTotal", 0d);
      regionBill.set("items", items);
      regionBill.putObject("whitelistItems");
      return bill;
   }

   private static ObjectNode item(String type, double quantity) {
      ObjectNode item = Http.JSON.createObjectNode();
      item.put("item", type);
      item.put("quantity", quantity);
      item.put("rules", "");
      item.put("subtotal", 0d);
      return item;
   }

   private static long periodStart(long time, String granularity) {
      ZonedDateTime t = java.time.Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault());
      switch (granularity) {
         case "hour":
            t = t.truncatedTo(ChronoUnit.HOURS);
            break;
         case "day":
            t = t.truncatedTo(ChronoUnit.DAYS);
            break;
         default:
            t = t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
            break;
      }
      return t.toInstant().toEpochMilli();
   }

   private static long minute(String value) throws BadRequest {
      try {
         return LocalDateTime.parse(value, MINUTE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
      } catch (DateTimeParseException | NullPointerException e) {
         throw new BadRequest("startTime and endTime must be yyyyMMddHHmm");
      }
   }

   static boolean isBlank(String s) {
      return s == null || s.trim().isEmpty();
   }

   /** A request the stand-in refuses with 400. */
   static final class BadRequest extends Exception {
      BadRequest(String message) {
         super(message);
      }
   }
}
