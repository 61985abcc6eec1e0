/*
 * Wraps outgoing REST calls on the OSIS platform. It sends the request, and when the reply is 401
 * it takes the bearer token the request carried and asks the shared OsisApiClientFactory to
 * refresh it. It then rewrites the Authorization header with the factory's current token and sends
 * the request once more. Refresh and retry run under one class-wide lock, so concurrent 401
 * replies are handled one at a time.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

/**
 * Client HTTP request interceptor that, on an unauthorized response, refreshes the OSIS access token and
 * retries the request once with the new token.
 */
@Component
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = ClientHttpRequestInterceptor.class)
public class OsisClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

  private static final Logger logger = LoggerFactory.getLogger(OsisClientHttpRequestInterceptor.class);

  /**
   * Static, so every instance shares it and only one thread at a time refreshes and retries.
   */
  private static final Object LOCK = new Object();

  public static final String BEARER_PREFIX = "Bearer ";

  @Autowired
  private OsisApiClientFactory osisApiClientFactory;

  @Override
  public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
      throws IOException {
    ClientHttpResponse response = execution.execute(request, body);
    if (response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
      if (logger.isDebugEnabled()) {
        logger.debug("Get unauthorized response for request {}", request.getURI());
      }
      synchronized (LOCK) {
        if (logger.isDebugEnabled()) {
          logger.debug("Try refreshing OSIS access token for request {}", request.getURI());
        }
        // Strips the "Bearer " prefix to recover the raw token that was rejected.
        String accessTokenInUse = request.getHeaders().get("Authorization").get(0).substring(BEARER_PREFIX.length());
        try {
          osisApiClientFactory.refreshAccessToken(accessTokenInUse);
          request.getHeaders().setBearerAuth(osisApiClientFactory.getAccessToken());
          ClientHttpResponse retryResponse = execution.execute(request, body);
          // The first response is closed only after the retry returns; if refresh or retry throws,
          // the original 401 response is returned to the caller still open.
          response.close();
          response = retryResponse;
        } catch (Exception e) {
          if (logger.isDebugEnabled()) {
            logger.debug("Failed to refresh OSIS access token for request {}. Probably the OSIS refresh token "
                + "expired. Please reach administrator of OSIS services for help.", request.getURI());
          }
        }
      }
    }
    return response;
  }
}
