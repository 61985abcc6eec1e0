/*
 * Wraps the JSON "namespace" array of Namespace entries.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Namespaces {
   @JsonProperty("namespace")
   private List<Namespace> namespaceList;

   /**
    * A null list, whether never set or set to null, is replaced by a stored empty list, so the
    * result is never null.
    */
   public List<Namespace> getNamespaceList() {
      if (this.namespaceList == null) {
         this.namespaceList = new ArrayList<>();
      }

      return this.namespaceList;
   }

   public void setNamespaceList(final List<Namespace> namespaceList) {
      this.namespaceList = namespaceList;
   }
}
