/*
 * Moves vCloud Director vApps to and from object storage and manages the stored copies: listing,
 * reading, sharing and deleting vApp objects in buckets. Capture goes through
 * validateVAppNotExisted and prepareVAppBucket, then exportOvf, which finds the vApp's OVA
 * download link, probes its size and streams it into the bucket with a single or multipart
 * uploader. Restore uses fetchVAppObject for the stored content and instantiateOvfUploading to
 * build and send an instantiate-OVF request from per-VM settings. The VAppType that
 * instantiateOvfUploading returns is what uploadOvf takes along with that content. Most other
 * methods delegate to the storage object service or the vCloud service.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.google.common.base.Strings;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.client.model.vcloud.InstantiateOvfParamsType;
import com.vmware.voss.client.model.vcloud.InstantiateVmHardwareCustomizationParamsType;
import com.vmware.voss.client.model.vcloud.InstantiateVmParamsType;
import com.vmware.voss.client.model.vcloud.InstantiationParamsType;
import com.vmware.voss.client.model.vcloud.ListExportedVAppsResult;
import com.vmware.voss.client.model.vcloud.NetworkConfigSectionType;
import com.vmware.voss.client.model.vcloud.NetworkConfigType;
import com.vmware.voss.client.model.vcloud.NetworkConnectionSectionType;
import com.vmware.voss.client.model.vcloud.NetworkConnectionType;
import com.vmware.voss.client.model.vcloud.ReferenceType;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.client.model.vcloud.VCDLink;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ConflictException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.helper.VAppHelper;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.VAppCaptureRequest;
import com.vmware.voss.model.VAppRestoreRequest;
import com.vmware.voss.model.VmInfo;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.Folder;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.MultiObjectDeleteEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.VCloudVappService;
import com.vmware.voss.service.impl.upload.DefaultUploader;
import com.vmware.voss.service.impl.upload.MultipartUploader;
import com.vmware.voss.service.impl.upload.UploadMeta;
import com.vmware.voss.service.impl.upload.VappDownloadUrlConnector;
import com.vmware.voss.service.upload.Uploader;
import com.vmware.voss.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class VCloudVappServiceImpl extends ServiceBase implements VCloudVappService {

   private static final Logger logger = LoggerFactory.getLogger(VCloudVappServiceImpl.class);

   @Autowired
   private VCloudService vcloudService;

   @Autowired
   private S3ObjectService storageObjectService;

   @Autowired
   private BucketService bucketService;

   @Autowired
   private TaskService taskService;

   @Autowired
   ObjectHandler objectHandler;

   /**
    * Used twice per capture: getContentLength opens the link once to read its size, and the chosen
    * uploader gets the same connector to open it again for the data.
    */
   @Autowired
   VappDownloadUrlConnector vappDownloadUrlConnector;

   @Autowired
   S3Client s3Client;

   @Autowired
   CommonHandler commonHandler;

   @Override
   public ListBucketResult listVAppsOnStorage(GetBucketRequest options) {
      return storageObjectService
            .getMyVAppResult(options);
   }

   @Override
   public ListBucketResult listSharedVAppsOnStorage(GetBucketRequest options) {
      return storageObjectService.getSharedVAppResult(options);

   }

   @Override
   public ObjectBriefEx addVAppOnStorage(ObjectBriefEx vapp, boolean overwrite) {
      BucketEx bucket = prepareVAppBucket(getCredential());

      return storageObjectService
            .createObject(bucket.getName(), vapp, overwrite);
   }

   @Override
   public ObjectBriefEx getVAppOnStorage(String vAppName) {

      // The current user's id is used as the bucket name for this overload; the same holds for the
      // one-argument updateVAppSharingStatus and deleteOvf.
      return getVAppOnStorage(getCurrentUser().getId(), vAppName);
   }

   @Override
   public ObjectBriefEx getVAppOnStorage(String bucketName, String vAppName) {
      return storageObjectService.getObject(bucketName, vAppName, false);
   }

   @Override
   public ListExportedVAppsResult<ObjectBriefEx> listVAppExportsOnStorage(String vAppName) {
      /**
       * Pagination options are set beyond limitations on purpose, as we need to return all the related exports
       * of an VApp on OSS directly.
       */
      Page<ObjectBriefEx> objects = storageObjectService.getVAppExportedObjects(vAppName, new PageOptions(0L, (long) Integer.MAX_VALUE));
      // Keys come back as "vAppName/rest", so cutting vAppName.length() + 1 characters removes the
      // name and its slash; for vAppName "web" the key "web/export1.ova" becomes "export1.ova".
      objects.getItems().forEach(object -> {
         // strip the vApp name prefix from the key
         object.setKey(object.getKey().substring(vAppName.length() + 1));
      });
      ListExportedVAppsResult<ObjectBriefEx> exportedVApps = new ListExportedVAppsResult<ObjectBriefEx>(objects);
      exportedVApps.setVAppName(vAppName);
      return exportedVApps;
   }

   @Override
   public ObjectBriefEx copyVAppOnStorage(CopyRequest copyRequest) {
      return null;
   }

   @Override
   public ObjectBriefEx updateVAppSharingStatus(String vAppName, SharingStatus sharingStatus) {
      return updateVAppSharingStatus(getCurrentUser().getId(), vAppName, sharingStatus);
   }

   @Override
   public ObjectBriefEx updateVAppSharingStatus(String bucketName, String vAppName, SharingStatus sharingStatus) {
      // Maps the sharing status to a canned ACL; see getCannedAcl for the mapping.
      CannedAcl cannedAcl = getCannedAcl(sharingStatus);
      // The object's ACL is changed before its sharing status is recorded, and the object is read
      // again afterwards so the caller gets its state after both updates.
      storageObjectService.setObjectAcl(bucketName, vAppName, cannedAcl, null, false);

      storageObjectService.updateObjectSharingStatus(bucketName, vAppName, sharingStatus);

      return getVAppOnStorage(bucketName, vAppName);
   }

   @Override
   public ContentResource fetchVAppObject(StorageUserCredential credential, VAppRestoreRequest req) {

      return storageObjectService.getObjectContent(req.getBucketName(), req.getStorageVAppName(), credential);
   }

   @Override
   public VAppType instantiateOvfUploading(AuthContext token,
         VAppRestoreRequest req) {

      return vcloudService.instantiateOvf(token, req.getVdcId(), getImportVAppRequestBodyObject(req));
   }

   @Override
   public void uploadOvf(AuthContext token, VAppType vapp, ContentResource resource, Task task) {

      vcloudService.uploadOva(token, vapp, resource, task);
   }

   @Override
   public TaskType enableVAppDownload(AuthContext token, String vappId) {

      return vcloudService.enableDownload(token, vappId);
   }

   @Override
   public TaskType deleteVApp(AuthContext token, String vappId) {

      return vcloudService.deleteVApp(token, vappId);
   }

   @Override
   public BucketEx prepareVAppBucket(final StorageUserCredential credential) {

      BucketEx bucket = new BucketEx();
      // The bucket name is derived from the user name, platform tenant id and region, so each user
      // and tenant pair gets one vApp bucket per region.
      bucket.setName(VAppHelper.getVAppBucketName(credential.getUsername(),
            credential.getPlatformTenantId(), appEnv.getRegion()));
      // The "vcd-vapp" metadata, bucket type and region only take effect when the bucket is
      // created below.
      bucket.getCustomMetadata().put("vcd-vapp", Boolean.TRUE.toString());
      bucket.setBucketType(BucketType.VAPP);
      bucket.setRegion(appEnv.getRegion());

      // If the bucket already exists, the object built above is discarded and the stored bucket is
      // returned as it is.
      if (bucketService.exists(bucket.getName(), credential)) {
         bucket = bucketService.getBucket(bucket.getName(), credential);
      } else {
         bucket = bucketService.createBucket(bucket, credential, true);
      }

      return bucket;
   }

   @Override
   public void validateVAppNotExisted(VAppCaptureRequest request) {
      // Note: To create a vApp that has the same name as one of the existing on the OSS,
      // even if they were created by different user.
      String bucket;
      try {
         bucket = VAppHelper.getVAppBucketName(getCurrentUser().getName(),
               getCurrentUser().getStorageTenantId(), appEnv.getRegion());
         // A successful read means a vApp with this name already exists in the user's bucket, so
         // control falls through to the error below.
         storageObjectService.getObject(bucket, request.getStorageVAppName(), false);
      } catch (NotFoundException | NoSuchResourceException nfe) {
         // Not finding the object is the success case: the name is free.
         return;
      } catch (AmazonS3Exception e) {
         if (e.getStatusCode() == HttpStatus.NOT_FOUND.value()) {
            return;
         }
      }
      // Reached when the read succeeded, or when it failed with an S3 status other than 404.
      throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "VAPP_ALREADY_EXISTS_ERROR",
            request.getStorageVAppName());
   }

   @Override
   public void exportOvf(AuthContext token, final StorageUserCredential credential, final VAppCaptureRequest req, final BucketEx bucket) {
      // The destination key is checked before any vCloud call, so a clash fails fast without
      // opening the download link.
      if (commonHandler.objectExists(bucket.getName(), req.getDestinationObjectKey())) {
         throw new ConflictException(ErrorCategory.OBJECT_ALREADY_EXISTS, "CREATE_OBJECT_NAME_CLASH",
               bucket.getName(), req.getDestinationObjectKey());
      }
      // 1. Retrieve the OVA file link.
      VAppType vApp = vcloudService.getVApp(token, req.getVAppId());
      // Only the link whose rel is "download:ovaDefault" is used; a vApp without it, for example
      // one whose download was not enabled through enableVAppDownload, ends in the error below.
      VCDLink downloadLink = vApp.getLink()
            .stream()
            .filter(link -> link.rel.equals("download:ovaDefault"))
            .findFirst()
            .orElse(null);
      if (downloadLink == null) {
         throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "MISSING_VAPP_DOWNLOAD_LINK", vApp.getId());
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Succeed to get vApp download link for vApp {}.", req.getVAppId());
      }

      // 2. Retrieve basic information of the  OVA file. Might need to encode ova file name in the link
      String fileName = downloadLink.href.substring(
            downloadLink.href.lastIndexOf('/') + 1);
      // The last path segment of the link is the OVA file name; it is encoded so that names with
      // spaces or special characters form a valid URL.
      String downloadUrl = downloadLink.href.replace(fileName,
            UriHelper.encode(fileName));

      try {
         // 3. Prepare Uploader according to content length.
         long contentLength = getContentLength(downloadUrl);
         UploadMeta uploadMeta = new UploadMeta()
               .withContentName(fileName)
               .withContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE)
               .withContentLength(contentLength)
               .withMaxRetries(appEnv.getVappCaptureMaxRetries())
               .withRetryInterval(appEnv.getVappCaptureRetryInterval())
               // Set default Encryption Configuration for the new object.
               .withObjectEncryptionConfig(storageObjectService.loadDefaultCreateEncryptionConfig(bucket.getName(), credential.getTenantId()))
               .addCustomMeta("vcd-vapp", Boolean.TRUE.toString())
               .addCustomMeta("vapp-id", req.getVAppId())
               .addCustomMeta(req.getUserMeta());
         // Sizes up to and including the configured threshold use a single upload, and larger ones
         // a multipart upload with the configured part size and concurrency. A server that sends
         // no length gives -1, which also takes the single-upload path.
         Uploader uploader = contentLength <= appEnv.getVappCaptureThreshold() ?
               new DefaultUploader(downloadUrl, vappDownloadUrlConnector, objectHandler) :
               new MultipartUploader(downloadUrl, vappDownloadUrlConnector, appEnv.getVappCaptureMultipartSize(),
                     appEnv.getVappCaptureMultipartConcurrency(), s3Client, commonHandler);

         // 4. Upload VApp to the bucket.
         uploader.upload(bucket.getName(), req.getDestinationObjectKey(), uploadMeta, credential);
      } catch (IOException e) {
         // Failures to read the OVA stream, whether from probing its size or from the upload, are
         // reported as a 500 carrying the vApp id.
         throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "READ_VAPP_OVA_STREAM_ERROR",
               req.getVAppId());
      }
   }

   @Override
   public void deleteOvf(String vAppName) {
      this.deleteOvf(getCurrentUser().getId(), vAppName);
   }

   @Override
   public void deleteOvf(String bucketName, String vAppName) {
      storageObjectService.deleteObject(bucketName, vAppName);
   }

   @Override
   public void deleteAllExportsOfVApp(String vAppName) {
      // Normalises the name to a folder prefix, so "web" and "web/" both become "web/" and names
      // sharing a stem, such as "web2", are not matched.
      String prefix = vAppName.endsWith("/") ? vAppName : vAppName + "/";
      List<Folder> folders = storageObjectService.getAllFoldersForTheVApp(prefix);
      folders.forEach((folder) -> {
         // Each folder may lie in a different bucket, so the bucket is taken from the folder path
         // and the same prefix is deleted in that bucket.
         String bucketName = getBucketNameFromPath(folder.getPath());
         storageObjectService.deleteFolder(bucketName, prefix, true, new MultiObjectDeleteEx());
         logger.debug("Delete vApp folder {} in bucket {}.", prefix, bucketName);
      });
   }

   /**
    * Returns the first path segment between two slashes; the lazy "/.*?/" stops at the second
    * slash. For "/mybucket/web/" the match is "/mybucket/", and trimming the first and last
    * characters gives "mybucket". A path with fewer than two slashes gives null.
    */
   private String getBucketNameFromPath(String path) {
      Pattern p = Pattern.compile("/.*?/");
      Matcher m = p.matcher(path);
      if (m.find()) {
         String result = m.group();
         return result.substring(1, result.length() -1);
      }
      return null;
   }

   /**
    * Opens the vApp download link and returns the "content-length" of the response,
    * used to choose how the file is uploaded. The connection is always disconnected.
    */
   private long getContentLength(String downloadUrl) throws IOException {
      HttpURLConnection httpConnection = (HttpURLConnection) vappDownloadUrlConnector.connect(downloadUrl);
      try {
         // The input stream is opened so that the request is actually sent and the response
         // headers are available; it is closed at once because only the length header is needed.
         try (InputStream inputStream = httpConnection.getInputStream()) {
            // getContentLengthLong returns -1 when the response has no usable content-length
            // header.
            return httpConnection.getContentLengthLong();
         }
      } finally {
         httpConnection.disconnect();
      }
   }

   /**
    * Builds the instantiate-OVF body: the vApp name, vApp-level networks, and one VM entry per
    * VmInfo in request order.
    */
   private InstantiateOvfParamsType getImportVAppRequestBodyObject(VAppRestoreRequest req) {

      InstantiateOvfParamsType param = new InstantiateOvfParamsType();
      param.setName(req.getVcdVAppName());
      param.setInstantiationParams(buildInstantiationParams(req));

      List<InstantiateVmParamsType> vmParamsTypes = new LinkedList<>();
      for (VmInfo vmInfo : req.getVmsInfo()) {
         InstantiateVmParamsType vmParam = new InstantiateVmParamsType();
         // The VM entry is matched by the VM name from the request, which serves as its id in the
         // OVF.
         vmParam.setId(vmInfo.getVmName());
         vmParam.setComputerName(vmInfo.getComputerName());
         // The network and storage parts may be null when the VM has no network id or storage
         // profile id.
         vmParam.setNetworkConnectionSection(buildNetworkParams(vmInfo));
         vmParam.setVdcStorageProfile(buildStorageParams(vmInfo));
         vmParam.setHardwareCustomization(buildHardwareCustomParams(vmInfo));

         vmParamsTypes.add(vmParam);
      }
      param.setInstantiateVmParams(vmParamsTypes);
      // The restored vApp is left powered off, and EULAs are accepted in the request so
      // instantiation does not stop for them.
      param.setPowerOn(false);
      param.setAllEULAsAccepted(true);

      return param;
   }

   private InstantiationParamsType buildInstantiationParams(VAppRestoreRequest req) {

      /* vApp network map, key is vApp network name which should NOT clash with each other,
         value is vApp network parent org vdc network id
       */
      Map<String, String> vappNetworks = new HashMap<>();
      // VMs without a network id add no network. When VMs share a network name, the first id wins;
      // for vm1 (net-a, id1), vm2 (net-a, id2) and vm3 (net-b, empty id) the map holds only net-a
      // to id1.
      req.getVmsInfo().forEach(vm -> {
         // keep the first network id seen for each network name
         if (!Strings.isNullOrEmpty(vm.getNetworkId()) && !vappNetworks.containsKey(vm.getNetworkName())) {
            vappNetworks.put(vm.getNetworkName(), vm.getNetworkId());
         }
      });

      InstantiationParamsType params = new InstantiationParamsType();
      params.setNetworkConfigSection(new NetworkConfigSectionType());
      params.getNetworkConfigSection().setNetworkConfig(new ArrayList<>(vappNetworks.size()));

      // one network config per vApp network
      vappNetworks.forEach((name, id) -> {
         NetworkConfigType config = new NetworkConfigType();
         config.setNetworkName(name);

         // bridged fence mode
         config.setConfiguration(new NetworkConfigType.Configuration());
         // Bridged mode connects the vApp network directly to its parent org VDC network instead
         // of isolating it.
         config.getConfiguration().setFenceMode("bridged");

         // configure parent network(org vdc network)
         config.getConfiguration().setParentNetwork(new NetworkConfigType.ParentNetwork());
         // The vApp network takes the parent network's name, which lets buildNetworkParams connect
         // each VM by network name alone.
         config.getConfiguration().getParentNetwork().setName(name);
         // The parent network is addressed by id through the configured vCloud endpoint, for
         // example endpoint + "/api/network/id1".
         config.getConfiguration().getParentNetwork().setHref(appEnv.getVcdEndpoint() + "/api/network/" + id);
         params.getNetworkConfigSection().getNetworkConfig().add(config);
      });

      return params;
   }

   private ReferenceType buildStorageParams(VmInfo vmInfo) {

      // With no storage profile id, null is returned and no storage profile is set for the VM.
      if (Strings.isNullOrEmpty(vmInfo.getStorageProfileId())) {
         return null;
      } else {
         ReferenceType storage = new ReferenceType();
         storage.href = appEnv.getVcdEndpoint() + "/api/vdcStorageProfile/" + vmInfo.getStorageProfileId();
         storage.type = "application/vnd.vmware.vcloud.vdcStorageProfile+xml";

         return storage;
      }
   }

   private InstantiateVmHardwareCustomizationParamsType buildHardwareCustomParams(
         VmInfo vmInfo) {

      InstantiateVmHardwareCustomizationParamsType hardware =
            new InstantiateVmHardwareCustomizationParamsType();

      // CPU count, cores per socket and memory size are copied from the request unchanged.
      hardware.setNumberOfCpus(vmInfo.getNumberOfCpu());
      hardware.setCoresPerSocket(vmInfo.getCoresPerSocket());
      hardware.setMemorySize(vmInfo.getMemorySize());

      return hardware;
   }

   private NetworkConnectionSectionType buildNetworkParams(VmInfo vmInfo) {

      // A VM without a network id gets no network section, so it is restored without a network
      // connection; this matches buildInstantiationParams skipping such VMs.
      if (Strings.isNullOrEmpty(vmInfo.getNetworkId())) {
         return null;
      }

      NetworkConnectionSectionType networkConnectionSection = new NetworkConnectionSectionType();
      // Each VM gets exactly one connection at index 0, so the primary index 0 always refers to
      // it.
      networkConnectionSection.setPrimaryNetworkConnectionIndex(0);

      // create NetworkConnection
      NetworkConnectionType networkConnection = new NetworkConnectionType();
      networkConnection.setNetwork(vmInfo.getNetworkName());
      networkConnection.setNetworkConnectionIndex(0);
      // The address is taken from the network's IP pool rather than fixed.
      networkConnection.setIpAddress("any");
      networkConnection.setIsConnected(true);
      networkConnection.setIpAddressAllocationMode("POOL");

      // add NetworkConnection to Section
      networkConnectionSection.setNetworkConnection(Collections.singletonList(networkConnection));

      return networkConnectionSection;
   }

   private CannedAcl getCannedAcl(SharingStatus sharingStatus) {
      // PUBLIC maps to public read and TENANT to group read; any other value, null included, maps
      // to PRIVATE.
      if (SharingStatus.PUBLIC == sharingStatus) {
         return CannedAcl.PUBLIC_READ;
      } else if (SharingStatus.TENANT == sharingStatus) {
         return CannedAcl.GROUP_READ;
      } else {
         return CannedAcl.PRIVATE;
      }
   }

}
