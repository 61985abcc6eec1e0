/*
 * Imports a storage catalog into vCD under a new catalog. `run` lists every item of the catalog
 * named by the task's resource key. It then creates a vCD admin catalog with the request's catalog
 * name and external feed subscription turned off, and walks the items in listing order. By file
 * extension, OVA and OVF items are uploaded as vApp templates and ISO items as media, and other
 * items are skipped. Each OVF is uploaded with the VMDK files that share its first path segment,
 * or with the root-level VMDKs for a root OVF. An exception at any step fails the task and stops
 * the remaining items.
 */
package com.vmware.voss.service.impl.task;

import com.vmware.voss.client.model.vcloud.AdminCatalogType;
import com.vmware.voss.client.model.vcloud.ExternalCatalogSubscriptionParamsType;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.MediaRequestType;
import com.vmware.voss.client.model.vcloud.MediaType;
import com.vmware.voss.client.model.vcloud.UploadVAppTemplateParamsType;
import com.vmware.voss.client.model.vcloud.VAppTemplateType;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.handler.impl.action.StorageCredentialAware;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.CatalogFileType;
import com.vmware.voss.model.CatalogImportRequest;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudCatalogService;
import com.vmware.voss.service.VCloudService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCatalogAction extends AbstractVCDTaskAction<String>
      implements StorageCredentialAware {

   private static final Logger logger = LoggerFactory.getLogger(ImportCatalogAction.class);

   private VCloudService vCloudService;
   private VCloudCatalogService vCloudCatalogService;

   private AuthContext token;
   private CatalogImportRequest req;
   private String catalogName;
   private StorageUserCredential credential;

   public ImportCatalogAction(
         TaskService taskService,
         VCloudService vCloudService,
         VCloudCatalogService vCloudCatalogService,
         StorageUserCredential credential,
         AuthContext token,
         CatalogImportRequest req,
         Task task) {
      super(taskService, credential == null ? null : credential.getTenant(), task);
      setStorageUserCredential(credential);
      this.vCloudCatalogService = vCloudCatalogService;
      this.vCloudService = vCloudService;
      this.token = token;
      this.req = req;
      // The source catalog is taken from the task's resource key, while the vCD catalog created in
      // `run` is named from the request, so the two names can differ.
      this.catalogName = task.getResourceKey();
   }

   @Override
   public void setStorageUserCredential(StorageUserCredential credential) {
      this.credential = credential;
   }

   @Override
   public List<String> run(int from, int to) {
      try {

         // Step 1. Get source catalog items
         List<ObjectBriefEx> items = this.vCloudCatalogService.getItems(this.catalogName,
               new PageOptions(0L, (long) Integer.MAX_VALUE, null, "")).getItems();
         logger.debug("Got catalog items for {}.", catalogName);

         incrementTaskProgress();

         // Step 2. Prepare catalog container
         AdminCatalogType catalogType = newAdminCatalogType();
         AdminCatalogType newAdminCatalog = this.vCloudService.createCatalog(this.token, catalogType);
         logger.debug("Created vCD catalog {} | {}.", this.req.getCatalogName(), newAdminCatalog.getId());
         // vCD identifies the new catalog by URN; the plain id extracted here addresses that
         // catalog for every upload in the loop.
         String id = IdHelper.getIdFromUrn(newAdminCatalog.getId());

         incrementTaskProgress();

         // Step 3. Upload all items
         for (int i = 0; i < items.size(); i++) {
            ObjectBriefEx item = items.get(i);
            // OVA items pass the task into the import call, and this branch does not advance
            // progress itself, unlike the ISO and OVF branches.
            if (item.getKey().endsWith(CatalogFileType.OVA.ext())) {

               UploadVAppTemplateParamsType upload = newVappTemplateType(item);
               VAppTemplateType vapp = this.vCloudService.instantiateCatalogUpload(this.token, id, upload);

               this.vCloudCatalogService.importCatalogToVcd(this.token, this.credential, vapp, item, task);
               logger.debug("Imported catalog OVA item for {} | {}.", this.req.getCatalogName(), item.getKey());

            } else if (item.getKey().endsWith(CatalogFileType.ISO.ext())) {

               MediaRequestType upload = newMediaType(item);
               MediaType media = this.vCloudService.instantiateCatalogUpload(this.token, id, upload);

               // ISO items are instantiated as media rather than vApp templates; their upload
               // parameters come from `newMediaType`.
               this.vCloudCatalogService.importCatalogToVcd(this.token, this.credential, media, item);
               logger.debug("Imported catalog ISO item for {} | {}.", this.req.getCatalogName(), item.getKey());

               incrementTaskProgress(true);

            } else if (item.getKey().endsWith(CatalogFileType.OVF.ext())) {

               // For "web/app.ovf" the prefix is "web/", so "web/disk1.vmdk" is picked; for a root
               // "app.ovf" only VMDK keys without any slash match.
               List<ObjectBriefEx> vmdks = findAllVmdkFiles(items, item.getKey());
               // An empty VMDK list is only logged; the OVF upload still goes ahead with no disk
               // files.
               if (vmdks.isEmpty()) {
                  logger.debug("OVF upload {} : no VMDK files are found in the catalog {}.", item.getKey(), this.req.getCatalogName());
               }

               UploadVAppTemplateParamsType upload = newVappTemplateType(item);
               VAppTemplateType vapp = this.vCloudService.instantiateCatalogUpload(this.token, id, upload);

               this.vCloudCatalogService.importCatalogToVcd(this.token, this.credential, vapp, item, vmdks);
               logger.debug("Imported catalog item for {} | {}.", this.req.getCatalogName(), item.getKey());

               incrementTaskProgress(true);
            }
         }

         completeTaskProgress();
      } catch (Exception e) {
         logger.warn("Failed to import catalog: " + this.req.getCatalogName(), e);
         failTask(e);
      }

      return Collections.emptyList();
   }

   private List<ObjectBriefEx> findAllVmdkFiles(List<ObjectBriefEx> items, String ovfFile) {
      // The prefix stops at the first slash, so "a/b/c.ovf" gives "a/" and also matches
      // "a/x/d.vmdk". A key without a slash gives a null prefix.
      final String prefix = ovfFile.contains("/") ? ovfFile.substring(0, (ovfFile.indexOf("/") + 1)) : null;
      return items.stream()
            .filter(item -> CatalogFileType.isVmdk(item.getKey())
                  && associatedVmdkFile(item.getKey(), prefix))
            .collect(Collectors.toList());
   }

   private boolean associatedVmdkFile(String key, String prefix) {
      // A null prefix means the OVF sits at the root, and only root keys qualify. Otherwise a key
      // qualifies when it starts with the prefix, slash included.
      return (prefix == null && !key.contains("/")) || (prefix != null && key.startsWith(prefix));
   }

   private MediaRequestType newMediaType(ObjectBriefEx item) {
      MediaRequestType upload = new MediaRequestType();
      // The image type is the text after the last dot, so "disks/tools.iso" gives "iso". A key
      // with no dot, or whose only dot is its first character, leaves the type unset.
      int index = item.getKey().lastIndexOf('.');
      if (index > 0) {
         String suffix = item.getKey().substring(index + 1);
         upload.setImageType(suffix);
      }
      upload.setSize(item.getSize());
      // The media name is the full object key, folder included, while templates use the derived
      // name from `CatalogFileType.getName`.
      upload.setName(item.getKey());
      return upload;
   }

   private UploadVAppTemplateParamsType newVappTemplateType(ObjectBriefEx item) {
      UploadVAppTemplateParamsType upload = new UploadVAppTemplateParamsType();
      String itemName = CatalogFileType.getName(item.getKey());
      upload.setName(itemName);
      return upload;
   }

   private AdminCatalogType newAdminCatalogType() {
      AdminCatalogType catalogType = new AdminCatalogType();
      catalogType.setName(this.req.getCatalogName());
      ExternalCatalogSubscriptionParamsType external = new ExternalCatalogSubscriptionParamsType();
      // Subscription parameters are always attached to the new catalog, with subscribing to
      // external feeds turned off.
      external.setSubscribeToExternalFeeds(false);
      catalogType.setExternalCatalogSubscriptionParams(external);
      return catalogType;
   }

}
