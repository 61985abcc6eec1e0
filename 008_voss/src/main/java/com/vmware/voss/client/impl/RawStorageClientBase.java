/*
 * Base for the storage clients. It holds the injected environment, S3 settings and client helper,
 * and builds one ClientConfiguration on first use. It also supplies an SDK request handler that
 * copies the query parameters of the current web request onto each outgoing AWS request.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.handlers.RequestHandler2;
import com.vmware.voss.AppEnv;
import com.vmware.voss.helper.AmazonClientHelper;
import com.vmware.voss.resource.RequestHolder;

import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;

public abstract class RawStorageClientBase {

   @Autowired
   protected AppEnv                     env;

   @Autowired
   protected S3Config                   s3Config;

   @Autowired
   protected AmazonClientHelper         amazonClientHelper;

   @Autowired
   private RequestHolder              requestHolder;

   /**
    * Filled on the first getClientConfig call and reused after that. The check-then-set is not
    * synchronized.
    */
   private ClientConfiguration          clientConfig;

   protected ClientConfiguration getClientConfig() {
      if (this.clientConfig == null) {
         this.clientConfig = amazonClientHelper.getClientConfig();
      }
      return this.clientConfig;
   }
   //pass the current web request's query parameters on to the S3 API request
   protected RequestHandler2 getRequestHandler() {
      return new AmazonS3RequestHandler();
   }

   /**
    * This is an inner, non-static class, so each handler reads the requestHolder of the client
    * that created it.
    */
   public class AmazonS3RequestHandler extends RequestHandler2 {
      @Override
      public AmazonWebServiceRequest beforeExecution(AmazonWebServiceRequest request) {
         if (RequestContextHolder.getRequestAttributes() != null) { // Only within a web request.
            // When called outside a web request, no parameters are copied and the request passes
            // through unchanged.
            Map<String, String[]> params = requestHolder.getParameters();
            if (params != null) {
               // Each value of a multi-valued parameter is added on its own. For example, a=1&a=2
               // adds the parameter "a" twice.
               params.forEach((k, v) -> Arrays.stream(v).forEach(value -> request.putCustomQueryParameter(k, value)));
            }
         }
         return super.beforeExecution(request);
      }
   }
}
