package com.vmware.voss.client.model.vcloud;

import com.vmware.voss.model.RightRecord;

/**
 * Paged query result holding right records.
 */
public class RightQueryResult extends PagedQueryResult<RightRecord> {
}
