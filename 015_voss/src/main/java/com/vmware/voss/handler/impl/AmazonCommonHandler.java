/*
 * Amazon-platform handler for bucket and object ownership. Synced buckets get an empty owner, and
 * synced objects only have their owner's display name handled. Objects read from the remote side
 * take their owner from the stored object record or, failing that, from the user mapped to the AWS
 * canonical id. Permission decisions use the canonical id of the tenant's admin user.
 */
package com.vmware.voss.handler.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.ObjectBrief;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = CommonHandler.class)
public class AmazonCommonHandler extends CommonHandler {
	@Autowired
	private AmazonPlatformIdentifierHelper identifierHelper;
	@Autowired
	private UserExchangeService userExchangeService;
	
	/**
	 * The synced bucket gets an empty owner instead of the admin user or the
	 * current user.
	 */
	@Override
	public void exchangeOwnershipWhenSync(String tenantId, BucketEx bucketEx) {
		bucketEx.setOwner(new Owner());
	}
	
	@Override
	public void exchangeOwnershipWhenSync(String tenantId, ObjectBrief object) {
		if (object.getOwner() != null) {
			ownerService.handleDisplayName(object.getOwner());
		}
	}

	@Override
	public String getPermissionDecisionId(TenantUser currentUser, StorageUserCredential credential) {
		String tenantId = currentUser.getTenant().getId();
		String alias = tenantAliasService.getTenantAliasId(tenantId);
		String admin = identifierHelper.getAdminUserName(alias);
		PlatformUserMapping userMapping = platformUserMappingRepository
				.findFirstByPlatformAndUserName(ContextHolder.getPlatformName(), admin);
		// The lookup uses the admin user name derived from the tenant's alias on the current
		// platform; when found, its canonical id is the decision id whatever the current user or
		// credential.
		if (userMapping != null) {
			return userMapping.getPlatformCanonicalId();
		}
		// no stored mapping: fall back to the S3 account owner
		return s3Client.getAwsS3Client(credential).getS3AccountOwner().getId();
	}

	@Override
	public void exchangeOwnershipFromRemote(String tenantId, ObjectBrief object, String bucketName) {
		if (object.getOwner() == null) {
			return;
		}
		Owner owner = object.getOwner();
		// prefer the owner stored in DB, otherwise map the AWS canonical id to a user
		ObjectInfo objectInfo = getObjectInfo(bucketName, object.getKey());
		// The stored record wins only when both owner name and owner id are non-blank; a record
		// with just one of them falls through to the canonical-id mapping.
		if (objectInfo != null 
				&& StringUtils.isNotBlank(objectInfo.getOwner())
				&& StringUtils.isNotBlank(objectInfo.getOwnerId())) {
			object.setOwner(ownerService.formOwnerFromPO(
					objectInfo.getOwnerId(), objectInfo.getOwner(), objectInfo.getStorageTenantId()));
		} else {
			UserMapping userMapping = userExchangeService.getMappingByPlatformCanonicalId(owner.getId(), tenantId);
			// The remote owner object is filled in place rather than replaced.
			ownerService.fillEntityWithMapping(owner, userMapping, tenantId);
		}
	}
	
}
