package com.vmware.voss.param;

import com.vmware.voss.model.Page;

import java.util.Collections;
import java.util.List;

public class PageBuilder<T> {

    private List<T> items;
    private Long limit;
    private Long offset;
    private Long total;

    // convenient constructor for situation where backend provide the limits and cut off
    public PageBuilder(List<T> items) {
        this.items = items;
        this.offset = 0L;
        this.limit = (long) items.size();
        this.total = (long) items.size();
    }

    // This constructor takes in a user specified limits where the function can cut off
    // the supplied list. It's responsible to provide the total number.
    public PageBuilder(List<T> items, Long offset, Long limit, boolean cutoff) {
        // Total is the full list size taken before any cutoff. For example, 8 items with offset 5
        // and limit 10 keep items 5..7, so 3 items are returned with total 8. An offset past the
        // end gives an empty view, not an exception.
        this.items = items;
        this.offset = offset;
        this.limit = limit;
        this.total = (long) items.size();

        if (cutoff) {
            Long from = Math.min(offset, items.size());
            Long to = Math.min(offset + limit, items.size());
            // subList returns a view backed by the caller's list, not a copy.
            this.items = items.subList(from.intValue(), to.intValue());
        }
    }

    // This constructor is useful where the invoker won't cut off based on the offset and limit
    // It takes what's being given.
    // NOTE: this is very risky if called directly on an expensive and large collection w/o offset
    //       and limit. This function won't apply any for keeps.
    public PageBuilder(List<T> items, Long offset, Long limit, Long total) {
        this.items = items;
        this.offset = offset;
        this.limit = limit;
        this.total = total;
    }

    public PageBuilder<T> limit(Long limit) {
        this.limit = limit;
        return this;
    }

    public PageBuilder<T> offset(Long offset) {
        this.offset = offset;
        return this;
    }

    public PageBuilder<T> total(Long total) {
        this.total = total;
        return this;
    }

    public Page<T> build() {
        Page<T> page = new Page<>();
        page.setItems(items);
        page.setLimit(limit);
        page.setOffset(offset);
        page.setTotal(total);
        return page;
    }

    /**
     * Total is 0 and items is an immutable empty list.
     */
    public static <T> Page<T> emptyPage(long offset, long limit) {
        return new PageBuilder<T>(Collections.emptyList(), offset, limit, 0L)
                .build();
    }
}
