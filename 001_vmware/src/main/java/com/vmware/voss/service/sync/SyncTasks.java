/*
 * Runs a ReturnAction over an int range on a shared ForkJoinPool and blocks the caller until the
 * combined list is ready. A SyncTask whose range is wider than 10 splits it into chunks, forks
 * them, and appends their results in chunk order. Narrower ranges call the action directly. Each
 * task carries its builder's context through ContextInheritedTask.
 */
package com.vmware.voss.service.sync;

import com.vmware.voss.service.ReturnAction;
import com.vmware.voss.service.task.ContextInheritedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncTasks {

    private static final Logger logger = LoggerFactory.getLogger(SyncTasks.class);

    private SyncTasks() {
        logger.debug("Async task ForkJoin pool - parallelism {}", executor.getParallelism());
    }

    private static final int MAX_CAP = 32;

    /**
     * false keeps this pool in the default LIFO mode, unlike the AsyncTasks pool.
     */
    private static ForkJoinPool executor = new ForkJoinPool(Math.max(MAX_CAP, Runtime.getRuntime().availableProcessors()),
            ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, false);

    public static <V> List<V> run(SyncTask<V> task) {

        logger.debug("Submit sync task {} by executor [submissions {}, tasks {}, "
                + "pooled threads {}, active threads {}, running threads {}]", task.action.getClass(),
                executor.getQueuedSubmissionCount(), executor.getQueuedTaskCount(),
                executor.getPoolSize(), executor.getActiveThreadCount(),
                executor.getRunningThreadCount());

        // invoke runs the task, blocks until the list is returned, and rethrows any unchecked
        // exception the action raised.
        return executor.invoke(task);
    }

    public static class SyncTask<V> extends ContextInheritedTask<List<V>> {

        final int start;
        final int end;

        final transient ReturnAction<V> action;

        public SyncTask(ReturnAction<V> action) {
            // The range 0 to 1 has width 1, so the action runs once, directly, with (0, 1).
            this(0, 1, action);
        }

        public SyncTask(int start, int end, ReturnAction<V> action) {
            this.start = start;
            this.end = end;
            this.action = action;
        }

        @Override
        protected List<V> computeInternal() {
            List<V> result;

            // The width is end minus start, so a width of exactly 10 is not split.
            if (end - start > THRESHOLD) {
                List<SyncTask<V>> subTasks = splitTasks(start, end, action);

                subTasks.forEach(ForkJoinTask::fork);

                result = new ArrayList<>();
                // Joining in list order keeps the results in the order of their chunks.
                subTasks.forEach(t -> result.addAll(t.join()));

            } else {
                logger.debug("Start sync task {}", action);

                result = action.doAction(start, end);

                logger.debug("End sync task {}", action);
            }

            return result;
        }

        private List<SyncTask<V>> splitTasks(int start, int end, ReturnAction<V> action) {

            // Example: start 0 and end 25 give count 3 and the chunks (0,9), (10,19) and (20,25),
            // each narrow enough to run directly.
            int count = ((end - start) / THRESHOLD) + 1;

            List<SyncTask<V>> tasks = new ArrayList<>(count);

            for (int k = 0; k < count; k++) {
                int s = start + k * THRESHOLD;
                int e = Math.min(start + (k + 1) * THRESHOLD - 1, end);

                tasks.add(new SyncTask<>(s, e, action));
            }

            return tasks;
        }
    }

    private static final int THRESHOLD = 10;

}
