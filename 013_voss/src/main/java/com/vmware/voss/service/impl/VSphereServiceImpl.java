package com.vmware.voss.service.impl;

import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.ListUsersOptions;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.VSphereService;

import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the vSphere endpoint service: no vSphere (vCenter) sign-in is part of this
 * program, so nothing signs a user in with a vSphere token, and every call answers 501.
 */
@Service
public class VSphereServiceImpl implements VSphereService {

   @Override
   public Page<TenantUser> listUsers(AuthContext authHeader, ListUsersOptions options) {
      throw new NotImplementedException();
   }

   @Override
   public TenantUser login(String userName, String password) {
      throw new NotImplementedException();
   }

   @Override
   public TenantUser getUserByToken(AuthContext authContext) {
      throw new NotImplementedException();
   }

   @Override
   public TenantUser getUserByName(AuthContext authContext, String userName) {
      throw new NotImplementedException();
   }

   @Override
   public Page<Tenant> listTenants(AuthContext authHeader, PageOptions options) {
      throw new NotImplementedException();
   }

   @Override
   public Tenant getTenantById(AuthContext authHeader, String tenantId) {
      throw new NotImplementedException();
   }
}
