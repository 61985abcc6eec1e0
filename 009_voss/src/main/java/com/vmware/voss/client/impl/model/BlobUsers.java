/*
 * Wraps the JSON "blobuser" array of BlobUser entries.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class BlobUsers {
   @JsonProperty("blobuser")
   private List<BlobUser> blobuserList;

   /**
    * Never returns null: a missing list is replaced by an empty ArrayList that is kept, so callers
    * can add to it.
    */
   public List<BlobUser> getBlobuserList() {
      if (blobuserList == null) {
         blobuserList = new ArrayList<BlobUser>();
      }
      return blobuserList;
   }

   public void setBlobuserList(final List<BlobUser> blobuserList) {
      this.blobuserList = blobuserList;
   }

}
