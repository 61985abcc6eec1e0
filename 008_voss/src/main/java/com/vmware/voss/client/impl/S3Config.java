/*
 * Reads S3 client tuning values from AppEnv by property key. Each key has a string default that is
 * parsed every time its getter is called, and nothing is cached. A non-numeric value makes the
 * numeric getters throw NumberFormatException. The boolean getters return true only for "true" in
 * any letter case and false for anything else.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.AppEnv;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class S3Config {

   /**
    * 104857600 is 100 × 1024 × 1024 bytes.
    */
   private static final String SIZE_LIMIT_100MB = "104857600";
   /**
    * 1073741824 is 1024 × 1024 × 1024 bytes. It is the default for both multipart thresholds and
    * both minimum part sizes.
    */
   private static final String MULTIPART_THRESHOLD = "1073741824";
   private static final String MAX_OBJECT_KEY_COUNT = "1000";
   private static final String MAX_CONNECTIONS = "1000";
   private static final String MAX_SOCKET_TIMEOUT = "60000";
   private static final String MAX_CONN_TIMEOUT = "60000";
   private static final String MAX_REQUEST_TIMEOUT = "0";
   private static final String MAX_CLIENT_EXECUTION_TIMEOUT = "0";
   /**
    * Read by getMaxConnectionIdleMillis, so this default is in milliseconds.
    */
   private static final String MAX_IDLE_CONNECTION_TIMEOUT = "60000";
   private static final String CACHE_RESPONSE_META = "true";
   private static final String RETRY_COUNT = "3";
   private static final String USE_GZIP = "true";

   @Autowired
   AppEnv env;

   public long getTransferManagerThreshold() {
      // This reads the transfer-manager threshold, which defaults to the 100 MB value, not the 1
      // GB multipart default.
      return Long.parseLong(this.env.get("s3.client.upload.transfer-manager.threshold", SIZE_LIMIT_100MB));
   }

   public int getMaxObjectKeys() {
      return Integer.parseInt(this.env.get("s3.client.max.object-keys", MAX_OBJECT_KEY_COUNT));
   }

   public long getMultipartUploadThreshold() {
      return Long.parseLong(this.env.get("s3.client.upload.multipart.threshold", MULTIPART_THRESHOLD));
   }

   public long getMultipartUploadMiniPartSize() {
      // With defaults, the minimum part size equals the multipart threshold, both 1073741824
      // bytes.
      return Long.parseLong(this.env.get("s3.client.upload.multipart.mini-part-size", MULTIPART_THRESHOLD));
   }

   public long getMultipartCopyThreshold() {
      return Long.parseLong(this.env.get("s3.client.copy.multipart.threshold", MULTIPART_THRESHOLD));
   }

   public long getMultipartCopyMiniPartSize() {
      return Long.parseLong(this.env.get("s3.client.copy.multipart.mini-part-size", MULTIPART_THRESHOLD));
   }

   public int getMaxConnections() {
      return Integer.parseInt(this.env.get("s3.client.max.connections", MAX_CONNECTIONS));
   }

   public int getMaxSocketTimeout() {
      return Integer.parseInt(this.env.get("s3.client.max.socket.timeout", MAX_SOCKET_TIMEOUT));
   }

   public int getMaxConnectionTimeout() {
      return Integer.parseInt(this.env.get("s3.client.max.connection.timeout", MAX_CONN_TIMEOUT));
   }

   public int getMaxRequestTimeout() {
      return Integer.parseInt(this.env.get("s3.client.max.request.timeout", MAX_REQUEST_TIMEOUT));
   }

   public int getMaxClientExecutionTimeout() {
      return Integer.parseInt(this.env.get("s3.client.max.client-execution.timeout", MAX_CLIENT_EXECUTION_TIMEOUT));
   }

   public long getMaxConnectionIdleMillis() {
      return Long.parseLong(this.env.get("s3.client.max.idle-connection.timeout", MAX_IDLE_CONNECTION_TIMEOUT));
   }

   public boolean getCacheResponseMetadata() {
      return Boolean.parseBoolean(this.env.get("s3.client.cache.response.meta", CACHE_RESPONSE_META));
   }

   public int getRetryCount() {
      // The default of three is parsed as an int like the other counts.
      return Integer.parseInt(this.env.get("s3.client.retry.count", RETRY_COUNT));
   }

   public boolean getUseGzip() {
      return Boolean.parseBoolean(this.env.get("s3.client.use.gzip", USE_GZIP));
   }
}
