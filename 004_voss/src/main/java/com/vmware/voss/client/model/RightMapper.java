package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 *  Representation of the mapping between rights and capabilities/roles for VCD.
 */
public class RightMapper {
   /**
    * For roles, it is, for e.g., that provider_admin implies "browse_vapp" in includes
    * and "delete_vapp" in excludes.
   */
   public Roles roles;
   /**
    * Capabilities map each capability to the rights it includes and excludes.
    */
   public Capabilities capabilities;


   public static class Roles {
      /**
       * JsonProperty keeps the snake_case JSON keys. Renaming a field does not change its key.
       */
      @JsonProperty("provider_admin")
      public Rights providerAdmin; // "provider_admin"
      @JsonProperty("tenant_admin")
      public Rights tenantAdmin; // "tenant_admin"
      @JsonProperty("tenant_user")
      public Rights tenantUser; // "tenant_user"
   }

   /**
    * Either list stays null when its key is absent from the JSON.
    */
   public static class Rights {
      public List<String> includes;
      public List<String> excludes;
   }
   /*
    * For capabilities, it is, for e.g., that provider_admin + tenant_admin implies right "capture_vapp"
    * must be able to perform the operation to be able to perform the capture_vapp capability.
    */
   public static class Capabilities {
      @JsonProperty("can_browse_vapp")
      public Rights canBrowseVapp; //"can_browse_vapp"
      @JsonProperty("can_capture_vapp")
      public Rights canCaptureVapp; //"can_capture_vapp"
      @JsonProperty("can_restore_vapp")
      public Rights canRestoreVapp; //"can_restore_vapp"
      @JsonProperty("can_create_catalog")
      public Rights canCreateCatalog; //"can_create_catalog"
   }
}
