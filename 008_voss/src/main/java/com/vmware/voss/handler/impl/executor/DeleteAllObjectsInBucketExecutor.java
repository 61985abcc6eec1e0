/*
 * Empties a bucket in the repository, whatever objectVersionMap holds. It reads pages of stored
 * object info for the bucket path through the handler. It passes each page's keys to doDelete,
 * which removes the objects, their parent folders and any folder keys. Every pass repeats the same
 * query with the same arguments, so progress depends on deleteObjectsByPage removing the rows it
 * just read. The loop ends on an empty page or once the page count reported by the first query is
 * reached.
 */
package com.vmware.voss.handler.impl.executor;

import com.vmware.voss.data.model.CommonObjectInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.StorageClientHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;

public class DeleteAllObjectsInBucketExecutor extends DeleteRepoObjectsExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DeleteAllObjectsInBucketExecutor.class);

    public DeleteAllObjectsInBucketExecutor(String bucket,
                                            String prefix,
                                            Map<String, Set<String>> objectVersionMap,
                                            StorageUserCredential credential,
                                            CommonHandler handler,
                                            ObjectHandler objectHandler,
                                            BucketHandler bucketHandler) {
        super(bucket, prefix, objectVersionMap, handler, objectHandler, bucketHandler, credential);
    }

    @Override
    public void execute() {
        Page<ObjectInfo> objectInfoPage = handler.findAllByBucketPath(StorageClientHelper.getBucketPath(platformName, bucket), 0L);
        deleteObjectsByPage(objectInfoPage);

        int currentPage = 1;
        // Taken once from the first result, so the later repeated queries cannot extend the loop;
        // a first result reporting 3 pages allows the first call plus at most two loop passes.
        int pageTotal = objectInfoPage.getTotalPages();
        // Also stops early when a query returns no rows, for instance once everything has been
        // deleted.
        while (objectInfoPage.getNumberOfElements() > 0 && currentPage < pageTotal) {
            objectInfoPage = handler.findAllByBucketPath(StorageClientHelper.getBucketPath(platformName, bucket), 0L);
            currentPage++;
            deleteObjectsByPage(objectInfoPage);
        }
    }

    private void deleteObjectsByPage(Page<ObjectInfo> objectInfoPage) {
        List<String> objectKeysToDelete = objectInfoPage.stream().map(CommonObjectInfo::getKey).collect(Collectors.toList());

        // An empty page needs no database or folder calls, so it returns before any delete.
        if (CollectionUtils.isEmpty(objectKeysToDelete)) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Remove objects and folders immediately for bucket %s.", bucket));
        }
        // Passes true as emptyFolder to the parent-folder finder, where the other executors pass
        // false.
        doDelete(new ArrayList<>(objectKeysToDelete), true);
    }
}
