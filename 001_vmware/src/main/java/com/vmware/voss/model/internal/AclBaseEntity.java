package com.vmware.voss.model.internal;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Common part of an ACL owner and grantee: the S3 canonical id (or a vCloud id once mapped) and
 * the display name, written as the S3 ID and DisplayName elements.
 */
public class AclBaseEntity {

   @JacksonXmlProperty(localName = "ID")
   private String id;

   @JacksonXmlProperty(localName = "DisplayName")
   private String displayName;

   public AclBaseEntity() {
   }

   public AclBaseEntity(String id, String displayName) {
      this.id = id;
      this.displayName = displayName;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }
}
