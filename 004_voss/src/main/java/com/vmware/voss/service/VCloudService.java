/*
 * Declares the service's VCD operations on top of EndpointService. These cover logging in and
 * resolving users, listing tenants, managing vApps, OVA, OVF and media uploads, catalogs and
 * catalog items, tasks, and the orgs, sites and aliases associated across sites. Most calls take
 * an AuthContext. The two logins, createTask, getTaskById(String), updateTask, cancelTask and both
 * org-alias lookups take none.
 */
package com.vmware.voss.service;

import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.client.model.vcloud.AdminCatalogType;
import com.vmware.voss.client.model.vcloud.CatalogItemType;
import com.vmware.voss.client.model.vcloud.InstantiateOvfParamsType;
import com.vmware.voss.client.model.vcloud.MediaRequestType;
import com.vmware.voss.client.model.vcloud.MediaType;
import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.client.model.vcloud.OrgRecord;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.UploadVAppTemplateParamsType;
import com.vmware.voss.client.model.vcloud.VAppRecord;
import com.vmware.voss.client.model.vcloud.VAppTemplateType;
import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Site;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.PageOptions;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface VCloudService extends EndpointService {

   /**
    * One login form names the endpoint explicitly; the other takes only the tenant.
    */
   TenantUser login(String endpoint, String tenant);

   TenantUser login(String tenant);

   TenantUser getUserByToken(AuthContext authContext);

   TenantUser getUserByName(AuthContext authContext, String name);

   TenantUser getUserById(AuthContext authContext, String tenant, String id);

   boolean tenantHasUser(AuthContext authContext, String tenant, String user);

   Page<Tenant> listTenants(AuthContext authContext, PageOptions pageOptions);

   Tenant getTenantById(AuthContext authContext, String tenantId);

   VAppType getVApp(AuthContext authContext, String vAppName);

   VAppRecord getVAppRecordByName(AuthContext authContext, String vAppName);

   TaskType deleteVApp(AuthContext authContext, String vAppName);

   TaskType enableDownload(AuthContext authContext, String vAppName);

   /**
    * instantiateOvf can be called with a catalog item name or with a full
    * InstantiateOvfParamsType; both return a VAppType.
    */
   VAppType instantiateOvf(AuthContext authContext, String catalogName, String itemName);

   VAppType instantiateOvf(AuthContext authContext, String catalogName, InstantiateOvfParamsType instantiateOvfParams);

   /**
    * The three uploads take an OVA ContentResource with a Task, a media ContentResource, or an OVF
    * ContentResource together with a separate list of VMDK ContentResources.
    */
   void uploadOva(AuthContext authContext, VAppType vApp, ContentResource contentResource, Task task);

   void uploadMedia(AuthContext authContext, MediaType mediaObject, ContentResource contentResource);

   void uploadOvfAndVmdks(AuthContext authContext, VAppType vApp, ContentResource contentResource, List<ContentResource> vmdkContentResources);

   TaskType getTaskById(AuthContext authContext, String taskId);

   AdminCatalogType createCatalog(AuthContext authContext, AdminCatalogType catalogType);

   /**
    * The return type follows the request: template upload params give a VAppTemplateType and a
    * media request gives a MediaType. createCatalogItemByUpload takes the same pair of inputs but
    * returns a CatalogItemType for both.
    */
   VAppTemplateType instantiateCatalogUpload(AuthContext authContext, String catalogId, UploadVAppTemplateParamsType uploadVAppTemplateParamsType);

   MediaType instantiateCatalogUpload(AuthContext authContext, String catalogId, MediaRequestType mediaRequestType);

   CatalogItemType createCatalogItemByUpload(AuthContext authContext, String catalogId, MediaRequestType mediaRequestType);

   CatalogItemType createCatalogItemByUpload(AuthContext authContext, String catalogId, UploadVAppTemplateParamsType uploadVAppTemplateParamsType);

   CatalogItemType getCatalogItem(AuthContext authContext, String catalogItemName);

   VAppTemplateType getVAppTemplate(AuthContext authContext, String vAppTemplateName);

   MediaType getMedia(AuthContext authContext, String mediaName);

   /**
    * These task calls take no AuthContext, unlike getTaskById(AuthContext, String) above.
    */
   TaskType createTask(TaskType task, String title);

   TaskType getTaskById(String taskId);

   void updateTask(TaskType task);

   void cancelTask(String taskId);

   List<AssociatedOrg> getAssociatedOrgs(AuthContext authContext);

   List<OrgRecord> listOrgRecordFromRemoteSites(AuthContext authContext, String orgAliasName);

   Set<String> getAliasesFromRemoteOrgs(AuthContext authContext, String orgName, String role);

   List<Site> getAssociatedSites(AuthContext authContext);

   /**
    * Both alias lookups take an alias name and a metadata key; this one returns a MetadataValue,
    * the next returns an Optional of String.
    */
   MetadataValue getOrgAliasInfoMeta(String orgAliasName, String metaKey);

   Optional<String> getOrgAliasInfo(String orgAliasName, String metaKey);

   /**
    * Takes a VCDSessionAware and a target org id alongside the AuthContext, and returns a
    * TenantUser.
    */
   TenantUser getPoseAsUser(VCDSessionAware vcdSessionAware, String orgId, AuthContext authContext);
}
