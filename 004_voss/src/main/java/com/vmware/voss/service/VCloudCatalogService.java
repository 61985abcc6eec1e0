/*
 * Declares the catalog operations of the service layer. These cover listing, creating, emptying
 * and deleting catalogs; managing their items and folders; publishing and sharing them; and
 * importing stored objects into VCD as vApp templates or media. Catalogs are addressed by name and
 * come back as the S3-style BucketEx and ObjectBriefEx model types.
 */
package com.vmware.voss.service;

import com.vmware.voss.client.model.vcloud.MediaType;
import com.vmware.voss.client.model.vcloud.VAppTemplateType;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.CatalogPublishState;
import com.vmware.voss.model.CatalogSummary;
import com.vmware.voss.model.LocationConstraint;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.param.PageOptions;

import java.util.List;

public interface VCloudCatalogService {

   /**
    * Takes the same paging and sort arguments as listSharedCatalogs, plus the
    * includeSubscribedCatalogs flag.
    */
   Page<BucketEx> listCatalogs(String type, Long offset, Long limit, String sort, boolean includeSubscribedCatalogs);

   Page<BucketEx> listSharedCatalogs(String type, Long offset, Long limit, String sort);

   BucketEx getCatalog(String catalogName);

   BucketEx createCatalog(String catalogName, LocationConstraint constraint);

   /**
    * Item listing comes in two forms: this one takes ListObjectOptions and returns an S3-style
    * ListBucketResult, while the next takes PageOptions and returns a Page of ObjectBriefEx.
    */
   ListBucketResult getItems(String catalogName, ListObjectOptions listObjectOptions);

   Page<ObjectBriefEx> getItems(String catalogName, PageOptions pageOptions);

   ObjectBriefEx addItem(String catalogName, ObjectBriefEx item);

   /**
    * The three imports differ in their extra input: a vApp template with a Task, a vApp template
    * with a list of OVF object references, or a media object with neither.
    */
   void importCatalogToVcd(AuthContext authContext, StorageUserCredential storageUserCredential, VAppTemplateType vAppTemplate, ObjectBriefEx objectBriefEx, Task task);

   void importCatalogToVcd(AuthContext authContext, StorageUserCredential storageUserCredential, VAppTemplateType vAppTemplate, ObjectBriefEx objectBriefEx, List<ObjectBriefEx> ovfObjectRefs);

   void importCatalogToVcd(AuthContext authContext, StorageUserCredential storageUserCredential, MediaType mediaObject, ObjectBriefEx objectBriefEx);

   ObjectBriefEx getItem(String catalogName, String itemName);

   void deleteItem(String catalogName, String itemName);

   void deleteFolder(String catalogName, String folderName, boolean recursive);

   CatalogPublishState publishCatalog(String catalogName, String description);

   CatalogPublishState unpublishCatalog(String catalogName);

   BucketEx updateCatalogSharingStatus(String catalogName, SharingStatus sharingStatus);

   CatalogPublishState getPublishState(String catalogName, String description);

   String getPublishVersion(String catalogName);

   void emptyCatalog(String catalogName);

   void deleteCatalog(String catalogName);

   CatalogSummary getCatalogSummary(String catalogName);
}
