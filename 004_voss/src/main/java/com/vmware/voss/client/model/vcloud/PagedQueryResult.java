package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Page of a legacy vCD query (/api/.../query) read as JSON. Subclasses fix the record type so
 * the records can be bound despite erasure.
 */
public class PagedQueryResult<T> implements QueryResult<T> {

    /**
     * The counters bind by name. The JSON "record" array maps to records, which stays null when
     * the page carries no records.
     */
    private int total;
    private int page;
    private int pageSize;
    @JsonProperty("record")
    private List<T> records;

    @Override
    public int getTotal() {
        return total;
    }

    /**
     * 1-based, as vCD numbers its pages.
     */
    @Override
    public int getPage() {
        return page;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public List<T> getRecords() {
        return records;
    }
}
