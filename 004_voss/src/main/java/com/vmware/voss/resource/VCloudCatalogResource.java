package com.vmware.voss.resource;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthSubordinateRole;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.annotation.TelemetryMethod;
import com.vmware.voss.constant.BuiltInRole;
import com.vmware.voss.constant.TelemetryType;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.CatalogImportRequest;
import com.vmware.voss.model.CatalogPublishState;
import com.vmware.voss.model.CatalogSummary;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.LocationConstraint;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingRequest;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;
import com.vmware.voss.service.CatalogConstants;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudCatalogService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.service.impl.task.ImportCatalogAction;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;
import com.vmware.voss.util.UriHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@PreAuthSubordinateRole(BuiltInRole.SubordinateRole.CATALOG_CONTRIBUTOR)
@Tag(name = "Cloud Director Catalog Integration")
@RestController
public class VCloudCatalogResource extends VCloudResourceBase {

   /**
    * Must equal the inherited "/api/v1/core" mapping plus "/catalogs"; extractItemKey strips this
    * prefix by length from the request URI, so changing either mapping without this constant would
    * shift every extracted item key.
    */
   public static final String CATALOG_API_PREFIX = "/api/v1/core/catalogs";

   @Autowired
   VCloudCatalogService vCloudCatalogService;

   @Autowired
   private VCloudService vCloudService;

   @Autowired
   private TaskService taskService;

   @SuppressWarnings("unused")
   @Autowired
   private ApplicationContext context;

   @SuppressWarnings("unused")
   @Autowired
   private TaskInfoRepository repository;

   /**
    * List all accessible catalogs.
    */
   @Operation(operationId = "list_vcd_catalogs")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs", params = { "!shared" }, produces = { APPLICATION_JSON_VALUE })
   public Page<BucketEx> listCatalogs(
         @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
         @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
         @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false) String sortOrders,
         @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", required = false, defaultValue = "") String searchPrefixes,
         @Parameter(description = "${api_param.all}") @RequestParam(value = "all", defaultValue = "true", required = false) boolean showAll) {
      // The "!shared" condition sends a request here only when no "shared" parameter is present;
      // with it, listSharedCatalogs answers instead. Nullable offset and limit go through the
      // inherited getOffset and getLimit, and the filter defaults to an empty string, so the
      // service never receives a null prefix.
      return vCloudCatalogService.listCatalogs(sortOrders, getOffset(offset), getLimit(limit), searchPrefixes, showAll);
   }

   /**
    * List all shared catalogs.
    */
   @Excluded({
         // The shared listing is the only handler here marked as excluded for the ECS, AMAZON and
         // OSIS platform types.
         @ExcludedOnPlatform(platform = PlatformType.ECS),
         @ExcludedOnPlatform(platform = PlatformType.AMAZON),
         @ExcludedOnPlatform(platform = PlatformType.OSIS)
   })
   @Operation(operationId = "list_shared_vcd_catalogs")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs", params = { "shared" }, produces = { APPLICATION_JSON_VALUE })
   public Page<BucketEx> listSharedCatalogs(
         @Parameter(description = "${api_param.offset}") @RequestParam(value = "offset", required = false) Long offset,
         @Parameter(description = "${api_param.limit}") @RequestParam(value = "limit", required = false) Long limit,
         @Parameter(description = "${api_param.order}") @RequestParam(value = "order", required = false) String sortOrders,
         @Parameter(description = "${api_param.filter}") @RequestParam(value = "filter", required = false, defaultValue = "") String searchPrefixes) {
      // Unlike listCatalogs, there is no "all" flag on this variant.
      return vCloudCatalogService.listSharedCatalogs(sortOrders, getOffset(offset), getLimit(limit), searchPrefixes);
   }

   /**
    * Get a catalog
    */
   @Operation(operationId = "get_vcd_catalog")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs/{catalogName}", params = { "!summary", "!publish", "!pubVersion" }, produces = {
         APPLICATION_JSON_VALUE })
   public BucketEx getCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName) {
      // Matched only when none of "summary", "publish" and "pubVersion" is present; each of those
      // routes the same GET path to getCatalogSummary, getPublishState or getPublishVersion.
      return vCloudCatalogService.getCatalog(catalogName);
   }

   /**
    * Create a catalog
    */
   @Operation(operationId = "add_vcd_catalog")
   @PreAuthTenantUser
   @PutMapping(path = "/catalogs/{catalogName}", params = { "!publish", "!share" }, produces = { APPLICATION_JSON_VALUE })
   @ResponseStatus(HttpStatus.CREATED)
   public BucketEx createCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         @RequestBody(required = false) LocationConstraint locationConstraint) {
      // The body is optional, so locationConstraint may be null when the client sends none. A PUT
      // carrying "publish" or "share" goes to publishCatalog or shareCatalog instead.
      return vCloudCatalogService.createCatalog(catalogName, locationConstraint);
   }

   /**
    * Get items of a catalog
    */
   @Operation(operationId = "list_vcd_catalog_items")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs/{catalogName}/items", produces = { APPLICATION_JSON_VALUE })
   public ListBucketResult getItems(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         GetBucketRequest request) {
      // The request object is bound from query parameters, so the bucket name is overwritten with
      // the path variable to make the path decide which catalog is listed.
      request.setBucketName(catalogName);
      // The page size is always forced to the catalog constant, overriding any value the client
      // bound into the request.
      request.setMaxKeys(CatalogConstants.MAX_CATALOG_PAGE_ITEM_COUNT);
      return vCloudCatalogService.getItems(catalogName, request);
   }

   /**
    * Add item to an catalog
    */
   @Operation(operationId = "add_vcd_catalog_item")
   @PreAuthTenantUser
   @PutMapping(path = "/catalogs/{catalogName}/items/{objectKey}", produces = { APPLICATION_JSON_VALUE }, consumes = "*/*")
   @ResponseStatus(HttpStatus.CREATED)
   @TelemetryMethod(typesToCount = TelemetryType.UPLOAD)
   public ObjectBriefEx createItem(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         HttpServletRequest request) {
      // The catalog is looked up through bucketService before any of the body is wrapped, so a
      // lookup error surfaces before upload handling begins.
      bucketService.headBucket(catalogName);

      // build the item to add from the request.
      String itemKey = extractItemKey(request, catalogName);
      // The size comes from the request's content length and travels with the stream so addItem
      // knows how much content to expect.
      Long size = S3RequestUtils.getContentLength(request);
      ObjectBriefEx object = new ObjectBriefEx();
      object.setKey(itemKey);

      try {
         // The stream is not read here; it is wrapped and consumed later by addItem. Only a
         // failure to obtain the stream is turned into a BadRequestException with
         // "ERROR_FAILED_READ_BODY".
         InputStream inputStream = request.getInputStream();
         // wrap the request body as the item content.
         ContentResource resource = new ContentResource(inputStream, itemKey, size, request.getContentType());
         object.setContent(resource);
      } catch (IOException ex) {
         throw new BadRequestException(ex, ErrorCategory.UNEXPECTED_CONTENT, "ERROR_FAILED_READ_BODY");
      }

      // The returned ObjectBriefEx comes from the service, not the object built above.
      return vCloudCatalogService.addItem(catalogName, object);
   }

   @Operation(description = "Create catalog item in folder.", hidden = true)
   @PreAuthTenantUser
   @PutMapping(path = "/catalogs/{catalogName}/items/{folder}/**", produces = { APPLICATION_JSON_VALUE }, consumes = "*/*")
   @ResponseStatus(HttpStatus.CREATED)
   @TelemetryMethod(typesToCount = TelemetryType.UPLOAD)
   public ObjectBriefEx createItemInFolder(
         @PathVariable("catalogName") String catalogName,
         HttpServletRequest request) {
      // The "{folder}" variable is not used; createItem rebuilds the whole key from the URI. For
      // example, if the request arrives at "/api/v1/core/catalogs/cat1/items/a/b.ova", the key
      // becomes "a/b.ova".
      return createItem(catalogName, request);
   }

   /**
    * Get an item in a catalog
    */
   @Operation(operationId = "get_vcd_catalog_item")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs/{catalogName}/items/{objectKey}", produces = { APPLICATION_JSON_VALUE })
   public ObjectBriefEx getItem(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey) {
      // This overload is mapped to a single segment after "items"; keys containing slashes reach
      // the HttpServletRequest overload below instead.
      return vCloudCatalogService.getItem(catalogName, objectKey);
   }

   @Operation(description = "Get catalog item in folder.", hidden = true)
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs/{catalogName}/items/{folder}/**", produces = { APPLICATION_JSON_VALUE })
   public ObjectBriefEx getItem(
         @PathVariable("catalogName") String catalogName,
         HttpServletRequest request) {
      String itemKey = extractItemKey(request, catalogName);
      // Resolves to the String overload above, so both routes end in the same service call.
      return this.getItem(catalogName, itemKey);
   }

   /**
    * Delete an item in a catalog
    */
   @Operation(operationId = "delete_vcd_catalog_item")
   @PreAuthTenantUser
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @DeleteMapping(path = "/catalogs/{catalogName}/items/{objectKey}", produces = { APPLICATION_JSON_VALUE })
   public void deleteItem(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         @Parameter(description = "${api_param.objectKey}") @PathVariable("objectKey") String objectKey) {
      vCloudCatalogService.deleteItem(catalogName, objectKey);
   }

   @Operation(description = "Delete catalog items in folder.", hidden = true)
   @PreAuthTenantUser
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @DeleteMapping(path = "/catalogs/{catalogName}/items/{folder}/**", produces = { APPLICATION_JSON_VALUE })
   public void deleteItem(
         @PathVariable("catalogName") String catalogName,
         HttpServletRequest request) {
      String itemKey = extractItemKey(request, catalogName);
      // Delegates to the String overload, so a nested key such as "a/b.ova" is deleted exactly
      // like a single-segment key.
      this.deleteItem(catalogName, itemKey);
   }

   /**
    * Delete a folder in catalog.
    *
    * @param catalogName
    *           name of the catalog
    * @param folderName
    *           folder name
    * @param includeDescendants
    *           if true, the whole folder tree (all sub-folders, all files in sub-folders) will be deleted
    */
   @Operation(operationId = "delete_vcd_catalog_folder")
   @PreAuthTenantUser
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @DeleteMapping(path = "/catalogs/{catalogName}/items/{folderName}", params = { "folder" }, produces = { APPLICATION_JSON_VALUE })
   public void deleteFolder(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         @Parameter(description = "${api_param.folderName}") @PathVariable("folderName") String folderName,
         @Parameter(description = "${api_param.includeDescendants}") @RequestParam(value = "include-descendants", required = false, defaultValue = "false") boolean includeDescendants,
         HttpServletRequest request) {
      // The "folder" parameter separates this handler from deleteItem on the same path. Without
      // it, a DELETE on ".../items/{name}" removes a single item instead. The folder name is
      // normalized against the request before the service sees it.
      folderName = S3RequestUtils.normalizeObjectKey(request, folderName);
      vCloudCatalogService.deleteFolder(catalogName, folderName, includeDescendants);
   }

   /**
    * Delete all items in a catalog
    */
   @Operation(operationId = "empty_vcd_catalog")
   @PreAuthTenantUser
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @DeleteMapping(path = "/catalogs/{catalogName}/items", produces = { APPLICATION_JSON_VALUE })
   public void emptyCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName) {
      // A DELETE on ".../items" only removes contents; deleteCatalog, on the catalog path itself,
      // removes the catalog.
      vCloudCatalogService.emptyCatalog(catalogName);
   }

   /**
    * Delete catalog
    */
   @Operation(operationId = "delete_vcd_catalog")
   @PreAuthTenantUser
   @DeleteMapping(path = "/catalogs/{catalogName}", produces = { APPLICATION_JSON_VALUE })
   @ResponseStatus(HttpStatus.NO_CONTENT)
   public void deleteCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName) {
      // Shares its path and verb with unpublishCatalog; this handler is chosen only when "publish"
      // is absent.
      vCloudCatalogService.deleteCatalog(catalogName);
   }

   @Operation(operationId = "get_vcd_catalog_summary")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs/{catalogName}", params = { "summary" }, produces = { APPLICATION_JSON_VALUE })
   public CatalogSummary getCatalogSummary(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName) {
      // Reached only when the "summary" query parameter is present on the catalog GET path.
      return vCloudCatalogService.getCatalogSummary(catalogName);
   }

   @Operation(operationId = "publish_vcd_catalog")
   @PreAuthTenantUser
   @ResponseStatus(HttpStatus.CREATED)
   @PutMapping(path = "/catalogs/{catalogName}", params = { "publish" }, produces = { APPLICATION_JSON_VALUE })
   public CatalogPublishState publishCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         HttpServletRequest request) {
      // The base href is the resource path minus its last segment. If getResourcePath returned
      // ".../catalogs/cat1", the href would be ".../catalogs". The path must contain at least one
      // '/', or substring receives -1 and throws.
      String baseHref = getResourcePath(request);
      baseHref = baseHref.substring(0, baseHref.lastIndexOf('/'));
      return vCloudCatalogService.publishCatalog(catalogName, baseHref);
   }

   @Operation(operationId = "unpublish_vcd_catalog")
   @PreAuthTenantUser
   @DeleteMapping(path = "/catalogs/{catalogName}", params = { "publish" }, produces = { APPLICATION_JSON_VALUE })
   public CatalogPublishState unpublishCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName) {
      // A DELETE with "publish" goes here rather than to deleteCatalog on the same path.
      return vCloudCatalogService.unpublishCatalog(catalogName);
   }

   @Operation(operationId = "get_vcd_catalog_publish_state")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs/{catalogName}", params = { "publish" }, produces = { APPLICATION_JSON_VALUE })
   public CatalogPublishState getPublishState(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         HttpServletRequest request) {
      // Derived exactly as in publishCatalog, so both report against the same base href.
      String baseHref = getResourcePath(request);
      baseHref = baseHref.substring(0, baseHref.lastIndexOf('/'));
      return vCloudCatalogService.getPublishState(catalogName, baseHref);
   }

   @Operation(operationId = "get_vcd_catalog_publish_version")
   @PreAuthTenantUser
   @GetMapping(path = "/catalogs/{catalogName}", params = { "pubVersion" }, produces = { APPLICATION_JSON_VALUE })
   public String getPublishVersion(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName) {
      // Returns the version as a bare string rather than a JSON object.
      return vCloudCatalogService.getPublishVersion(catalogName);
   }

   @Operation(operationId = "update_vcd_catalog_sharing")
   @PreAuthTenantUser
   @PutMapping(path = "/catalogs/{catalogName}", params = { "share" }, produces = { APPLICATION_JSON_VALUE })
   public BucketEx shareCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         @Parameter(description = "${api_param.sharingStatus}") @RequestBody SharingRequest req) {
      // The body is required, so req is non-null here; only its sharing status is forwarded to the
      // service.
      return vCloudCatalogService.updateCatalogSharingStatus(catalogName, req.getSharingStatus());
   }

   /**
    * Import catalog items into a catalog as an asynchronous task.
    *
    * @param catalogName
    *           catalog name
    * @param req
    *           the import request
    * @return task info about the importing task
    */
   @Operation(operationId = "import_vcd_catalog")
   @PreAuthTenantUser
   @PostMapping(path = "/catalogs/{catalogName}", params = { "import" }, produces = { APPLICATION_JSON_VALUE })
   @ResponseStatus(HttpStatus.ACCEPTED)
   @TelemetryMethod(typesToCount = TelemetryType.UPLOAD)
   public Task importCatalog(
         @Parameter(description = "${api_param.catalogName}") @PathVariable("catalogName") String catalogName,
         @Parameter(description = "${api_param.catalogImport}") @RequestBody CatalogImportRequest req) {
      // Trims the body's catalog name before it is used, so the body must carry a non-null catalog
      // name or trim() throws.
      normalizeCatalogImportRequest(req);
      Task task = new VCloudTaskBuilder().createImportCatalogTask(catalogName);
      // The stored task returned by taskService replaces the locally built one, so the background
      // action and the HTTP response refer to the same persisted task.
      task = this.taskService.createTask(task, this.getCurrentCredential());
      // The credential and token are obtained here while the request is being handled and handed
      // to the action. getCurrentCredential runs again here and builds a fresh credential rather
      // than reusing the one used to create the task.
      AsyncTasks.run(new AsyncTasks.AsyncTask(
            new ImportCatalogAction(
                  taskService,
                  vCloudService,
                  vCloudCatalogService,
                  getCurrentCredential(),
                  getToken(),
                  req,
                  task)));
      // Returned with 202 before the import finishes; progress is tracked through the task, not
      // this response.
      return task;
   }

   private void normalizeCatalogImportRequest(CatalogImportRequest request) {
      request.setCatalogName(request.getCatalogName().trim());
   }

   /**
    * Assumes the request URI starts exactly with CATALOG_API_PREFIX, the catalog name and "items";
    * the extra 1 skips the '/' before the key.
    */
   private String extractItemKey(HttpServletRequest request, String catalogName) {
      String uri = request.getRequestURI();
      String catalogPath = UriHelper.concatUri(CATALOG_API_PREFIX, catalogName, "items");
      uri = uri.substring(catalogPath.length() + 1);
      // getRequestURI returns the still-encoded path, so the key is decoded only after the prefix
      // has been cut off by length.
      return UriHelper.decode(uri);
   };

}
