/*
 * Models a page of Velero Schedule resources returned by a list call: fixed kind and apiVersion,
 * list metadata, and the Schedule items.
 */
package com.vmware.voss.k8s.data.model.velero.schedule;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

public class ScheduleList implements KubernetesListObject {
   String apiVersion = "velero.io/v1";
   V1ListMeta metadata;
   String kind = "ScheduleList";
   /**
    * The field has no initializer, so getItems returns null until setItems or deserialization
    * fills it.
    */
   private List<Schedule> items;

   public V1ListMeta getMetadata() {
      return metadata;
   }

   public List<Schedule> getItems() {
      return items;
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public String getKind() {
      return kind;
   }

   public void setMetadata(final V1ListMeta metadata) {
      this.metadata = metadata;
   }

   public void setItems(final List<Schedule> items) {
      this.items = items;
   }
}
