/*
 * Static helpers that delete many objects from a bucket on the storage platform and then mirror
 * the outcome in the local database. doDeleteAll asks the S3 client to delete what the options
 * select, passing a list that is then read as the deleted refs; in the finally block, whether the
 * call succeeded or failed, the deleted refs and reported errors are split through
 * ObjectVersionMapBuilder and each side is removed locally with its own strategy. A not-found
 * error from storage becomes local cleanup when the bucket is still recorded locally.
 */
package com.vmware.voss.helper;

import com.amazonaws.AmazonServiceException;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.client.impl.S3ClientImpl;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.action.DeleteRepoObjectsAction;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.ObjectRef;
import com.vmware.voss.service.DeleteAllOptions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;

public final class MultiDeleteHelper {

    private static final Logger logger = LoggerFactory.getLogger(MultiDeleteHelper.class);

    private MultiDeleteHelper() {

    }

    /**
     * Starts with empty error and ref lists so callers can append without null checks.
     */
    public static MultiObjectDeleteResult initMultiDelResult() {
        MultiObjectDeleteResult result = new MultiObjectDeleteResult();
        result.setErrors(new ArrayList<>());
        result.setObjectRefs(new ArrayList<>());
        return result;
    }

    /**
     * Handle not found case
     * 1. if VOSS can still find the bucket, clean up the data
     * 2. otherwise, throw AmazonServiceException
     */
    public static void handleNotFound(String bucketName, CommonHandler handler,
                                      AmazonServiceException ase) {
        // Any status other than 404 is rethrown. A 404 is also rethrown when the bucket has no
        // local record; otherwise the bucket and its objects are removed locally and the error is
        // not propagated.
        if (ase.getStatusCode() != HttpStatus.NOT_FOUND.value()) {
            throw ase;
        }

        logger.warn("Bucket {} does not exist on storage platform", bucketName, ase);
        // cleanup the bucket on local side
        BucketInfo bucketInfo = handler.getBucketInfoByName(bucketName);
        if (bucketInfo != null) {
            handler.cleanUpBucketAndAssociatedObjectByBucketName(bucketName);
            return;
        }

        throw ase;
    }

    @Transactional(noRollbackFor = AmazonServiceException.class)
    public static MultiObjectDeleteResult doDeleteAll(DeleteAllOptions deleteAllOptions,
                                                      CommonHandler handler,
                                                      S3Client s3Client,
                                                      StorageUserCredential credential,
                                                      S3ClientImpl.ProgressReporter progressReporter) {

        // Initialized so the finally block has a result to read when deleteAll throws.
        MultiObjectDeleteResult result = new MultiObjectDeleteResult();
        // Passed to deleteAll and then read in the finally block as the deleted refs, even after a
        // failure.
        List<ObjectRef> objectsToDelete = new ArrayList<>();

        try {
            result = s3Client.deleteAll(deleteAllOptions, credential, objectsToDelete,
                    progressReporter);
        } catch (AmazonServiceException ase) {
            // If handleNotFound returns, the initial result is returned after the finally block
            // runs; any exception it rethrows propagates after that block.
            handleNotFound(deleteAllOptions.getBucketName(), handler, ase);
            return result;
        } finally {
            // Keys with any error move to the non-erased map; the remaining keys are removed by
            // the strategy chosen from deleteVersion, while errored keys only lose the listed
            // versions.
            ObjectVersionMapBuilder builder = new ObjectVersionMapBuilder();
            builder.addObjectVersions(objectsToDelete);
            builder.addErrorVersions(result.getErrors());
            builder.build();
            boolean isDeleteVersion = deleteAllOptions.isDeleteVersion();
            // remove the delete objects from local db
            handler.deleteRepositoryObjects(deleteAllOptions.getBucketName(),
                    deleteAllOptions.getPrefix(), builder.erasedObjects(),
                    credential, isDeleteVersion ?
                            DeleteRepoObjectsAction.RepoObjectsDeleteStrategy.DELETE_ALL_VERSIONS :
                            DeleteRepoObjectsAction.RepoObjectsDeleteStrategy.DELETE_ALL_OBJECTS);
            // remove the specific versions of the non-erased objects from local db
            handler.deleteRepositoryObjects(deleteAllOptions.getBucketName(),
                    deleteAllOptions.getPrefix(), builder.nonErasedObjects(),
                    credential, DeleteRepoObjectsAction.RepoObjectsDeleteStrategy.DELETE_SPECIFICS);
        }
        return result;
    }
}
