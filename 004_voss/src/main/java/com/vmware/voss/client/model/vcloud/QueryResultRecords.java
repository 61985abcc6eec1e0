package com.vmware.voss.client.model.vcloud;

/**
 * Top level container for converting resource query results when using
 * type=query.
 * <Records> sub-element.
 */
public class QueryResultRecords extends PagedQueryResult<OrgRecord> {
}
