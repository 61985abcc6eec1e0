/*
 * Names the four time granularities for usage queries and resolves input strings to one of them.
 */
package com.vmware.voss.client.impl.model;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum CloudianUsageGranularity {

    RAW("raw"),
    HOUR("hour"),
    DAY("day"),
    MONTH("month");

    private String value;

    CloudianUsageGranularity(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }

    public static CloudianUsageGranularity getCloudianUsageGranularity(String granularity) {
        for (CloudianUsageGranularity usageGranularity : CloudianUsageGranularity.values()){
            // Matching uses the constant name ignoring case, so "Day" or "DAY" both give DAY; null
            // matches nothing and falls through to the exception.
            if (usageGranularity.name().equalsIgnoreCase(granularity)){
                return usageGranularity;
            }
        }
        // The message lists the lowercase values, [raw, hour, day, month], as the accepted inputs.
        throw new IllegalArgumentException(String.format("There is no matching usage granularity for the input %s." +
                                                         " The valid input should be %s",
                                                         granularity,
                                                         Arrays.stream(CloudianUsageGranularity.values())
                                                               .map(CloudianUsageGranularity::getValue)
                                                               .collect(Collectors.toList())));
    }

    public boolean isRollupGranularity() {
        // HOUR, DAY and MONTH count as rollups; only RAW does not.
        return this != RAW;
    }
}
