/*
 * Handles a multi-delete of named objects or versions. It keeps only the keys needFurtherQuery
 * accepts: keys still stored whose request names the whole object or its current version. It
 * passes those to deleteOrUpdate, which re-lists each key's versions and either updates the key
 * from its exact latest summary or deletes it.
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

public class DeleteSpecificsExecutor extends DeleteRepoObjectsExecutor {

    private static final Logger logger = LoggerFactory.getLogger(DeleteSpecificsExecutor.class);

    public DeleteSpecificsExecutor(String bucket,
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
        logger.debug("Update or remove objects for specific objects/versions multi delete.");
        // Keys that name only older versions, or that have no stored info, fail the filter and are
        // left unchanged by this executor.
        Set<String> toFurtherUpdateOrDelete = objectVersionMap.entrySet().stream()
                .filter(entry -> needFurtherQuery(entry.getKey(), entry.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        deleteOrUpdate(toFurtherUpdateOrDelete);
    }
}
