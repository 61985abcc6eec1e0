/*
 * Storage-side view of a tenant group: id, name, an active flag stored as text, and a set of
 * mapped tenant ids that JSON skips. toTenant creates a Tenant with source VCD whose name and full
 * name are both the group name. fromTenant and fromIdAndName build an instance marked "true".
 * Converting back and forth keeps only the id and name, and none of these helpers fills
 * mappedTenantIds.
 */
package com.vmware.voss.model.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.voss.model.Tenant;

import java.util.HashSet;
import java.util.Set;

public class StorageTenant {

   private String groupId;
   private String groupName;
   private String active;
   @JsonIgnore
   private Set<String> mappedTenantIds;

   public String getGroupId() {
      return groupId;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public String getActive() {
      return active;
   }

   public void setActive(String active) {
      this.active = active;
   }

   /**
    * Null input returns null instead of throwing.
    */
   public static Tenant toTenant(StorageTenant tenant) {
      if (tenant == null) {
         return null;
      }

      Tenant t = new Tenant(tenant.getGroupId(), Tenant.TenantSource.VCD);
      t.setName(tenant.groupName);
      t.setFullName(tenant.groupName);
      return t;
   }

   public static StorageTenant fromTenant(Tenant tenant) {
      if (tenant == null) {
         return null;
      }

      StorageTenant t = new StorageTenant();
      // Boolean.TRUE.toString() stores the text "true", because active is a String rather than a
      // boolean.
      t.setActive(Boolean.TRUE.toString());
      t.setGroupId(tenant.getId());
      t.setGroupName(tenant.getName());
      return t;
   }

   public static StorageTenant fromIdAndName(String id, String name) {
      StorageTenant t = new StorageTenant();
      t.setActive(Boolean.TRUE.toString());
      t.setGroupId(id);
      t.setGroupName(name);
      return t;
   }

   /**
    * Creates and keeps an empty HashSet on first read, so callers can add ids directly.
    */
   public Set<String> getMappedTenantIds() {
      if (mappedTenantIds == null) {
         mappedTenantIds = new HashSet<>();
      }
      return mappedTenantIds;
   }

   public void setMappedTenantIds(Set<String> mappedTenantIds) {
      this.mappedTenantIds = mappedTenantIds;
   }

   @Override
   public String toString() {
      // Prints the raw field rather than calling the getter, so mappedTenantIds shows as null if
      // the getter was never called.
      return "StorageTenant{" +
            "groupId='" + groupId + '\'' +
            ", groupName='" + groupName + '\'' +
            ", active='" + active + '\'' +
            ", mappedTenantIds=" + mappedTenantIds +
            '}';
   }
}
