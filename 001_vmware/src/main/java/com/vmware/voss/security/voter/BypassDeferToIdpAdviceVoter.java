package com.vmware.voss.security.voter;

import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.RoleService;

import java.util.Collection;
import java.util.Collections;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.expression.method.ExpressionBasedPreInvocationAdvice;
import org.springframework.security.access.prepost.PreInvocationAuthorizationAdviceVoter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Method security voter for users whose VCD role is "Defer to Identity Provider". Their rights
 * may match no application role, so they carry ROLE_UNDETERMINED_USER, which no @PreAuthorize
 * expression names. Such a user is treated as a tenant user: the voter grants access when the
 * method's @PreAuthorize expression would pass for ROLE_TENANT_USER, and abstains otherwise, so
 * the other voters decide. It only ever adds grants.
 */
@Component
public class BypassDeferToIdpAdviceVoter implements AccessDecisionVoter<MethodInvocation> {

    /*
     * Lazy, as this voter is built with the method security configuration, before the services
     */
    @Autowired
    @Lazy
    private RoleService roleService;

    private final PreInvocationAuthorizationAdviceVoter preAdviceVoter =
            new PreInvocationAuthorizationAdviceVoter(new ExpressionBasedPreInvocationAdvice());

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return preAdviceVoter.supports(attribute);
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return preAdviceVoter.supports(clazz);
    }

    @Override
    public int vote(Authentication authentication, MethodInvocation method, Collection<ConfigAttribute> attributes) {
        if (authentication == null || !(authentication.getPrincipal() instanceof TenantUser)) {
            return ACCESS_ABSTAIN;
        }
        TenantUser user = (TenantUser) authentication.getPrincipal();
        if (TenantUser.Role.UNDETERMINED_USER != user.getRole() || !roleService.isRoleDeferToIdP(user)) {
            return ACCESS_ABSTAIN;
        }
        Authentication asTenantUser = new PreAuthenticatedAuthenticationToken(user, authentication.getCredentials(),
                Collections.singleton(new SimpleGrantedAuthority(TenantUser.Role.TENANT_USER.getName())));
        return preAdviceVoter.vote(asTenantUser, method, attributes) == ACCESS_GRANTED
                ? ACCESS_GRANTED : ACCESS_ABSTAIN;
    }
}
