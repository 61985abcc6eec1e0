/*
 * Wraps a delete executor as a tenant-aware action whose tenant comes from the executor's
 * credential. The nested strategy enum builds the matching executor from the same seven arguments,
 * and run calls execute once, logging a HibernateException with the bucket and map keys instead of
 * rethrowing, while any other exception propagates. The result is always an empty list.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.executor.DeleteAllObjectsExecutor;
import com.vmware.voss.handler.impl.executor.DeleteAllObjectsInBucketExecutor;
import com.vmware.voss.handler.impl.executor.DeleteAllVersionsExecutor;
import com.vmware.voss.handler.impl.executor.DeleteRepoObjectsExecutor;
import com.vmware.voss.handler.impl.executor.DeleteSpecificsExecutor;
import com.vmware.voss.model.internal.StorageUserCredential;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteRepoObjectsAction extends TenantAwareAction<String> {

    private static final Logger logger = LoggerFactory.getLogger(DeleteRepoObjectsAction.class);

    private DeleteRepoObjectsExecutor executor;

    public enum RepoObjectsDeleteStrategy {

        DELETE_ALL_VERSIONS,
        DELETE_ALL_OBJECTS,
        DELETE_SPECIFICS,
        DELETE_ALL_OBJECTS_IN_BUCKET;

        /**
         * Each of the four constants maps to its own executor class, and all four receive the
         * arguments in the same order; the closing null return is reached by none of the current
         * constants.
         */
        public DeleteRepoObjectsExecutor generateExecutor(final String bucket, final String prefix,
                final Map<String, Set<String>> objectVersionMap, final StorageUserCredential credential,
                final CommonHandler handler, final ObjectHandler objectHandler, final BucketHandler bucketHandler) {
            if (this.equals(DELETE_ALL_VERSIONS)) {
                return new DeleteAllVersionsExecutor(
                        bucket, prefix, objectVersionMap, credential, handler, objectHandler, bucketHandler);
            } else if (this.equals(DELETE_ALL_OBJECTS)) {
                return new DeleteAllObjectsExecutor(
                        bucket, prefix, objectVersionMap, credential, handler, objectHandler, bucketHandler);
            } else if (this.equals(DELETE_SPECIFICS)) {
                return new DeleteSpecificsExecutor(
                        bucket, prefix, objectVersionMap, credential, handler, objectHandler, bucketHandler);
            } else if (this.equals(DELETE_ALL_OBJECTS_IN_BUCKET)) {
                return new DeleteAllObjectsInBucketExecutor(
                        bucket, prefix, objectVersionMap, credential, handler, objectHandler, bucketHandler);
            }
            return null;
        }
    }

    public DeleteRepoObjectsAction(final DeleteRepoObjectsExecutor deleteRepoObjectsExecutor) {
        // A null executor or a null credential gives a null tenant rather than an exception at
        // construction.
        super(deleteRepoObjectsExecutor == null
                || deleteRepoObjectsExecutor.getCredential() == null ? null
                        : deleteRepoObjectsExecutor.getCredential().getTenant());
        this.executor = deleteRepoObjectsExecutor;
    }

    @Override
    public List<String> run(final int from, final int to) {
        try {
            executor.execute();
        } catch (HibernateException he) {
            // The log lists the keys of the executor's object-version map alongside the bucket
            // name.
            logger.error(String.format("fail to delete objects in data repository: %s / %s",
                            executor.getBucket(),
                            Arrays.toString(executor.getObjectVersionMap().keySet().toArray())),
                    he);
        }
        // The range arguments are ignored and nothing the executor produces is returned.
        return Collections.emptyList();
    }

}
