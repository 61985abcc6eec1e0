/*
 * Moves server-side encryption settings between an object's flat string metadata and the
 * encryption config on an ObjectBriefEx, under keys that start with "x-vmware-encryption".
 * fromObjectPOEncryption reads and strips those keys into a config, toObjectPOEncryption writes
 * them back with the object's version id as a suffix, and holdObjectEncryption returns only those
 * keys. The enum's single constant is the shared entry point and holds no state.
 */
package com.vmware.voss;

import com.vmware.voss.data.model.CommonObjectInfo;
import com.vmware.voss.data.model.DataObjectInfo;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.EncryptionConfig.SSEType;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.ObjectEncryptionConfig.EncryptionLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum OseMetaFactory {
    INSTANCE;

    public Map<String, String> fromObjectPOEncryption(CommonObjectInfo pojo, ObjectBriefEx object, String versionId) {
        if (pojo == null || object == null) {
            return new LinkedHashMap<>();
        }

        // A copy is made so that removing consumed keys below leaves the pojo's own metadata map
        // unchanged.
        Map<String, String> metadata = new HashMap<>(pojo.getMetadata());
        String encrypt = "x-vmware-encryption";
        String lev = "x-vmware-encryption-level";
        String k = "x-vmware-encryption-oek";
        String md5 = "x-vmware-encryption-key-md5";
        // Only ObjectInfo metadata is read with version-suffixed keys, which is the form
        // toObjectPOEncryption writes; for example versionId "v2" gives "x-vmware-encryption-v2".
        // Any other CommonObjectInfo is read with the bare keys, which toObjectPOEncryption never
        // writes.
        if (pojo instanceof ObjectInfo) {
            encrypt = String.format("x-vmware-encryption-%s", versionId);
            lev = String.format("x-vmware-encryption-level-%s", versionId);
            k = String.format("x-vmware-encryption-oek-%s", versionId);
            md5 = String.format("x-vmware-encryption-key-md5-%s", versionId);
        }
        String encryption = metadata.remove(encrypt);
        // A missing, blank or "NONE" value leaves the object's config untouched, and the level and
        // key entries are not removed here; the final filter still drops them.
        if (StringUtils.isNotBlank(encryption)
                && !StringUtils.equals(encryption, SSEType.NONE.name())) {
            String encryptionLevel = metadata.remove(lev);
            // Enum valueOf throws IllegalArgumentException when the stored text does not match a
            // constant name exactly.
            EncryptionLevel level = StringUtils.isNotBlank(encryptionLevel) ?
                    EncryptionLevel.valueOf(encryptionLevel) : null;
            if (SSEType.SSE_C.name().equals(encryption)) {
                String key = metadata.remove(k);
                String keyMD5 = metadata.remove(md5);
                // SSE-C carries the customer key and its MD5 from metadata, with the algorithm
                // fixed as "AES256".
                object.setEncryptionConfig(new ObjectEncryptionConfig("AES256", key, keyMD5, level));
            } else {
                object.setEncryptionConfig(new ObjectEncryptionConfig(SSEType.valueOf(encryption), level));
            }
        }

        // Any remaining encryption-prefixed key is dropped, such as entries for other versions or
        // unused level entries. The result is an unordered map with no encryption keys.
        return metadata.entrySet().stream()
                .filter(entry -> !entry.getKey().startsWith("x-vmware-encryption"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Writes into the pojo's own metadata map, so that map must exist and accept puts. Keys always
     * carry the object's version id as a suffix, and nothing is written when there is no config or
     * its type is NONE.
     */
    public void toObjectPOEncryption(CommonObjectInfo pojo, ObjectBriefEx object) {
        ObjectEncryptionConfig encryptionConfig = object.getEncryptionConfig();
        if (encryptionConfig != null
                && encryptionConfig.getType() != EncryptionConfig.SSEType.NONE) {
            String versionId = object.getVersionId();
            String encryption = encryptionConfig.getType().name();
            pojo.getMetadata().put(String.format("x-vmware-encryption-%s", versionId),
                    StringUtils.isNotBlank(encryption)? encryption : SSEType.NONE.name());
            if (encryptionConfig.getLevel() != null) {
                pojo.getMetadata().put(String.format("x-vmware-encryption-level-%s", versionId),
                        encryptionConfig.getLevel().name());
            }
            if (SSEType.SSE_C.name().equals(encryption)) {
                // For SSE-C both the key and its MD5 are stored, even when a getter returns null.
                pojo.getMetadata().put(String.format("x-vmware-encryption-oek-%s", versionId), encryptionConfig.getSseCKey());
                pojo.getMetadata().put(String.format("x-vmware-encryption-key-md5-%s", versionId), encryptionConfig.getSseCKeyMd5());
            }
        }
    }

    /**
     * Is the complement of the final filter in fromObjectPOEncryption: it keeps only the
     * encryption-prefixed entries, skipping blank keys, and returns an empty map when there is no
     * pojo or no metadata.
     */
    public Map<String, String> holdObjectEncryption(DataObjectInfo pojo) {
        if (pojo == null || pojo.getMetadata() == null) {
            return new LinkedHashMap<>();
        }

        return pojo.getMetadata().entrySet().stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getKey())
                        && entry.getKey().startsWith("x-vmware-encryption"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
