/*
 * Converts users between the storage platform's user shape and the application's StorageUser,
 * translating roles through three fixed strings. fromStorageUser takes the tenant and user ids
 * from its arguments instead of from the StorageUser. toStorageUser takes the application-side ids
 * from its arguments while copying the platform ids from the platform user. Both return null for a
 * null user.
 */
package com.vmware.voss.client.impl.model;

import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;

import org.apache.commons.codec.binary.StringUtils;

public class CloudianUser {

	private static final String ROLE_SYSTEM_ADMIN = "SystemAdmin";
	private static final String ROLE_TENANT_ADMIN = "GroupAdmin";
	private static final String ROLE_USER = "User";
	private String userId;
	private String userType;
	private String fullName;
	private String emailAddr;
	private String groupId;
	/**
	 * Held as a String; the conversions write it with String.valueOf and read it with
	 * Boolean.parseBoolean, so null or anything but a case-insensitive "true" becomes false.
	 */
	private String active;
	private String canonicalUserId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmailAddr() {
		return emailAddr;
	}

	public void setEmailAddr(String emailAddr) {
		this.emailAddr = emailAddr;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getCanonicalUserId() {
		return canonicalUserId;
	}

	public void setCanonicalUserId(String canonicalUserId) {
		this.canonicalUserId = canonicalUserId;
	}

	public static CloudianUser fromStorageUser(StorageUser user, String platformTenantId, String platformUserId) {
		if (user == null)
			return null;
		CloudianUser u = new CloudianUser();
		// canonicalUserId is not set on this path, so it stays null.
		u.setActive(String.valueOf(user.isActive()));
		u.setEmailAddr(user.getEmail());
		u.setGroupId(platformTenantId);
		u.setUserId(platformUserId);
		u.setFullName(user.getDisplayName());
		u.setUserType(toUserRole(user.getUserRole()));
		return u;
	}

	public static StorageUser toStorageUser(CloudianUser user, String vcdTenantId, String vcdUserId) {
		if (user == null)
			return null;
		StorageUser u = new StorageUser();
		u.setUserId(vcdUserId);
		u.setPlatformUserId(user.getUserId());
		u.setActive(Boolean.parseBoolean(user.getActive()));
		u.setDisplayName(user.getFullName());
		u.setEmail(user.getEmailAddr());
		u.setTenantId(vcdTenantId);
		u.setPlatformTenantId(user.getGroupId());
		u.setUserRole(fromUserRole(user.getUserType()));
		u.setCanonicalUserId(user.getCanonicalUserId());
		return u;
	}

	private static String toUserRole(TenantUser.Role role) {
		// PROVIDER_ADMIN maps to SystemAdmin, TENANT_ADMIN to GroupAdmin, and any other role, null
		// included, to User.
		if (TenantUser.Role.PROVIDER_ADMIN == role) {
			return ROLE_SYSTEM_ADMIN;
		} else if (TenantUser.Role.TENANT_ADMIN == role) {
			return ROLE_TENANT_ADMIN;
		}
		return ROLE_USER;
	}

	private static TenantUser.Role fromUserRole(String role) {
		// The null-safe equals means a null or unrecognised type becomes TENANT_USER, so a role
		// outside the three mapped ones does not survive a round trip.
		if (StringUtils.equals(role, ROLE_SYSTEM_ADMIN)) {
			return TenantUser.Role.PROVIDER_ADMIN;
		} else if (StringUtils.equals(role, ROLE_TENANT_ADMIN)) {
			return TenantUser.Role.TENANT_ADMIN;
		}
		return TenantUser.Role.TENANT_USER;
	}
}
