package com.vmware.voss.client;

import com.vmware.voss.client.model.ClusterConfig;
import com.vmware.voss.client.model.K8sCluster;
import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.client.model.openapi.AccessControlGrant;
import com.vmware.voss.client.model.openapi.DefinedEntity;
import com.vmware.voss.client.model.openapi.DefinedEntityType;
import com.vmware.voss.client.model.openapi.DefinedInterface;
import com.vmware.voss.client.model.openapi.EntityState;
import com.vmware.voss.client.model.vcloud.AdminCatalogType;
import com.vmware.voss.client.model.vcloud.CatalogItemType;
import com.vmware.voss.client.model.vcloud.InstantiateOvfParamsType;
import com.vmware.voss.client.model.vcloud.MediaRequestType;
import com.vmware.voss.client.model.vcloud.MediaType;
import com.vmware.voss.client.model.vcloud.OrgRecord;
import com.vmware.voss.client.model.vcloud.QueryResult;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.UploadVAppTemplateParamsType;
import com.vmware.voss.client.model.vcloud.UserRecord;
import com.vmware.voss.client.model.vcloud.VAppRecord;
import com.vmware.voss.client.model.vcloud.VAppTemplateType;
import com.vmware.voss.client.model.vcloud.VAppType;
import com.vmware.voss.client.model.vcloud.VCDGroup;
import com.vmware.voss.client.model.vcloud.VCDOrg;
import com.vmware.voss.client.model.vcloud.VCDSiteAssociationMember;
import com.vmware.voss.client.model.vcloud.VCDUser;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RightRecord;
import com.vmware.voss.param.PageOptions;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Defines operations to be performed by an object that is capable of
 * communicating with VCloud APIs
 */
public interface VCloudClient {

   /**
    * Returns a {@link org.springframework.web.client.RestTemplate} that buffers
    * content in VCDClient. This allows multiple reads to the response InputStream
    */
   RestTemplate getBufferedRestTemplate();

   /**
    * Creates a session and returns it
    *
    * @param username username to be used to login
    * @param password of the given username
    */
   VCDSessionAware login(String username, String password);

   /**
    * Creates a session for the given user context and returns it
    *
    * @param userContext the security context resolved via access token
    */
   VCDSessionAware login(String userContext);

   /**
    * Creates a session given a token from the client and returns it
    */
   VCDSessionAware getSessionByToken(AuthContext ctx);

   /**
    * Get user info by user name
    *
    * @param ctx      Application wide context
    * @param userName
    */
   VCDUser getUserByName(AuthContext ctx, String userName);

   /**
    * Get users info
    * @param ctx application wide context
    * @param pageOptions paging and sorting options
    * @return Page result
    */
   Page<UserRecord> getUserList(AuthContext ctx, PageOptions pageOptions);

   /**
    * Get user information
    *
    * @param ctx    Application wide context
    * @param userId urn:vcloud:user:UUID
    */
   VCDUser getUserById(AuthContext ctx, String userId);

   /**
    * Check if the user belongs to this organization
    *
    * @param ctx       Application wide context
    * @param userId    urn:vcloud:user:UUID
    * @param orgId     urn:vcloud:org:UUID
    */
   boolean hasUserInTenant(AuthContext ctx, String userId, String orgId);

   /**
    * Get group information
    *
    * @param ctx     Application wide context
    * @param groupId urn:vcloud:group:UUID
    */
   VCDGroup getGroupById(AuthContext ctx, String groupId);

   /**
    * Get orgs info
    * @param pageOptions paging and sorting options
    * @return Page result
    */
   Page<OrgRecord> getOrgList(AuthContext ctx, PageOptions pageOptions);

   /**
    * Get organization entity information
    *
    * @param ctx   Application wide context
    * @param orgId urn:vcloud:org:UUID
    */
   VCDOrg getOrgById(AuthContext ctx, String orgId);

   /**
    * Get Task entity information
    */
   TaskType getTaskById(AuthContext ctx, String taskId);

   /**
    * Instantiate a catalog item during deployment
    */
   VAppType instantiateOvf(AuthContext ctx, String vdcId, String catalogItemId);

   /**
    * Instantiate a catalog item during deployment with options
    *
    * @param ctx      Application wide context
    * @param vdcId
    * @param paramsType
    */
   VAppType instantiateOvf(AuthContext ctx, String vdcId, InstantiateOvfParamsType paramsType);

   /**
    * Upload OVF file.
    * @param ctx    App wide context
    * @param itemId Catalog item id
    * @param itemName Catalog item name (no spaces)
    * @param uploadFile Upload file content
    */
   void uploadOvfFile(AuthContext ctx, String itemId, String itemName, InputStream uploadFile);

   /**
    * Upload VM/Media ISO file.
    * @param ctx App wide context
    * @param fileId Catalog item id
    * @param uploadFile Upload file content
    */
   void uploadMediaFile(AuthContext ctx, String fileId, InputStream uploadFile);

   /**
    * Get vApp by urn id
    */
   VAppType getVAppById(AuthContext ctx, String vAppId);

   /**
    * Get vApp by name
    *
    * @param ctx           App wide context
    * @param vAppName      vApp name
    */
   VAppRecord getVAppByName(AuthContext ctx, String vAppName);

   /**
    * Delete vapp by urn id
    * @param ctx App wide context
    * @param vAppId vApp id
    */
   TaskType deleteVapp(AuthContext ctx, String vAppId);

   /**
    * Enable vApp download customization
    * @param ctx App wide context
    * @param vAppId vApp id
    */
   TaskType enableDownload(AuthContext ctx, String vAppId);

   /**
    * Create a catalog under a org
    *
    * @param ctx            Application wide context
    * @param orgId          Target org id
    * @param adminCatalogType A spec of the new AdminCatalog
    */
   AdminCatalogType createCatalog(AuthContext ctx, String orgId, AdminCatalogType adminCatalogType);

   /**
    * Create catalog items by getting system temp file
    *
    * @param ctx            Application wide context
    * @param catalogId      Target catalog id
    * @param mediaRequestType A spec of the new MediaType
    */
   CatalogItemType createCatalogItemByUpload(AuthContext ctx, String catalogId, MediaRequestType mediaRequestType);

   /**
    * Create vApp Template catalog items by getting system temp file
    *
    * @param ctx                App wide context
    * @param catalogId          Target catalog id
    * @param originType         Virtual appliance template params type
    */
   CatalogItemType createCatalogItemByUpload(AuthContext ctx, String catalogId,
                                             UploadVAppTemplateParamsType originType);

   /**
    * Get catalogItem entity information
    *
    * @param ctx           Application wide context
    * @param catalogItemId urn:vcloud:objectType:UUID
    */
   CatalogItemType getCatalogItem(AuthContext ctx, String catalogItemId);

   /**
    * Query vApp template information
    *
    * @param ctx        Application wide context
    * @param templateId urn:vcloud:vapptemplate:UUID
    */
   VAppTemplateType getVAppTemplate(AuthContext ctx, String templateId);

   /**
    * Query media information
    *
    * @param ctx            Application wide context
    * @param templateId urn:vcloud:media:UUID
    */
   MediaType getMedia(AuthContext ctx, String templateId);

   /**
    * Query task information
    *
    * @param ctx    Application wide context
    * @param taskId urn:vcloud:task:UUID
    */
   TaskType getTask(AuthContext ctx, String taskId);

   /**
    * Create a task which is associated with the given user
    * @param ctx App wide context
    * @param taskType Task inputs
    */
   TaskType createTask(AuthContext ctx, String userId, TaskType taskType);

   /**
    * Update the given task object to backing task
    * @param ctx App wide context
    * @param taskType Task inputs
    */
   void updateTask(AuthContext ctx, TaskType taskType);

   /**
    * Set cancel flag to backing task
    * @param ctx App wide context
    * @param taskId Task id
    */
   void cancelTask(AuthContext ctx, String taskId);

   /**
    * Send a get request to a URL with the given headers
    */
   String get(AuthContext ctx, String url, MultiValueMap<String, String> headers,
              Map<String, List<String>> queryParamStringList);

   /**
    * Send a post request to a URL with the given headers and body
    */
   String post(AuthContext ctx, String url, MultiValueMap<String, String> headers,
               String body);

   /**
    * Send a put request to a URL with the given headers
    */
   String put(AuthContext ctx, String url, MultiValueMap<String, String> headers, String body);

   /**
    * Send a delete request to a URL with the given headers
    */
   String delete(AuthContext ctx, String url, MultiValueMap<String, String> headers);

   /**
    * Get organization Rights from the corresponding RoleName
    *
    * @param orgId
    * @param roleName
    * @return All the rights of particular role.
    */
   List<String> getOrgRightsByRoleName(String orgId, String roleName);

   /**
    * Get organization Rights from the corresponding RoleNames
    *
    * @param orgId
    * @param roleNames
    * @return All the rights of role list.
    */
   List<String> getOrgRightsByRoleNames(String orgId, List<String> roleNames);

   /**
    * Get all rights associated with a given org
    *
    * @param ctx
    * @param pageOptions
    */
   Page<RightRecord> getRights(AuthContext ctx, PageOptions pageOptions);

   /**
    * Get all associated orgs, one-to-many association between Cloud org
    * and SDDC org.
    */
   List<String> getAssociatedOrgIds(AuthContext ctx);

   /**
    * Fetches all the associated (SDDC) Orgs for the given Cloud Org.
    * A one-to-many association exists between Cloud and SDDC Org.
    *
    * @param ctx the current AuthContext
    * @return list of associated orgs
    */
   List<AssociatedOrg> getAssociatedOrgs(AuthContext ctx);

   /**
    * Gets the associated (SDDC) sites for this Cloud site.
    *
    * @param ctx the current AuthContext
    * @return list of all associated sites
    */
   List<VCDSiteAssociationMember> getAssociatedSites(AuthContext ctx);

   /**
    * Gets the defined entities that represent Kubernetes clusters.
    *
    * @param ctx
    */
   List<K8sCluster> listClusters(AuthContext ctx);

   /**
    * Gets the kubeconfig of the given cluster
    */
   ClusterConfig getClusterConfig(AuthContext ctx, String clusterId);

   /**
    *
    * Get DefinedInterface by id.
    *
    * @param ctx  Application wide context
    * @param interfaceId  interface id
    */
   DefinedInterface getDefinedInterface(AuthContext ctx, String interfaceId);

   /**
    *
    * Create a new DefinedInterface.
    *
    * @param ctx  Application wide context
    * @param interfaceDefn  interface definition
    */
   DefinedInterface createDefinedInterface(AuthContext ctx, DefinedInterface interfaceDefn);

   /**
    *
    * Get DefinedEntityType by id.
    *
    * @param ctx  Application wide context
    * @param entityTypeId  entity type id of DefinedEntityType
    */
   DefinedEntityType getDefinedEntityType(AuthContext ctx, String entityTypeId);

   /**
    *
    * Delete a DefinedEntityType by id.
    *
    * @param ctx  Application wide context
    * @param entityTypeId  entity type id of DefinedEntityType
    */
   void deleteDefinedEntityType(AuthContext ctx, String entityTypeId);

   /**
    *
    * Create a new DefinedEntityType.
    *
    * @param ctx  Application wide context
    * @param entityType  entity type definition
    */
   DefinedEntityType createDefinedEntityType(AuthContext ctx, DefinedEntityType entityType);

   /**
    * Get all DefinedEntityType entities within the scope of a vendor/namespace.
    *
    * @param ctx
    * @param pageOptions
    * @param resultClass - specific QueryResult class, required due to Java type erasure
    */
   <R, T extends QueryResult<R>> Page<R> getDefinedEntityTypes(AuthContext ctx,
                                                               PageOptions pageOptions, Class<T> resultClass);

   /**
    * Get all DefinedEntity entities within the scope of EntityTypeId.
    *
    * @param ctx
    * @param vendor
    * @param nss
    * @param version
    * @param resultClass - specific QueryResult class, required due to Java type erasure
    */
   <R, T extends QueryResult<R>> Page<R> getDefinedEntitiesByType(AuthContext ctx,
                                                                  String vendor, String nss,
                                                                  String version, PageOptions pageOptions,
                                                                  Class<T> resultClass);

   /**
    * Create a new DefinedEntity.
    *
    * @param <T>
    * @param ctx
    * @param entityTypeId
    * @param entity
    * @param resultClass
    */
   <T extends DefinedEntity> void createDefinedEntity(AuthContext ctx, String entityTypeId,
                                                      T entity, Class<T> resultClass);

   /**
    * Get a DefinedEntity by id from vcloud service.
    *
    * @param ctx
    * @param entityId
    */
   <T extends EntityState> T resolveDefinedEntity(AuthContext ctx, String entityId, Class<T> resultClass);

   /**
    * Updates a DefinedEntity.
    *
    * @param ctx
    * @param entityId
    * @param entity
    * @param resultClass
    */
   <T extends DefinedEntity> T updateDefinedEntity(AuthContext ctx, String entityId,
                                                   T entity, Class<T> resultClass);

   /**
    * Deletes a DefinedEntity instance.
    *
    * @param ctx
    * @param entityId
    */
   void deleteDefinedEntity(AuthContext ctx, String entityId);

   /**
    * Creates an access control grant for an entity type.
    *
    * @param ctx
    * @param entityTypeId Target entity type to create the access grant
    * @param acg          Access control grant entities, specifying members and their access level
    * @return Created access control grant entity
    */
   AccessControlGrant createEntityTypeAccessControlGrant(
      AuthContext ctx,
      String entityTypeId,
      AccessControlGrant acg
   );

   /**
    * Removes the access control grant from the entity type
    *
    * @param ctx
    * @param entityTypeId Target entity type id to remove the access grant from
    * @param acgId The access control grant id
    */
   void removeEntityTypeAccessControlGrant(AuthContext ctx, String entityTypeId, String acgId);

   /**
    * Get all the access control grants associated to this defined entity type
    *
    * @param ctx
    * @param entityTypeId The entity type id
    * @param pageOptions The pagination options
    * @return List of access control grants
    */
   Page<AccessControlGrant> queryEntityTypeAccessControlGrants(
      AuthContext ctx,
      String entityTypeId,
      PageOptions pageOptions
   );

   /**
    * Creates an access control grant for an entity.
    *
    * @param ctx
    * @param entityId Target entity to create the access grant
    * @param acg      Access control grant entities, specifying members and their access level
    * @return Created access control grant entity
    */
   AccessControlGrant createEntityAccessControlGrant(
      AuthContext ctx,
      String entityId,
      AccessControlGrant acg
   );

   /**
    * Removes the access control grant from the entity
    *
    * @param ctx
    * @param entityId Target entity id to remove the access grant from
    * @param acgId The access control grant id
    */
   void removeEntityAccessControlGrant(AuthContext ctx, String entityId, String acgId);

   /**
    * Get all the access control grants associated to this defined entity
    *
    * @param ctx
    * @param entityId The entity id
    * @param pageOptions The pagination options
    * @return List of access control grants
    */
   Page<AccessControlGrant> queryEntityAccessControlGrants(
      AuthContext ctx,
      String entityId,
      PageOptions pageOptions
   );

   /**
    * Default task poller
    * @param ctx
    * @param task
    * @param stationSleepInterval
    */
   TaskType pollTask(AuthContext ctx, TaskType task, int stationSleepInterval);

   /**
    * Returns the current vcd api version
    */
   String getCurrentVcdApiVersion();
}
