/*
 * Adapts vCloud Director calls into the application's own user, tenant, page and site models, and
 * drives OVF, VMDK, NVRAM and media uploads for vApps and catalogs. Most methods pass the caller's
 * AuthContext to the injected VCloudClient; admin-only steps such as reading user roles and
 * rights, creating and updating tasks, and reading the solution org use a session from
 * VCloudAdminClient. Retries after an expired admin session go through retrieveVCDResponse.
 * Queries against associated remote sites run in parallel through clients from
 * RemoteVCloudClientFactory, and two of them are cached by Spring under "vcloudMetadatasCache".
 * The convert overloads build the output models, and each vCD user conversion ends in
 * setUserRoleRelatedInfo, which asks RoleService for the role, capabilities and subordinate roles.
 */
package com.vmware.voss.service.impl;

import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.VCloudParamHelper;
import com.vmware.voss.client.factory.RemoteVCloudClientFactory;
import com.vmware.voss.client.impl.RemoteVCloudAdminClient;
import com.vmware.voss.client.impl.RemoteVCloudClient;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.client.model.internal.ErrorMetadataValue;
import com.vmware.voss.client.model.vcloud.AdminCatalogType;
import com.vmware.voss.client.model.vcloud.CatalogItemType;
import com.vmware.voss.client.model.vcloud.FileType;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.InstantiateOvfParamsType;
import com.vmware.voss.client.model.vcloud.MediaRequestType;
import com.vmware.voss.client.model.vcloud.MediaType;
import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.client.model.vcloud.OrgRecord;
import com.vmware.voss.client.model.vcloud.ReferenceType;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.UploadVAppTemplateParamsType;
import com.vmware.voss.client.model.vcloud.UserRecord;
import com.vmware.voss.client.model.vcloud.VAppRecord;
import com.vmware.voss.client.model.vcloud.VAppTemplateType;
import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.client.model.vcloud.VCDAdminOrg;
import com.vmware.voss.client.model.vcloud.VCDLink;
import com.vmware.voss.client.model.vcloud.VCDOrg;
import com.vmware.voss.client.model.vcloud.VCDSiteAssociationMember;
import com.vmware.voss.client.model.vcloud.VCDTaskStatus;
import com.vmware.voss.client.model.vcloud.VCDUser;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.handler.impl.task.TaskHelper;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.CatalogFileType;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Site;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantSetting;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.ListUsersOptions;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.CacheableRemoteAdminClientService;
import com.vmware.voss.service.RoleService;
import com.vmware.voss.service.SchemaService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantHandler;
import com.vmware.voss.service.VCloudService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class VCloudServiceImpl implements VCloudService {
   /**
    * Largest number of org ids that getTenantIdsByClient passes to one remote metadata query as an
    * id filter; with more ids it fetches every org record from the site and filters them locally.
    */
   private static final int MAX_GET_BY_ORG_SIZE = 10;

   // these constants used for OVF upload and upload confirmation
   private static final long WAIT_INTERVAL = 1000L;
   /**
    * One hour in milliseconds; with the one second interval above, waitForDescriptorUploaded
    * reloads the vApp at most about 3600 times.
    */
   private static final long WAIT_TIMEOUT = 3600000L;

   /**
    * Marker that getEntityId searches for in a catalog item's entity href when the entity has no
    * id; the text after it becomes the vApp template id.
    */
   private static final String VAPP_TEMPLATE_ID_PREFIX = "/vappTemplate-";
   /**
    * Same fallback marker as above, used when the catalog item holds a media entity.
    */
   private static final String MEDIA_ID_PREFIX = "/media/";

   private static final Logger logger = LoggerFactory.getLogger(VCloudServiceImpl.class);

   /**
    * Client used with the caller's own AuthContext for most tenant-scoped reads and writes, and
    * for creating and updating tasks under an admin session.
    */
   @Autowired
   private VCloudClient vCloudClient;

   /**
    * Supplies admin sessions (cached and uncached), the local site, the solution org id, and user
    * roles and rights.
    */
   @Autowired
   private VCloudAdminClient vCloudAdminClient;

   @Autowired
   private SchemaService schemaService;

   @Autowired
   private TaskService taskService;

   @Autowired
   private AppEnv env;

   @Autowired
   private RemoteVCloudClientFactory remoteClientFactory;

   @Autowired
   private CacheableRemoteAdminClientService cacheableRemoteAdminClientService;

   @Autowired
   private RoleService roleService;

   @Autowired
   private TenantInfoRepository tenantInfoRepository;

   @Autowired
   private AdminClient adminClient;

   @Autowired
   private TenantHandler tenantHandler;

   @Override
   public TenantUser login(String username, String password) {
      // The org is read with the session's own auth context so the returned user carries its
      // tenant, site and role-derived rights.
      VCDSessionAware session = vCloudClient.login(username, password);
      VCDOrg org = vCloudClient.getOrgById(session.getAuthContext(), session.getOrgId());
      return convert(session, org);
   }

   @Override
   public TenantUser login(String apiToken) {
      VCDSessionAware session = vCloudClient.login(apiToken);
      VCDOrg org = vCloudClient.getOrgById(session.getAuthContext(), session.getOrgId());
      return convert(session, org);
   }

   @Override
   public TenantUser getUserByToken(AuthContext auth) {
      // Resolves an existing session from its token instead of logging in again.
      VCDSessionAware session = vCloudClient.getSessionByToken(auth);
      if (StringUtils.isBlank(session.getSessionToken())) {
         // If vCD returns no token, the caller's token is copied in so the converted user still
         // carries one.
         session.setSessionToken(auth.sessionToken);
      }
      VCDOrg org = vCloudClient.getOrgById(auth, session.getOrgId());
      return convert(session, org);
   }

   @Override
   public TenantUser getUserByName(AuthContext auth, String name) {
      VCDUser user = vCloudClient.getUserByName(auth, name);
      // The org comes from auth.orgId, not from the found user, so the returned tenant is always
      // the caller's org.
      VCDOrg org = vCloudClient.getOrgById(auth, auth.orgId);

      return convert(user, org);
   }

   @Override
   public TenantUser getUserById(AuthContext auth, String orgId, String userId) {
      // The user and the org are fetched separately; orgId is not checked against the user here,
      // tenantHasUser does that check.
      VCDUser user = vCloudClient.getUserById(auth, userId);
      VCDOrg org = vCloudClient.getOrgById(auth, orgId);

      return convert(user, org);
   }

   @Override
   public boolean tenantHasUser(AuthContext auth, String orgId, String userId) {
      return vCloudClient.hasUserInTenant(auth, userId, orgId);
   }

   public Page<TenantUser> listUsers(AuthContext auth, ListUsersOptions options) {
      // Filter and order are checked against the "user" schema before any remote call, so an
      // invalid query fails without reaching vCD.
      schemaService.validate("user", options.getFilter(), options.getOrder());
      Page<UserRecord> userRecordPage;
      // A non-local auth context belongs to another site, so its users are listed through a remote
      // client built for auth.siteEndpoint.
      if (!auth.local) {
         RemoteVCloudClient remoteVCloudClient = remoteClientFactory.getRemoteClient(auth.siteEndpoint);
         userRecordPage = remoteVCloudClient.getUserList(auth, options);
      } else {
         userRecordPage = vCloudClient.getUserList(auth, options);
      }
      // A null page and a page with no items both return an empty page at the requested offset and
      // limit.
      if (userRecordPage == null || CollectionUtils.isEmpty(userRecordPage.getItems())) {
         return PageBuilder.emptyPage(options.getOffset(), options.getLimit());
      }
      List<TenantUser> items = userRecordPage.getItems()
            .stream()
            .map(this::convert)
            .collect(Collectors.toList());
      // Get user role rights from vCD
      if (auth.local && options.isIncludeRole()) {
         items.forEach(u -> {
            // Each user costs one admin call for rights, wrapped so an expired admin session is
            // refreshed once and the call retried.
            List<String> rights = (List<String>) retrieveVCDResponse(
                  v -> {
                     AuthContext adminSession = vCloudAdminClient.getCachedAdminSession();
                     return vCloudAdminClient.getUserRightsByUserId(adminSession, u.getId());
                  }
            );
            // Setup user role related information based on user rights
            setUserRoleRelatedInfo(u, rights);
         });
      }
      // Every listed user gets the caller's org as tenant, built from auth.orgId and auth.orgName
      // rather than from the user record.
      items.forEach(u -> {
         u.setTenant(new Tenant(auth.orgId, Tenant.TenantSource.VCD));
         u.getTenant().setName(auth.orgName);
      });

      // The total comes from vCD, so it may be larger than the number of items on this page.
      return new PageBuilder<>(items, options.getOffset(), options.getLimit(), false)
            .total(userRecordPage.getTotal())
            .build();
   }

   @Override
   public Page<Tenant> listTenants(AuthContext auth, PageOptions options) {
      // Unlike listUsers there is no null or empty check here; the page returned by the client is
      // used as is.
      Page<OrgRecord> orgRecordPage = vCloudClient.getOrgList(auth, options);
      List<Tenant> tenants = orgRecordPage.getItems()
            .stream()
            .map(this::convert)
            .collect(Collectors.toList());
      // The local site id overwrites the site id that convert(OrgRecord) took from each record, so
      // every tenant in the page reports this site.
      String siteId = VCloudParamHelper.extractUrnId(vCloudAdminClient.getSite().id);
      tenants.forEach(t -> t.setSiteId(siteId));
      return new PageBuilder<>(tenants, options.getOffset(), options.getLimit(), false)
            .total(orgRecordPage.getTotal())
            .build();
   }

   @Override
   public Tenant getTenantById(AuthContext auth, String id) {
      // Uses the admin client with the caller's context; the admin org form also gives the enabled
      // flag directly.
      VCDAdminOrg org = vCloudAdminClient.getOrgById(auth, id);
      return convert(org);
   }

   @Override
   public VAppType getVApp(AuthContext auth, String id) {
      return vCloudClient.getVAppById(auth, id);
   }

   @Override
   public VAppRecord getVAppRecordByName(AuthContext authContext, String name) {
      return vCloudClient.getVAppByName(authContext, name);
   }

   @Override
   public TaskType deleteVApp(AuthContext authContext, String id) {
      return vCloudClient.deleteVapp(authContext, id);
   }

   @Override
   public TaskType enableDownload(AuthContext auth, String vAppId) {
      return vCloudClient.enableDownload(auth, vAppId);
   }

   @Override
   public VAppType instantiateOvf(AuthContext auth, String vdcId, String req) {
      return vCloudClient.instantiateOvf(auth, vdcId, req);
   }

   @Override
   public VAppType instantiateOvf(AuthContext auth, String vdcId, InstantiateOvfParamsType req) {
      return vCloudClient.instantiateOvf(auth, vdcId, req);
   }

   @Override
   public void uploadOva(AuthContext auth, VAppType vapp, ContentResource ovaFile, Task task) {
      // The OVA is a tar archive; its entries are read in order from one stream, and
      // try-with-resources closes that stream at the end.
      try (TarArchiveInputStream zis = new TarArchiveInputStream(ovaFile.getInputStream())) {
         // Resolving the transfer URL comes before any progress update, so a vApp without files
         // fails before the task moves.
         String transferUrl = getTransferLink(vapp);
         logger.debug("Got vapp transfer link for {}", vapp.getId());
         
         // One progress step for obtaining the transfer link; later steps are added per
         // non-directory entry.
         TaskHelper.incrementTaskProgress(taskService, task, false);

         TarArchiveEntry entry = zis.getNextTarEntry();
         // Create a stream that does not close underlying ova stream, since we are sharing one input stream for multiple vmdk
         // files.
         BoundedInputStream bis = new BoundedInputStream(zis);
         // With close propagation off, uploadOvfFile can close bis after each entry without
         // closing zis, so getNextTarEntry still works.
         bis.setPropagateClose(false);
         while (entry != null) {
            String entryName = entry.getName();
            if (!entry.isDirectory()) {
               // Only OVF, VMDK and NVRAM entries are sent; other files such as manifests are
               // skipped but still count as a progress step.
               if (CatalogFileType.isOvf(entryName) || CatalogFileType.isVmdk(entryName) || CatalogFileType.isNvram(entryName)) {
                  if (logger.isDebugEnabled()) {
                     logger.debug("Start uploading ova entry {} for vapp {}", entry.getName(), vapp.getId());
                  }
                  vCloudClient.uploadOvfFile(auth, transferUrl, entryName, bis);
                  if (logger.isDebugEnabled()) {
                     logger.debug("Complete uploading ova entry {} for vapp {}", entry.getName(), vapp.getId());
                  }
               }
               
               // The OVF is expected before the disks in the archive; waiting here makes vCD
               // accept the descriptor before any VMDK is sent.
               if (CatalogFileType.isOvf(entryName)) {
                  // ovf file need uploading confirmation.
                  waitForDescriptorUploaded(auth, vapp);
                  if (logger.isDebugEnabled()) {
                     logger.debug("Got vapp ovf upload success confirmation for {} ? {}", vapp.getId(), entry.getName());
                  }
               }
               
               // One step per non-directory entry, whether it was uploaded or skipped.
               TaskHelper.incrementTaskProgress(taskService, task, true);
            }
            entry = zis.getNextTarEntry();
         }
      } catch (OssException oe) {
         logger.error("Upload OVA error", oe);
         throw oe;
      } catch (Exception e) {
         logger.error("Upload OVA error", e);
         throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "UPLOAD_OVF_ERROR");
      }
   }

   @Override
   public void uploadOvfAndVmdks(AuthContext auth,
                                 VAppType vapp,
                                 ContentResource ovf,
                                 List<ContentResource> vmdks) {
      try {
         // Each file is sent to the same transfer base URL under its own file name.
         String transferUrl = getTransferLink(vapp);
         // Upload OVF
         vCloudClient.uploadOvfFile(auth,
                                    transferUrl,
                                    normalizeVmObjectName(ovf.getFilename()),
                                    ovf.getInputStream());
         // Need to wait for OVF upload complete before make VMDK upload
         waitForDescriptorUploaded(auth, vapp);
         // Upload VMDKs 
         for (ContentResource r : vmdks) {
            // VMDKs are sent one after another in list order; the first failure stops the loop and
            // the remaining disks are not sent.
            vCloudClient.uploadOvfFile(auth,
                                       transferUrl,
                                       normalizeVmObjectName(r.getFilename()),
                                       r.getInputStream());
         }
      } catch (OssException oe) {
         logger.error("upload OVF and VMDK error", oe);
         throw oe;
      } catch (Exception e) {
         logger.error("upload OVF and VMDK error", e);
         throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "UPLOAD_OVF_ERROR");
      }
   }

   private String normalizeVmObjectName(String name) {
      // Drops everything up to and including the first slash, e.g. "a/b/disk.vmdk" becomes
      // "b/disk.vmdk"; with no slash indexOf gives -1, so the whole name is kept.
      return name.substring(name.indexOf("/")+1);
   }

   @Override
   public void uploadMedia(AuthContext auth, MediaType media, ContentResource file) {
      try {
         // For media the first file link is used whole, with no trimming, unlike the vApp transfer
         // link.
         String api = getTransferLink(media);
         vCloudClient.uploadMediaFile(auth, api, file.getInputStream());
      } catch (Exception e) {
         logger.error("upload ISO error", e);
         throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "UPLOAD_MEDIA_ERROR");
      }
   }

   @Override
   public TaskType getTaskById(AuthContext auth, String id) {
      return vCloudClient.getTaskById(auth, id);
   }

   @Override
   public AdminCatalogType createCatalog(AuthContext auth, AdminCatalogType param) {
      // An org id in the context is used directly; otherwise the session is resolved from the
      // token to find the org.
      if (!com.google.common.base.Strings.isNullOrEmpty(auth.orgId)) {
         return vCloudClient.createCatalog(auth, auth.orgId, param);
      }

      VCDSessionAware session = vCloudClient.getSessionByToken(auth);
      return vCloudClient.createCatalog(auth, session.getOrgId(), param);
   }

   @Override
   public VAppTemplateType instantiateCatalogUpload(AuthContext auth, String catalogId, UploadVAppTemplateParamsType param) {
      // Creating the catalog item only returns a reference; the template is fetched again by the
      // id pulled from that reference.
      CatalogItemType item = createCatalogItemByUpload(auth, catalogId, param);
      // If neither the entity id nor the href gives an id, null is passed on to getVAppTemplate.
      String vappTemplateId = getEntityId(item, VAPP_TEMPLATE_ID_PREFIX);
      return getVAppTemplate(auth, vappTemplateId);
   }

   @Override
   public MediaType instantiateCatalogUpload(AuthContext auth, String catalogId, MediaRequestType param) {
      CatalogItemType item = createCatalogItemByUpload(auth, catalogId, param);
      // Same flow as the template overload, with the media prefix for the href fallback.
      String mediaId = getEntityId(item, MEDIA_ID_PREFIX);
      return getMedia(auth, mediaId);
   }

   @Override
   public CatalogItemType createCatalogItemByUpload(AuthContext auth, String catalogId, MediaRequestType param) {
      return vCloudClient.createCatalogItemByUpload(auth, catalogId, param);
   }

   @Override
   public CatalogItemType createCatalogItemByUpload(AuthContext auth, String catalogId, UploadVAppTemplateParamsType param) {
      return vCloudClient.createCatalogItemByUpload(auth, catalogId, param);
   }

   @Override
   public CatalogItemType getCatalogItem(AuthContext auth, String catalogItemId) {
      return vCloudClient.getCatalogItem(auth, catalogItemId);
   }

   @Override
   public VAppTemplateType getVAppTemplate(AuthContext auth, String vAppTemplateId) {
      return vCloudClient.getVAppTemplate(auth, vAppTemplateId);
   }

   @Override
   public MediaType getMedia(AuthContext auth, String mediaId) {
      return vCloudClient.getMedia(auth, mediaId);
   }

   // -----------------Internal Service-----------------
   @Override
   public TaskType createTask(TaskType t, String orgId) {
      // Tasks are created with a fresh admin session, not the caller's session, under the given
      // org.
      AuthContext auth = vCloudAdminClient.getAdminSession();
      return vCloudClient.createTask(auth, orgId, t);
   }

   @Override
   public void updateTask(TaskType t) {
      // The list is cleared in place, so the caller's TaskType also loses its links.
      t.getLink().clear();// clear links before updating
      AuthContext auth = vCloudAdminClient.getAdminSession();
      vCloudClient.updateTask(auth, t);
   }

   // -----------------Admin Service-----------------
   @Override
   public TaskType getTaskById(String id) {
      // Reads any task by id with admin rights, not limited by a caller's org.
      AuthContext auth = vCloudAdminClient.getAdminSession();
      return vCloudClient.getTaskById(auth, id);
   }

   @Override
   public void cancelTask(String taskId) {
      AuthContext auth = vCloudAdminClient.getAdminSession();
      vCloudClient.cancelTask(auth, taskId);
   }

   // --------------UC plugin-----------
   @Override
   public List<AssociatedOrg> getAssociatedOrgs(AuthContext auth) {
      // Each org is copied into a new AssociatedOrg before metadata is added, so the list from the
      // client is not changed.
      List<AssociatedOrg> orgs = vCloudClient.getAssociatedOrgs(auth);
      List<AssociatedOrg> result = orgs.stream().map(AssociatedOrg::new).collect(Collectors.toList());

      // One metadata lookup per org, run one after another; a failed lookup only leaves that org
      // without its accessible flag.
      result.forEach(this::addPlatformMetadataInfo);
      // Orgs without a sort order go last; e.g. orders 2, null, 1 come out as 1, 2, null.
      return result.stream().sorted(Comparator.comparing(AssociatedOrg::sortOrder,
                                                         Comparator.nullsLast(Comparator.naturalOrder())))
            .collect(Collectors.toList());
   }

   /**
    * This is used to add platform metadata information for UC
    */
   private void addPlatformMetadataInfo(AssociatedOrg org) {
      try {
         // The returned value may be an ErrorMetadataValue; its platform and alias are still
         // copied before the check below.
         MetadataValue value = getOrgAliasInfoMeta(org.getSiteApiUrl(), org.getOrgId());
         // A blank aliased platform gives a null platform type, which later makes the org not
         // accessible.
         PlatformType platformType = StringUtils.isBlank(value.getAliasedPlatform()) ? null :
               PlatformType.getPlatform(value.getAliasedPlatform());
         org.setPlatformType(platformType);
         org.setPlatformOrg(value.getAlias());

         // On an error value, or on any exception, the method returns early and setAccessible is
         // never called.
         if (value instanceof ErrorMetadataValue) {
            if (logger.isDebugEnabled()) {
               logger.debug(((ErrorMetadataValue) value).getException().getMessage());
            }
            return;
         }
      } catch (Exception e) {
         if (logger.isDebugEnabled()) {
            logger.debug(e.getMessage(), e);
         }
         return;
      }
      // Accessible only when both a platform type and a non-blank platform org alias are present.
      org.setAccessible(org.getPlatformType() != null && StringUtils.isNotBlank(org.getPlatformOrg()));
   }

   /**
    * The cache key uses tenantId and metadataKey but not the session, so callers asking for the
    * same tenant and key share one cached set.
    */
   @Cacheable(cacheNames = "vcloudMetadatasCache", key = "#tenantId  + '/' + #metadataKey", sync = true)
   @Override
   public Set<String> getAliasesFromRemoteOrgs(AuthContext auth, String metadataKey, String tenantId) {
      // A new context is built from the caller's session id and token plus tenantId, so associated
      // orgs are read for that tenant.
      AuthContext authDelegated = new AuthContext(auth.sessionId, auth.sessionToken, null, tenantId);
      List<AssociatedOrg> associatedOrgs = vCloudClient.getAssociatedOrgs(authDelegated);
      if (CollectionUtils.isEmpty(associatedOrgs)) {
         return Collections.emptySet();
      }

      Map<String, List<String>> orgMaps = new ConcurrentHashMap<>();
      // Orgs on this site's own vCD endpoint are dropped; only remote sites are queried.
      associatedOrgs.stream()
            .filter(a -> !a.getSiteApiUrl().equals(env.getVcdEndpoint()))
            .forEach(a -> putOrgMaps(orgMaps, a));

      // If every associated org is local, no remote call is made.
      if (CollectionUtils.isEmpty(orgMaps.keySet())) {
         return Collections.emptySet();
      }

      return getOrgRecords(orgMaps, metadataKey);
   }

   private Set<String> getOrgRecords(Map<String, List<String>> orgMaps, String metadataKey) {
      // A synchronized set because the parallel stream below adds from several threads; the same
      // alias from two sites is kept once.
      Set<String> orgRecords = Collections.synchronizedSet(new HashSet<>());

      // Each remote endpoint is queried in its own parallel task with the org ids grouped under
      // it.
      orgMaps.keySet()
            .parallelStream()
            .forEach(endpoint -> orgRecords.addAll(getTenantIdsByClient(endpoint,
                                                                        metadataKey, orgMaps.get(endpoint))));
      return orgRecords;
   }

   private void putOrgMaps(Map<String, List<String>> orgMaps, AssociatedOrg associatedOrg) {
      // Groups org ids by site URL; e.g. A and B on site1 and C on site2 give {site1: [A, B],
      // site2: [C]}.
      List<String> orgs = orgMaps.getOrDefault(associatedOrg.getSiteApiUrl(),
            new ArrayList<>());

      orgs.add(associatedOrg.getOrgId());
      orgMaps.put(associatedOrg.getSiteApiUrl(), orgs);
   }

   private List<String> getTenantIdsByClient(String endpoint, String metadataKey, List<String> tenantIds) {
      RemoteVCloudAdminClient client = remoteClientFactory.getRemoteAdminClient(endpoint);

      // With 10 ids or fewer the ids go into the query itself; e.g. 3 ids mean one filtered query,
      // 12 ids mean fetching all orgs and filtering here.
      if (tenantIds.size() <= MAX_GET_BY_ORG_SIZE) {
         Page<OrgRecord> orgRecordPage = client.querySystemMetadata(metadataKey,
               new PageOptions(0L, (long) Integer.MAX_VALUE), tenantIds);
         return orgRecordPage.getItems()
               .stream()
               .map(o -> o.getAliasByMetaKey(metadataKey))
               .collect(Collectors.toList());
      }

      return getOrgRecordsByClient(client, metadataKey)
            .stream()
            .filter(o -> validateIdContains(o.getId(), tenantIds))
            .map(o -> o.getAliasByMetaKey(metadataKey))
            .collect(Collectors.toList());
   }

   private boolean validateIdContains(String urn, List<String> tenantIds) {
      // A URN that yields no id never matches.
      String id = IdHelper.getIdFromUrn(urn);
      return id == null ? false : tenantIds.contains(id);
   }

   /**
    * Cached per caller org and metadata key; the result holds records from every associated site
    * reported for that org.
    */
   @Cacheable(cacheNames = "vcloudMetadatasCache", key = "#auth.orgId + '/' + #metadataKey", sync = true)
   @Override
   public List<OrgRecord> listOrgRecordFromRemoteSites(AuthContext auth, String metadataKey) {
      List<VCDSiteAssociationMember> associatedSites = vCloudClient.getAssociatedSites(auth);
      if (CollectionUtils.isEmpty(associatedSites)) {
         return Collections.emptyList();
      }
      // A synchronized list because each site's records are added from a separate parallel task;
      // order across sites is not fixed.
      List<OrgRecord> orgRecords = Collections.synchronizedList(new ArrayList<>());
      associatedSites.parallelStream()
            .forEach(site -> orgRecords.addAll(getOrgRecordsByClient(
                  remoteClientFactory.getRemoteAdminClient(site.restEndpoint), metadataKey)));
      return orgRecords;
   }

   @Override
   public List<Site> getAssociatedSites(AuthContext auth) {
      // Maps each association member to a Site with only id, name and REST endpoint.
      return vCloudClient.getAssociatedSites(auth).stream()
                                                  .map(member -> new Site().withId(member.siteId)
                                                                           .withName(member.siteName)
                                                                           .withRestEndpoint(member.restEndpoint))
                                                  .collect(Collectors.toList());
   }

   private List<OrgRecord> getOrgRecordsByClient(RemoteVCloudAdminClient client, String metadataKey) {
      // Asks for all org records at once, starting at 0 with Integer.MAX_VALUE as the limit, and
      // passes the metadata key in the options too.
      PageOptions orgOptions = new PageOptions(0L, (long) Integer.MAX_VALUE, null, metadataKey);
      // A null id list means no id filter, so every org on that site is returned.
      return client.querySystemMetadata(metadataKey, orgOptions, null).getItems();
   }

   @Override
   public MetadataValue getOrgAliasInfoMeta(String restApiEndpoint, String tenantId) {
      // The lookup and its caching are handled by CacheableRemoteAdminClientService.
      return cacheableRemoteAdminClientService.getMetadataForOseStorageId(restApiEndpoint, tenantId);
   }

   @Override
   public Optional<String> getOrgAliasInfo(String restApiEndpoint, String tenantId) {
      // Any failure, and a null alias, both become an empty Optional; failures are logged as
      // warnings with tenant and site.
      try {
         MetadataValue value = cacheableRemoteAdminClientService.getMetadataForOseStorageId(restApiEndpoint, tenantId);
         return Optional.ofNullable(value.getAlias());
      } catch (Exception e) {
         logger.warn(String.format("Failed to get metadata for tenant %s from site %s", tenantId, restApiEndpoint), e);
         return Optional.empty();
      }
   }

   /**
    * Runs f with a null argument. On a RestClientException with status 401 it evicts the cached
    * admin session, loads a new one and calls f once more; a second failure, and any other
    * exception, propagates.
    */
   public <R> Object retrieveVCDResponse(Function<Void, R> f) {
      try {
         return f.apply(null);
      } catch (Exception e) {
         if (e instanceof RestClientException) {
            RestClientException restClientException = (RestClientException) e;
            if (HttpStatus.UNAUTHORIZED.value() == restClientException.getStatusCode().value()) {
               logger.warn("Session unauthorized. ", e);
               OssCaches.getInstance().removeAdminSessionCache();
               // The lambdas passed in this class read the cached admin session inside f, so the
               // retry below picks up the session loaded here.
               vCloudAdminClient.getCachedAdminSession();
               logger.debug("Retrieve admin session.");
               return f.apply(null);
            }
         }
         throw e;
      }
   }

   private String getEntityId(CatalogItemType item, String prefix) {
      // The entity id is preferred; the href is parsed only when the id is null.
      String id = item.getEntity().id;
      if (id == null) {
         // Entity id may be null; fall back to parsing it from the entity href.
         int index = item.getEntity().href.indexOf(prefix);
         // The marker must be found after position 0; e.g. for href "x/vappTemplate-42" with
         // prefix "/vappTemplate-" the id becomes "42", and a missing marker leaves id null.
         if (index > 0) {
            id = item.getEntity().href.substring(index + prefix.length());
         }
      }
      return id;
   }

   // internal support for checking VM descriptor (ovf) is uploaded successfully
   private void waitForDescriptorUploaded(AuthContext auth, VAppType vapp) {
      // The passed vApp may be stale, so its upload flag is read from a fresh copy before the
      // first check.
      vapp = vCloudClient.getVAppById(auth, vapp.getId());
      long start = System.currentTimeMillis();
      long now = start;
      // Polls once per WAIT_INTERVAL for up to WAIT_TIMEOUT. Only an explicit FALSE keeps waiting,
      // so a null flag ends the wait at once. Reaching the timeout ends it with an error below.
      while ((now - start < WAIT_TIMEOUT) && Boolean.FALSE.equals(vapp.isOvfDescriptorUploaded())) {
         tick();
         vapp = vCloudClient.getVAppById(auth, vapp.getId());
         now = System.currentTimeMillis();
      }
      // Only the first task on the reloaded vApp is checked. An error is raised when that task
      // reports failure, or when the descriptor is still not uploaded.
      TaskType task = getVappTask(vapp);
      if (task != null && VCDTaskStatus.failed(task.getStatus())) {
         // The task's details become part of the error, so vCD's failure reason reaches the
         // caller.
         throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "VCLOUD_TASK_ERROR", task.getDetails());
      }      
      if (Boolean.FALSE.equals(vapp.isOvfDescriptorUploaded())) {
         throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "UPLOAD_OVF_ERROR", vapp.getId());
      }
   }

   private TaskType getVappTask(VAppType vapp) {
      // Null and empty task lists both give null, which skips the task failure check.
      return vapp.getTasks() != null && !vapp.getTasks().isEmpty() ? vapp.getTasks().get(0) : null;
   }

   // -----------------Converter-----------------
   private TenantUser convert(VCDSessionAware session, VCDOrg org) {
      // Builds a user from a live session: the username is also the full name, the user is always
      // active, and rights come from the session's role names in the user's org.
      TenantUser user = new TenantUser(session.getUsername(), "", new HashSet<>());
      user.setId(session.getUserId());
      user.setFullName(session.getUsername());
      user.setTenant(convert(org));
      user.setRawRole(session.getRole());
      user.setActive(true);
      user.setSessionId(session.getSessionId());
      user.setSessionToken(session.getSessionToken());
      user.setSourceType(IdentitySource.VCLOUD_TOKEN);
      // The site is built from the org's site id and site name, so an org without site data gives
      // a Site with null fields.
      user.setSite(new Site(VCloudParamHelper.extractUrnId(org.siteId), org.siteName));
      List<String> rights = vCloudClient.getOrgRightsByRoleNames(VCloudParamHelper.extractUrnId(org.id), session.getRoles());
      setUserRoleRelatedInfo(user, rights);
      return user;
   }

   private TenantUser convert(UserRecord userRecord) {
      // Builds a user from a query record with no tenant, site or role; listUsers adds those
      // afterwards.
      TenantUser user = new TenantUser(userRecord.name, "", new HashSet<>());
      user.setId(VCloudParamHelper.extractUrnId(userRecord.id));
      user.setFullName(userRecord.fullName);
      // Taken from isEnabled only; the record carries no locked flag here.
      user.setActive(userRecord.isEnabled);
      user.setSourceType(IdentitySource.VCLOUD_TOKEN);

      return user;
   }

   /**
    * Set the user role related information based on user rights and capabilities
    * @param user the user to update
    * @param rights the user's rights
    */
   private void setUserRoleRelatedInfo(TenantUser user, List<String> rights) {
      // A user without a tenant passes a null tenant name to RoleService.
      user.setRole(roleService.getUserApplicationRole(user.getTenant() == null ? null : user.getTenant().getName(), rights));
      user.setUserCapabilities(roleService.getCapabilities(rights));
      // Must follow setRole, because subordinate roles are derived from the role just set.
      user.setSubordinateRoles(roleService.getUserSubordinateRoles(user.getRole(), user.getId()));
   }

   private TenantUser convert(VCDUser vcdUser, VCDOrg org) {
      if (vcdUser == null) {
         return null;
      }
      TenantUser user = new TenantUser(vcdUser.name, "", new HashSet<>());
      user.setId(VCloudParamHelper.extractUrnId(vcdUser.id));
      // Falls back to the login name when the full name is null or empty.
      user.setFullName(Strings.isNullOrEmpty(vcdUser.fullName) ? vcdUser.name : vcdUser.fullName);
      user.setTenant(convert(org));
      //if disabled or locked, then disable user
      user.setActive(vcdUser.isEnabled && !vcdUser.isLocked);
      user.setSourceType(IdentitySource.VCLOUD_TOKEN);
      // Unlike the session form, the site here is built from the org's own id and name, not its
      // site fields.
      user.setSite(org == null ? null : new Site(VCloudParamHelper.extractUrnId(org.id), org.name));

      // Get user role
      ReferenceType role = (ReferenceType) retrieveVCDResponse(v -> {
         AuthContext adminSession = vCloudAdminClient.getCachedAdminSession();
         return vCloudAdminClient.getUserRole(adminSession, vcdUser);
      });
      // A user with no role gets a null raw role, and rights are then requested with a null role
      // id.
      user.setRawRole(role == null ? null : role.name);
      List<String> rights = (List<String>) retrieveVCDResponse(v -> {
         AuthContext adminSession = vCloudAdminClient.getCachedAdminSession();
         return vCloudAdminClient.getUserRightsByRoleId(adminSession, role == null ? null : role.id);
      });
      // Setup user role related information
      setUserRoleRelatedInfo(user, rights);
      return user;
   }

   private Tenant convert(VCDOrg org) {
      // Returns null for a null org, so callers may get a user with no tenant.
      if (org == null) {
         return null;
      }
      Tenant tenant = new Tenant(VCloudParamHelper.extractUrnId(org.id), Tenant.TenantSource.VCD);
      tenant.setSiteId(VCloudParamHelper.extractUrnId(org.siteId));
      tenant.setName(org.name);
      // Use org.description first, otherwise use org.fullName
      tenant.setFullName(org.description == null ? org.fullName : org.description);
      // Compares the extracted id with the solution org id from the admin client.
      tenant.setSolutionOrg(tenant.getId().equals(vCloudAdminClient.getSolutionOrgId()));
      // Enabled is set only when the tenant handler knows the tenant; otherwise the Tenant default
      // stays.
      tenantHandler.getById(tenant.getId()).ifPresent(tenantInfo -> tenant.setEnabled(tenantInfo.isEnabled()));
      return tenant;
   }

   private Tenant convert(VCDAdminOrg org) {
      if (org == null) {
         return null;
      }
      Tenant tenant = new Tenant(VCloudParamHelper.extractUrnId(org.id), Tenant.TenantSource.VCD);
      tenant.setName(org.name);
      // Use org.description first, otherwise use org.fullName
      tenant.setFullName(org.description == null ? org.fullName : org.description);
      // Admin orgs carry their own enabled flag, so no tenant handler lookup is needed; the site
      // id is not set here.
      tenant.setEnabled(org.isEnabled);
      return tenant;
   }

   private Tenant convert(OrgRecord o) {
      if (o == null) {
         return null;
      }
      Tenant tenant = new Tenant(VCloudParamHelper.extractUrnId(o.getId()), Tenant.TenantSource.VCD);
      tenant.setSiteId(VCloudParamHelper.extractUrnId(o.getSiteId()));
      tenant.setName(o.getName());
      tenant.setFullName(o.getDisplayName());
      tenant.setEnabled(o.getIsEnabled());
      // Region comes from this application's environment, not from the record.
      tenant.setRegion(env.getRegion());
      return tenant;
   }


   // ------------------------Pose as tenant admin------------------------

   @Override
   public TenantUser getPoseAsUser(VCDSessionAware session, String tenantContext, AuthContext auth) {
      // Both orgs are read with the caller's context before the permission check, so a failed read
      // ends the call before any check.
      VCDOrg currentOrg = vCloudClient.getOrgById(auth, session.getOrgId());
      VCDOrg targetOrg = vCloudClient.getOrgById(auth, auth.orgId);

      // Check permission
      Optional<TenantInfo> repoTenant = tenantInfoRepository.findOneByIdAndDeletedFalse(auth.orgId);
      return repoTenant.map(t -> {
         // The solution org may always be posed as; any other tenant is allowed unless its pose-as
         // setting is DISALLOW.
         if (t.getId().equals(vCloudAdminClient.getSolutionOrgId())
               || t.getPoseAsPermission() != TenantSetting.PoseAsPermission.DISALLOW) {
            return convert(session, currentOrg, targetOrg);
         }
         throw new ForbiddenException("ERROR_POSE_AS_FORBIDDEN", auth.orgId);
      }).orElseThrow(
            () -> new NotFoundException("ERROR_NO_SUCH_TENANT", auth.orgId, auth.orgName)
      );
   }

   private TenantUser convert(VCDSessionAware session, VCDOrg currentOrg, VCDOrg targetOrg) {
      // Rights come from the roles in the org the user really belongs to, so only a provider admin
      // in that org passes the check below.
      TenantUser user = preConvert(session, currentOrg);
      // Get user rights based on user's roles and orgId
      List<String> rights = vCloudClient.getOrgRightsByRoleNames(VCloudParamHelper.extractUrnId(currentOrg.id), session.getRoles());
      // Setup user information based on user rights
      setUserRoleRelatedInfo(user, rights);
      // After RoleService maps the rights, any role other than PROVIDER_ADMIN is rejected, naming
      // the session's org name or else its org id.
      if (user.getRole() != TenantUser.Role.PROVIDER_ADMIN) {
         throw new ForbiddenException("ONLY_PROVIDER_ADMINISTRATOR_CAN_POSE_AS",
                                      session.getOrgName() != null ? session.getOrgName() : session.getOrgId());
      }
      // Update tenant
      if (targetOrg != null) {
         // The user then acts as tenant admin of the target org while localTenantId keeps the home
         // org; capabilities and subordinate roles stay as computed for the provider role.
         user.setTenant(convert(targetOrg));
         user.setLocalTenantId(session.getOrgId());
         user.setRole(TenantUser.Role.TENANT_ADMIN);
      }

      return user;
   }

   // Setup tenant user information and set current tenant
   private TenantUser preConvert(VCDSessionAware session, VCDOrg orgContainsUser) {
      // Name and full name get the "vcd..system_" prefix, giving posing users a distinct name.
      TenantUser user = new TenantUser("vcd..system_" + session.getUsername(), "", new HashSet<>());
      user.setId(session.getUserId());
      user.setFullName("vcd..system_" + session.getUsername());
      user.setRawRole(session.getRole());
      user.setActive(true);
      user.setSessionId(session.getSessionId());
      user.setSessionToken(session.getSessionToken());
      user.setSourceType(IdentitySource.VCLOUD_TOKEN);
      // With a null org the user keeps no tenant and no site.
      if (orgContainsUser != null) {
         user.setTenant(convert(orgContainsUser));
         user.setSite(new Site(VCloudParamHelper.extractUrnId(orgContainsUser.siteId), orgContainsUser.siteName));
      }

      return user;
   }

   // --------------------------Private--------------------------

   private String getTransferLink(VAppType vapp) {
      // Takes the first link of the first file and drops its last path segment; e.g.
      // "a/b/descriptor.ovf" becomes "a/b", the base that uploadOvfFile adds file names to.
      String target = vapp.getFiles().getFile().get(0).getLink().get(0).href;
      return target.substring(0, target.lastIndexOf('/'));
   }

   private String getTransferLink(MediaType media) {
      // Media uploads use this link directly as the target for the file body.
      return media.getFiles().getFile().get(0).getLink().get(0).href;
   }

   private void tick() {
      try {
         // Each poll waits one WAIT_INTERVAL; if the sleep is interrupted, the interrupt flag is
         // kept and polling stops with an error.
         Thread.sleep(WAIT_INTERVAL);
      } catch (InterruptedException e) {
         // Logged before the interrupt flag is set again and the error is raised.
         logger.warn("Failed to sleep for wait.", e);
         Thread.currentThread().interrupt();
         throw new OssException(e, HttpStatus.INTERNAL_SERVER_ERROR, "UPLOAD_OVF_ERROR");
      }
   }
}
