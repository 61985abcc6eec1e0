/* Filtering (FIQL subset: ==, !=, '*' wildcards, ';' and, ',' or), sorting and paging of records for the
   VCD API stand-in (VcdApi). */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class VcdQuery {
   static final int DEFAULT_PAGE_SIZE = 25;
   static final int MAX_PAGE_SIZE = 128;

   /** Thrown for a bad page or filter; answered with 400. */
   static final class BadQuery extends RuntimeException {
      BadQuery(String message) {
         super(message);
      }
   }

   final int page;
   final int pageSize;
   final int total;
   final List<Map<String, Object>> records;

   private VcdQuery(int page, int pageSize, int total, List<Map<String, Object>> records) {
      this.page = page;
      this.pageSize = pageSize;
      this.total = total;
      this.records = records;
   }

   int pageCount() {
      return total == 0 ? 0 : (total - 1) / pageSize + 1;
   }

   /** Applies filter, sortAsc/sortDesc, page and pageSize of the request parameters. */
   static VcdQuery run(List<Map<String, Object>> all, Map<String, String> params) {
      String filter = params.get("filter");
      if (filter != null && "true".equalsIgnoreCase(params.get("filterEncoded"))) {
         try {
            filter = URLDecoder.decode(filter.replace("+", "%2B"), StandardCharsets.UTF_8);
         } catch (IllegalArgumentException e) {
            // keep the filter as sent
         }
      }
      List<Map<String, Object>> list = new ArrayList<>();
      for (Map<String, Object> r : all) {
         if (matches(r, filter)) {
            list.add(r);
         }
      }
      String asc = params.get("sortAsc");
      String desc = params.get("sortDesc");
      if (asc != null || desc != null) {
         String key = asc != null ? asc : desc;
         Comparator<Map<String, Object>> c = Comparator.comparing(r -> String.valueOf(value(r, key)),
               String.CASE_INSENSITIVE_ORDER);
         list.sort(asc != null ? c : c.reversed());
      }
      int page = parse(params.get("page"), 1);
      int pageSize = Math.min(parse(params.get("pageSize"), DEFAULT_PAGE_SIZE), MAX_PAGE_SIZE);
      if (page < 1 || pageSize < 1) {
         throw new BadQuery("Bad page or pageSize: " + page + ", " + pageSize);
      }
      int from = (page - 1) * pageSize;
      if (page > 1 && from >= list.size()) {
         throw new BadQuery("The requested page " + page + " is out of range.");
      }
      List<Map<String, Object>> slice = list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size()));
      return new VcdQuery(page, pageSize, list.size(), new ArrayList<>(slice));
   }

   private static int parse(String s, int fallback) {
      try {
         return s == null || s.isEmpty() ? fallback : Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
         throw new BadQuery("Not a number: " + s);
      }
   }

   static boolean matches(Map<String, Object> record, String filter) {
      if (filter == null || filter.isBlank()) {
         return true;
      }
      String f = filter.trim();
      if (f.startsWith("(") && f.endsWith(")")) {
         f = f.substring(1, f.length() - 1);
      }
      for (String or : f.split(",")) {
         boolean all = true;
         for (String and : or.split(";")) {
            if (!term(record, and.trim())) {
               all = false;
               break;
            }
         }
         if (all) {
            return true;
         }
      }
      return false;
   }

   private static boolean term(Map<String, Object> record, String term) {
      if (term.isEmpty()) {
         return true;
      }
      boolean negate = false;
      int op = term.indexOf("==");
      if (op < 0) {
         op = term.indexOf("!=");
         negate = true;
      }
      if (op < 0) {
         throw new BadQuery("Unsupported filter term: " + term);
      }
      String key = term.substring(0, op).trim();
      String expected = term.substring(op + 2).trim();
      Object actual = value(record, key);
      boolean eq;
      if (actual == null) {
         eq = expected.isEmpty() || "null".equalsIgnoreCase(expected);
      } else if (key.equals("id") || key.endsWith(".id") || key.endsWith("Id")) {
         eq = like(VcdStore.bare(String.valueOf(actual)), VcdStore.bare(expected))
               || like(String.valueOf(actual), expected);
      } else {
         eq = like(String.valueOf(actual), expected);
      }
      return negate != eq;
   }

   private static boolean like(String actual, String pattern) {
      if (!pattern.contains("*")) {
         return actual.equalsIgnoreCase(pattern);
      }
      String regex = List.of(pattern.split("\\*", -1)).stream().map(Pattern::quote).collect(Collectors.joining(".*"));
      return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(actual).matches();
   }

   /** A dotted key reaches into nested maps: "org.id". */
   @SuppressWarnings("unchecked")
   static Object value(Map<String, Object> record, String key) {
      Object current = record;
      for (String part : key.split("\\.")) {
         if (!(current instanceof Map)) {
            return null;
         }
         current = ((Map<String, Object>) current).get(part);
      }
      return current;
   }
}
