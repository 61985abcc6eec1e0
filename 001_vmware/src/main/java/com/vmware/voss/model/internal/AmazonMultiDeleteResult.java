/*
 * Holds the outcome of a multi-object delete as two string sets, deleted keys and error keys. Each
 * getter creates an empty HashSet on first read, including after a null was set, so the getters
 * never return null.
 */
package com.vmware.voss.model.internal;

import java.util.HashSet;
import java.util.Set;

public class AmazonMultiDeleteResult {
   private Set<String> deleted;
   private Set<String> error;
   
   @SuppressWarnings("unused")
   public Set<String> getDeleted() {
      if (deleted == null) {
         deleted = new HashSet<String>();
      }
      return deleted;
   }

   public void setDeleted(Set<String> deleted) {
      this.deleted = deleted;
   }

   @SuppressWarnings("unused")
   public Set<String> getError() {
      if (error == null) {
         error = new HashSet<String>();
      }
      return error;
   }

   public void setError(Set<String> error) {
      this.error = error;
   }
   
}
