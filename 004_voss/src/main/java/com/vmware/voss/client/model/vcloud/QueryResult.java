package com.vmware.voss.client.model.vcloud;

import java.util.List;

// Common view of a paged query result, independent of the record type.
public interface QueryResult< T > {

    int getTotal();

    /**
     * Nothing here fixes whether the first page is 0 or 1.
     */
    int getPage();

    int getPageSize();

    List< T > getRecords();
}
