/* Builds the OVA (a ustar archive) that the VCD API stand-in (VcdApi) serves as a vApp download. */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes each entry as a ustar plain file with mode 0644, owner and group 0 and one shared
 * modification time; names over 100 bytes are cut, and the ustar prefix field stays empty.
 */
final class VcdTar {
   private VcdTar() {
   }

   /** The entries in the map's order, each a plain file. */
   static byte[] ova(Map<String, byte[]> entries) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      long now = System.currentTimeMillis() / 1000;
      for (Map.Entry<String, byte[]> e : entries.entrySet()) {
         byte[] header = new byte[512];
         put(header, 0, 100, e.getKey());
         put(header, 100, 8, octal(0644, 7));
         put(header, 108, 8, octal(0, 7));
         put(header, 116, 8, octal(0, 7));
         put(header, 124, 12, octal(e.getValue().length, 11));
         put(header, 136, 12, octal(now, 11));
         for (int i = 148; i < 156; i++) {
            header[i] = ' ';
         }
         header[156] = '0';
         put(header, 257, 6, "ustar");
         put(header, 263, 2, "00");
         long sum = 0;
         for (byte b : header) {
            sum += b & 0xff;
         }
         put(header, 148, 8, octal(sum, 6) + "\0 ");
         out.writeBytes(header);
         out.writeBytes(e.getValue());
         int pad = (512 - e.getValue().length % 512) % 512;
         out.writeBytes(new byte[pad]);
      }
      out.writeBytes(new byte[1024]);
      return out.toByteArray();
   }

   private static String octal(long value, int digits) {
      StringBuilder s = new StringBuilder(Long.toOctalString(value));
      while (s.length() < digits) {
         s.insert(0, '0');
      }
      return s.toString();
   }

   private static void put(byte[] header, int offset, int length, String value) {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      System.arraycopy(bytes, 0, header, offset, Math.min(bytes.length, length));
   }
}
