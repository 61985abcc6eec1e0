/*
 * Static helpers that classify tenant users and format or parse their display names. Role checks
 * accept only three tenant roles, bucket ownership compares either the storage tenant id or the
 * user id depending on role and platform, and the name helpers add, detect or strip system-user
 * and foreign-user markers.
 */
package com.vmware.voss.util;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.i18n.FormatterHelper;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.apache.commons.lang3.StringUtils;

public class UserHelper {

    private static final String IAM_ARN_PREFIX = "arn:aws:iam";

    private UserHelper() {
    }

    public static boolean isAuthenticatedUser(StorageUserCredential userCredential) {
        TenantUser.Role userRole = userCredential.getUserRole();
        return isAuthenticatedUser(userRole);
    }

    /**
     * Any other role, including null, yields false.
     */
    public static boolean isAuthenticatedUser(TenantUser.Role role) {
        return TenantUser.Role.TENANT_ADMIN == role || TenantUser.Role.TENANT_USER == role
                || TenantUser.Role.PROVIDER_ADMIN == role;
    }

    public static String wrapWithForeignUserPrefix(String ownerName) {
        return FormatterHelper.INSTANCE.getTransferredWordsSpaceParenthesesWrap("FOREIGN_USER", ownerName);
    }

    public static String wrapWithSystemUserPrefix(String displayName) {
        return FormatterHelper.INSTANCE.getTransferredWordsSpaceParenthesesWrap("SYSTEM_USER", displayName);
    }

    /**
     * Example: "vcd..system_admin" becomes "admin"; null or names without the leading marker are
     * returned unchanged.
     */
    public static String unwrapWithPoseAsPrefix(String displayName) {
        String poseAsPrefix = "vcd..system_";
        if (displayName != null && displayName.startsWith(poseAsPrefix)) {
            return displayName.replace(poseAsPrefix, "");
        }
        return displayName;
    }

    /**
     * Blank ids return false; the prefix match ignores case, so an id starting "ARN:AWS:IAM" also
     * counts.
     */
    public static boolean isIAMUser(String ownerId) {
        return StringUtils.isNotBlank(ownerId)
                && StringHelper.startWithIgnoreCase(ownerId, IAM_ARN_PREFIX);
    }

    /**
     * Matches against the localized SYSTEM_USER text from the message bundle, not the raw marker
     * stripped by unwrapWithPoseAsPrefix.
     */
    public static boolean isPoseAsUser(String displayName) {
        return StringUtils.isNotBlank(displayName)
                && displayName.startsWith(MessageBundle.INSTANCE.get("SYSTEM_USER"));
    }

    public static boolean isOwnBucket(TenantUser tenantUser, String bucketOwnerId, String bucketAccountId) {
        if (tenantUser == null) {
            return false;
        }

        // Tenant admins and users on Amazon are matched by account, everyone else by user id
        boolean isTenantUser = TenantUser.Role.TENANT_ADMIN == tenantUser.getRole()
                || PlatformType.AMAZON == ContextHolder.getPlatformType();
        // A blank stored id never matches, so a user without the relevant id owns no bucket.
        return isTenantUser
                ? !StringUtils.isBlank(tenantUser.getStorageTenantId()) && tenantUser.getStorageTenantId().equals(bucketAccountId)
                : !StringUtils.isBlank(tenantUser.getId()) && tenantUser.getId().equals(bucketOwnerId);
    }

    /**
     * Returns the trimmed text between the first "(" and the next ")", e.g. "name ( id )" gives
     * "id"; blank input or input without "(" comes back as given.
     */
    public static String extractFromBrackets(String input) {
        String leftBracket = "(";
        String rightBracket = ")";
        if (StringUtils.isBlank(input) || !input.contains(leftBracket)) {
            return input;
        } else {
            return StringUtils.substringBetween(input, leftBracket, rightBracket).trim();
        }
    }
}
