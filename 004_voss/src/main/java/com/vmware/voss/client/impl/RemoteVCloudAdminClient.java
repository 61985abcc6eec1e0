/*
 * Calls Cloud Director admin endpoints on a remote site given by its endpoint string. The
 * constructor builds two REST templates for that endpoint, and the methods send requests through
 * the inherited exchange, paging and URI helpers. System-metadata queries always authenticate with
 * the root session, while org lookup uses the caller's auth context.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.model.vcloud.IdHelper;
import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.client.model.vcloud.OrgRecord;
import com.vmware.voss.client.model.vcloud.QueryOptions;
import com.vmware.voss.client.model.vcloud.QueryResultRecords;
import com.vmware.voss.client.model.vcloud.VCDAdminOrg;
import com.vmware.voss.constant.TrustFlag;
import com.vmware.voss.factory.RestTemplateFactory;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpMethod;

/**
 * Provide VMware Cloud Director open APIs for remote sites with admin privilege
 * @see RemoteVCloudClient
 */
public class RemoteVCloudAdminClient extends VCloudClientBase implements InitializingBean {

   public RemoteVCloudAdminClient(String endpoint, RestTemplateFactory restTemplateFactory, AppEnv env) {
      setEndpoint(endpoint);
      this.env = env;
      // The buffered template is built with true and the chunked one with false; both use the same
      // endpoint and trust flag.
      bufferedRestTemplate = restTemplateFactory.newTemplate(true, getEndpoint(), TrustFlag.BYPASS);
      chunkedRestTemplate = restTemplateFactory.newTemplate(false, getEndpoint(), TrustFlag.BYPASS);
   }

   public MetadataValue getAliasMetadata(String tenantId) {
      // Passes true to the base lookup, where the local admin client passes false.
      return super.getAliasMetadata(tenantId, true);
   }

   /**
    * Get tenants with system metadata '${metadataKey}'
    * @param metadataKey Meta key
    * @param options pagination options
    * @param tenantIds check only specified tenants when applicable
    * @return page of matching org records
    */
   public Page<OrgRecord> querySystemMetadata(String metadataKey, PageOptions options, List<String> tenantIds){
      // The last argument asks for system metadata under the given key, so key k gives
      // metadata@SYSTEM:k; the filter is null when no tenant IDs are given.
      QueryOptions queryOptions = new QueryOptions(getFilterByTenantIds(tenantIds), false, null, String.format("metadata@SYSTEM:%s", metadataKey));
      return getPage(options, (page, pageSize) ->
            queryPage(getRootSession().getAuthContext(), "/api/admin/orgs/query", page, pageSize, queryOptions, QueryResultRecords.class));
   }

   public VCDAdminOrg getOrgById(AuthContext auth, String id){
      return exchange(buildUri("/api/admin/org/" + IdHelper.getIdFromUrn(id), false), HttpMethod.GET,
            newEntity(newAuthAcceptXmlHeaders(auth), null), VCDAdminOrg.class).getBody();
   }

   private String getFilterByTenantIds(List<String> tenantIds) {
      if (CollectionUtils.isEmpty(tenantIds)) {
         return null;
      }
      // Joins one id clause per tenant with commas, so [a, b] becomes id==a,id==b.
      return tenantIds.stream().map(id -> "id==" + id).collect(Collectors.joining(","));
   }
}
