/*
 * Points the ECS REST client at the ECS S3 endpoint and adds the ECS namespace header to ACL
 * updates sent as headers. The endpoint is set before the parent's afterPropertiesSet runs, so the
 * parent's setup already sees it.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.S3RestClient;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.EcsNamespaceHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = S3RestClient.class)
public class EcsS3RestClient extends AbstractS3RestClient {

    @Autowired
    EcsNamespaceHandler ecsNamespaceHandler;

    @Override
    public void afterPropertiesSet() {
        setEndpoint(getEnv().getEcsS3Endpoint());
        super.afterPropertiesSet();
    }

    @Override
    public void setAclByHeader(String bucketName, String objectName, Map<String, String> headers,
            StorageUserCredential credential) {
        // The namespace is resolved from the bucket name and written into the caller's map, so
        // that map must be mutable.
        headers.put("x-emc-namespace", ecsNamespaceHandler.getNamespace(bucketName));
        super.setAclByHeader(bucketName, objectName, headers, credential);
    }
}
