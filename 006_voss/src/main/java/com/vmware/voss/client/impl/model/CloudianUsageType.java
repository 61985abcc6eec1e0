/*
 * Lists the usage types with the unit each uses in billing, in raw usage and in rollup usage, and
 * whether each counts toward bucket usage. Lookup by string goes through getCloudianUsageType,
 * which isForBucketUsage also relies on.
 */
package com.vmware.voss.client.impl.model;

import com.vmware.voss.i18n.MessageBundle;

import java.util.Arrays;

public enum CloudianUsageType {

    /**
     * Arguments are billing unit, raw unit, rollup unit and bucket flag; only BI, BO, TO and TB
     * set the flag to true.
     */
    SB("Gigabyte", "Byte", "Byte", false),
    SO("not applicable", "Object", "Byte", false),
    HG("10000 requests", "Byte", "Byte", false),
    HP("10000 requests", "Byte", "Byte", false),
    HD("10000 requests", "Byte", "Byte", false),
    BI("Byte", "Byte", "Byte", true),
    BO("Byte", "Byte", "Byte", true),
    TO("not applicable", "Object", "Object", true),
    TB("not applicable", "Byte", "Byte", true);

    final String unitInBilling;
    final String unitInRawUsage;
    final String unitInRollupUsage;
    final boolean forBucketUsage;

    CloudianUsageType(String unitInBilling, String unitInRawUsage, String unitInRollupUsage, boolean forBucketUsage){
        this.unitInBilling = unitInBilling;
        this.unitInRawUsage = unitInRawUsage;
        this.unitInRollupUsage = unitInRollupUsage;
        this.forBucketUsage = forBucketUsage;
    }

    public static boolean isForBucketUsage(String usageTypeStr) {
        // An unknown or null string throws here instead of returning false.
        return getCloudianUsageType(usageTypeStr).forBucketUsage;
    }

    public static CloudianUsageType getCloudianUsageType(String usageTypeStr){
        for (CloudianUsageType usageType : CloudianUsageType.values()){
            // Names match ignoring case, so "tb" resolves to TB.
            if (usageType.name().equalsIgnoreCase(usageTypeStr)){
                return usageType;
            }
        }
        throw new IllegalArgumentException(MessageBundle.INSTANCE.get("ERROR_INVALID_PLATFORM_USAGE_TYPE",
                new Object[] {usageTypeStr, Arrays.toString(CloudianUsageType.values())}));
    }

    public String getUnitInBilling() {
        return unitInBilling;
    }

    public String getUnitInUsage(boolean isRollupGranularity) {
        // For SO, a rollup query gives Byte but a raw query gives Object; for TO both give Object.
        return isRollupGranularity ? getUnitInRollupUsage() : getUnitInRawUsage();
    }

    public String getUnitInRawUsage() {
        return unitInRawUsage;
    }

    public String getUnitInRollupUsage() {
        return unitInRollupUsage;
    }
}
