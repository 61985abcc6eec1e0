package com.vmware.voss.model.internal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What a storage user capability applies to, the left side of "type=perm". Written to and read
 * from JSON as its plain text.
 */
public class CapAspect {

   private final String value;

   @JsonCreator
   public CapAspect(String value) {
      this.value = value;
   }

   @JsonValue
   public String getValue() {
      return value;
   }
}
