/*
 * Enables @PreAuthorize and @PostAuthorize method security and adds BypassDeferToIdpAdviceVoter to
 * its default access decision manager.
 */
package com.vmware.voss.config;

import com.vmware.voss.security.voter.BypassDeferToIdpAdviceVoter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;

@EnableGlobalMethodSecurity(prePostEnabled = true)
public class MethodSecurityConfig extends GlobalMethodSecurityConfiguration {

    @Autowired
    BypassDeferToIdpAdviceVoter bypassDeferToIdpAdviceVoter;

    @Override
    public AccessDecisionManager accessDecisionManager() {
        // Add the defer-to-IdP bypass voter to an affirmative-based access decision manager.
        AccessDecisionManager accessDecisionManager = super.accessDecisionManager();
        // Under AffirmativeBased voting a single granting voter is enough, so the appended voter
        // can allow a call that the default voters would not. A manager of any other type is
        // returned without the voter.
        if (accessDecisionManager instanceof AffirmativeBased) {
            ((AffirmativeBased) accessDecisionManager).getDecisionVoters().add(bypassDeferToIdpAdviceVoter);
        }
        return accessDecisionManager;
    }
}
