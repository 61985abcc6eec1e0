/*
 * Provider-admin endpoints that return console URLs wrapped in a UrlObject. Each call fetches the
 * AdminClient bean from the inherited platformBeanFactory and leaves URL building to it. One
 * endpoint yields the provider console sign-on URL, and the other yields a group search URL for
 * one storage tenant. Both endpoints are POSTs under /api/v1/core/console.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.model.UrlObject;
import com.vmware.voss.resource.CoreResourceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "System Configuration")
@RestController
@Validated
public class AdminConsoleResource extends CoreResourceBase {

    @Operation(operationId = "get_admin_console")
    @PreAuthProviderAdmin
    @PostMapping(path = "/console", produces = MediaType.APPLICATION_JSON_VALUE)
    public UrlObject getAdminConsole(@Parameter(description = "${api_param.lang}") @RequestParam(value = "lang", required = false) String lang) {
        // The client is looked up from the factory on every request rather than held in a field.
        var client = platformBeanFactory.<AdminClient>getPlatformBean(AdminClient.class);
        String url = client.getProviderConsoleSsoUrl(lang);
        return new UrlObject(url);
    }

    @Operation(operationId = "get_group_console")
    @PreAuthProviderAdmin
    @PostMapping(path = "/console/tenants/{storage-tenantId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public UrlObject getGroupConsole(@Parameter(description = "${api_param.tenantId}") @PathVariable("storage-tenantId") String storageTenantId) {
        // The storage tenant id is taken as-is from the path segment and handed to the client.
        var client = platformBeanFactory.<AdminClient>getPlatformBean(AdminClient.class);
        String url = client.getConsoleGroupSearchUrl(storageTenantId);
        return new UrlObject(url);
    }

}
