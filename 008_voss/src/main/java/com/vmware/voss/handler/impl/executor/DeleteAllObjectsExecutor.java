/*
 * Marks deleted, or removes, the objects named in objectVersionMap when their versions are kept.
 * It lists versions under the prefix from the platform before changing anything. Each requested
 * key that has a summary in that listing gets its stored delete status and metadata updated from
 * that summary, and its empty parents cleaned. Keys with no summary are removed outright through
 * doDelete. The requested keys are copied first, so trimming them leaves the shared map unchanged.
 */
package com.vmware.voss.handler.impl.executor;

import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.ObjectRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAllObjectsExecutor extends DeleteRepoObjectsExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DeleteAllObjectsExecutor.class);

    public DeleteAllObjectsExecutor(String bucket,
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
        logger.debug("Update or remove objects for empty bucket or delete folder operation without deleteVersion option.");

        // The goal of this approach is to get all latest versions from the bucket for given prefix.
        ListVersionsResult listVersionsResult = objectHandler.listAllVersions(bucket, prefix, Boolean.TRUE, credential);

        // A copy, because removeAll below would otherwise remove entries from objectVersionMap's
        // key view and so from the map itself.
        Set<String> objectKeysToDelete = new HashSet<>(objectVersionMap.keySet());

        // Collectors.toMap throws IllegalStateException on a duplicate key, so this relies on the
        // listing giving at most one summary per requested key.
        Map<String, ListVersionsResult.VersionSummary> keyLatestVsMap = listVersionsResult.getVersionSummaries()
                .stream().filter(vs -> objectKeysToDelete.contains(vs.getKey()))
                .collect(Collectors.toMap(ObjectRef::getKey, vs -> vs));

        keyLatestVsMap.values().forEach(this::updateObjectAndDeleteParent);

        // Example: requested {a, b/, c} with summaries for a and c leaves only b/ for doDelete.
        objectKeysToDelete.removeAll(keyLatestVsMap.keySet());

        // If there are any leftover objects, delete them since they do not have "latest version".
        doDelete(new ArrayList<>(objectKeysToDelete), false);
    }
}
