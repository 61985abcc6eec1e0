/*
 * Removes every key in objectVersionMap in a single doDelete call, with emptyFolder false. The
 * platform's version listing is not consulted. The stored objects, their parent folders and any
 * folder keys ending in "/" go in that one step.
 */
package com.vmware.voss.handler.impl.executor;

import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.internal.StorageUserCredential;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAllVersionsExecutor extends DeleteRepoObjectsExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DeleteAllVersionsExecutor.class);

    public DeleteAllVersionsExecutor(String bucket,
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
        logger.debug("Remove objects immediately for empty bucket or delete folder operation with deleteVersion option.");
        // Only the map's keys are used; the version sets are ignored, so a key listed with
        // specific versions is still deleted as a whole.
        doDelete(objectVersionMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList()), false);
    }
}
