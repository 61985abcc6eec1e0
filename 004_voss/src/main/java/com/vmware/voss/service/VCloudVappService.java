/*
 * Declares the vApp capture and restore operations between VCD and object storage. These cover
 * fetching a stored vApp object, instantiating an uploading OVF and sending it, enabling download,
 * and exporting an OVF into a prepared bucket. They also cover listing, copying, sharing and
 * deleting the vApps kept on storage.
 */
package com.vmware.voss.service;

import com.vmware.voss.client.model.vcloud.ListExportedVAppsResult;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.VAppCaptureRequest;
import com.vmware.voss.model.VAppRestoreRequest;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;

public interface VCloudVappService {

   /**
    * Storage reads take a StorageUserCredential while VCD calls take an AuthContext; exportOvf
    * needs both, plus the target BucketEx.
    */
   ContentResource fetchVAppObject(StorageUserCredential storageUserCredential, VAppRestoreRequest restoreRequest);

   VAppType instantiateOvfUploading(AuthContext authContext, VAppRestoreRequest restoreRequest);

   void uploadOvf(AuthContext authContext, VAppType vApp, ContentResource contentResource, Task task);

   TaskType enableVAppDownload(AuthContext authContext, String vAppName);

   BucketEx prepareVAppBucket(StorageUserCredential storageUserCredential);

   void validateVAppNotExisted(VAppCaptureRequest captureRequest);

   TaskType deleteVApp(AuthContext authContext, String vAppName);

   void exportOvf(AuthContext authContext, StorageUserCredential storageUserCredential, VAppCaptureRequest captureRequest, BucketEx bucket);

   /**
    * deleteOvf comes in two forms, by vApp name alone or by vApp and OVF name;
    * deleteAllExportsOfVApp covers every export of one vApp.
    */
   void deleteOvf(String vAppName);

   void deleteOvf(String vAppName, String ovfName);

   void deleteAllExportsOfVApp(String vAppName);

   ListBucketResult listVAppsOnStorage(GetBucketRequest getBucketRequest);

   ListBucketResult listSharedVAppsOnStorage(GetBucketRequest getBucketRequest);

   ObjectBriefEx addVAppOnStorage(ObjectBriefEx objectBriefEx, boolean isVapp);

   ObjectBriefEx getVAppOnStorage(String vAppName);

   ListExportedVAppsResult<ObjectBriefEx> listVAppExportsOnStorage(String vAppName);

   /**
    * getVAppOnStorage and updateVAppSharingStatus each come in a vApp-only form and a form that
    * also names the OVF.
    */
   ObjectBriefEx getVAppOnStorage(String vAppName, String ovfName);

   ObjectBriefEx copyVAppOnStorage(CopyRequest copyRequest);

   ObjectBriefEx updateVAppSharingStatus(String vAppName, SharingStatus sharingStatus);

   ObjectBriefEx updateVAppSharingStatus(String vAppName, String ovfName, SharingStatus sharingStatus);
}
