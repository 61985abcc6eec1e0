/*
 * Holds offset, limit, sort order, a filter string and whether that filter is RSQL. Subclasses add
 * listing-specific flags to it.
 */
package com.vmware.voss.param;

import com.google.common.base.Strings;

import lombok.Getter;
import lombok.Setter;

public class PageOptions {

    @Getter
    @Setter
    private Long offset;

    @Getter
    @Setter
    private Long limit;

    @Getter
    @Setter
    private String order;

    @Getter
    @Setter
    private String filter;

    @Getter
    @Setter
    private boolean rsqlFilter;

    public PageOptions(){}

    /**
     * The four-argument form marks the filter as RSQL by default, and so does the two-argument
     * form that delegates here.
     */
    public PageOptions(Long offset, Long limit, String order,
                       String filter) {
        this(offset, limit, order,filter,true);
    }

    public PageOptions(Long offset, Long limit, String order,
                       String filter, boolean isRsqlFilter) {
        this.offset = offset;
        this.limit = limit;
        this.order = order;
        this.filter = filter;
        this.rsqlFilter = isRsqlFilter;
    }

    public PageOptions(Long offset, Long limit) {
        this(offset,limit,null,null);
    }

    /**
     * This getter replaces the Lombok one, so a null offset reads as 0 and callers never see null.
     */
    public Long getOffset() {
        return offset == null ? 0 : offset;
    }

    /**
     * A null limit likewise reads as 0.
     */
    public Long getLimit() {
        return limit == null ? 0 : limit;
    }

    /**
     * Joins the filters with a semicolon, which RSQL reads as AND. For example, "a==1" plus "b==2"
     * gives "a==1;b==2". A null or empty current filter is simply replaced.
     */
    public void addAndFilter(String filter) {
        this.filter = Strings.isNullOrEmpty(this.filter) ? filter : String.format("%s;%s", this.filter, filter);
    }
}
