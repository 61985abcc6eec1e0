/*
 * Sends S3 REST requests for an object's torrent, bucket logging, header-based ACLs and object
 * tagging through helpers inherited from RestClientBase. Each call builds a path from bucket and
 * object, a query map naming the subresource, the region from PlatformService and the body. It
 * passes these with the caller's access key to newAWSAuthTokenHeaders, then sends the same path
 * and body through exchange. Request bodies are serialized by fromObjectToXmlString using the
 * naming strategy set in afterPropertiesSet, so that callback must have run before any call that
 * carries a body. Logging configurations get their grantee types filled in on both read and write.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.regions.Regions;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.vmware.PlatformStorageRegion;
import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.client.S3RestClient;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketLoggingStatus;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.Payer;
import com.vmware.voss.model.s3.Tagging;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.util.UriHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public abstract class AbstractS3RestClient
       extends RestClientBase
       implements S3RestClient, InitializingBean {

    /**
     * Grantee type strings that fillGranteeType assigns, one for each way a grantee can be
     * identified.
     */
    public static final String GRANTEE_CANONICAL_USER =
                                                    "CanonicalUser";
    public static final String GRANTEE_AMAZON_CUSTOMER_BY_EMAIL =
                                                    "AmazonCustomerByEmail";
    public static final String GRANTEE_GROUP =
                                                    "Group";

    /**
     * Source of the region list; getRegion uses only its first entry.
     */
    @Autowired
    PlatformService platformService;

    /**
     * Spring calls this after injection, so the lower-camel-case strategy is in place before any
     * body is serialized.
     */
    @Override
    public void afterPropertiesSet() {
        propertyNamingStrategy = PropertyNamingStrategies.LOWER_CAMEL_CASE;
    }

    /**
     * Fetches a mapper for the current strategy on every call and stores it in the inherited
     * mapper field before writing. Serialization failures become a BadRequestException with
     * category INVALID_REQUEST.
     */
    private String fromObjectToXmlString(Object object) {
        try {
            mapper = ObjectMapperFactory.INSTANCE.getMapper(propertyNamingStrategy, true);
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, e.getMessage());
        }
    }

    @Override
    public ResponseEntity<Resource> getObjectTorrent(String bucketName,
                                                     String objectKey,
                                                     StorageUserCredential credential,
                                                     boolean isRequesterPays) {
        String uri = "/" + bucketName + "/" + objectKey;
        // Stays null unless the requester pays, so no extra headers are passed in the common case;
        // when it is set, the request-payer header is handed to header building.
        Map<String, String> customerHeaders = null;
        if (isRequesterPays) {
            customerHeaders = new HashMap<>();
            customerHeaders.put("x-amz-request-payer", Payer.getRequesterHeaderValue());
        }

        // The empty string is the request body for a GET. The query map {torrent: [""]} matches
        // the "torrent" parameter given to buildUri, so the headers and the URI describe the same
        // request.
        HttpHeaders header = newAWSAuthTokenHeaders(HttpMethod.GET, uri,
                                                    getUriParam("torrent"),
                                                    getRegion(),
                                                    "", credential.getAccessKey(),
                                                    customerHeaders);
        return exchange(buildUri(uri, false, "torrent", ""), HttpMethod.GET, newEntity(header, null), Resource.class);
    }

    @Override
    public BucketLoggingStatus getBucketLogging(String bucketName,
                                                StorageUserCredential credential) {
        String uri = "/" + bucketName;
        HttpHeaders header = newAWSAuthTokenHeaders(HttpMethod.GET, uri, getUriParam("logging"), getRegion(), "", credential.getAccessKey());
        BucketLoggingStatus conf = exchange(buildUri(uri, false, "logging", ""), HttpMethod.GET, newEntity(header, null),
                                            BucketLoggingStatus.class).getBody();
        // The response carries no grantee type, so the type is derived from which grantee field is
        // set before the result is returned.
        fillGranteeType(conf);
        return conf;
    }

    @Override
    public void setBucketLogging(String bucketName,
                                 BucketLoggingStatus conf,
                                 StorageUserCredential credential) {
        String uri = "/" + bucketName;
        // Types are filled in before serializing, so the written body includes them. The same
        // loggingBody string goes both to header building and to the entity, so both see identical
        // content.
        fillGranteeType(conf);
        String loggingBody = fromObjectToXmlString(conf);
        HttpHeaders header = newAWSAuthTokenHeaders(HttpMethod.PUT, uri, getUriParam("logging"), getRegion(), loggingBody, credential.getAccessKey());
        exchange(buildUri(uri, false, "logging", ""), HttpMethod.PUT, newEntity(header, loggingBody), Void.class);
    }

    @Override
    public void setAclByHeader(String bucketName,
                               String objectName,
                               Map<String, String> headers,
                               StorageUserCredential credential) {
        // A blank object name targets the bucket's ACL: bucket "b" with object " " gives "/b",
        // otherwise the path is "/b/key". The caller's headers carry the ACL and are passed into
        // header building, and no body is sent.
        String uri = "/" + bucketName + (StringUtils.isBlank(objectName) ? "" : "/" + objectName);
        HttpHeaders header = newAWSAuthTokenHeaders(HttpMethod.PUT, uri, getUriParam("acl"), getRegion(), "", credential.getAccessKey(), headers);
        exchange(buildUri(uri, false, "acl", ""), HttpMethod.PUT, newEntity(header, null), Void.class);
    }

    @Override
    public String setObjectTagging(String bucketName,
                                   String objectName,
                                   String versionId,
                                   Tagging tagging,
                                   StorageUserCredential credential) {
        // This path is encoded except for its slashes, and buildUri is called with true, while the
        // other methods pass false with an unencoded path.
        String uri = UriHelper.encodeExcludeSlash("/" + bucketName + (StringUtils.isBlank(objectName) ? "" : "/" + objectName));
        String reqBody = fromObjectToXmlString(tagging);
        // Flat name/value pairs: with version "v1" the query becomes tagging="" and
        // versionId="v1"; without a version only tagging is sent.
        String[] params = StringUtils.isBlank(versionId)
                ? new String[] {"tagging", ""}
                : new String[] {"tagging", "", "versionId", versionId};
        HttpHeaders header = newAWSAuthTokenHeaders(
                                        HttpMethod.PUT,
                                        uri,
                                        getUriParams(params),
                                        getRegion(), reqBody, credential.getAccessKey());
        ResponseEntity<Void> rsp = exchange(buildUri(uri, true, params), HttpMethod.PUT, newEntity(header, reqBody), Void.class);
        // Returns the version id header from the response, or null when the response does not have
        // it.
        return Optional.ofNullable(rsp.getHeaders().getFirst("x-amz-version-id")).orElse(null);
    }

    /**
     * A null configuration, a missing LoggingEnabled or an empty grant list leaves conf untouched.
     */
    private void fillGranteeType(BucketLoggingStatus conf) {
        if (conf == null ||
                conf.getLoggingEnabled() == null ||
                CollectionUtils.isEmpty(conf.getLoggingEnabled().getTargetGrants())) {
            return;
        }

        conf.getLoggingEnabled().getTargetGrants().forEach(grant -> {
            Grantee grantee = grant.getGrantee();
            // The checks run in order, so an id wins over a URI: a grantee with both becomes
            // CanonicalUser, and one with neither is treated as an email grantee.
            if (StringUtils.isNotBlank(grantee.getId())) {
                grantee.setType(GRANTEE_CANONICAL_USER);
            } else if (StringUtils.isNotBlank(grantee.getUri())) {
                grantee.setType(GRANTEE_GROUP);
            } else {
                grantee.setType(GRANTEE_AMAZON_CUSTOMER_BY_EMAIL);
            }
        });
    }

    /**
     * Builds a single subresource parameter with an empty value, e.g. "logging" gives {logging:
     * [""]}.
     */
    private Map<String, String[]> getUriParam(String paramName) {
        Map<String, String[]> parameterMap = new HashMap<>();
        parameterMap.put(paramName, new String[] { "" });
        return parameterMap;
    }

    /**
     * Reads the arguments as name/value pairs. A trailing unpaired name is dropped because the
     * loop stops before the last index, e.g. ("a","1","b") gives {a: ["1"]}. A null array gives an
     * empty map.
     */
    private Map<String, String[]> getUriParams(String... queryParams) {
        Map<String, String[]> parameterMap = new HashMap<>();
        if (queryParams != null)
        for (int k = 0; k < queryParams.length - 1; k = k + 2) {
            parameterMap.put(queryParams[k], new String[] { queryParams[k + 1] });
        }
        return parameterMap;
    }

    /**
     * Looked up on every request from the first platform region. A blank value or the platform's
     * DEFAULT name maps to the SDK's default region name; any other value is used as it is.
     */
    private String getRegion() {
        String region = platformService.getRegions().get(0);

        return (StringUtils.isBlank(region) ||
                PlatformStorageRegion.DEFAULT.getName().equals(region)) ?
                    Regions.DEFAULT_REGION.getName() :
                    region;
    }
}
