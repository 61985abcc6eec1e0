/*
 * Generic page of query results exposed through QueryResult. Jackson fills total from resultTotal
 * and records from values, while page and pageSize bind by their own names.
 */
package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.client.model.vcloud.QueryResult;

import java.util.List;

public class OpenApiQueryResult<T> implements QueryResult<T> {

   @JsonProperty("resultTotal")
   private int total;
   private int page;
   private int pageSize;
   @JsonProperty("values")
   private List<T> records;

   @Override
   public int getTotal() {
      return total;
   }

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
