/*
 * Converts between the API-facing BucketEx and the persisted BucketInfo record, in both
 * directions. The static toPO fills in defaults for sharing status, catalog status, dates and
 * object count, and it folds the encryption and object-lock settings into the custom metadata
 * under fixed keys. The instance method fromPO needs the injected OwnerService to rebuild the
 * owner. It also takes the encryption and object-lock keys back out of a copy of the stored
 * metadata.
 */
package com.vmware.voss.converter;

import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.CatalogStatus;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.service.OwnerService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BucketConverter {

	/**
	 * Field-injected, and used only by fromPO; toPO is static and never touches it.
	 */
	@Autowired
	OwnerService ownerService;

	private BucketConverter() {
	}

	/**
	 * The bucket must have an owner, or the owner lookups below throw. The map returned by
	 * getCustomMetadata is written to directly and then stored on the result, so the added keys
	 * are also visible on the passed-in bucket.
	 */
	public static BucketInfo toPO(BucketEx bucket, String platformTenantId) {
		BucketInfo bucketInfo = new BucketInfo();
		bucketInfo.setPath(bucket.getPath());
		bucketInfo.setOwnerId(bucket.getOwner().getId());
		bucketInfo.setOwner(bucket.getOwner().getDisplayName());
		bucketInfo.setStorageTenantId(platformTenantId);
		bucketInfo.setName(bucket.getName());
		bucketInfo.setRegion(bucket.getRegion());
		bucketInfo.setBucketType(bucket.getBucketType());
		bucketInfo.setSharingStatus(bucket.getSharingStatus());
		bucketInfo.setStorageUserId(bucket.getStorageUserId());
		// Only reserved bucket types get the PRIVATE default; a null sharing status on any other
		// type stays null.
		if (bucketInfo.getSharingStatus() == null
				&& BucketType.isReservedType(bucketInfo.getBucketType())) {
			// default to private
			bucketInfo.setSharingStatus(SharingStatus.PRIVATE);
		}
		bucketInfo.setCatalogStatus(bucket.getCatalogStatus());
		// The catalog default applies only when the type is exactly CATALOG, while fromPO defaults
		// catalog status for every reserved type.
		if (bucketInfo.getCatalogStatus() == null
				&& bucket.getBucketType() == BucketType.CATALOG) {
			bucketInfo.setCatalogStatus(CatalogStatus.UNPUBLISHED);
		}
		if (bucket.getCreationDate() != null) {
			bucketInfo.setCreationDate(Timestamp.from(bucket
					.getCreationDate().toInstant()));
		} else {
			// A missing creation date is stamped with the current time.
			bucketInfo.setCreationDate(new Date());
		}
		if (bucket.getLastModified() != null) {
			bucketInfo.setLastModified(Timestamp.from(bucket.getLastModified()
					.toInstant()));
		} else {
			// Falling back to the creation date means a bucket with neither date stored gets equal
			// creation and last-modified values.
			bucketInfo.setLastModified(bucketInfo.getCreationDate());
		}

		Map<String, String> metadata = bucket.getCustomMetadata();
		// Both encryption keys are written only when encryption is non-blank; the algorithm value
		// is stored as given, even if it is null.
		if (StringUtils.isNotBlank(bucket.getEncryption())) {
			metadata.put("x-vmware-encryption",
					bucket.getEncryption());
			metadata.put("x-vmware-encryption-algorithm",
					bucket.getEncryptionAlgorithm());
		}
		// Boolean.TRUE.equals treats null as false, so only an explicit true is recorded and no
		// key is written for false.
		if (Boolean.TRUE.equals(bucket.getObjectLock())) {
			metadata.put("x-vmware-object-lock",
					 Boolean.TRUE.toString());
		}
		if (Boolean.TRUE.equals(bucket.getObjectLockRuleSet())) {
			metadata.put("x-vmware-object-lock-rule-set",
					Boolean.TRUE.toString());
		}
		// A null object count is persisted as 0.
		bucketInfo.setObjectCount(bucket.getObjectCount() == null ? 0L
				: bucket.getObjectCount().longValue());
		bucketInfo.setMetadata(metadata);
		return bucketInfo;
	}

	/**
	 * The owner is rebuilt from the stored storage tenant id, while the bucket's tenant comes from
	 * the tenantId argument.
	 */
	public BucketEx fromPO(BucketInfo bucketInfo, String tenantId) {
		BucketEx bucket = new BucketEx();
		bucket.setOwner(ownerService.formOwnerFromPO(bucketInfo.getOwnerId(),
				bucketInfo.getOwner(), bucketInfo.getStorageTenantId()));
		bucket.setName(bucketInfo.getName());
		if (bucketInfo.getCreationDate() != null) {
			bucket.setCreationDate(Date.from(bucketInfo.getCreationDate()
					.toInstant()));
		}
		if (bucketInfo.getLastModified() != null) {
			bucket.setLastModified(Date.from(bucketInfo.getLastModified()
					.toInstant()));
		}
		// A null stored type is read as NORMAL, so the status defaults below apply only to
		// reserved types. Non-reserved buckets come back with no catalog or sharing status, even
		// if one was stored.
		BucketType bucketType = bucketInfo.getBucketType() != null ? bucketInfo
				.getBucketType() : BucketType.NORMAL;
		bucket.setBucketType(bucketType);
		if (BucketType.isReservedType(bucketType)) {
			bucket.setCatalogStatus(bucketInfo.getCatalogStatus() == null ? CatalogStatus.UNPUBLISHED
					: bucketInfo.getCatalogStatus());
			bucket.setSharingStatus(bucketInfo.getSharingStatus() == null ? SharingStatus.PRIVATE
					: bucketInfo.getSharingStatus());
		}
		bucket.setObjectCount(bucketInfo.getObjectCount());
		bucket.setUsedBytes(bucketInfo.getUsedBytes());
		bucket.setTenant(tenantId);
		bucket.setPath(bucketInfo.getPath());
		bucket.setRegion(bucketInfo.getRegion());
		// without a storageUserId, fall back to the owner
		bucket.setStorageUserId(bucketInfo.getStorageUserId() == null ? bucketInfo
				.getOwner() : bucketInfo.getStorageUserId());

		// The copy lets the reserved keys be removed without changing bucketInfo's own map. The
		// HashMap copy constructor throws if the stored metadata is null.
		Map<String, String> metadata = new HashMap<String, String>(
				bucketInfo.getMetadata());
		String encryption = metadata
				.remove("x-vmware-encryption");
		String encryptionAlgorithm = metadata
				.remove("x-vmware-encryption-algorithm");
		// Called even when both values are null, because the stored metadata has no encryption
		// keys in that case.
		bucket.setEncryption(encryption, encryptionAlgorithm);

		String objectLock = metadata.remove("x-vmware-object-lock");
		// Boolean.valueOf returns false for null and for anything but a case-insensitive "true",
		// so in those cases objectLock is left unset rather than set to false.
		if (Boolean.TRUE.equals(Boolean.valueOf(objectLock))) {
			bucket.setObjectLock(Boolean.TRUE);
		}
		
		// Whatever keys remain become custom metadata, including the object-lock rule-set key that
		// toPO writes but this method does not remove.
		bucket.setCustomMetadata(metadata);

		return bucket;
	}
}
