/*
 * Maps each schedule interval unit, minutes or hours, to its length in milliseconds, read through
 * getValueSwitchToMills.
 */
package com.vmware.voss.quartz.model;

public enum JobIntervalUnit {
   M(1 * 60 * 1000),
   H(60 * 60 * 1000);

   private int valueSwitchToMills;
   private int valueSwitchByOneDay;

   JobIntervalUnit(int valueSwitchToMills){
      this.valueSwitchToMills = valueSwitchToMills;
   }

   public int getValueSwitchToMills() {
      return valueSwitchToMills;
   }
}
