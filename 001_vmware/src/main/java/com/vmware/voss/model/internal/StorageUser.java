/*
 * Storage-side user record holding tenant and user identity, role, keys, capabilities and status
 * flags, plus factories that build one from a TenantUser or as an anonymous user. fromUser takes
 * userId from the TenantUser's name and builds displayName from its username through displayName.
 * displayName normalizes the text, strips disallowed characters and caps the length at 64.
 * getFullId joins the tenant id and user id through StorageClientHelper. maxBuckets defaults to
 * 1,000,000, and caps is created on first read, so getCaps never returns null.
 */
package com.vmware.voss.model.internal;

import com.vmware.voss.model.TenantUser;
import com.vmware.voss.util.StorageClientHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class StorageUser {

   private static final int FULL_NAME_MAX_LENGTH = 64;
   private static final String DUAL_DOT = "..";
   /**
    * Matches any character other than ASCII letters, digits, space, underscore, hyphen, dot and at
    * sign, and every match is deleted.
    */
   private static final String NON_ALPHA_NUMBER = "[^A-Za-z0-9 _\\-.@]";

   private String tenantId;
   private String tenantName;
   private String userId;
   private String displayName;
   private String email;
   private TenantUser.Role userRole;
   private String canonicalUserId;
   private String platformUserId;
   private String platformTenantId;
   private boolean active;
   private boolean suspended;
   /**
    * Every instance starts with a limit of 1,000,000 buckets unless a caller sets another value.
    */
   private int maxBuckets = 1_000_000;
   private Key key;
   private Key swiftKey;
   private List<Capability> caps;

   public StorageUser() {
   }

   /**
    * The username argument is stored as userId, and displayName stays unset.
    */
   public StorageUser(String tenantId, String username) {
      this.userId = username;
      this.tenantId = tenantId;
   }

   public StorageUser(String tenantId, String username, TenantUser.Role userRole) {
      this.userId = username;
      this.tenantId = tenantId;
      this.userRole = userRole;
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }

   public String getTenantName() {
      return tenantName;
   }

   public void setTenantName(String tenantName) {
      this.tenantName = tenantName;
   }

   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

   public String getFullId() {
      return StorageClientHelper.getTenantUserId(getTenantId(), getUserId());
   }

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public boolean isSuspended() {
      return suspended;
   }

   public void setSuspended(boolean suspended) {
      this.suspended = suspended;
   }

   public int getMaxBuckets() {
      return maxBuckets;
   }

   public void setMaxBuckets(int maxBuckets) {
      this.maxBuckets = maxBuckets;
   }

   public Key getKey() {
      return key;
   }

   public void setKey(Key key) {
      this.key = key;
   }

   public Key getSwiftKey() {
      return swiftKey;
   }

   public void setSwiftKey(Key swiftKey) {
      this.swiftKey = swiftKey;
   }

   public List<Capability> getCaps() {
      if (caps == null) {
         caps = new ArrayList<>();
      }
      return caps;
   }

   public void setCaps(List<Capability> caps) {
      this.caps = caps;
   }

   public TenantUser.Role getUserRole() {
      return userRole;
   }

   public void setUserRole(TenantUser.Role userRole) {
      this.userRole = userRole;
   }

   public String getCanonicalUserId() {
      return canonicalUserId;
   }

   public void setCanonicalUserId(String canonicalUserId) {
      this.canonicalUserId = canonicalUserId;
   }

   public boolean isActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public String getPlatformUserId() {
      return platformUserId;
   }

   public void setPlatformUserId(String platformUserId) {
      this.platformUserId = platformUserId;
   }

   public String getPlatformTenantId() {
      return platformTenantId;
   }

   public void setPlatformTenantId(String platformTenantId) {
      this.platformTenantId = platformTenantId;
   }

   /**
    * True only when userId begins with the literal prefix "vcd..system_". A null userId gives
    * false.
    */
   public boolean isPoseAsUser() {
      return userId != null && userId.startsWith("vcd..system_");
   }

   /**
    * A null user returns null, but user.getTenant() must not be null, because its id and name are
    * read directly.
    */
   public static StorageUser fromUser(TenantUser user) {
      if (user == null) {
         return null;
      }

      StorageUser u = new StorageUser();
      u.setTenantId(user.getTenant().getId());
      u.setTenantName(user.getTenant().getName());
      // userId comes from getName while displayName is derived from getUsername, two different
      // TenantUser accessors.
      u.setUserId(user.getName());
      u.setDisplayName(displayName(user.getUsername()));
      u.setActive(user.isActive());
      u.setUserRole(user.getRole());
      return u;
   }

   /**
    * Gives the anonymous user a new, empty Key so getKey is non-null. Tenant fields stay null.
    */
   public static StorageUser createAnonymous(String anonymousId) {
      final StorageUser user = new StorageUser();
      user.setUserId(anonymousId);
      user.setUserRole(TenantUser.Role.ANONYMOUS);
      user.setActive(true);
      user.setKey(new Key());
      return user;
   }

   /**
    * A name of 70 characters after cleaning is longer than 64, so it becomes its first 62
    * characters plus "..", exactly 64 in all. Names of 64 or fewer are returned unchanged. A null
    * username makes Normalizer throw NullPointerException.
    */
   public static String displayName(String username) {
      String nUsername = normalizeAlphaNum(username);
      return nUsername.length() > FULL_NAME_MAX_LENGTH ? nUsername.substring(0, (FULL_NAME_MAX_LENGTH - 2)) + DUAL_DOT : nUsername;
   }

   private static String normalizeAlphaNum(String text) {
      // Convert accented characters to English closest character and 
      // remove the non-alphanumeric characters other than '-', '_', '.', '@', ' '
      String normalized = Normalizer.normalize(text, Normalizer.Form.NFD);
      // The length cap in displayName is applied to this cleaned text, not to the raw input.
      return normalized.replaceAll(NON_ALPHA_NUMBER, "");
   }
}
