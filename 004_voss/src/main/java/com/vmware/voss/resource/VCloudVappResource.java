package com.vmware.voss.resource;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthSubordinateRole;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.annotation.TelemetryMethod;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.ListExportedVAppsResult;
import com.vmware.voss.client.model.vcloud.VAppRecord;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.constant.TelemetryType;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.model.CatalogFileType;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.SharingRequest;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.VAppCaptureRequest;
import com.vmware.voss.model.VAppRestoreRequest;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;
import com.vmware.voss.service.OvfVMCounter;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.VCloudVappService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.service.impl.task.DeleteVAppAction;
import com.vmware.voss.service.impl.task.EnableVAppDownloadAction;
import com.vmware.voss.service.impl.task.RestoreVAppAction;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;
import com.vmware.voss.util.StringHelper;
import com.vmware.voss.util.UriHelper;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@PreAuthSubordinateRole(BuiltInRole.SubordinateRole.VAPP_CONTRIBUTOR)
@Tag(name = "Cloud Director vApp Integration")
@RestController
public class VCloudVappResource extends VCloudResourceBase {

    /**
     * extractItemKey uses this prefix to work out how many leading characters of the request URI
     * to drop, so it must match the path the folder handlers are served under.
     */
    public static final String VAPPS_API_PREFIX = "/api/v1/core/vapps";

    /**
     * Written into an uploaded object's custom metadata by setVAppMetadata, together with the two
     * keys below.
     */
    private static final String NUM_OF_VMS = "numberofvms";

    private static final String VM_NAMES = "vmnames";

    private static final String VCD_VAPP = "vcd-vapp";

    /**
     * Storage-side vApp service that most handlers call directly and that is also passed to each
     * async action.
     */
    @Autowired
    private VCloudVappService vCloudVappService;

    /**
     * Used only when a restore is asked to overwrite, to look up the existing vApp record by name.
     */
    @Autowired
    private VCloudService vCloudService;

    /**
     * Creates the restore tasks and is passed to each async action along with the Task it works
     * on.
     */
    @Autowired
    private TaskService taskService;

    @Autowired
    private TaskInfoRepository taskRepository;

    @Autowired
    private ApplicationContext context;

    /**
     * Message key of the NotFoundException thrown by getVApp; the vApp name is its only argument.
     */
    private static final String STORAGE_OBJECT_NOT_FOUND =
            "STORAGE_OBJECT_NOT_FOUND";

    /**
     * Spring picks between this handler and listSharedVApps by whether the shared query parameter
     * is present at all, not by its value.
     */
    @Operation(operationId = "list_vapps")
    @PreAuthTenantUser
    @GetMapping(path = "/vapps", params = "!shared",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ListBucketResult listVApps(GetBucketRequest request) {
        return vCloudVappService.listVAppsOnStorage(request);

    }

    /**
     * The exclusions mark the shared listing as not offered on the three listed platform types.
     */
    @Excluded({@ExcludedOnPlatform(platform = PlatformType.ECS),
            @ExcludedOnPlatform(platform = PlatformType.AMAZON),
            @ExcludedOnPlatform(platform = PlatformType.OSIS)})
    @Operation(operationId = "list_shared_vapps")
    @PreAuthTenantUser
    @GetMapping(path = "/vapps", params = "shared",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ListBucketResult listSharedVApps(GetBucketRequest request) {
        return vCloudVappService.listSharedVAppsOnStorage(request);
    }

    @Operation(operationId = "add_vapp",
            requestBody = @RequestBody(description = "The binary of vApp to upload.",
            required = true, content = @Content(schema = @Schema(format = "binary"),
            mediaType = MediaType.APPLICATION_OCTET_STREAM_VALUE)))
    @PreAuthTenantUser
    @PutMapping(path = "/vapps/{vAppName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @TelemetryMethod(typesToCount = {TelemetryType.UPLOAD})
    public ObjectBriefEx addVApp(
            @Parameter(description = "${api_param.vAppName}") @PathVariable("vAppName") String vAppName,
            @Parameter(description = "${api_param.overwrite}") @RequestParam(value = "overwrite", required = false, defaultValue = "true") boolean overwrite,
            HttpServletRequest request) {
        // Validation runs before any of the body is read, so a wrong name or content type is
        // rejected without streaming the upload.
        validateNameAndContentType(vAppName, request.getContentType());
        // The declared length is only carried into ContentResource as the object size; it is not
        // checked against the bytes actually read.
        Long size = S3RequestUtils.getContentLength(request);
        ObjectBriefEx object = new ObjectBriefEx();
        object.setKey(vAppName);

        try {
            // The same configured value sets the BufferedInputStream's buffer size and is passed
            // to getVmNames as its limit.
            int limit = env.getOvfBufferSize();
            BufferedInputStream is = new BufferedInputStream(request.getInputStream(), limit);
            String[] vms = OvfVMCounter.getVmNames(is, limit);
            // The VM names come from the same stream that becomes the stored content on the next
            // lines, so the metadata is filled in before the content is attached and saved.
            setVAppMetadata(object, vms);

            ContentResource resource = new ContentResource(is,
                    vAppName, size, request.getContentType());
            object.setContent(resource);
            // The overwrite parameter defaults to true, so an existing object with the same key is
            // replaced unless the caller passes false.
            return vCloudVappService.addVAppOnStorage(object, overwrite);
        } catch (IOException ex) {
            // Any IOException while reading the body, including from the VM name scan, becomes a
            // 400 with UNEXPECTED_CONTENT.
            throw new BadRequestException(ex, ErrorCategory.UNEXPECTED_CONTENT,
                    "ERROR_FAILED_READ_BODY", new Object[0]);
        }
    }

    /**
     * Stores the VM count, the URI-encoded Arrays.toString of the names and a true flag. For
     * example, names {"web","db"} give "2" and the encoded form of "[web, db]", while an empty
     * array gives "0" and "[]".
     */
    private void setVAppMetadata(ObjectBriefEx object, String[] vms) {
        object.getCustomMetadata().put(NUM_OF_VMS, String.valueOf(vms.length));
        object.getCustomMetadata().put(VM_NAMES, UriHelper.encode(Arrays.toString(vms)));
        object.getCustomMetadata().put(VCD_VAPP, Boolean.TRUE.toString());

    }


    @Operation(operationId = "get_vapp")
    @PreAuthTenantUser
    @GetMapping(path = "/vapps/{bucketName}/{vAppName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ObjectBriefEx getVApp(
            @Parameter(description = "${api_param.vAppName}")
            @PathVariable("vAppName") String vAppName,
            @Parameter(description = "${api_param.bucketName}")
            @PathVariable("bucketName") String bucketName) {
        // A null from the service is the not-found case and is turned into NotFoundException; any
        // other result is returned as is.
        ObjectBriefEx object = vCloudVappService.getVAppOnStorage(bucketName,
                vAppName);
        if (object == null) {
            throw new NotFoundException(STORAGE_OBJECT_NOT_FOUND,
                    new Object[] { vAppName });
        }
        return object;
    }

    @Operation(description = "Get vApp in folder.", hidden = true)
    @PreAuthTenantUser
    @GetMapping(path = "/vapps/{bucketName}/{folder}/**", produces = MediaType.APPLICATION_JSON_VALUE)
    public ObjectBriefEx getVApp(@PathVariable("bucketName") String bucketName, HttpServletRequest request) {
        // The key spans the folder and everything after it, and is passed in the (vAppName,
        // bucketName) order of the other overload, which is the reverse of this method's own
        // parameters.
        String itemKey = extractItemKey(request, bucketName);
        return getVApp(itemKey, bucketName);
    }

    @Hidden
    @Operation(operationId = "list_exported_vapps")
    @PreAuthTenantUser
    @GetMapping(path = "/vapps/{vAppName}", params = "exports",
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ListExportedVAppsResult<ObjectBriefEx> getVAppExports(
            @Parameter(description = "${api_param.vAppName}")
            @PathVariable(value = "vAppName") String vAppName) {
        // Hidden from the API docs and chosen over addVApp's path by the exports query parameter.
        return vCloudVappService.listVAppExportsOnStorage(vAppName);
    }

    @Hidden
    @Operation(operationId = "delete_vapp_export_folder")
    @PreAuthTenantUser
    @DeleteMapping(path = "/vapps/{vAppName}",
            params = "folder", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteVAppExports(
            @Parameter(description = "${api_param.vAppName}")
            @PathVariable("vAppName") String vAppName) {
        // Selected by the folder query parameter, which keeps it apart from deleteVapp on similar
        // paths.
        vCloudVappService.deleteAllExportsOfVApp(vAppName);
    }

    @Operation(description = "Delete folder in vApp exports folder.", hidden = true)
    @PreAuthTenantUser
    @DeleteMapping(path = "/vapps/{vAppName}/{folder}/**",
                    params = "folder", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteVAppExportsWithFolder(
                          @Parameter(description = "${api_param.vAppName}")
                          @PathVariable("vAppName") String vAppName,
                          HttpServletRequest request) {
        // The vAppName path variable is not used. The key cut from the URI with an empty bucket
        // segment is what gets passed on as the name.
        String itemKey = extractItemKey(request, "");
        deleteVAppExports(itemKey);
    }

    @Operation(operationId = "capture_vapp")
    @PreAuthTenantUser
    @PostMapping(path = "/vapps", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.ACCEPTED)
    @TelemetryMethod(typesToCount = {TelemetryType.UPLOAD})
    public Task captureVApp(@Parameter(description = "${api_param.vAppCapture}") @org.springframework.web.bind.annotation.RequestBody VAppCaptureRequest req) {
        // Only a capture that is not an export is checked first for an existing stored vApp of the
        // same name. Exports skip that check.
        boolean toExport = req.isToExport();
        if (!toExport) {
            vCloudVappService.validateVAppNotExisted(req);
        }

        // The Task is returned to the caller and is also handed to EnableVAppDownloadAction, so
        // both refer to the same task while the work runs in the background.
        Task task = new VCloudTaskBuilder().createEnableVappDownloadTask(req.getVAppId(), toExport);
        AsyncTasks.run(new AsyncTasks.AsyncTask(
                new EnableVAppDownloadAction(taskService,
                        vCloudVappService, getCurrentCredential(),
                        getToken(), req, task)));
        return task;
    }

    @Operation(operationId = "restore_vapp")
    @PreAuthTenantUser
    @PostMapping(path = "/vapps/{bucketName}/{vAppName}",
            params = "restore", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.ACCEPTED)
    @TelemetryMethod(typesToCount = {TelemetryType.DOWNLOAD})
    public Task restoreVApp(
            @Parameter(description = "${api_param.vAppName}") @PathVariable(value = "vAppName") String vAppName,
            @Parameter(description = "${api_param.bucketName}") @PathVariable(value = "bucketName") String bucketName,
            @Parameter(description = "${api_param.vAppRestore}") @org.springframework.web.bind.annotation.RequestBody VAppRestoreRequest req,
            @Parameter(description = "${api_param.overwrite}") @RequestParam(name = "overwrite", required = false, defaultValue = "false") boolean overwrite) {
        // Bucket and user id are set before branching so that either async action receives them.
        req.setBucketName(bucketName);
        req.setUserId(getCurrentCredential().getUserId());
        // The overwrite path is taken only when overwrite is true and a vApp record with this name
        // exists; otherwise control falls through to a plain restore.
        if (overwrite) {
            VAppRecord vApp = vCloudService.getVAppRecordByName(getToken(), vAppName);
            if (vApp != null) {
                String vAppId = IdHelper.getIdFromUrn(vApp.getId());
                // A vApp that is not shut down is refused, and the error reports both its name and
                // the id taken from its URN.
                if (!vApp.isShutDown()) {
                    throw new InvalidArgumentException("ERROR_VAPP_IS_NOT_SHUTDOWN", new Object[] {vAppName, vAppId});
                }

                req.setVcdVAppName(vAppName);
                // The storage name is prefixed with the vApp name and a slash. For example, vApp
                // "app1" with a requested storage name "x" becomes "app1/x".
                req.setStorageVAppName(vAppName + "/" + req.getStorageVAppName());
                // The target VDC comes from the existing record, so the overwrite lands in the
                // same VDC as the vApp it replaces.
                req.setVdcId(IdHelper.getIdFromUrn(vApp.getVdc()));
                // Created here, as the plain restore below does, so the caller and the action share it.
                Task task = taskService.createTask(new VCloudTaskBuilder().createOverwriteVAppTask(vAppName),
                        getCurrentCredential());
                AsyncTasks.run(new AsyncTasks.AsyncTask(new DeleteVAppAction(taskService, vCloudVappService, getCurrentCredential(), getToken(), req, vAppId, task)));
                return task;
            }
        }
        // On the plain path the request's storage name is replaced by the vApp name from the URL,
        // whatever the body held.
        req.setStorageVAppName(vAppName);
        Task task = new VCloudTaskBuilder().createRestoreOVATask(vAppName);
        task = taskService.createTask(task, getCurrentCredential());
        AsyncTasks.run(new AsyncTasks.AsyncTask(
                new RestoreVAppAction(taskService, vCloudVappService,
                        getCurrentCredential(), getToken(), req, getCurrentUser(), task)));
        return task;
    }

    @Operation(description = "Restore vApp in folder.", hidden = true)
    @PreAuthTenantUser
    @PostMapping(path = "/vapps/{bucketName}/{folder}/**", params = "restore", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.ACCEPTED)
    @TelemetryMethod(typesToCount = {TelemetryType.DOWNLOAD})
    public Task restoreVApp(@PathVariable("bucketName") String bucketName, @org.springframework.web.bind.annotation.RequestBody VAppRestoreRequest req, HttpServletRequest request) {
        String itemKey = extractItemKey(request, bucketName);
        // The folder variant always passes overwrite as false, so a foldered vApp is only ever
        // restored without replacing a running one.
        return restoreVApp(itemKey, bucketName, req, false);
    }

    @Operation(operationId = "delete_vapp")
    @PreAuthTenantUser
    @DeleteMapping(path = "/vapps/{bucketName}/{vAppName}",
            params = "!folder", produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteVapp(
            @Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
            @Parameter(description = "${api_param.vAppName}") @PathVariable("vAppName") String vAppName) {
        vCloudVappService.deleteOvf(bucketName, vAppName);
    }

    @Operation(description = "Delete vApp in folder.", hidden = true)
    @PreAuthTenantUser
    @DeleteMapping(path = "/vapps/{bucketName}/{folder}/**",
            params = "!folder", produces = MediaType.APPLICATION_JSON_VALUE)
    public void deleteVapp(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                           HttpServletRequest request) {
        String itemKey = extractItemKey(request, bucketName);
        // Arguments are passed in this overload's (bucketName, vAppName) order, with the extracted
        // key as the name.
        deleteVapp(bucketName, itemKey);
    }

    @Operation(operationId = "update_vapp_sharing")
    @PreAuthTenantUser
    @PutMapping(path = "/vapps/{bucketName}/{vAppName}",
            params = "share", produces = MediaType.APPLICATION_JSON_VALUE)
    public ObjectBriefEx shareVapp(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                   @Parameter(description = "${api_param.vAppName}") @PathVariable("vAppName") String vAppName,
                                   @Parameter(description = "${api_param.sharingStatus}") @org.springframework.web.bind.annotation.RequestBody SharingRequest req) {
        // Only the sharing status is read from the body, and the object returned by the service is
        // passed back to the caller.
        return vCloudVappService.updateVAppSharingStatus(bucketName, vAppName, req.getSharingStatus());
    }

    @Operation(description = "Share vApp in folder.", hidden = true)
    @PreAuthTenantUser
    @PutMapping(path = "/vapps/{bucketName}/{folder}/**",
            params = "share", produces = MediaType.APPLICATION_JSON_VALUE)
    public ObjectBriefEx shareVapp(@Parameter(description = "${api_param.bucketName}") @PathVariable("bucketName") String bucketName,
                                   @Parameter(description = "${api_param.sharingStatus}") @org.springframework.web.bind.annotation.RequestBody SharingRequest req,
                                   HttpServletRequest request) {
        String itemKey = extractItemKey(request, bucketName);
        // The extracted key, folder path included, is used as the vApp name.
        return shareVapp(bucketName, itemKey, req);
    }

    private void validateNameAndContentType(String vAppName, String contentType) {

        if (!StringHelper.endWithIgnoreCase(vAppName, CatalogFileType.OVA.ext())
                || !MediaType.parseMediaType(contentType).isCompatibleWith(MediaType.APPLICATION_OCTET_STREAM)) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_NOT_VAPP_CONTENT_TYPE", new Object[0]);
        }
    }

    // Returns the decoded part of the request path that follows the vApps prefix and bucket segment.
    private String extractItemKey(HttpServletRequest request, String bucketName) {
        String uri = request.getRequestURI();
        String vAppPath = UriHelper.concatUri(new String[] {VAPPS_API_PREFIX, bucketName});
        // The cut is made on the raw, still-encoded URI, skipping the joined prefix plus one
        // separator character. Decoding comes afterwards so that encoded characters do not change
        // the length being skipped.
        uri = uri.substring(vAppPath.length() + 1);
        return UriHelper.decode(uri);
    }
}
