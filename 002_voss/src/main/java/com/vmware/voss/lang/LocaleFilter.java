/*
 * Servlet filter that, on each request, resolves a Locale through the injected Spring
 * LocaleResolver and passes it to the i18n client's LocaleUtility before continuing the chain.
 */
package com.vmware.voss.lang;

import com.vmware.vipclient.i18n.util.LocaleUtility;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.LocaleResolver;

@Component
public class LocaleFilter extends OncePerRequestFilter
{
   @Autowired
   LocaleResolver localeResolver;

   @Override
   protected void doFilterInternal(HttpServletRequest httpServletRequest,
         HttpServletResponse httpServletResponse,
         FilterChain filterChain) throws ServletException, IOException
   { 
      // Resolve the locale from the request and hand it to the i18n client.
      Locale locale = localeResolver.resolveLocale(httpServletRequest);
      // Set before calling the chain so that any code run later in the same request already sees
      // this locale.
      LocaleUtility.setLocale(locale);
      filterChain.doFilter(httpServletRequest, httpServletResponse);
   }
}
