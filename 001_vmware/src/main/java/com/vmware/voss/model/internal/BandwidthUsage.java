/*
 * Wraps a list of CategorizedUsage entries, and the getter returns null until a list is set.
 */
package com.vmware.voss.model.internal;

import java.util.List;

public class BandwidthUsage {

   private List<CategorizedUsage> usages;

   public List<CategorizedUsage> getUsages() {
      return usages;
   }

   public void setUsages(List<CategorizedUsage> usages) {
      this.usages = usages;
   }
}
