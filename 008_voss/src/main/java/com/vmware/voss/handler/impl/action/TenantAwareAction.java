/*
 * Base for actions that run with a tenant id set in TenantLogContext. doAction delegates to
 * runWithLogContext, which opens the context, calls the subclass's run and closes the context in
 * finally.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.logging.TenantLogContext;
import com.vmware.voss.service.ReturnAction;
import com.vmware.voss.service.VoidAction;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TenantAwareAction<T> implements ReturnAction<T>, VoidAction {
   private static final Logger logger = LoggerFactory.getLogger(TenantAwareAction.class);
   protected String tenantId;

   protected TenantAwareAction(String tenantId) {
      this.tenantId = tenantId;
   }

   protected List<T> runWithLogContext(int from, int to) {
      try {
         TenantLogContext.start(tenantId);
         return run(from, to);
      } catch (Exception e) {
         logger.warn(String.format("Action %s throws exception during execution.", getClass().getName()), e);
      } finally {
         TenantLogContext.end();
      }

      return Collections.emptyList();
   }

   protected abstract List<T> run(int from, int to);

   @Override
   public List<T> doAction(int fromIndex, int toIndex) {
      return runWithLogContext(fromIndex, toIndex);
   }

   @Override
   public void doAction() {
      logger.debug("Start sync task {}", this);
      // Indices 0 and 0 are passed through to run, and the returned list is discarded.
      doAction(0, 0);
      logger.debug("End sync task {}", this);
   }
}
