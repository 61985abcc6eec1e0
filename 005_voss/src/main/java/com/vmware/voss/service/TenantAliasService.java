package com.vmware.voss.service;

import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.param.PageOptions;

import java.util.List;
import java.util.Set;

/**
 * Alias operations that change state return a Task. Lookups return their values directly.
 */
public interface TenantAliasService {


    public boolean hasAlias(String tenantId, String aliasName);

    /**
     * Save Legacy SaaSDeploy tenant alias to tenant
     * @param aliases
     *             legacy tenant aliases mapping
     */
    Task putLegacyTenantAliases(List<TenantAlias> aliases);

    /**
     * Save tenant alias for current tenant
     * @param alias
     *          new alias
     */
    Task addOrUpdateTenantAlias(TenantAlias alias);

    /**
     * Get all tenant aliases
     * @param pageOption
     *             page option
     * @return all aliases
     */
    Page<TenantAlias> getTenantAliases(PageOptions pageOption);


    /**
     * Get all tenant aliases
     * @param aliasName select aliases with provided name
     * @param tenantId  select aliases with provided tenant id
     * @param matchExactly if match exactly
     * @param pageOption
     *             page option
     * @return all aliases
     */
    Page<TenantAlias> getAssociatedTenantAliases(String aliasName, String tenantId, Boolean matchExactly, PageOptions pageOption);


    /**
     * Get all tenant aliases
     * @param aliasName select aliases with provided name
     * @return all aliases
     */
    TenantAlias getTenantAlias(String aliasName);

    /**
     * Revert tenant alias for tenant
     * @param aliasName alias name that needs to revert
     */
    Task revertTenantAlias(String aliasName);

    /**
     * Revert tenant alias for tenant
     * @param aliasName alias name that needs to revert
     * @param accountId account id to revert
     */
    Task revertTenantAlias(String aliasName, String accountId);

    /**
     * return alias id of tenant
     */
    String getTenantAliasId(String tenantId);

    String getUserAlias(String tenantId, String userName, String platformName);

    /**
     * Returns a Set, so one alias may resolve to several tenants, with no duplicates.
     */
    Set<String> getTenantIdsByAlias(String alias);
    Set<String> getAllTenantAlias();
    /**
     * Single-id counterpart of getTenantIdsByAlias.
     */
    String getFirstTenantIdByAlias(String alias);
    /**
     * The platform is part of the lookup, so one alias can give different user names on different
     * platforms.
     */
    String getUsernameByAlias(String alias, String platform);

    Set<String> getAliasRelatedIds(String alias);

    void saveNewAliasMapping(TenantAlias newAlias);

    /**
     * Overload with the byImport flag. The one-argument form above has no such flag.
     */
    void saveNewAliasMapping(TenantAlias newAlias, boolean byImport);

    /**
     * delete tenant alias mapping
     */
    void deleteAliasMapping(String id);
}
