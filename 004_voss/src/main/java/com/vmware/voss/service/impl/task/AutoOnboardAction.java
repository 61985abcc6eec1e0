/*
 * Enables a tenant in its region as a tracked task, reporting progress and failure through the
 * base action class. `run` runs in this order. First, if the thread has no authentication, it
 * installs a pre-authenticated security context built from the stored principal and credential.
 * Next it loads or initialises the region's auto-onboard config; on the Cloudian platform it
 * copies that config's storage policy and lock flag onto the tenant. Finally it submits the enable
 * call, wrapped in a `RetryExecutor`, and waits on it with a timeout. A timeout fails the task by
 * its stored id, while interruption or a failed call goes through the base `failTask`, and the
 * security context is cleared on every path.
 */
package com.vmware.voss.service.impl.task;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.RetryExecutor;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

@Async
public class AutoOnboardAction extends AbstractVCDTaskAction<String> {

   private static final Logger logger = LoggerFactory.getLogger(AutoOnboardAction.class);

   public static final String TENANT_AUTO_ONBOARD = "tenant_auto_onboard";

   private TenantService tenantService;
   private TaskInfoRepository taskInfoRepository;
   private Tenant tenant;
   /**
    * The credential and principal are only used to build the authentication token that `run`
    * installs when the executing thread carries none.
    */
   private StorageUserCredential credential;
   private TenantUser principal;
   private AppEnv appEnv;

   public AutoOnboardAction(TaskService taskService,
                            TenantService tenantService,
                            TaskInfoRepository taskInfoRepository,
                            Task task,
                            Tenant tenant,
                            StorageUserCredential credential,
                            TenantUser principal,
                            AppEnv appEnv) {
      // The tenant id is read before any field is assigned, so a null tenant throws here and no
      // action is built.
      super(taskService, tenant.getId(), task);
      this.tenantService = tenantService;
      this.taskInfoRepository = taskInfoRepository;
      this.tenant = tenant;
      this.credential = credential;
      this.principal = principal;
      this.appEnv = appEnv;
   }

   @Override
   public List<String> run(int from, int to) {
      // A dedicated single-thread executor lets the retried enable call be bounded by a timeout.
      // It is shut down in the finally block so it accepts no more work, and a call still running
      // there is interrupted.
      ExecutorService onboardExecutor = Executors.newSingleThreadExecutor();
      try {
         // The context is filled only when it is empty, so a thread that already holds an
         // authentication keeps it for the call. The finally block clears whichever context is
         // present either way.
         if (SecurityContextHolder.getContext().getAuthentication() == null) {
            Authentication authentication =
                  new PreAuthenticatedAuthenticationToken(principal, credential);
            SecurityContextHolder.setContext(new SecurityContextImpl(authentication));
         }

         // The config is fetched, or initialised, per region on every platform, but only the
         // Cloudian branch applies any of it to the tenant.
         AutoOnboardConfig autoOnboardConfig =
               tenantService.getOrInitAutoOnboardConfig(tenant.getRegion());
         if (PlatformType.CLOUDIAN == ContextHolder.getPlatformType()) {
            // These setters change the same tenant object that the enable lambda reads through
            // `this.tenant`, so the policy is in place before the enable call is made.
            tenant.setStoragePolicy(autoOnboardConfig.getStoragePolicyId());
            tenant.setStoragePolicyLocked(autoOnboardConfig.isStoragePolicyLocked());
         }

         logger.debug("Start activating region {} for tenant {}.", tenant.getRegion(), tenant.getId());

         // One progress step marks the config stage as done before the long enable call, and
         // `completeTaskProgress` below closes the task only after the future returns in time.
         incrementTaskProgress();

         Future<Void> future = onboardExecutor
               .submit(new RetryExecutor<>(
                     () -> {
                        tenantService.enableTenantWithAlias(this.tenant.getId(), this.tenant);
                        // Returning null gives the lambda a value to produce for the `Void`-typed
                        // future.
                        return null;
                     },
                     this.appEnv.getAutoOnboardMaxRetries(),
                     this.appEnv.getAutoOnboardRetryInterval(), tenant.getId()));
         // The timeout is in seconds and bounds the wait on the whole retried call, not on each
         // attempt. On expiry the submitted work is interrupted by shutdownNow() below.
         future.get(this.appEnv.getAutoOnboardTimeout(), TimeUnit.SECONDS);

         logger.debug("Successfully activated region {} for tenant {}.", tenant.getRegion(), tenant.getId());

         completeTaskProgress();

      } catch (TimeoutException e) {
         // The timeout path reads the task back from the repository by the current task's id. It
         // fails it through `TaskService` directly with the localized timeout message, rather than
         // through the base `failTask`.
         TaskInfo t = this.taskInfoRepository.getById(this.task.getId());
         this.taskService.failTask(t.getId(), MessageBundle.INSTANCE.get("ERROR_TASK_TIMED_OUT", t.getId()));
         logger.info("Time out. Failed to activate region {} for tenant {}.", tenant.getRegion(), tenant.getId());
      } catch (InterruptedException | ExecutionException e) {
         // This catch takes both an interrupt of this waiting thread and any exception thrown by
         // the retried call, which reaches here wrapped in `ExecutionException`.
         this.failTask(e);
         logger.info("Failed to activate region {} for tenant {}.", tenant.getRegion(), tenant.getId(), e);
      } finally {
         onboardExecutor.shutdownNow();
         // Clearing the context after every run keeps this principal from staying attached to the
         // thread once the action ends.
         SecurityContextHolder.clearContext();
      }
      // An empty list is returned on success and on every failure path; the outcome is recorded on
      // the task, and `from` and `to` are not read.
      return Collections.emptyList();
   }

}
