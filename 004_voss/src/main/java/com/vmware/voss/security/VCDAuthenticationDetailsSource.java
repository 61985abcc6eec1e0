package com.vmware.voss.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

/**
 * An AuthenticationDetailsSource implementation that builds VCDWebAuthenticationDetails containing the Local Tenant Context.
 *
 */
public class VCDAuthenticationDetailsSource implements AuthenticationDetailsSource<HttpServletRequest, VCDWebAuthenticationDetails> {

    /**
     * Here we pass the whole HttpServletRequest to the VCDWebAuthenticationDetails
     */
    @Override
    public VCDWebAuthenticationDetails buildDetails(HttpServletRequest context) {
        // The details copy the context headers and parameters at build time; the provider later
        // reads only these copied fields.
        return new VCDWebAuthenticationDetails(context);
    }
}
