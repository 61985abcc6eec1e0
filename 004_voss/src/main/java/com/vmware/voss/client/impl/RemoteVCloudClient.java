/*
 * Calls non-admin Cloud Director endpoints on a remote site. The constructor sets the endpoint,
 * the environment and two REST templates exactly as the admin client does.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.model.vcloud.UserRecord;
import com.vmware.voss.constant.TrustFlag;
import com.vmware.voss.factory.RestTemplateFactory;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;

/**
 * Provide VMware Cloud Director open APIs for remote sites
 * @see RemoteVCloudAdminClient
 */
public class RemoteVCloudClient extends VCloudClientBase {

   public RemoteVCloudClient(String endpoint, RestTemplateFactory restTemplateFactory, AppEnv env) {
      setEndpoint(endpoint);
      this.env = env;
      bufferedRestTemplate = restTemplateFactory.newTemplate(true, getEndpoint(), TrustFlag.BYPASS);
      chunkedRestTemplate = restTemplateFactory.newTemplate(false, getEndpoint(), TrustFlag.BYPASS);
   }

   @Override
   public Page<UserRecord> getUserList(AuthContext auth, PageOptions options) {
      // Delegates unchanged to the base implementation, passing through the caller's auth context
      // and paging options.
      return super.getUserList(auth, options);
   }
}
