/*
 * Generic page of results for JSON output: the items, plus a nested pageInfo object holding
 * offset, limit and total. The flat offset, limit and total accessors are @JsonIgnore, so those
 * numbers serialize only once, inside pageInfo. They read and write the PageInfo that both
 * constructors create.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

public class Page<T> {

    private List<T> items;
    @JsonProperty("pageInfo")
    private PageInfo pageInfo;

    public Page() {
        pageInfo = new PageInfo();
    }

    /**
     * Keeps the caller's list by reference. A null list is later replaced by getItems.
     */
    public Page(List<T> items, long offset, long limit, long total) {
        this.items = items;
        this.pageInfo = new PageInfo();
        this.pageInfo.offset = offset;
        this.pageInfo.limit = limit;
        this.pageInfo.total = total;
    }

    /**
     * Swaps a null list for an empty one and stores it, so callers and JSON get an empty array
     * rather than null. Adds through the returned list persist.
     */
    public List<T> getItems() {
        if (items == null)
            items = new ArrayList<T>();
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @JsonIgnore
    public Long getOffset() {
        return pageInfo.offset;
    }

    @JsonIgnore
    public void setOffset(Long offset) {
        pageInfo.offset = offset;
    }

    @JsonIgnore
    public Long getLimit() {
        return pageInfo.limit;
    }

    @JsonIgnore
    public void setLimit(Long limit) {
        pageInfo.limit = limit;
    }

    @JsonIgnore
    public Long getTotal() {
        return pageInfo.total;
    }

    @JsonIgnore
    public void setTotal(Long total) {
        pageInfo.total = total;
    }

    /**
     * Has getters only. The enclosing Page sets the private fields directly, which Java allows for
     * a nested class.
     */
    @JsonSerialize
    public static class PageInfo {

        private Long offset;
        private Long limit;
        private Long total;

        public Long getOffset() {
            return offset;
        }

        public Long getLimit() {
            return limit;
        }

        public Long getTotal() {
            return total;
        }
    }
}
