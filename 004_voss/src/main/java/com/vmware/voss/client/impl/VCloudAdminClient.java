package com.vmware.voss.client.impl;

import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.VCloudParamHelper;
import com.vmware.voss.client.model.Role;
import com.vmware.voss.client.model.VCDSessionAware;
import com.vmware.voss.client.model.openapi.DefinedEntityQueryResult;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.Metadata;
import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.client.model.vcloud.ReferenceType;
import com.vmware.voss.client.model.vcloud.TaskType;
import com.vmware.voss.client.model.vcloud.VCDAdminOrg;
import com.vmware.voss.client.model.vcloud.VCDGroup;
import com.vmware.voss.client.model.vcloud.VCDSite;
import com.vmware.voss.client.model.vcloud.VCDUser;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.model.AuthContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Provide VMware Cloud Director open APIs with root-admin privileges
 */
@Component
public class VCloudAdminClient extends VCloudClientBase {

   private static final Logger logger = LoggerFactory.getLogger(VCloudAdminClient.class);
   static final String API_ALIAS_SYSTEM_META_FORMAT = "/api/admin/org/%s/metadata/SYSTEM/ose-storage-id";
   private static final String API_RESETTING_ACCOUNT_FORMAT = "/api/admin/org/%s/metadata/SYSTEM/ose-storage-resetting-account";
   private static final String VCD_VERSION_CONTAINING_SOLUTION_ORG = "37.0";
   private static final String ID = "id";

   @Autowired
   private VCloudClient vCloudClient;

   /**
    * @return VCD API version
    */
   @Cacheable(cacheNames = "vcloudApiVersionCache")
   public String getVCDAPIVersion(){
      return getCurrentVcdApiVersion();
   }

   /**
    * @return VCD site
    */
   @Cacheable(cacheNames = "vcloudSiteCache")
   public VCDSite getSite() {
      return exchange(buildUri("/api/site", false), HttpMethod.GET, newEntity(getRootHttpHeaders(), null),
            VCDSite.class).getBody();
   }

   /**
    * @return true if joined in CEIP
    */
   @Cacheable(cacheNames = "vcloudCEIPCache")
   public boolean acceptCEIP() {
      return getRootSession().isAcceptCEIP();
   }

   /**
    * Get User rights by User Id
    * @param adminSession Admin Session
    * @param userId could be short or full
    * @return names of the rights granted to the user's role
    */
   @Cacheable(cacheNames = "vcloudUserRightsByUidCache", key = "#userId")
   public List<String> getUserRightsByUserId(AuthContext adminSession, String userId) {
      VCDUser vcdUser = vCloudClient.getUserById(adminSession, userId);

      ReferenceType role = getUserRole(adminSession, vcdUser);
      String roleId = role == null ? null : role.id;
      return getRightsByRoleId(adminSession, roleId);
   }

   /**
    * Get User rights by Role Id
    * @param adminSession Admin Session
    * @param roleId could be short or full URN Id
    * @return names of the rights granted to the role
    */
   @Cacheable(cacheNames = "vcloudUserRightsByRidCache", key = "#roleId")
   public List<String> getUserRightsByRoleId(AuthContext adminSession, String roleId) {
      return getRightsByRoleId(adminSession, roleId);
   }

   @Cacheable(cacheNames = "vcloudUserRoleCache", key = "#vcdUser.id")
   public ReferenceType getUserRole(AuthContext adminSession, VCDUser vcdUser) {
      return vcdUser.isGroupRole
            ? getRoleFromGroup(adminSession, vcdUser.getGroups())
            : vcdUser.role;
   }

   /**
    * Get multisite metadata
    * @param tenantId Tenant Id, could be short or full
    * @return System metadata 'ose-storage-id'
    */
   @Cacheable(cacheNames = "vcloudMultisiteMetadataCache", key = "#tenantId", sync = true)
   public MetadataValue getAliasMetadata(String tenantId) {
      return super.getAliasMetadata(tenantId, false);
   }

   /**
    * @param tenantId Tenant Id, could be short or full
    * @return task deleting system metadata 'ose-storage-id'
    */
   public TaskType deleteAliasMetadata(String tenantId) {
      return deleteMetadata(String.format(API_ALIAS_SYSTEM_META_FORMAT, tenantId));
   }

   /**
    * @param tenantId Tenant Id, could be short or full
    * @param alias Tenant alias
    * @return task posting system metadata 'ose-storage-id'
    */
   public TaskType postAliasMetadata(String platform, String tenantId, String alias, boolean isTransitingAlias) {
      String metadataFormat = isTransitingAlias ? "#%s/%s" : "%s/%s";
      Metadata metadata = new Metadata(new MetadataValue("ose-storage-id", String.format(metadataFormat, platform, alias)));
      return postMetadata(metadata, tenantId);
   }

   /**
    * Post alias-resetting metadata.
    * @param tenantId tenant ID, could be full or short
    * @param alias alias being reset
    */
   public TaskType postResettingMetadata(String platform, String tenantId, String alias) {
      Metadata metadata = new Metadata(new MetadataValue("ose-storage-resetting-account", String.format("%s/%s", platform, alias)));
      return postMetadata(metadata, tenantId);
   }

   public TaskType deleteResettingMetadata(String tenantId) {
      return deleteMetadata(String.format(API_RESETTING_ACCOUNT_FORMAT, tenantId));
   }

   private TaskType postMetadata(Metadata metadata, String tenantId) {
      HttpHeaders headers = getRootHttpHeaders();
      headers.add("Content-Type", "application/vnd.vmware.vcloud.metadata+xml;charset=UTF-8;version=" + getCurrentVcdApiVersion());
      return exchange(buildUri(String.format("/api/admin/org/%s/metadata", tenantId), false),
            HttpMethod.POST, newEntity(headers, metadata), TaskType.class).getBody();
   }

   private TaskType deleteMetadata(String uri) {
      return exchange(buildUri(uri, false), HttpMethod.DELETE, newEntity(getRootHttpHeaders(), null), TaskType.class).getBody();
   }

   public AuthContext getAdminSession() {
      return new AuthContext(getRootSession().getSessionToken());
   }

   /**
    * Get admin session
    * @return admin auth session
    */
   @Cacheable(cacheNames = "adminSessionCache", sync = true)
   public AuthContext getCachedAdminSession() {
      return new AuthContext(getRootSession().getSessionToken());
   }

   /**
    * Get session with specified org Id.
    * @param orgId org Id
    * @return new proxy session
    */
   public AuthContext getAdminSessionForOrg(String orgId) {
      VCDSessionAware rootSession= getRootSession();
      VCDAdminOrg org = getOrgById(rootSession.getAuthContext(), orgId);
      return new AuthContext(rootSession.getSessionId(), rootSession.getSessionToken(), org.name, orgId);
   }

   public List<String> getRightsByRoleId(AuthContext adminSession, String roleId) {
      Role role = exchange(buildUri("/api/admin/role/" + VCloudParamHelper.extractUrnId(roleId), false), HttpMethod.GET,
            newEntity(newAuthAcceptXmlHeaders(adminSession), null), Role.class).getBody();
      return role != null && role.rightReferenceList != null ?
            role.rightReferenceList.stream().map(r -> r.name).collect(Collectors.toList()) :
            Collections.emptyList();
   }

   public VCDAdminOrg getOrgById(AuthContext auth, String id){
      return exchange(buildUri("/api/admin/org/" + IdHelper.getIdFromUrn(id), false), HttpMethod.GET,
            newEntity(newAuthAcceptXmlHeaders(auth), null), VCDAdminOrg.class).getBody();
   }

   private ReferenceType getRoleFromGroup(AuthContext session, List<String> groups){
      if (groups != null && !groups.isEmpty()) {
         VCDGroup group = vCloudClient.getGroupById(session, groups.get(0));
         return group.role;
      }
      return null;
   }

   @Cacheable(cacheNames = "vcloudSolutionOrgCache")
   public String getSolutionOrgId() {
      if (new ComparableVersion(getCurrentVcdApiVersion()).compareTo(new ComparableVersion(VCD_VERSION_CONTAINING_SOLUTION_ORG)) < 0) {
         return null;
      }

      try {
         DefinedEntityQueryResult res = exchange(
               buildUri(String.format("/cloudapi/1.0.0/entities/types/vmware/solutions_organization"), false), HttpMethod.GET,
               newEntity(newJwtTokenAcceptHeaders(getAdminSession()), null), DefinedEntityQueryResult.class).getBody();

         return res.getTotal() > 0 ?
               String.valueOf(((Map) res.getRecords().get(0).getEntity()).get(ID)).replace("urn:vcloud:org:", "") :
               null;
      } catch (RestClientException e) {
         logger.debug("Cannot get solution org for current user: {}", e.getMessage());
      }
      return null;
   }
}
