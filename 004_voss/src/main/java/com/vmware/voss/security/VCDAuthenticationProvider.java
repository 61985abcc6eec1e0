/*
 * Authenticates a request by resolving its vCloud token to a TenantUser. authenticate expects the
 * incoming principal to be the PreAuthenticatedAuthenticationToken built by the filter, holding
 * the token string, and the details to be VCDWebAuthenticationDetails carrying the context
 * headers. It fetches the vCloud session, chooses between the pose-as lookup and the normal lookup
 * in VCDTokenValidator, and returns a new authenticated token. That token has the user as
 * principal and details, the user's session token as credentials, and one authority built from the
 * user's role.
 */
package com.vmware.voss.security;

import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.TenantUser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.stereotype.Component;

@Component
public class VCDAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    VCDTokenValidator vcdTokenValidator;

    @Autowired
    VCloudClient vCloudClient;

    @Autowired
    AppEnv env;

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        PreAuthenticatedAuthenticationToken details = (PreAuthenticatedAuthenticationToken) authentication.getPrincipal();
        // An empty token is rejected before any remote call, with the same error code the
        // validator uses for a 401 from vCloud.
        if (details.getPrincipal() == null || Strings.isNullOrEmpty((String) details.getPrincipal())) {
            throw new AuthenticationServiceException("MISSING_OR_INSUFFICIENT_TOKEN");
        }
        // Every failure below is rethrown as an AuthenticationServiceException with the original
        // as cause. The filter catches it as an AuthenticationException, and the entry point reads
        // that cause.
        try {
            String vCloudToken = (String) details.getPrincipal();

            String multisiteTenantId = ((VCDWebAuthenticationDetails) authentication.getDetails()).getMultisiteTenantId();
            String tenantContext = ((VCDWebAuthenticationDetails) authentication.getDetails()).getTenantContext();
            String userContext = ((VCDWebAuthenticationDetails) authentication.getDetails()).getUserContext();
            String authContext = ((VCDWebAuthenticationDetails) authentication.getDetails()).getAuthContext();
            // The session lookup uses only the token and auth context; tenant context plays no
            // part here.
            VCDSessionAware session = vCloudClient.getSessionByToken(new AuthContext(null, vCloudToken, authContext, null));

            TenantUser user = getUser(vCloudToken, multisiteTenantId, tenantContext, userContext, authContext, session);
            PreAuthenticatedAuthenticationToken result = new PreAuthenticatedAuthenticationToken(user, user.getSessionToken(), getUserRoles(user));
            result.setDetails(user);
            result.setAuthenticated(true);
            return result;
        } catch (Exception e) {
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
    }

    private TenantUser getUser(final String vCloudToken,
            final String multisiteTenantId,
            final String tenantContext,
            final String userContext,
            final String authContext,
            final VCDSessionAware session) {
        // Pose-as is chosen only when a tenant context is given and the session's org does not
        // match it. If an auth context is also given, the org name must differ from it as well.
        // Example: session org id "A", tenant context "B", no auth context gives pose-as; tenant
        // context "A" gives the normal lookup.
        if ((StringUtils.isNotBlank(authContext) && StringUtils.isNotBlank(tenantContext) &&
                (!session.getOrgName().equalsIgnoreCase(authContext) && !session.getOrgId().equalsIgnoreCase(tenantContext)))
                ||
                (StringUtils.isBlank(authContext) && StringUtils.isNotBlank(tenantContext) &&
                        !session.getOrgId().equalsIgnoreCase(tenantContext))) {
            return vcdTokenValidator.getPoseAsUser(session, vCloudToken, tenantContext, authContext);
        }
        // The normal lookup is cached by VCDTokenValidator under token, user context, tenant
        // context, multisite tenant id and auth context joined with '/'.
        return vcdTokenValidator.getUserByToken(vCloudToken, userContext, tenantContext, multisiteTenantId, authContext);
    }

    /**
     * Only the exact PreAuthenticatedAuthenticationToken class is accepted, not subclasses.
     */
    public boolean supports(Class<?> authentication) {
        return authentication.equals(PreAuthenticatedAuthenticationToken.class);
    }

    private Collection<? extends GrantedAuthority> getUserRoles(TenantUser user) {
        // The user's role name becomes the only granted authority.
        return new HashSet<>(Collections.singleton(new SimpleGrantedAuthority(user.getRole().getName())));
    }
}
