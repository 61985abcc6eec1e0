/*
 * Returns the platform storage classes to callers that pass the @PreAuthAnyUser check, and
 * StorageObjectService does all the work.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.annotation.PreAuthAnyUser;
import com.vmware.voss.model.internal.PlatformStorageClass;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.StorageObjectService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Tenant Management")
@RestController
public class StorageClassResource extends CoreResourceBase {

    @Autowired
    private StorageObjectService objectService;

    /**
     * List the platform storage classes
     */
    @Operation(operationId = "list_storage_classes")
    @PreAuthAnyUser
    @GetMapping(path = "/storage-classes", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<PlatformStorageClass> getStorageClasses(
            @Parameter(description = "${api_param.usedBy}") @RequestParam(value = "used-by", required = false) String usedBy) {
        // used-by is optional, so when it is omitted the service receives null as the filter
        // value.
        return this.objectService.getStorageClasses(usedBy);
    }

}
