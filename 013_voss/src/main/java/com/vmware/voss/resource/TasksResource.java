/*
 * Exposes task listing, lookup and cancellation over HTTP, and each handler forwards straight to
 * the injected TaskService and returns its result as JSON. Only the list handler shapes its input:
 * its paging values pass through the base class's getOffset and getLimit before the service call.
 * The lookup and cancel handlers hand the path's taskId through untouched.
 */
package com.vmware.voss.resource;

import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.service.TaskService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Task Management")
@RestController
public class TasksResource extends CoreResourceBase {

    @Autowired
    private TaskService taskService;

    /**
     * Unset offset and limit arrive as 0 and 100 through the defaultValue settings, and an unset
     * filter arrives as an empty string, so only order can reach the service as null.
     */
    @Operation(operationId = "list_tasks")
    @GetMapping(path = "/tasks", produces = MediaType.APPLICATION_JSON_VALUE)
    public Page<Task> listTasks(@Parameter(description = "${api_param.order}") @RequestParam(value = "order",
            required = false) String order,
            @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset",
                    required = false, defaultValue = "0") Long offset,
            @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit",
                    required = false, defaultValue = "100") Long limit,
            @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter",
                    defaultValue = "", required = false) String filter) {
        // The fourth argument is fixed to false for every call made from this endpoint.
        return taskService.listTasks(order, getOffset(offset), getLimit(limit), false, filter);
    }

    @Operation(operationId = "get_task")
    @GetMapping(path = "/tasks/{taskId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Task getTask(@Parameter(description = "${api_param.taskId}") @PathVariable("taskId") String taskId) {
        return taskService.getTask(taskId);
    }

    /**
     * Cancelling uses POST on a /cancel sub-path and responds with whatever Task the service
     * returns for that id.
     */
    @Operation(operationId = "cancel_task")
    @PostMapping(path = "/tasks/{taskId}/cancel", produces = MediaType.APPLICATION_JSON_VALUE)
    public Task cancelTask(@Parameter(description = "${api_param.taskId}") @PathVariable("taskId") String taskId) {
        return taskService.cancelTask(taskId);
    }
}
