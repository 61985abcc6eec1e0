/*
 * Page options for tenant listings that add a site id. The site id is set by a constructor or by
 * the chainable withSiteId.
 */
package com.vmware.voss.param;

import lombok.Getter;

public class TenantsPageOptions extends PageOptions {

    @Getter
    private String siteId;

    public TenantsPageOptions() { }

    /**
     * Copies through the getters, so a null offset or limit becomes 0. The site id starts as an
     * empty string, not null.
     */
    public TenantsPageOptions(PageOptions options) {
        setOffset(options.getOffset());
        setLimit(options.getLimit());
        setOrder(options.getOrder());
        setFilter(options.getFilter());
        setRsqlFilter(options.isRsqlFilter());
        this.siteId = "";
    }

    public TenantsPageOptions(Long offset, Long limit, String order,
                              String filter, boolean isRsqlFilter, String siteId) {
        super(offset, limit, order, filter, isRsqlFilter);
        this.siteId = siteId;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public TenantsPageOptions withSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }
}
