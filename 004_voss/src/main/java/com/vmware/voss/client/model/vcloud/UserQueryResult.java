package com.vmware.voss.client.model.vcloud;

/**
 * vCD and vCAT interface
 */
public class UserQueryResult extends PagedQueryResult<UserRecord> {

}
