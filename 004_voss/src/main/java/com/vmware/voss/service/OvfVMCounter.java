/*
 * Walks a tar stream to the first entry whose name ends in the OVF extension, scans up to about 1
 * MiB of its text for VirtualSystem id attributes, and rewinds the stream so the caller can read
 * it again from the start. getVmNames drives the tar walk and the mark/reset, while parseVmNames
 * pulls the ids out with a regex.
 */
package com.vmware.voss.service;

import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.CatalogFileType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

public class OvfVMCounter {

   private static final int DEFAULT_BYTE_ARRAY_SIZE = 1024 * 1024;

   /**
    * Matches one VirtualSystem start tag within a single line, since . does not cross line breaks;
    * the greedy .+ backtracks to the last quote-and-> pair on that line.
    */
   private static Pattern vmSystemPattern = Pattern.compile("<ovf:VirtualSystem ovf:id=\".+\">");

   private static final char FLAG = '"';

   private OvfVMCounter() {}

   public static String[] getVmNames(BufferedInputStream is, int limit) {
      try {
         String ovfXml = null;
         // Marks the start so reset can rewind; if more than limit bytes are read past the mark,
         // BufferedInputStream's reset throws IOException, which surfaces as a
         // BadRequestException.
         is.mark(limit);
         TarArchiveInputStream tarInput = new TarArchiveInputStream(is);
         TarArchiveEntry entry = tarInput.getNextTarEntry();
         while (entry != null) {
            if (entry.getName().endsWith(CatalogFileType.OVF.ext())) {
               ByteArrayOutputStream bos = new ByteArrayOutputStream(DEFAULT_BYTE_ARRAY_SIZE);
               // Caps the copy one byte below the 1 MiB buffer: a 5,000-byte entry reads 5,000
               // bytes, and a 3 MiB entry reads 1,048,575.
               long readLimit = Math.min(entry.getSize(), DEFAULT_BYTE_ARRAY_SIZE -1);
               IOUtils.copyLarge(is, bos, 0L, readLimit);
               ovfXml = new String(bos.toByteArray(), StandardCharsets.UTF_8);
               is.reset();
               return parseVmNames(ovfXml);
            }
            entry = tarInput.getNextTarEntry();
         }
         is.reset();
      } catch (IOException e) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_PARSE_OVF");
      }
      // Reached when no entry name ends in the OVF extension.
      return new String[0];
   }

   private static String[] parseVmNames(String ovfXml) {
      List<String> vms = new ArrayList<>();
      Matcher m = vmSystemPattern.matcher(ovfXml);
      while (m.find()) {
         String vmLine = m.group();
         // Keeps the quote marks: for <ovf:VirtualSystem ovf:id="vm1"> the substring from the
         // first to the last quote inclusive is "vm1" with its quotes.
         int start = vmLine.indexOf(FLAG);
         int end = vmLine.lastIndexOf(FLAG);
         vms.add(vmLine.substring(start, end + 1));
      }
      return vms.toArray(new String[0]);
   }
}
