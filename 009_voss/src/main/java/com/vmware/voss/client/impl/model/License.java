/*
 * Binds license information from JSON: a list of license features and a license_tex string. Each
 * LicenseFeature holds one feature's descriptive strings, such as serial, issuer, model, product,
 * dates and indicator flags. Values are held as given, with no conversion or checks.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class License {
   /**
    * Stays null when the JSON has no license_feature member, because there is no empty default.
    */
   @JsonProperty("license_feature")
   private List<LicenseFeature> licenseFeature;
   @JsonProperty("license_tex")
   private String licenseTex;

   /**
    * May return null, so callers must check before iterating.
    */
   public List<LicenseFeature> getLicenseFeature() {
      return this.licenseFeature;
   }

   public void setLicenseFeature(final List<LicenseFeature> licenseFeature) {
      this.licenseFeature = licenseFeature;
   }

   public String getLicenseTex() {
      return this.licenseTex;
   }

   public void setLicenseTex(final String licenseTex) {
      this.licenseTex = licenseTex;
   }

   /**
    * Declared static so Jackson can build it without an enclosing License instance.
    */
   public static class LicenseFeature {
      private String serial;
      private String version;
      private String issuer;
      private String notice;
      private String psnt;
      /**
       * The issued date is kept as the raw string and is not parsed into a date type.
       */
      @JsonProperty("issued_date")
      private String issuedDate;
      private String model;
      private String product;
      @JsonProperty("site_id")
      private String siteId;
      /**
       * The indicator fields are strings, not booleans, so any comparison must use the exact text
       * the JSON sends.
       */
      @JsonProperty("licensed_ind")
      private String licensedInd;
      @JsonProperty("expired_ind")
      private String expiredInd;
      @JsonProperty("license_id_indicator")
      private String licenseIdIndicator;
      /**
       * Only the unit's name is held; this class has no capacity value next to it.
       */
      @JsonProperty("storage_capacity_unit")
      private String storageCapacityUnit;
      @JsonProperty("trial_license_ind")
      private String trialLicenseInd;
      @JsonProperty("license_model")
      private String licenseModel;

      public String getSerial() {
         return this.serial;
      }

      public void setSerial(final String serial) {
         this.serial = serial;
      }

      public String getVersion() {
         return this.version;
      }

      public void setVersion(final String version) {
         this.version = version;
      }

      public String getIssuer() {
         return this.issuer;
      }

      public void setIssuer(final String issuer) {
         this.issuer = issuer;
      }

      public String getNotice() {
         return this.notice;
      }

      public void setNotice(final String notice) {
         this.notice = notice;
      }

      public String getPsnt() {
         return this.psnt;
      }

      public void setPsnt(final String psnt) {
         this.psnt = psnt;
      }

      public String getIssuedDate() {
         return this.issuedDate;
      }

      public void setIssuedDate(final String issuedDate) {
         this.issuedDate = issuedDate;
      }

      public String getModel() {
         return this.model;
      }

      public void setModel(final String model) {
         this.model = model;
      }

      public String getProduct() {
         return this.product;
      }

      public void setProduct(final String product) {
         this.product = product;
      }

      public String getSiteId() {
         return this.siteId;
      }

      public void setSiteId(final String siteId) {
         this.siteId = siteId;
      }

      public String getLicensedInd() {
         return this.licensedInd;
      }

      public void setLicensedInd(final String licensedInd) {
         this.licensedInd = licensedInd;
      }

      public String getExpiredInd() {
         return this.expiredInd;
      }

      public void setExpiredInd(final String expiredInd) {
         this.expiredInd = expiredInd;
      }

      public String getLicenseIdIndicator() {
         return this.licenseIdIndicator;
      }

      public void setLicenseIdIndicator(final String licenseIdIndicator) {
         this.licenseIdIndicator = licenseIdIndicator;
      }

      public String getStorageCapacityUnit() {
         return this.storageCapacityUnit;
      }

      public void setStorageCapacityUnit(final String storageCapacityUnit) {
         this.storageCapacityUnit = storageCapacityUnit;
      }

      public String getTrialLicenseInd() {
         return this.trialLicenseInd;
      }

      public void setTrialLicenseInd(final String trialLicenseInd) {
         this.trialLicenseInd = trialLicenseInd;
      }

      public String getLicenseModel() {
         return this.licenseModel;
      }

      public void setLicenseModel(final String licenseModel) {
         this.licenseModel = licenseModel;
      }
   }
}
