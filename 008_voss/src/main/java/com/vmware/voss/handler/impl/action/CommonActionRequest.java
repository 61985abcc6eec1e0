/*
 * Mutable holder that bundles the credential, common handler, tenant alias service and platform
 * bean factory so an action can be built from one argument; AsyncObjectsAction hands one to its
 * parent constructor. Its accessors only read or replace the fields.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.TenantAliasService;

public class CommonActionRequest {
    private StorageUserCredential credential;
    private CommonHandler handler;
    private PlatformBeanFactory platformBeanFactory;
    private TenantAliasService tenantAliasService;

    /**
     * The constructor takes the alias service before the bean factory, the reverse of the field
     * order, so positional calls must follow this parameter list.
     */
    public CommonActionRequest(final StorageUserCredential credential, final CommonHandler handler,
            final TenantAliasService tenantAliasService,
            final PlatformBeanFactory platformBeanFactory) {
        this.credential = credential;
        this.handler = handler;
        this.platformBeanFactory = platformBeanFactory;
        this.tenantAliasService = tenantAliasService;
    }

    /**
     * Each getter returns the stored reference itself; no copy is made.
     */
    public StorageUserCredential getCredential() {
        return credential;
    }

    public void setCredential(StorageUserCredential credential) {
        this.credential = credential;
    }

    public CommonHandler getHandler() {
        return handler;
    }

    public void setHandler(CommonHandler handler) {
        this.handler = handler;
    }

    public PlatformBeanFactory getPlatformBeanFactory() {
        return platformBeanFactory;
    }

    public void setPlatformBeanFactory(PlatformBeanFactory platformBeanFactory) {
        this.platformBeanFactory = platformBeanFactory;
    }

    public TenantAliasService getTenantAliasService() {
        return tenantAliasService;
    }

    public void setTenantAliasService(TenantAliasService tenantAliasService) {
        this.tenantAliasService = tenantAliasService;
    }


}
