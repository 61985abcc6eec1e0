package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the records sent to the telemetry collector. Each record names the table it goes to;
 * the name is written under the "@table" key, which the subclasses' overrides inherit.
 */
public abstract class SuperColliderBaseRequest {

   @JsonProperty("@table")
   public abstract String getTable();
}
