/*
 * Captures four tenant context values of a request at authentication time, each from its header or
 * else from a query parameter. VCDAuthenticationDetailsSource builds one per request, and the
 * provider reads the getters to choose the user lookup and form its cache key. Equality adds the
 * multisite tenant, tenant context and auth context to the base comparison but leaves out the user
 * context.
 */
package com.vmware.voss.security;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class VCDWebAuthenticationDetails extends WebAuthenticationDetails {

    /**
     * The tenant ID of the remote tenant; blank for a local site call
     */
    private String multisiteTenantId;
    /**
     * Compared by the provider with the vCloud session's org id to decide on pose-as.
     */
    private String tenantContext;
    /**
     * Passed on to the user lookup and part of its cache key.
     */
    private String userContext;
    /**
     * Compared by the provider with the session's org name, and sent with the token when fetching
     * the session.
     */
    private String authContext;

    public VCDWebAuthenticationDetails(HttpServletRequest request) {
        super(request);
        multisiteTenantId = request.getHeader("X-VMWARE-VOSE-MULTISITE-TENANT");
        tenantContext = request.getHeader("X-VMWARE-VCLOUD-TENANT-CONTEXT");
        userContext = request.getHeader("X-VMWARE-VOSE-USER-CONTEXT");
        authContext = request.getHeader("X-VMWARE-VCLOUD-AUTH-CONTEXT");
        // Only a null or empty header falls back to the parameter, so a header holding just spaces
        // is kept as is.
        if (Strings.isNullOrEmpty(multisiteTenantId)) {
            multisiteTenantId = request.getParameter("multisite-tenant");
        }
        if (Strings.isNullOrEmpty(tenantContext)) {
            tenantContext = request.getParameter("tenant-context");
        }
        if (Strings.isNullOrEmpty(userContext)) {
            userContext = request.getParameter("user-context");
        }
        if (Strings.isNullOrEmpty(authContext)) {
            authContext = request.getParameter("auth-context");
        }
    }

    public String getMultisiteTenantId() {
        return multisiteTenantId;
    }

    public String getTenantContext() {
        return tenantContext;
    }

    public String getUserContext() {
        return userContext;
    }

    public String getAuthContext() {
        return authContext;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj.getClass() != this.getClass()) {
            return false;
        } else {
            VCDWebAuthenticationDetails rhs = (VCDWebAuthenticationDetails) obj;
            // userContext is not compared, so two details that differ only in user context are
            // equal.
            return (new EqualsBuilder()).appendSuper(super.equals(rhs)).append(this.multisiteTenantId, rhs.getMultisiteTenantId())
                    .append(this.tenantContext, rhs.getTenantContext())
                    .append(this.authContext, rhs.getAuthContext())
                    .isEquals();
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, keeping the two consistent.
        return (new HashCodeBuilder()).appendSuper(super.hashCode()).append(this.multisiteTenantId).append(this.tenantContext)
                 .append(this.authContext).toHashCode();
     }

}
