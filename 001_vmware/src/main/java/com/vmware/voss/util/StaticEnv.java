/*
 * Reads a property from one shared Spring StandardEnvironment, which covers system properties and
 * environment variables.
 */
package com.vmware.voss.util;

import org.springframework.core.env.StandardEnvironment;

public class StaticEnv {
   private static StandardEnvironment env = new StandardEnvironment();

   private StaticEnv() {
   }

   public static String get(String key, String defaultValue) {
      return env.getProperty(key, defaultValue);
   }

}
