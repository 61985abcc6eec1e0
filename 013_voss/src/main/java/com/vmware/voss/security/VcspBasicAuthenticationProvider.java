/*
 * Authenticates Basic credentials whose username must be the fixed "vcsp" and whose password is an
 * S3 access key. The key is logged and resolved to a tenant user through S3SecretProvider. The
 * user is marked as VCSP-token sourced and wrapped in an authenticated S3AuthenticationToken whose
 * single authority is the user's role name. Any failure, including a wrong username, reaches the
 * caller as AuthenticationServiceException.
 */
package com.vmware.voss.security;

import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.S3AccessKeyLogger;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class VcspBasicAuthenticationProvider implements AuthenticationProvider {

	private static final String USERNAME = "vcsp";

	@Autowired
	S3SecretProvider s3SecretProvider;

	@Autowired
	private UserKeyInfoRepository userKeyInfoRepository;

	@Autowired
	S3AccessKeyLogger s3AccessKeyLogger;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		try {
			UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;
			// Uses constant-first equals, so a null principal fails the check instead of throwing
			// a NullPointerException.
			if (!USERNAME.equals(token.getPrincipal())) {
				throw new BadCredentialsException(MessageBundle.INSTANCE.get("BAD_USERNAME_FOR_BASIC_AUTH",
						new Object[]{token.getPrincipal()}));
			}
			String accessKey = (String) token.getCredentials();
			s3AccessKeyLogger.log(accessKey);
			TenantUser user = s3SecretProvider.getUser(accessKey);
			user.setSourceType(IdentitySource.VCSP_TOKEN);
			S3AuthenticationToken result = new S3AuthenticationToken(user,
					Collections.singleton(new SimpleGrantedAuthority(user.getRole().getName())));
			// The user is stored both as principal and as details.
			result.setDetails(user);
			result.setAuthenticated(true);
			return result;
		} catch (Exception e) {
			throw new AuthenticationServiceException(e.getMessage(), e);
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Accepts UsernamePasswordAuthenticationToken and its subclasses, the type
		// BasicAuthenticationFilter builds from the header.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}

}
