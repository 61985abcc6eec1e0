/*
 * Resyncs one tenant in a single Spring transaction by reusing the sync jobs in order: its users,
 * then its buckets passed as a one-element list, then its usage. Removing the tenant from
 * OssCaches comes last, so later lookups load the tenant info again.
 */
package com.vmware.voss.job;

import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.service.CacheableTenantService;
import com.vmware.voss.service.TenantService;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SingleTenantSyncWorker {
    @Autowired
    UserKeyInfoRepository userKeyInfoRepository;
    @Autowired
    UserSyncJob userSyncJob;

    @Autowired
    GlobalBucketSyncJob bucketSyncJob;

    @Autowired
    TenantSyncJob tenantSyncJob;

    @Autowired
    CacheableTenantService cacheableTenantService;
    @Autowired
    TenantService tenantService;

    @Transactional
    public void resyncTenant(String tenantId) {
        userSyncJob.syncUsersForTenant(tenantId);
        bucketSyncJob.syncBucketsForTenants(Collections.singletonList(tenantId));

        tenantSyncJob.syncTenantUsage(tenantId);
        // remove the tenantInfo from cache
        OssCaches.getInstance().removeTenantById(tenantId);
    }

}
