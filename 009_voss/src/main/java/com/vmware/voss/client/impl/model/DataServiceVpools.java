/*
 * Wraps the JSON "data_service_vpool" array of DataServiceVpool entries.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DataServiceVpools {
   @JsonProperty("data_service_vpool")
   private List<DataServiceVpool> dataServiceVpoolList;

   /**
    * Left empty because Jackson needs a no-argument constructor.
    */
   public DataServiceVpools() { }

   /**
    * When the list is null, an empty ArrayList is stored and returned, so callers always get a
    * list they can iterate or add to.
    */
   public List<DataServiceVpool> getDataServiceVpoolList() {
      if (this.dataServiceVpoolList == null) {
         this.dataServiceVpoolList = new ArrayList<DataServiceVpool>();
      }
      return this.dataServiceVpoolList;
   }

   public void setDataServiceVpoolList(final List<DataServiceVpool> dataServiceVpoolList) {
      this.dataServiceVpoolList = dataServiceVpoolList;
   }
}
