package com.vmware.voss.model.s3;

/**
 * The JSON bucket listing: the buckets keep their extended form, and the page info tells where
 * this page sits in the whole list.
 */
public class ListAllMyBucketsResultEx extends ListAllMyBucketsResult {

    private PageInfo pageInfo;

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
}
