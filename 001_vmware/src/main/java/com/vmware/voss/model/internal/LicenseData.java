/*
 * Plain holder for license details: Boolean flags, Long time values, storage limits kept as
 * strings, and an untyped appliances value. Every field is a nullable wrapper behind a getter and
 * setter with no validation and no defaults. The three OBJECT_LOCK_MODE constants are fixed
 * strings available for comparison with objectLockMode, but nothing in this class checks that
 * field against them.
 */
package com.vmware.voss.model.internal;

public class LicenseData {

   public static final String OBJECT_LOCK_MODE_ENABLED = "ENABLED";
   public static final String OBJECT_LOCK_MODE_COMPATIBLE = "COMPATIBLE";
   public static final String OBJECT_LOCK_MODE_CERTIFIED = "CERTIFIED";

   /**
    * Typed as Object, so it holds whatever the caller or deserializer supplies, and readers must
    * inspect or cast it themselves.
    */
   private Object appliances;
   /**
    * enforcing, storageExceeded and tieringExceeded are Boolean wrappers that stay null when
    * unset, so unboxing them straight into a boolean can throw NullPointerException.
    */
   private Boolean enforcing;
   /**
    * expiration, gracePeriod, issued and warnPeriod carry no unit in this class and may be null.
    */
   private Long expiration;
   private Long gracePeriod;
   private String hyperIQ;
   private Long issued;
   /**
    * The three storage limits are raw strings: nothing here parses them or interprets units, so
    * any numeric comparison has to parse them first.
    */
   private String maxNetStorage;
   private String maxRawStorage;
   private String maxTieredStorage;
   /**
    * Free text that can hold any value, not only the constants above.
    */
   private String objectLockMode;
   private Boolean storageExceeded;
   private String storageMode;
   private Boolean tieringExceeded;
   private Long warnPeriod;

   public Object getAppliances() {
      return appliances;
   }

   public void setAppliances(Object appliances) {
      this.appliances = appliances;
   }

   public Boolean getEnforcing() {
      return enforcing;
   }

   public void setEnforcing(Boolean enforcing) {
      this.enforcing = enforcing;
   }

   public Long getExpiration() {
      return expiration;
   }

   public void setExpiration(Long expiration) {
      this.expiration = expiration;
   }

   public Long getGracePeriod() {
      return gracePeriod;
   }

   public void setGracePeriod(Long gracePeriod) {
      this.gracePeriod = gracePeriod;
   }

   public String getHyperIQ() {
      return hyperIQ;
   }

   public void setHyperIQ(String hyperIQ) {
      this.hyperIQ = hyperIQ;
   }

   public Long getIssued() {
      return issued;
   }

   public void setIssued(Long issued) {
      this.issued = issued;
   }

   public String getMaxNetStorage() {
      return maxNetStorage;
   }

   public void setMaxNetStorage(String maxNetStorage) {
      this.maxNetStorage = maxNetStorage;
   }

   public String getMaxRawStorage() {
      return maxRawStorage;
   }

   public void setMaxRawStorage(String maxRawStorage) {
      this.maxRawStorage = maxRawStorage;
   }

   public String getMaxTieredStorage() {
      return maxTieredStorage;
   }

   public void setMaxTieredStorage(String maxTieredStorage) {
      this.maxTieredStorage = maxTieredStorage;
   }

   public String getObjectLockMode() {
      return objectLockMode;
   }

   public void setObjectLockMode(String objectLockMode) {
      this.objectLockMode = objectLockMode;
   }

   public Boolean getStorageExceeded() {
      return storageExceeded;
   }

   public void setStorageExceeded(Boolean storageExceeded) {
      this.storageExceeded = storageExceeded;
   }

   public String getStorageMode() {
      return storageMode;
   }

   public void setStorageMode(String storageMode) {
      this.storageMode = storageMode;
   }

   public Boolean getTieringExceeded() {
      return tieringExceeded;
   }

   public void setTieringExceeded(Boolean tieringExceeded) {
      this.tieringExceeded = tieringExceeded;
   }

   public Long getWarnPeriod() {
      return warnPeriod;
   }

   public void setWarnPeriod(Long warnPeriod) {
      this.warnPeriod = warnPeriod;
   }

}
