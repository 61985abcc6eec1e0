/*
 * Maps platform usernames to names each storage backend accepts, and back again. Cloudian names
 * use a per-byte underscore code, ECS names use Base32 and Amazon names use Base64; ECS and Amazon
 * encode only when the name fails that backend's pattern. Cloudian and ECS encoding add the
 * "vcd.." prefix to reserved names. Every decoder first strips that prefix through
 * escapeReverseChars, unless the name starts with "vcd..system_". ECS encoding and decoding both
 * branch on EcsCommonUtil.isIamUserStrategy(), so a name must be decoded under the strategy it was
 * encoded with.
 */
package com.vmware.voss.util;

import com.amazonaws.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringEscapeUtils;

public enum  PlatformIdConverter {
   INSTANCE;
   /**
    * Object-user names that match this pattern in full pass through ecsEncode with only
    * lowercasing; any other name is Base32-encoded.
    */
   public static final String REG_OBJECT_USER_VALID_CHARS = "^[a-zA-Z0-9!$&'()*+,-./;=?_~]+$";
   private static final String UNDER_SCORE = "_";

   /**
    * Tested one byte at a time in cloudianEncode; a byte outside it becomes "_<value>_", so "_"
    * itself stays literal.
    */
   private static final Pattern CLOUDIAN_VALID_CHARS = Pattern.compile("^[a-zA-Z0-9\\-_.]+$");
   private static final Pattern ECS_OBJECT_USER_VALID_CHARS = Pattern.compile(REG_OBJECT_USER_VALID_CHARS);
   private static final Pattern ECS_IAM_USER_VALID_CHARS = Pattern.compile("^[\\w+=,.@-]+$");
   private static final Pattern AMZ_VALID_CHARS = Pattern.compile("^[0-9a-zA-Z_+=,.@-]+$");
   /**
    * Matches one "_<decimal>_" token as written by encode(byte), e.g. "_32_" for a space. After
    * escapeJava only printable ASCII (32 to 127) is left, and only the bytes CLOUDIAN_VALID_CHARS
    * rejects are encoded; any other "_<digits>_", such as the "_12_" of "a_12_b", is part of the name.
    */
   private static final Pattern ENCODED_PATTERN = Pattern.compile("_(3[2-9]|4[0-47]|5[89]|6[0-4]|9[1-46]|12[3-7])_");
   /**
    * Checked against the finished encoding; a match gets PREFIX, so "admin" becomes "vcd..admin".
    */
   private static final List<String> CLOUDIAN_RESERVED_NAMES = Arrays.asList("anonymous", "public", "null", "none",
                                                                             "admin", "0");
   /**
    * Checked after lowercasing, so "NULL" also ends up as "vcd..null".
    */
   private static final List<String> ECS_RESERVED_NAMES = Arrays.asList("anonymous", "null");

   private static final String PREFIX = "vcd..";
   /**
    * Names starting with this keep their "vcd.." part in escapeReverseChars.
    */
   private static final String POSE_AS_PREFIX = PREFIX + "system_";
   private static final String ECS_OBJECT_USER_BASE32_ENCODE_PREFIX = "*";
   private static final String ECS_IAM_USER_BASE32_ENCODE_PREFIX = ".";
   private static final String AMZ_BASE64_ENCODE_PREFIX = ".";
   public static final int ECS_IAM_USERNAME_LIMIT = 64;



   public String cloudianEncode(String username) {
      if (username == null) {
         return null;
      }
      // escapeJava turns characters outside printable ASCII into backslash escapes, so each byte
      // below is one character and can be tested alone; cloudianDecode undoes this with
      // unescapeJava as its last step.
      username = StringEscapeUtils.escapeJava(username);
      StringBuilder builder = new StringBuilder();
      byte[] bytes = username.getBytes(StandardCharsets.UTF_8);
      for (byte b : bytes) {
         String s = new String(new byte[]{b});
         // Example: "a b" yields "a", then the space byte as "_32_", then "b", giving "a_32_b".
         if (CLOUDIAN_VALID_CHARS.matcher(s).find()) {
            builder.append(s);
         } else {
            builder.append(encode(b));
         }
      }
      String encoded = builder.toString();
      return CLOUDIAN_RESERVED_NAMES.contains(encoded) ? PREFIX + encoded : encoded;
   }

   public String ecsEncode(String username) {
      if (username == null) {
         return null;
      }
      // The IAM and object-user branches use different patterns and prefixes, so ecsDecode must
      // run under the same strategy to undo the result.
      if (EcsCommonUtil.isIamUserStrategy()) {
         if (!ECS_IAM_USER_VALID_CHARS.matcher(username).find()) {
            username = ECS_IAM_USER_BASE32_ENCODE_PREFIX + new String(new Base32().encode(username.getBytes(
                  StandardCharsets.UTF_8)));
         }
      } else {
         if (username.contains("@")) {
            username = IdUtils.userNameSubByAt(username);
         }
         if (!ECS_OBJECT_USER_VALID_CHARS.matcher(username).find()) {
            username = ECS_OBJECT_USER_BASE32_ENCODE_PREFIX + new String(
                  new Base32().encode(username.getBytes(StandardCharsets.UTF_8)));
         }
      }
      // Lowercasing also covers the Base32 text, whose letters come out uppercase; ecsDecode
      // uppercases it again before decoding.
      username = username.toLowerCase();
      return ECS_RESERVED_NAMES.contains(username) ? PREFIX + username : username;
   }

   public String amazonEncode(String username) {
      if (username == null) {
         return null;
      }
      if (AMZ_VALID_CHARS.matcher(username).find()) {
         return username;
      } else {
         // The leading "." tells amazonDecode the rest is Base64; names that already match
         // AMZ_VALID_CHARS are returned without it.
         username = AMZ_BASE64_ENCODE_PREFIX + new String(Base64.encode(username.getBytes(StandardCharsets.UTF_8)));
         //AWS iam user not support '/' character, so use the '-' instead of '/'
         username = username.replace("/", "-");
         return username;
      }
   }

   public String cloudianDecode(String encodedUsername) {
      if (encodedUsername == null) {
         return null;
      }
      encodedUsername = escapeReverseChars(encodedUsername);
      int pos = 0;
      // raw is sized to the string length, and pos counts the bytes written; copyOf trims the
      // array to pos at the end.
      byte[] raw = new byte[encodedUsername.length()];
      while (encodedUsername != null && !encodedUsername.isEmpty()) {
         Matcher m = ENCODED_PATTERN.matcher(encodedUsername);
         // Each pass copies the text before the first token, appends the token's byte and
         // continues on the rest. With no token left, the remainder is copied and setting the
         // string to null ends the loop.
         if (m.find()) {
            String g = m.group();
            int start = encodedUsername.indexOf(g);
            byte[] preSeg = encodedUsername.substring(0, start).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(preSeg, 0, raw, pos, preSeg.length);
            pos += preSeg.length;
            // Parses the value back to the original byte, e.g. "_32_" gives a space.
            raw[pos++] = (byte) Integer.parseInt(g.replace(UNDER_SCORE, ""));
            encodedUsername = encodedUsername.substring(start + g.length());
         } else {
            byte[] seg = encodedUsername.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(seg, 0, raw, pos, seg.length);
            pos += seg.length;
            encodedUsername = null;
         }
      }
      String name = new String(Arrays.copyOf(raw, pos), StandardCharsets.UTF_8);
      // Restores characters that escapeJava in cloudianEncode wrote as backslash escapes.
      return StringEscapeUtils.unescapeJava(name);
   }

   public String ecsDecode(String encodedUsername) {
      if (encodedUsername == null) {
         return null;
      }
      encodedUsername = escapeReverseChars(encodedUsername);
      if (EcsCommonUtil.isIamUserStrategy()) {
         if (encodedUsername.startsWith(ECS_IAM_USER_BASE32_ENCODE_PREFIX)) {
            // Strips the mark and uppercases the rest, reversing the lowercasing in ecsEncode,
            // before Base32 decoding.
            String name = encodedUsername.substring(ECS_IAM_USER_BASE32_ENCODE_PREFIX.length()).toUpperCase();
            return new String(new Base32().decode(name), StandardCharsets.UTF_8);
         }
      } else {
         if (encodedUsername.startsWith(ECS_OBJECT_USER_BASE32_ENCODE_PREFIX)) {
            String name = encodedUsername.substring(ECS_OBJECT_USER_BASE32_ENCODE_PREFIX.length()).toUpperCase();
            return new String(new Base32().decode(name), StandardCharsets.UTF_8);
         }
      }
      // A name without the mark for the active strategy comes back as it is, after any "vcd.."
      // removal.
      return encodedUsername;
   }

   public String amazonDecode(String encodedUsername) {
      if (encodedUsername == null) {
         return null;
      }
      encodedUsername = escapeReverseChars(encodedUsername);
      if (!encodedUsername.startsWith(AMZ_BASE64_ENCODE_PREFIX)) {
         return encodedUsername;
      }
      // Drops the "." mark and turns "-" back into "/", reversing amazonEncode.
      encodedUsername = encodedUsername.substring(1).replace("-", "/");
      return new String(Base64.decode(encodedUsername.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
   }

   private String escapeReverseChars(String encodedUsername) {
      // Example: "vcd..system_x" is returned whole, while "vcd..admin" becomes "admin".
      if (encodedUsername.startsWith(POSE_AS_PREFIX)) {
         return encodedUsername;
      }
      if (encodedUsername.startsWith(PREFIX)) {
         encodedUsername = encodedUsername.substring(PREFIX.length());
      }
      return encodedUsername;
   }

   private static String encode(byte s) {
      // cloudianDecode finds these tokens with ENCODED_PATTERN and parses the digits between the
      // underscores back into the byte.
      return UNDER_SCORE + s + UNDER_SCORE;
   }

}
