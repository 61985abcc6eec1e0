/*
 * Configures Spring MVC: serves the bundled portal app with a fallback to its index page and
 * forwards the root URL to it. It also adds a raw-text XML converter, a request argument resolver,
 * an Accept-Language locale resolver and full-path URL matching.
 */
package com.vmware.voss.config;

import com.vmware.voss.resource.RequestFieldNameProcessor;
import com.vmware.voss.resource.RequestIdGenerationListener;
import com.vmware.voss.util.MappingRawText2XmlHttpMessageConverter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;
import org.springframework.web.servlet.resource.PathResourceResolver;
import org.springframework.web.util.UrlPathHelper;

@Configuration
@ComponentScan(basePackages = { "com.vmware.voss.service",
	"com.vmware.voss.client", "com.vmware.voss.security", "com.vmware.voss.doc" })
public class WebMvcConfig implements WebMvcConfigurer {
	// In seconds, as setCachePeriod takes it: 18000 / 60 = 300 minutes of max-age on portal
	// responses.
	private static final int CACHE_PERIOD = 18000;	// 300 Minutes

	@Autowired
	private Environment env;

	/**
	 * @see org.springframework.web.servlet.config.annotation.WebMvcConfigurer#addResourceHandlers(ResourceHandlerRegistry)
	 */
	@Override
	public void addResourceHandlers(final ResourceHandlerRegistry registry) {
		registry.addResourceHandler(
				"/i18n/**");
		// With resourceChain(true), resolved resources are cached, so each path's outcome (real
		// file or fallback) is worked out once.
		registry.addResourceHandler("/portal/**/*")
			.addResourceLocations("classpath:/static/portal/")
			.setCachePeriod(CACHE_PERIOD)
			.resourceChain(true)
			.addResolver(new PathResourceResolver() {
				@Override
				protected Resource getResource(String resourcePath, Resource location) throws IOException {
					// A file that exists and is readable is served as is. Any other path, e.g.
					// /portal/buckets/b1 with no file buckets/b1, gets index.html instead of a
					// 404.
					Resource requestedResource = location.createRelative(resourcePath);
					return requestedResource.exists() && requestedResource.isReadable() ? requestedResource
							: new ClassPathResource("/static/portal/index.html");
				}
			});
	}

	/**
	 * @see org.springframework.web.servlet.config.annotation.WebMvcConfigurer#addViewControllers(org.springframework.web.servlet.config.annotation.ViewControllerRegistry)
	 */
	@Override
	public void addViewControllers(final ViewControllerRegistry registry) {
		// This is a server-side forward, not a redirect, so the browser's address stays at / while
		// it receives the portal page.
		registry.addViewController("/").setViewName("forward:/portal/index.html");
	}

	/**
	 * @see org.springframework.web.servlet.config.annotation.WebMvcConfigurer#extendMessageConverters(List)
	 */
	@Override
	public void extendMessageConverters(final List<HttpMessageConverter<?>> converters) {
		// Added after the default converters, so it is tried last, only for types none of them can
		// handle.
		converters.add(new MappingRawText2XmlHttpMessageConverter());
	}

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
		// Custom resolvers run after Spring's annotation-based ones, so this processor sees only
		// parameters those leave unclaimed.
		argumentResolvers.add(requestFieldNameProcessor());
	}

	@Override
	public void configurePathMatch(PathMatchConfigurer configurer) {
		// Mappings then match the whole path within the application, servlet path included, rather
		// than only the part after the servlet mapping.
		configurer.setUrlPathHelper(s3UrlPathHelper());
	}

	@Bean
	public RequestFieldNameProcessor requestFieldNameProcessor() {
		return new RequestFieldNameProcessor(true);
	}

	@Bean
	public LocaleResolver localeResolver() {
		AcceptHeaderLocaleResolver slr = new AcceptHeaderLocaleResolver();
		slr.setDefaultLocale(Locale.US);
		return slr;
	}

	@Bean
	RequestIdGenerationListener requestIdGenerationListener() {
		return new RequestIdGenerationListener();
	}

  private UrlPathHelper s3UrlPathHelper() {
    final UrlPathHelper s3UrlPathHelper = new UrlPathHelper();
    s3UrlPathHelper.setAlwaysUseFullPath(true);
    return s3UrlPathHelper;
  }
}
