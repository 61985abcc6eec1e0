/*
 * Collects object keys with the version ids that were deleted and keys with the version ids that
 * failed, then splits them so a key with any failure counts as not erased. Callers add entries,
 * call build() once, then read erasedObjects and nonErasedObjects, which return the builder's own
 * maps. originObjects stays empty until build runs.
 */
package com.vmware.voss.helper;

import com.vmware.voss.model.s3.DeleteError;
import com.vmware.voss.model.s3.ObjectRef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public final class ObjectVersionMapBuilder {

    private Map<String, Set<String>> originMap = new HashMap<>();

    private Map<String, Set<String>> toDeleteMap = new HashMap<>();
    private Map<String, Set<String>> errorMap = new HashMap<>();

    public ObjectVersionMapBuilder addObjects(List<String> objects) {
        objects.stream().forEach(o -> addObjectVersion(o, null));
        return this;
    }

    /**
     * A null version id is stored as a set member, which is how addObjects records plain keys.
     */
    public ObjectVersionMapBuilder addObjectVersion(String object, String versionId) {
        if (!toDeleteMap.containsKey(object)) {
            toDeleteMap.put(object, new HashSet<>());
        }

        toDeleteMap.get(object).add(versionId);
        return this;
    }

    /**
     * Versions for the same key collect into one set, and repeated versions are kept once.
     */
    public ObjectVersionMapBuilder addErrorVersion(String error, String versionId) {
        if (!errorMap.containsKey(error)) {
            errorMap.put(error, new HashSet<>());
        }

        errorMap.get(error).add(versionId);
        return this;
    }

    public ObjectVersionMapBuilder addObjectVersions(List<ObjectRef> objectRefs) {
        objectRefs.forEach(
                objectRef -> addObjectVersion(objectRef.getKey(), objectRef.getVersionId()));
        return this;
    }

    public ObjectVersionMapBuilder addErrorVersions(List<DeleteError> deleteErrors) {
        deleteErrors.forEach(
                deleteError -> addErrorVersion(deleteError.getKey(), deleteError.getVersionId()));
        return this;
    }

    public Map<String, Set<String>> originObjects() {
        return originMap;
    }

    public Map<String, Set<String>> erasedObjects() {
        return toDeleteMap;
    }

    public Map<String, Set<String>> nonErasedObjects() {
        return errorMap;
    }

    /**
     * Any key with an error leaves the erased map and its versions join the error set, e.g. erased
     * {a:[v1,v2], b:[v3]} with error {a:[v2]} gives erased {b:[v3]} and non-erased {a:[v1,v2]}.
     * originMap is a copy taken before the split, so it keeps those keys.
     */
    public ObjectVersionMapBuilder build() {
        // A shallow copy that shares the version sets with toDeleteMap; build removes keys from
        // toDeleteMap but does not change those sets.
        originMap = new HashMap<>(toDeleteMap);
        errorMap.entrySet().forEach(error -> {
            // remove returns null for an error key with no deleted versions, and isNotEmpty skips
            // that case.
            Set<String> objectVersions = toDeleteMap.remove(error.getKey());
            if (CollectionUtils.isNotEmpty(objectVersions)) {
                error.getValue().addAll(objectVersions);
            }
        });

        return this;
    }
}
