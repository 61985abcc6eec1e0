/*
 * Groups a Properties object, an AllProperties object and an empty flag. With no JSON annotations,
 * Jackson binds them by the accessor-derived names properties, allProperties and empty, and each
 * stays null when absent.
 */
package com.vmware.voss.client.impl.model;

public class PropertyInfo {

   private Properties properties;
   private AllProperties allProperties;
   private Boolean empty;

   public Properties getProperties() {
      return properties;
   }

   public void setProperties(final Properties properties) {
      this.properties = properties;
   }

   public AllProperties getAllProperties() {
      return allProperties;
   }

   public void setAllProperties(final AllProperties allProperties) {
      this.allProperties = allProperties;
   }

   public Boolean getEmpty() {
      return empty;
   }

   public void setEmpty(final Boolean empty) {
      this.empty = empty;
   }
}
