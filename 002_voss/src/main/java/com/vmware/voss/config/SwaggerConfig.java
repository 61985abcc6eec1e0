/*
 * Builds the OpenAPI documentation that springdoc serves: one shared description with title,
 * license, version and a token scheme, plus four groups of operations. The S3 group scans only the
 * S3 resource package. The three core groups start from one shared builder, and each keeps just
 * the operations its OpenApiHelper predicate accepts. Every group passes its operations and paths
 * through OpenApiHelper before they appear.
 */
package com.vmware.voss.config;

import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.service.ProductInfoService;
import com.vmware.voss.util.OpenApiHelper;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.Collections;
import java.util.List;

import org.springdoc.core.GroupedOpenApi;
import org.springdoc.core.customizers.OperationCustomizer;
import org.springdoc.core.customizers.RouterOperationCustomizer;
import org.springdoc.core.filters.OpenApiMethodFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

@Configuration
@Import(WebMvcConfig.class)
@PropertySource("classpath:swagger-doc.properties")
public class SwaggerConfig{
	private static final String PACKAGE_RESOURCE = "com.vmware.voss.resource";
	private static final String PACKAGE_RESOURCE_S3 = "com.vmware.voss.resource.s3";
	private static final String GROUP_CORE_PA = "Provider Administration";
	private static final String GROUP_CORE_TA = "Tenant Administration";
	private static final String GROUP_CORE_TU = "Tenant User Operation";
	private static final String GROUP_S3 = "S3";
	private static final String[] PATHS_TO_EXCLUDE = {"/error", "/s3/**", "/artifacts/**", "/regions/**", "/**/quota/**",
																										"/**/traffic/**", "/**/health/**", "/**/osds/**", "/**/request-rate/**",
																										"/**/provider-usage/**", "/**/top-tenant-usage/**", "/i18n/api/**"};
	public static final String PRODUCT_LICENSE_URL = "https://licensing.example/product-licenses.html";
	public static final String VMW_OSE_DOC_URL = "https://docs.example/object-storage/index.html";
	

	/**
	 * @param productInfoService the product info {@code Bean}.
	 *
	 * @return the configured {@link OpenAPI Bean}.
	 */
	@Bean
    public OpenAPI oseOpenAPI(ProductInfoService productInfoService) {
		// Title, description and license text come from MessageBundle and the version from
		// ProductInfoService, all read once when this bean is created. security(...) applies
		// apiKeyAuth to every operation by default.
		return new OpenAPI()
			.info(new Info()
				.title(MessageBundle.INSTANCE.get("PRODUCT_API_TITLE"))
				.description(MessageBundle.INSTANCE.get("PRODUCT_API_DESCRIPTION"))
				.version(productInfoService.getProductInfo().getVersion())
				.license(new License()
					.name(MessageBundle.INSTANCE.get("PRODUCT_LICENSE"))
					.url(PRODUCT_LICENSE_URL)))
			.components(defaultComponents())
			.security(defaultSecurity())
			.externalDocs(new ExternalDocumentation()
				.description(MessageBundle.INSTANCE.get("SERVICE_DOCUMENTATION"))
				.url(VMW_OSE_DOC_URL));
	}

	@Bean
	public GroupedOpenApi s3OpenApi() {
		// Passes includePlatforms as false, where the core groups pass true.
		return GroupedOpenApi.builder()
				.group(GROUP_S3)
				.packagesToScan(PACKAGE_RESOURCE_S3)
				.addOperationCustomizer(operationCustomizer(false))
				.addRouterOperationCustomizer(routerOperationCustomizer())
				.build();
	}

	@Bean
	public GroupedOpenApi providerAdminCoreOpenApi() {
		// Each core group starts a fresh builder, so the three share scan settings but no builder
		// state.
		return getCoreApiGroupedBuilder()
				.group(GROUP_CORE_PA)
				.addOpenApiMethodFilter(providerAdminApiFilter())
				.build();
	}

	@Bean
	public GroupedOpenApi tenantAdminCoreOpenApi() {
		return getCoreApiGroupedBuilder()
				.group(GROUP_CORE_TA)
				.addOpenApiMethodFilter(tenantAdminApiFilter())
				.build();
	}

	@Bean
	public GroupedOpenApi tenantUserCoreOpenApi() {
		return getCoreApiGroupedBuilder()
				.group(GROUP_CORE_TU)
				.addOpenApiMethodFilter(tenantUserApiFilter())
				.build();
	}

	private GroupedOpenApi.Builder getCoreApiGroupedBuilder() {
		// The S3 package sits under PACKAGE_RESOURCE and would otherwise be scanned too, so
		// excluding it keeps S3 operations in the S3 group alone.
		return GroupedOpenApi.builder()
				.packagesToScan(PACKAGE_RESOURCE)
				.packagesToExclude(PACKAGE_RESOURCE_S3)
				.addOperationCustomizer(operationCustomizer(true))
				.addRouterOperationCustomizer(routerOperationCustomizer())
				.pathsToExclude(PATHS_TO_EXCLUDE);
	}

	private OpenApiMethodFilter providerAdminApiFilter() {
		// Filters run per handler method and independently of each other, so one operation can
		// appear in several core groups, or in none.
		return OpenApiHelper::isProviderAdminApi;
	}

	private OpenApiMethodFilter tenantAdminApiFilter() {
		return OpenApiHelper::isTenantAdminApi;
	}

	private OpenApiMethodFilter tenantUserApiFilter() {
		return OpenApiHelper::isTenantUserApi;
	}

	private OperationCustomizer operationCustomizer(boolean includePlatforms) {
		// Springdoc calls this for each operation, and the operation the helper returns is the one
		// written into the document.
		return (operation, handlerMethod) ->
				OpenApiHelper.resolveOperationDescription(operation, handlerMethod, includePlatforms);
	}

	private RouterOperationCustomizer routerOperationCustomizer() {
		return (routerOperation, handlerMethod) -> OpenApiHelper.resolveOperationPath(routerOperation);
	}

	protected Components defaultComponents() {
		// Registered under the key apiKeyAuth, which defaultSecurity must name exactly. Clients
		// send the token in the Authorization header.
		return new Components()
			.addSecuritySchemes("apiKeyAuth", new SecurityScheme()
				.type(SecurityScheme.Type.APIKEY)
				.scheme("bearer")
				.bearerFormat("JWT")
				.description(MessageBundle.INSTANCE.get("VCD_TOKEN_ACCESS_DESCRIPTION"))
				.in(SecurityScheme.In.HEADER)
				.name("Authorization"));
	}

  protected List<SecurityRequirement> defaultSecurity() {
    return Collections.singletonList(new SecurityRequirement().addList("apiKeyAuth"));
  }
}
