package com.vmware.voss.resource.admin;

import com.vmware.voss.model.DataSchema;
import com.vmware.voss.model.Page;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.SchemaService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Read-only resource exposing the data schema types.
 */
@Hidden
@Tag(name = "System Configuration")
@RestController
public class SchemaResource extends CoreResourceBase {

    /**
     * Neither endpoint in this class carries a pre-auth annotation, unlike the other admin
     * resources.
     */
    @Autowired
    private SchemaService schemaService;

    /**
     * Lists all the data schema types.
     * @return page of data schemas.
     */
    @Operation(operationId = "list_types")
    @GetMapping(path = "/types", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<DataSchema> listTypes() {
        // Takes no paging or filter parameters and returns whatever page the service builds.
        return this.schemaService.listTypes();
    }


    /**
     * Get underlying data model of a type.
     * @param typeName name of the Type.
     * @return a Schema.
     */
    @Operation(operationId = "get_type")
    @GetMapping(path = "/types/{typeName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataSchema getType(
            @Parameter(description = "${api_param.typeName}") @PathVariable("typeName") String typeName) {
        // typeName is passed as given. Lookup and the result for an unknown name are left to the
        // service.
        return this.schemaService.getType(typeName);
    }
}
