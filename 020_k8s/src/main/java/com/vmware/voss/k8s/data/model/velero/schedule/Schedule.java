/*
 * Models a Velero Schedule custom resource for the Kubernetes Java client, with a fixed kind and
 * apiVersion that identify the resource type and metadata, spec and status fields that hold the
 * object's content. The with-methods set a field and return the same instance, so they can be
 * chained while building a request.
 */
package com.vmware.voss.k8s.data.model.velero.schedule;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

public class Schedule implements KubernetesObject {

   /**
    * Kind and apiVersion start with the Velero values, and no setter is declared for either.
    */
   String kind = "Schedule";
   String apiVersion = "velero.io/v1";

   V1ObjectMeta metadata;
   ScheduleSpec spec;
   ScheduleStatus status;

   public V1ObjectMeta getMetadata() {
      return metadata;
   }

   public Schedule withMetadata(final V1ObjectMeta metadata) {
      this.metadata = metadata;
      return this;
   }

   @Override
   public String getApiVersion() {
      return apiVersion;
   }

   @Override
   public String getKind() {
      return kind;
   }

   public ScheduleSpec getSpec() {
      return spec;
   }

   public void setSpec(final ScheduleSpec spec) {
      this.spec = spec;
   }

   public Schedule withSpec(final ScheduleSpec spec) {
      this.spec = spec;
      return this;
   }

   public ScheduleStatus getStatus() {
      return status;
   }

   public void setStatus(final ScheduleStatus status) {
      this.status = status;
   }
}
