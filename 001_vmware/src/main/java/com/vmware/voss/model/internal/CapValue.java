package com.vmware.voss.model.internal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The permission a storage user capability grants, the right side of "type=perm". Written to and
 * read from JSON as its plain text.
 */
public class CapValue {

   private final String value;

   @JsonCreator
   public CapValue(String value) {
      this.value = value;
   }

   @JsonValue
   public String getValue() {
      return value;
   }
}
