/*
 * Public paging counters: total results, page count, current page and page size.
 */
package com.vmware.voss.client.model.openapi;

public class OpenApiPage {
   public int resultTotal;
   public int pageCount;
   public int page;
   public int pageSize;
}
