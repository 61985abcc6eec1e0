/*
 * Starts a data migration as a task. The POST handler normalises the source version from the path,
 * asks DataMigrationService to create the task for the current user, and returns that Task with
 * status 200. The class is marked @Hidden, so it is left out of the generated OpenAPI description.
 */
package com.vmware.voss.resource.admin;

import com.vmware.voss.model.Task;
import com.vmware.voss.resource.CoreResourceBase;
import com.vmware.voss.service.DataMigrationService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Hidden
@Tag(name = "System Configuration")
@RestController
public class DataMigrationResource extends CoreResourceBase {

    @Autowired
    DataMigrationService dataMigrationService;

    @Operation(operationId = "create_data_migration")
    @PostMapping(path = "/data-migration/{fromVersion}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Task> createMigrateTask(
            @Parameter(description = "${api_param.fromVersion}") @PathVariable("fromVersion") String fromVersion,
            @Parameter(description = "${api_param.force}") @RequestParam(value = "force",
                    defaultValue = "false", required = false) boolean force) {
        // Every dot becomes an underscore, so a fromVersion of 1.2.3 reaches the service as 1_2_3,
        // and a value without dots passes through unchanged.
        String transformVersion = fromVersion.replace(".", "_");
        return new ResponseEntity<>(dataMigrationService.createTask(getCurrentUser(),
                transformVersion, force), HttpStatus.OK);
    }
}
