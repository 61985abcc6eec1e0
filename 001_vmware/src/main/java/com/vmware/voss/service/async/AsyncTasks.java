/*
 * Runs VoidAction callbacks fire-and-forget on one shared static ForkJoinPool. Each callback is
 * wrapped in an AsyncTask so it inherits the submitter's context through ContextInheritedTask.
 * Before executing, run reads the pool's queued submission count. Above getSubmissionLimitTimes()
 * times the pool size it rejects the task with ServiceUnavailableException. Above four times the
 * pool size it only logs a warning and still submits.
 */
package com.vmware.voss.service.async;

import com.vmware.voss.error.ServiceUnavailableException;
import com.vmware.voss.service.VoidAction;
import com.vmware.voss.service.task.ContextInheritedTask;
import com.vmware.voss.util.TaskConfigUtil;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncTasks {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTasks.class);

    private AsyncTasks() {
        logger.debug("Async task ForkJoin pool - parallelism {} ", executor.getParallelism());
    }

    private static final int MAX_CAP = 32;

    /**
     * Parallelism is at least 32, even on machines with fewer processors. The final true puts the
     * pool in asynchronous FIFO mode, which suits tasks that are forked and never joined.
     */
    private static ForkJoinPool executor = new ForkJoinPool(Math.max(MAX_CAP, Runtime.getRuntime().availableProcessors()),
            ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);

    public static void run(AsyncTask task) {

        logger.debug("Submit async task {} by executor [submissions {}, tasks {}, "
                + "pooled threads {}, active threads {}, running threads {}]", task.action,
                executor.getQueuedSubmissionCount(), executor.getQueuedTaskCount(),
                executor.getPoolSize(), executor.getActiveThreadCount(),
                executor.getRunningThreadCount());

        // Example: with 32 pooled threads and a limit factor of 10, this call is rejected once 321
        // submissions are already queued.
        if (executor.getQueuedSubmissionCount() > TaskConfigUtil.getSubmissionLimitTimes() * executor.getPoolSize()) {

            logger.error("Submissions has exceeded {} times of ForkJoin pool size: {}.", TaskConfigUtil.getSubmissionLimitTimes(), executor.getQueuedSubmissionCount());

            throw new ServiceUnavailableException("ERROR_NO_SUFFICIENT_ASYNC_TASK_QUEUE");
        }

        if (executor.getQueuedSubmissionCount() > WARN_TIMES * executor.getPoolSize()) {

            logger.warn("Submissions has exceeded {} times of ForkJoin pool size.", WARN_TIMES);
        }

        executor.execute(task);

    }

    public static class AsyncTask extends ContextInheritedTask {

        final transient VoidAction action;

        public AsyncTask(VoidAction action) {
            this.action = action;
        }

        @Override
        protected Object computeInternal() {
            logger.debug("Start async task {}", action);

            action.doAction();

            logger.debug("End async task {}", action);
            return null;
        }

    }

    private static final int WARN_TIMES = 4;
}
