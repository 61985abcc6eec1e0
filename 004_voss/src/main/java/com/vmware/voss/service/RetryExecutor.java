/*
 * Runs a Retriable as a Callable, calling retry() until it returns, a QuitChecker accepts the
 * failure, or the tries run out, with a fixed sleep between tries. The context map held by
 * ContextHolder when the executor is built is copied and set again in call(), so the attempts on
 * the running thread see the creating thread's context. The attempts run between TenantLogContext
 * start and end for the given tenant.
 */
package com.vmware.voss.service;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.logging.TenantLogContext;
import com.vmware.voss.model.error.RetryException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryExecutor<T> implements Callable<T> {

   private static final Logger logger = LoggerFactory.getLogger(RetryExecutor.class);

   private static final int DEFAULT_RETRY_NUMBER = 3;
   private static final long DEFAULT_WAIT_TIME = 5000L;

   private String tenant;
   private int retryThreshold;
   /**
    * Counts down from retryThreshold once per failed attempt and is never reset, so a second
    * call() on the same instance continues with whatever tries remain.
    */
   private int leftTries;
   private long waitInterval;
   private QuitChecker quitChecker;
   private Retriable<T> retriable;
   /**
    * Copied at construction, not in call(); new HashMap throws NullPointerException if
    * ContextHolder holds no map at that moment.
    */
   private Map<String, Object> contextMap = new HashMap<>(ContextHolder.getContextMap().get());

   public RetryExecutor(Retriable<T> retriable, String tenant) {
      this(retriable, null, tenant);
   }

   public RetryExecutor(Retriable<T> retriable, QuitChecker quitChecker, String tenant) {
      this(retriable, DEFAULT_RETRY_NUMBER, DEFAULT_WAIT_TIME, quitChecker, tenant);
   }

   public RetryExecutor(Retriable<T> retriable, int retryThreshold, long waitInterval, String tenant) {
      this(retriable, retryThreshold, waitInterval, null, tenant);
   }

   public RetryExecutor(Retriable<T> retriable, int retryThreshold, long waitInterval, QuitChecker quitChecker, String tenant) {
      this.retryThreshold = retryThreshold;
      this.leftTries = retryThreshold;
      this.waitInterval = waitInterval;
      this.quitChecker = quitChecker;
      this.retriable = retriable;
      this.tenant = tenant;
   }

   @Override
   public T call() throws Exception {
      ContextHolder.getContextMap().set(contextMap);
      try {
         TenantLogContext.start(tenant);
         return doTry();
      } finally {
         TenantLogContext.end();
      }
   }

   /**
    * With the defaults (3 tries, 5000 ms), a call that keeps failing runs attempts 1, 2 and 3 and
    * sleeps twice, 10 s in total. It then throws RetryException wrapping the last exception; no
    * sleep follows the final failure.
    */
   private T doTry() throws Exception {
      while (true) {
         try {
            logger.debug("Start the {} attempt.", retryThreshold - leftTries + 1);
            return retriable.retry();
         } catch (final CancellationException e) {
            throw e;
         } catch (final Exception e) {
            if (toQuit(e)) {
               logger.info("Quit with no more retry. Please check the exception details in log.");
               throw e;
            }
            if (logger.isDebugEnabled()) {
               logger.debug(String.format("The %s attempt failed.", retryThreshold - leftTries + 1), e);
            }
            leftTries--;
            if (leftTries == 0) {
               final String message = String.format("%s reties failed with interval %s ms", retryThreshold, waitInterval);
               throw new RetryException(message, e);
            }
            Thread.sleep(waitInterval);
         }
      }
   }

   private boolean toQuit(final Exception exception){
      return quitChecker != null && quitChecker.check(exception);
   }

   public interface QuitChecker {

      boolean check(Exception exception);
   }
}
