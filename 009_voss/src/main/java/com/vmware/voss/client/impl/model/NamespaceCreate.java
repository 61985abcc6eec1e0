/*
 * Request body for creating a namespace, serialized as "namespace" and
 * "default_data_services_vpool".
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NamespaceCreate {
   @JsonProperty("namespace")
   private String namespace;

   @JsonProperty("default_data_services_vpool")
   private String defaultDataServicesVpools;

   /**
    * Left empty because Jackson needs a no-argument constructor.
    */
   public NamespaceCreate() {
   }

   /**
    * The storagePool argument becomes the default data services vpool of the new namespace.
    */
   public NamespaceCreate(final String namespace, final String storagePool) {
      this.namespace = namespace;
      this.defaultDataServicesVpools = storagePool;
   }

   public String getNamespace() {
      return this.namespace;
   }

   public void setNamespace(final String namespace) {
      this.namespace = namespace;
   }

   public String getDefaultDataServicesVpools() {
      return this.defaultDataServicesVpools;
   }

   public void setDefaultDataServicesVpools(final String defaultDataServicesVpools) {
      this.defaultDataServicesVpools = defaultDataServicesVpools;
   }
}
