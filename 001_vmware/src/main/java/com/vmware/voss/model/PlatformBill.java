/*
 * A bill for one tenant over a time span, built with with* setters that change this instance and
 * return it so calls chain. It carries a grand total and a whitelist total, plus a list of
 * RegionBill entries. Each RegionBill holds RegionBillItem lines in two maps, one regular and one
 * whitelisted. Totals are stored as given and never computed from the region bills or their items.
 * Dates serialize as strings in a fixed pattern, and null reference fields are dropped from JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DataType("platformBill")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlatformBill {
    private String billId;
    private String currency;
    /**
     * The pattern's Z is a quoted literal, not a zone offset. The value is written in the mapper's
     * time zone, UTC by Jackson's default, to millisecond precision. endTime uses the same
     * pattern.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date startTime;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date endTime;
    private String tenantId;
    private String storageTenantId;
    /**
     * Defaults to false, so a bill built without withShared is unshared.
     */
    private boolean isShared = false;
    /**
     * Primitive doubles start at 0.0 and, unlike null fields, are always written under NON_NULL.
     */
    private double total;
    private double whitelistTotal;
    /**
     * Starts as an empty list, so getRegionBills returns a list unless withRegionBills is given
     * null.
     */
    private List<RegionBill> regionBills = new ArrayList<>();

    public String getBillId() {
        return billId;
    }

    public PlatformBill withBillId(String billId) {
        this.billId = billId;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public PlatformBill withCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public PlatformBill withStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endTime;
    }

    public PlatformBill withEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public PlatformBill withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public PlatformBill withStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
        return this;
    }

    public boolean isShared() {
        return isShared;
    }

    /**
     * The field is named isShared, but the getter isShared() makes Jackson expose the property as
     * shared.
     */
    public PlatformBill withShared(boolean shared) {
        isShared = shared;
        return this;
    }

    public double getTotal() {
        return total;
    }

    public PlatformBill withTotal(double total) {
        this.total = total;
        return this;
    }

    public double getWhitelistTotal() {
        return whitelistTotal;
    }

    public PlatformBill withWhitelistTotal(double whitelistTotal) {
        this.whitelistTotal = whitelistTotal;
        return this;
    }

    public List<RegionBill> getRegionBills() {
        return regionBills;
    }

    /**
     * Stores the caller's list by reference, replacing the initial empty list.
     */
    public PlatformBill withRegionBills(List<RegionBill> regionBills) {
        this.regionBills = regionBills;
        return this;
    }

    /**
     * Per-region slice of a bill, with its own currency and totals. Both item maps start as empty
     * HashMaps, so their iteration order is unspecified.
     */
    public static class RegionBill {
        private String currency;
        private String region;
        private double total;
        private double whitelistTotal;
        /**
         * Whitelisted lines are kept apart from items. A key may appear in both maps, and nothing
         * here merges or checks them.
         */
        private Map<String, RegionBillItem> whitelistItems = new HashMap<>();
        private Map<String, RegionBillItem> items = new HashMap<>();

        public String getCurrency() {
            return currency;
        }

        public RegionBill withCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public String getRegion() {
            return region;
        }

        public RegionBill withRegion(String region) {
            this.region = region;
            return this;
        }

        public double getTotal() {
            return total;
        }

        public RegionBill withTotal(double total) {
            this.total = total;
            return this;
        }

        public double getWhitelistTotal() {
            return whitelistTotal;
        }

        public RegionBill withWhitelistTotal(double whitelistTotal) {
            this.whitelistTotal = whitelistTotal;
            return this;
        }

        public Map<String, RegionBillItem> getItems() {
            return items;
        }

        public RegionBill withItems(Map<String, RegionBillItem> items) {
            this.items = items;
            return this;
        }

        public Map<String, RegionBillItem> getWhitelistItems() {
            return whitelistItems;
        }

        public RegionBill withWhitelistItems(Map<String, RegionBillItem> whitelistItems) {
            this.whitelistItems = whitelistItems;
            return this;
        }
    }

    /**
     * One bill line: a quantity in a unit, the rules text applied, and the resulting subtotal. Its
     * numbers start at 0.0.
     */
    public static class RegionBillItem {
        private double quantity;
        private String unit;
        private String rules;
        private double subtotal;

        public double getQuantity() {
            return quantity;
        }

        public RegionBillItem withQuantity(double quantity) {
            this.quantity = quantity;
            return this;
        }

        public String getUnit() {
            return unit;
        }

        public RegionBillItem withUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public String getRules() {
            return rules;
        }

        public RegionBillItem withRules(String rules) {
            this.rules = rules;
            return this;
        }

        public double getSubtotal() {
            return subtotal;
        }

        /**
         * Spelled withSubTotal with a capital T, while the getter is getSubtotal. Jackson writes
         * the property as subtotal, from the getter.
         */
        public RegionBillItem withSubTotal(double subTotal) {
            this.subtotal = subTotal;
            return this;
        }
    }
}
