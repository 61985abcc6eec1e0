/*
 * Keeps an ECS admin auth token fresh on a schedule and later logs out the tokens it replaces.
 * afterPropertiesSet builds the admin login headers, points the client at the admin endpoint and
 * fetches a first token. renewAuthToken runs periodically: it GETs /login, reads the
 * X-SDS-AUTH-TOKEN response header, moves the previous token into oldTokenPool and rebuilds the
 * headers that callers read through getHeaders. freeAuthToken runs on its own schedule and GETs
 * /logout with each pooled token. The write lock is held around pool changes in both scheduled
 * methods.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = RestClientBase.class)
public class EcsAuthTokenClient extends RestClientBase implements InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(EcsAuthTokenClient.class);

   /**
    * Only oldTokenPool changes happen under this lock; latestToken and headers are assigned
    * outside it.
    */
   private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

   // latestToken + old token's freeing logic hide in this client.
   private String latestToken = null;
   /**
    * Tokens replaced by renewAuthToken that still await logout; an entry stays until its logout
    * succeeds or returns a 4xx status.
    */
   private List<String> oldTokenPool = new ArrayList<>();

   private HttpHeaders adminHeaders;
   private HttpHeaders headers;

   @Override
   public void afterPropertiesSet() {
      // Has to be set before renewAuthToken runs, because the login request is sent with these
      // headers.
      adminHeaders = newBearerAuthAndAcceptHeaders(env.getEcsAdminUsername(),
            env.getEcsAdminPassword(), MediaType.APPLICATION_JSON_VALUE);

      // prerequisite is that Env initialization is done.
      setEndpoint(getEnv().getEcsAdminEndpoint());
      // Fetches a token at startup so headers is set before the first scheduled run, unless the
      // login response lacks the token header.
      renewAuthToken();
   }

   public HttpHeaders getHeaders() {
      return headers;
   }

   public String getLatestToken() {
      return latestToken;
   }

   @Scheduled(initialDelayString = "${oss.scheduling.ecs.token.renew.start}",
         fixedDelayString = "${oss.scheduling.ecs.token.renew.rate}")
   public void renewAuthToken() {
      ResponseEntity<String> res = exchange(buildUri("/login", false),
            HttpMethod.GET,
            newEntity(adminHeaders, null),
            String.class);
      String authToken = res.getHeaders().getFirst("X-SDS-AUTH-TOKEN");
      // A missing or blank token leaves latestToken and headers unchanged, so callers keep using
      // the previous token.
      if (Strings.isBlank(authToken)) {
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("EcsAuthTokenClient.renewAuthToken, new token={}, old token={}.",
               LoggingHelper.mask(authToken), LoggingHelper.mask(latestToken));
      }
      // On the first renewal latestToken is still null, so nothing is pooled.
      if (Strings.isNotBlank(latestToken)) {
         try {
            lock.writeLock().lock();
            oldTokenPool.add(latestToken);
         } finally {
            lock.writeLock().unlock();
         }
      }
      // The old value has already been pooled above, so reassigning here does not lose it before
      // logout.
      latestToken = authToken;
      headers = EcsAuthTokenClient.newEcsAuthTokenHeaders(latestToken);
   }

   @Scheduled(initialDelayString = "${oss.scheduling.ecs.token.free.start}",
         fixedDelayString = "${oss.scheduling.ecs.token.free.rate}")
   public void freeAuthToken() {
      // Returns early without taking the lock when there is nothing to free.
      if (CollectionUtils.isEmpty(oldTokenPool)) {
         return;
      }

      try {
         lock.writeLock().lock();
         Iterator<String> iterator = oldTokenPool.iterator();
         while (iterator.hasNext()) {
            String oldToken = iterator.next();
            try {
               // The logout request carries the old token in its own headers, not the current
               // ones.
               exchange(buildUri("/logout", false),
                     HttpMethod.GET,
                     newEntity(EcsAuthTokenClient.newEcsAuthTokenHeaders(oldToken), null),
                     String.class);
               if (logger.isDebugEnabled()) {
                  logger.debug("EcsAuthTokenClient.freeAuthToken, old token={}",
                        LoggingHelper.mask(oldToken));
               }
               iterator.remove();
            } catch (RestClientException ex) {
               // A 4xx is treated as the token already being gone, so it is dropped; any other
               // failure keeps it in the pool for a retry on the next scheduled run.
               if (ex.getStatusCode().is4xxClientError()) {
                  logger.debug("Old token {} is already expired. Delete it anyway.",
                        LoggingHelper.mask(oldToken));
                  iterator.remove();
               } else {
                  logger.debug(String.format("Fail to EcsAuthTokenClient.freeAuthToken for old token %s",
                        LoggingHelper.mask(oldToken)), ex);
               }
            } catch (Exception e) {
               logger.debug(String.format("Fail to EcsAuthTokenClient.freeAuthToken for old token %s",
                     LoggingHelper.mask(oldToken)), e);
            }
         }
      } finally {
         lock.writeLock().unlock();
      }
   }

   /**
    * Used both for the shared request headers and for each logout call, pairing the token header
    * with a JSON Accept header.
    */
   private static HttpHeaders newEcsAuthTokenHeaders(String authToken) {
      HttpHeaders headers = new HttpHeaders();
      headers.add("X-SDS-AUTH-TOKEN", authToken);
      headers.add(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
      return headers;
   }

}
