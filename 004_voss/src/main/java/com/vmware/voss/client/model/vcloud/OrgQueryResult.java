package com.vmware.voss.client.model.vcloud;

/**
 * Paged query result holding organization records.
 */
public class OrgQueryResult extends PagedQueryResult<OrgRecord> {
}
