package com.vmware.voss.model.s3;

/**
 * Offset, limit and total of a paged listing. A value that is not known is left null.
 */
public class PageInfo {

    private Long offset;

    private Long limit;

    private Long total;

    public PageInfo(Long offset, Long limit, Long total) {
        this.offset = offset;
        this.limit = limit;
        this.total = total;
    }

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
