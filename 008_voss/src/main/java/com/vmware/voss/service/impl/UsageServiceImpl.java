/*
 * Builds a per-user usage summary for the current tenant. It first asks the user service for the
 * tenant's total user count, then passes that total, the caller's limit and every sort key to the
 * handler.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.UsageSummary;
import com.vmware.voss.param.ListUsersOptions;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.UsageService;
import com.vmware.voss.service.UserService;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsageServiceImpl extends ServiceBase implements UsageService {
	
	@Autowired
	private CommonHandler handler;
	
	@Autowired
	private UserService userService;

	@Override
	public UsageSummary getUsageGroupByUser(int limit) {
		// Starts at offset 0 with a page size of 1, because only the total is read from the
		// result.
		ListUsersOptions options = new ListUsersOptions(0L,1L,false);
		long total = userService.getUsers(this.getCurrentTenantId(), false, options).getTotal();
		return this.handler.getUserUsageSummary(this.getCurrentTenantId(), total, limit, Arrays.asList(UsageSummary.UsageSortKey.values()));
	}

}
