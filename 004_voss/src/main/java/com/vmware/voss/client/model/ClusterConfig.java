package com.vmware.voss.client.model;

/**
 * Kube config of a K8s cluster. The CSE cluster config call returns it as {"message": ...}; for
 * TKG and CAPVCD clusters it is filled in from the kube config read elsewhere.
 */
public class ClusterConfig {

   private String message;

   public ClusterConfig() {
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
