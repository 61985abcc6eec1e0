package com.vmware.voss.client.model.vcloud;

import java.util.List;

/**
 * One page of items with its paging counters, as built by ItemListResult.
 */
public class ItemList<T> {

    private int page;
    private int pageSize;
    private int total;
    private int totalPage;
    private List<T> items;

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    /**
     * The list set last, returned as it is, so it is null until set.
     */
    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
