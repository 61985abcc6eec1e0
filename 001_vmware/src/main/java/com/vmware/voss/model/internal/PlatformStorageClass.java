/*
 * Turns AWS SDK StorageClass enum values into a serializable pair of class code and localized
 * display name, and offers fixed lists of such pairs. Every list goes through
 * toPlatformStorageClass, which uses the enum's toString both as clazz and as the MessageBundle
 * key for name. The three static lists differ only in which enum values they convert.
 */
package com.vmware.voss.model.internal;

import com.amazonaws.services.s3.model.StorageClass;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.i18n.MessageBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PlatformStorageClass {

   /**
    * Jackson reads and writes this field under the JSON key "class", because class is a reserved
    * word in Java.
    */
   @JsonProperty("class")
   private String clazz;
   private String name;

   public String getClazz() {
      return clazz;
   }

   public void setClazz(String clazz) {
      this.clazz = clazz;
   }

   public PlatformStorageClass withClazz(String clazz) {
      setClazz(clazz);
      return this;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public PlatformStorageClass withName(String name) {
      setName(name);
      return this;
   }

   /**
    * The order and contents follow StorageClass.values(), so the list changes whenever the SDK
    * enum gains or loses constants.
    */
   public static List<PlatformStorageClass> getFullStorageClasses() {
      return Arrays.stream(StorageClass.values())
            .map(PlatformStorageClass::toPlatformStorageClass).collect(Collectors.toList());
   }

   /**
    * Builds a new mutable list of five classes on every call, and Standard is not among them.
    */
   public static List<PlatformStorageClass> getLifecycleStorageClasses() {
      List<PlatformStorageClass> clazzes = new ArrayList<>();
      clazzes.add(toPlatformStorageClass(StorageClass.StandardInfrequentAccess));
      clazzes.add(toPlatformStorageClass(StorageClass.IntelligentTiering));
      clazzes.add(toPlatformStorageClass(StorageClass.OneZoneInfrequentAccess));
      clazzes.add(toPlatformStorageClass(StorageClass.Glacier));
      clazzes.add(toPlatformStorageClass(StorageClass.DeepArchive));
      return clazzes;
   }

   /**
    * Returns an immutable single-element list, so callers cannot add to it.
    */
   public static List<PlatformStorageClass> getStandardStorageClass() {
      return Collections.singletonList(toPlatformStorageClass(StorageClass.Standard));
   }

   public static PlatformStorageClass toPlatformStorageClass(StorageClass s3Class) {
      return new PlatformStorageClass().withClazz(s3Class.toString())
            .withName(MessageBundle.INSTANCE.get(s3Class.toString()));
   }
}
