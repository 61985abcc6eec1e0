package com.vmware.voss.quartz.model;

import java.io.Serializable;

/**
 * One metric of a sync run as a key/value pair, such as "addedObjects" and "3". Values are kept as
 * strings; counts are decimal strings. Entity sync records store lists of tags in a serialized
 * column, so this class must stay Serializable.
 */
public class JobSyncEntityTag implements Serializable {
   private static final long serialVersionUID = 1L;

   private String key;
   private String value;

   public JobSyncEntityTag(String key, String value) {
      this.key = key;
      this.value = value;
   }

   /**
    * A count, stored as its decimal string: 3 is stored as "3".
    */
   public JobSyncEntityTag(String key, int value) {
      this(key, String.valueOf(value));
   }

   public String getKey() {
      return key;
   }

   public String getValue() {
      return value;
   }
}
