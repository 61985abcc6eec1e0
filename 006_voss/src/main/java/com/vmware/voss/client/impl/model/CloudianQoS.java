package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * QoS limits of a group or user as returned by /qos/limits: a list of typed limit items such as
 * {"type": "STORAGE_QUOTA_KBYTES", "value": 1048576}. A value of -1 means no limit.
 */
public final class CloudianQoS {

   private static final long NO_LIMIT = -1L;

   @JsonProperty("qosLimitList")
   private List<QoSItem> qosLimitList;

   public List<QoSItem> getQosLimitList() {
      return qosLimitList;
   }

   public void setQosLimitList(List<QoSItem> qosLimitList) {
      this.qosLimitList = qosLimitList;
   }

   /**
    * Value of the first item of the given type, matched exactly. A missing list or type counts as
    * no limit and gives -1.
    */
   public long getQoSItem(String type) {
      if (qosLimitList == null) {
         return NO_LIMIT;
      }
      for (QoSItem item : qosLimitList) {
         if (item != null && type.equals(item.getType())) {
            return item.getValue();
         }
      }
      return NO_LIMIT;
   }

   public static class QoSItem {
      private String type;
      private long value;

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public long getValue() {
         return value;
      }

      public void setValue(long value) {
         this.value = value;
      }
   }
}
