/*
 * Task action that resets a tenant account's onboarding. run records progress, validates and
 * cleans the account's data, runs the onboarding reset flow and then completes the task. On any
 * exception the task is marked failed and the exception is rethrown. In every case the purging
 * state on the timeline is released afterwards. It returns an empty list because it produces no
 * per-item results.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.handler.impl.InitAccountHelper;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.service.TaskService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanUpBeforeResetAction extends AbstractVCDTaskAction<String> {
    private static final Logger logger = LoggerFactory.getLogger(CleanUpBeforeResetAction.class);

    private TenantInfo tenantInfo;
    private InitAccountHelper initAccountHelper;
    private TenantOnboardServiceImpl tenantOnboardServiceImpl;
    private TenantOnboardTimeline timeline;

    public CleanUpBeforeResetAction(TenantInfo tenantInfo,
                                    InitAccountHelper initAccountHelper,
                                    TaskService taskService,
                                    Task task,
                                    TenantOnboardServiceImpl tenantOnboardServiceImpl,
                                    TenantOnboardTimeline timeline) {
        super(taskService, tenantInfo.getId(), task);
        this.tenantInfo = tenantInfo;
        this.initAccountHelper = initAccountHelper;
        this.tenantOnboardServiceImpl = tenantOnboardServiceImpl;
        this.timeline = timeline;
    }

    @Override
    protected List<String> run(int from, int to) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to clean up data for account id: {}, task id: {}",
                    timeline.getAccountId(), task.getId());
        }
        try {
            incrementTaskProgress(true);
            // Cleanup must finish before resetFlow, since an exception here skips the reset and
            // goes straight to failTask.
            initAccountHelper.validateAndCleanBeforeReady(tenantInfo.getId(), timeline.getAccountId());
            tenantOnboardServiceImpl.resetFlow(tenantInfo, timeline);
            completeTaskProgress();
        } catch (Exception e) {
            failTask(e);
            // Rethrowing after failTask lets the caller see the error as well. The compiler
            // accepts this without a throws clause because the try body throws only unchecked
            // exceptions.
            throw e;
        } finally {
            // Runs on both success and failure, so the purging state is never left set after this
            // action.
            tenantOnboardServiceImpl.releasePurgingState(timeline);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("End to reset account id: {}, task id: {}", timeline.getAccountId(), task.getId());
        }
        return Collections.emptyList();
    }
}
