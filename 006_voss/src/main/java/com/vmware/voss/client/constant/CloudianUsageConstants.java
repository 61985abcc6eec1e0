/*
 * Holds the label strings that name usage units, from bytes to blocks of ten thousand requests;
 * the private constructor blocks instantiation.
 */
package com.vmware.voss.client.constant;

public class CloudianUsageConstants
{
   // usage unit strings
   public static final String UNIT_GIGABYTE = "Gigabyte";
   public static final String UNIT_BYTE = "Byte";
   public static final String UNIT_OBJECT = "Object";
   public static final String UNIT_TEN_THOUSANDS_REQUESTS = "10000 requests";
   public static final String UNIT_NOT_APPLICABLE = "not applicable";

   private CloudianUsageConstants()
   {

   }

}
