/*
 * Holds one region's bill: a currency, a region name, a total and a whitelist total, and two maps
 * of bill items, one for ordinary charges and one for whitelisted ones. Each with* setter stores
 * its argument and returns this, so a bill can be built in one chained expression; the getters
 * hand back the stored maps themselves.
 */
package com.vmware.voss.client.impl.model;

import java.util.Map;

public final class CloudianRegionBill {

    String currency;
    String region;
    double total;
    /**
     * Kept apart from total; nothing here adds either sum to the other or checks it against the
     * item maps.
     */
    double whitelistTotal;

    Map<String, CloudianBillItem> items;
    Map<String, CloudianBillItem> whitelistItems;

    public String getCurrency() {
        return currency;
    }

    public CloudianRegionBill withCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public CloudianRegionBill withRegion(String region) {
        this.region = region;
        return this;
    }

    public double getTotal() {
        return total;
    }

    public CloudianRegionBill withTotal(double total) {
        this.total = total;
        return this;
    }

    public double getWhitelistTotal() {
        return whitelistTotal;
    }

    public CloudianRegionBill withWhitelistTotal(double whitelistTotal) {
        this.whitelistTotal = whitelistTotal;
        return this;
    }

    public Map<String, CloudianBillItem> getItems() {
        return items;
    }

    public CloudianRegionBill withItems(Map<String, CloudianBillItem> items) {
        this.items = items;
        return this;
    }

    public Map<String, CloudianBillItem> getWhitelistItems() {
        return whitelistItems;
    }

    public CloudianRegionBill withWhitelistItems(Map<String, CloudianBillItem> whitelistItems) {
        this.whitelistItems = whitelistItems;
        return this;
    }
}
