package com.vmware.voss.model.s3.auth;

import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.s3.auth.exception.ChunkException;
import com.vmware.voss.security.ChunkedUploadRequestSigner;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes a chunked upload stream. Each chunk starts with a header line of the form
 * <code>size-in-hex;name=signature</code> followed by CRLF, the chunk data and another CRLF.<br/>
 * A chunk of size 0 terminates the stream. When a signer is supplied, the signature of
 * every chunk is verified against the previously verified one.
 */
public class ChunkedUploadInputStream extends FilterInputStream {
   private static final Logger logger = LoggerFactory.getLogger(ChunkedUploadInputStream.class);

   /** Chunk header special character */
   public static final String SEMICOLON = ";";
   /** Chunk header special character */
   public static final String EQUAL_SIGN = "=";
   /** Chunk header special character */
   public static final char CR = '\r'; // Carriage Return (13)
   /** Chunk header special character */
   public static final char LF = '\n'; // Line feed / newline (10)
   private static final String CRLF = "\r\n"; // Carriage Return + Line Feed = 2 chars
   public static final int HEX_RADIX = 16;
   private static final int READ_BUFFER_SIZE = 8192;

   Chunk currentChunk;
   Chunk nextChunk;

   private ChunkedUploadRequestSigner chunkedUploadRequestSigner;
   private String verifiedChunkSignature;
   private boolean gracefullyTerminated = false;

   /**
    * ChunkedUploadInputStream can be used even when data is unsigned by leaving
    * chunkedUploadRequestSigner null
    *
    * @param in
    *           underlying stream
    * @param chunkedUploadRequestSigner
    */
   public ChunkedUploadInputStream(InputStream in, ChunkedUploadRequestSigner chunkedUploadRequestSigner) {
      super(in);
      this.chunkedUploadRequestSigner = chunkedUploadRequestSigner;
      verifiedChunkSignature = chunkedUploadRequestSigner != null ? chunkedUploadRequestSigner.calculateSeedSignature() : null;
   }

   /*
    * Reads a single byte through the bulk read.
    */
   @Override
   public int read() throws IOException {
      byte[] tmp = new byte[1];
      int count = read(tmp, 0, 1);
      if (count != -1) {
         return tmp[0] & 0xff;
      } else {
         // notice we are not casting -1
         return count;
      }
   }

   @Override
   public int read(byte[] b, int off, int len) throws IOException {
      if ((null != currentChunk) && currentChunk.hasNext()) {
         return currentChunk.read(b, off, len);
      } else if ((nextChunk != null) && nextChunk.hasNext()) {
         // reload
         reloadChunks();
      } else if ((currentChunk != null) || (nextChunk != null)) {
         // exhausted
         return -1;
      } else {
         // init
         initChunks();
      }
      if (currentChunk != null) {
         return currentChunk.read(b, off, len);
      }
      return -1;
   }

   private void initChunks() throws IOException {
      // init
      currentChunk = loadChunk();
      nextChunk = loadChunk();
   }

   private void reloadChunks() throws IOException {
      // reload
      currentChunk = nextChunk;
      nextChunk = loadChunk();
   }

   /*
    * Scans next chunk, verifies the signature and loads it into a Chunk object.
    */
   private Chunk loadChunk() throws IOException {
      String chunkHeader = readChunkHeader();

      if (StringUtils.isBlank(chunkHeader) && !gracefullyTerminated) {
         // the stream ended before the 0-size chunk that signifies a graceful termination
         throw new ChunkException(ErrorCategory.UNEXPECTED_CHUNK_TERMINATION);
      }

      if (StringUtils.isBlank(chunkHeader) && gracefullyTerminated) {
         return null;
      }

      logger.trace("Loading chunk {}", chunkHeader);

      String[] sizeAndSignature = chunkHeader.split(SEMICOLON);
      long chunkSize = Long.parseLong(sizeAndSignature[0], HEX_RADIX);
      String chunkSignature = sizeAndSignature[1].split(EQUAL_SIGN)[1];

      if (chunkSize == 0) {
         gracefullyTerminated = true;
      }

      if (chunkSize < 0 || chunkSize > Integer.MAX_VALUE) {
         throw new ChunkException(ErrorCategory.UNEXPECTED_CHUNK_DATA_SIZE.getDefaultMsg(),
               ErrorCategory.UNEXPECTED_CHUNK_DATA_SIZE, chunkSize, 0);
      }

      ByteArrayOutputStream chunkData = new ByteArrayOutputStream();
      byte[] buffer = new byte[(int) Math.min(chunkSize, READ_BUFFER_SIZE)];

      int numberRead = 0;
      // try to acquire the entire amount of chunk data that is expected --chunkSize
      while (numberRead < chunkSize) {
         int read = super.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - numberRead));
         if (read == -1) {
            break;
         }
         chunkData.write(buffer, 0, read);
         numberRead += read;
      }

      if (numberRead < chunkSize) { // stream ended before all data was loaded
         throw new ChunkException(ErrorCategory.UNEXPECTED_CHUNK_DATA_SIZE.getDefaultMsg(),
               ErrorCategory.UNEXPECTED_CHUNK_DATA_SIZE, chunkSize, numberRead);
      }

      // scans BOTH chars CR and LF (might be the CR)
      for (int count = 0; count < CRLF.length(); count++) {
         int i = super.read();
         if (i == -1) {
            break; // graceful exit
         }
         if (i != CR && i != LF) {
            throw new ChunkException(ErrorCategory.UNEXPECTED_CHUNK_LINE_BREAK);
         }
      }

      byte[] data = chunkData.toByteArray();
      Chunk chunk = new Chunk(chunkSize, chunkSignature, data);

      verifyChunkSignature(chunk);

      return chunk;
   }

   /**
    * Reads the header of the next chunk. The header is finished by CRLF.
    *
    * @throws IOException
    */
   private String readChunkHeader() throws IOException {
      ByteArrayOutputStream headerLine = new ByteArrayOutputStream();
      while (true) {
         int i = super.read();
         if (i == -1) {
            // end of stream: return whatever has been read so far
            return headerLine.toString();
         }
         if (i == CR) {
            i = super.read();
            if (i == LF) {
               return headerLine.toString();
            }
            throw new ChunkException(ErrorCategory.UNEXPECTED_CHUNK_LINE_BREAK);
         }
         headerLine.write((byte) i);
      }
   }

   private void verifyChunkSignature(Chunk chunk) {
      if (chunkedUploadRequestSigner == null) {
         // no signature check for an unsigned request
         return;
      }

      String chunkSignature = chunkedUploadRequestSigner.calculateChunkSignature(
            verifiedChunkSignature, chunk.getChunkData());

      if (chunk.getChunkSignature().equals(chunkSignature)) {
         // next signature is based on the verified previous
         verifiedChunkSignature = chunkSignature;
      } else {
         throw new ChunkException(ErrorCategory.UNEXPECTED_CHUNK_SIGNATURE);
      }
   }

   class Chunk {

      long chunkSize;
      String chunkSignature;
      final byte[] chunkData;
      int pos = 0;

      public Chunk(long chunkSize, String chunkSignature, byte[] chunkData) {
         this.chunkSize = chunkSize;
         this.chunkSignature = chunkSignature;
         this.chunkData = chunkData;
      }

      public long getChunkSize() {
         return chunkSize;
      }

      public String getChunkSignature() {
         return chunkSignature;
      }

      public boolean hasNext() {
         return chunkData.length > pos;
      }


      public int read(byte[] output, int offset, int length) {
         if (length == 0) {
            return 0;
         }
         if (!hasNext()) {
            return -1;
         }
         // bytesToRead never exceeds the remaining data
         int remainingBytesNum = chunkData.length - pos;
         int bytesToRead = Math.min(remainingBytesNum, length);
         System.arraycopy(chunkData, pos, output, offset, bytesToRead);
         pos += bytesToRead;
         return bytesToRead;
      }

      public byte[] getChunkData() {
         return chunkData;
      }
   }
}
