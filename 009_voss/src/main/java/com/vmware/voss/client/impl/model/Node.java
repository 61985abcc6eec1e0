/*
 * Binds one node entry from JSON. It holds the node's name and id, rack, version, status, a local
 * flag, and several addresses: plain, management, geo, two data addresses and a private one. It
 * only carries data and has no logic.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Node {
   /**
    * JSON names mix styles: nodename and nodeid are lowercase, rackId and isLocal are camelCase,
    * and the address fields are snake_case. Keep each name exactly as the JSON sends it.
    */
   @JsonProperty("nodename")
   private String nodeName;
   /**
    * Addresses are kept as raw strings; nothing here parses or checks them.
    */
   @JsonProperty("ip")
   private String ip;
   @JsonProperty("mgmt_ip")
   private String mgmtIp;
   @JsonProperty("geo_ip")
   private String geoIp;
   @JsonProperty("data_ip")
   private String dataIp;
   @JsonProperty("data2_ip")
   private String data2Ip;
   @JsonProperty("private_ip")
   private String privateIp;
   @JsonProperty("nodeid")
   private String nodeId;
   @JsonProperty("rackId")
   private String rackId;
   @JsonProperty("version")
   private String version;
   /**
    * This is a primitive boolean, so it is false when the JSON leaves it out.
    */
   @JsonProperty("isLocal")
   private boolean isLocal;
   @JsonProperty("status")
   private String status;

   public String getNodeName() {
      return this.nodeName;
   }

   public void setNodeName(final String nodeName) {
      this.nodeName = nodeName;
   }

   public String getIp() {
      return this.ip;
   }

   public void setIp(final String ip) {
      this.ip = ip;
   }

   public String getMgmtIp() {
      return this.mgmtIp;
   }

   public void setMgmtIp(final String mgmtIp) {
      this.mgmtIp = mgmtIp;
   }

   public String getGeoIp() {
      return this.geoIp;
   }

   public void setGeoIp(final String geoIp) {
      this.geoIp = geoIp;
   }

   public String getDataIp() {
      return this.dataIp;
   }

   public void setDataIp(final String dataIp) {
      this.dataIp = dataIp;
   }

   public String getData2Ip() {
      return this.data2Ip;
   }

   public void setData2Ip(final String data2Ip) {
      this.data2Ip = data2Ip;
   }

   public String getPrivateIp() {
      return this.privateIp;
   }

   public void setPrivateIp(final String privateIp) {
      this.privateIp = privateIp;
   }

   public String getNodeId() {
      return this.nodeId;
   }

   public void setNodeId(final String nodeId) {
      this.nodeId = nodeId;
   }

   public String getRackId() {
      return this.rackId;
   }

   public void setRackId(final String rackId) {
      this.rackId = rackId;
   }

   public String getVersion() {
      return this.version;
   }

   public void setVersion(final String version) {
      this.version = version;
   }

   public boolean isLocal() {
      return this.isLocal;
   }

   public void setLocal(final boolean local) {
      this.isLocal = local;
   }

   public String getStatus() {
      return this.status;
   }

   public void setStatus(final String status) {
      this.status = status;
   }
}
