/*
 * Page options for object listings, adding whether deleted objects are included and an object
 * count taken from bucket info. Every constructor except the no-argument one sets includeDeleted
 * to false unless it is passed in.
 */
package com.vmware.voss.param;

import lombok.Getter;
import lombok.Setter;

public class ObjectsPageOptions extends PageOptions {

    @Getter
    @Setter
    private boolean includeDeleted;

    @Getter
    @Setter
    private long objectCountFromBucketInfo;

    public ObjectsPageOptions() {}

    public ObjectsPageOptions(Long offset, Long limit) {
        super(offset, limit);
        includeDeleted = false;
    }

    /**
     * Passes true as the RSQL flag, so the filter is treated as RSQL.
     */
    public ObjectsPageOptions(Long offset, Long limit,
                              String order, String filter) {
        super(offset, limit, order, filter, true);
        includeDeleted = false;
    }

    /**
     * Copies through the getters, so a null offset or limit in the source becomes 0 here.
     * objectCountFromBucketInfo stays at its default of 0.
     */
    public ObjectsPageOptions(PageOptions pageOptions) {
        setOffset(pageOptions.getOffset());
        setLimit(pageOptions.getLimit());
        setOrder(pageOptions.getOrder());
        setFilter(pageOptions.getFilter());
        setRsqlFilter(pageOptions.isRsqlFilter());
        this.includeDeleted = false;
    }

    public ObjectsPageOptions(Long offset, Long limit, String order,
                              String filter, boolean isRsqlFilter, boolean includeDeleted) {
        super(offset, limit, order, filter, isRsqlFilter);
        this.includeDeleted = includeDeleted;
    }

    public ObjectsPageOptions(Long offset, Long limit, boolean includeDeleted) {
        super(offset, limit);
        this.includeDeleted = includeDeleted;
    }
}
