/*
 * Shared base for the S3 resource controllers, supplying the injected AppEnv, BucketService and
 * StorageObjectService along with helpers that subclasses call. The helpers cover response-type
 * detection through S3RequestUtils, JSON or XML request-body parsing, path-style and
 * virtual-hosted href building, the owner identity of the current caller, and a bucket-feature
 * lookup that flags a request as remote when the bucket is not found locally.
 */
package com.vmware.voss.resource.s3;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.resource.ResourceBase;
import com.vmware.voss.resource.s3.request.bucket.GetBucketRequest;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.StorageObjectService;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.EcsCommonUtil;
import com.vmware.voss.util.UriHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * Base class of S3 resources.
 */
public class S3ResourceBase extends ResourceBase {

    private static final Logger logger = LoggerFactory.getLogger(S3ResourceBase.class);

    @Autowired
    protected AppEnv appEnv;

    @Autowired
    protected BucketService bucketService;

    @Autowired
    protected StorageObjectService objectService;

    protected MediaType getResponseType(HttpServletRequest req) {
        return S3RequestUtils.getResponseType(req);
    }

    /**
     * Reads the whole body as UTF-8 and deserializes it according to the request content type:
     * JSON uses the factory's lower-camel-case mapper, and anything else is parsed as XML. A blank
     * body returns null. Any failure, including malformed content or an unreadable stream, is
     * rethrown as BadRequestException with ERROR_INVALID_REQUEST_BODY.
     */
    protected <T> T extractRequestBody(HttpServletRequest request, Class<T> clazz) {
        try {
            ServletInputStream inputStream = request.getInputStream();
            if (request.getContentLength() == 0 && inputStream == null) return null;
            String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            if (StringUtils.isBlank(content)) return null;
            MediaType contentType = S3RequestUtils.getRequestType(request);
            logger.debug("The HttpServletRequest content type is {}, ready to convert into Class {}.",
                    contentType, clazz);
            if (contentType == MediaType.APPLICATION_JSON) {
                ObjectMapper objectMapper = ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategies.LOWER_CAMEL_CASE);
                return objectMapper.readValue(content, clazz);
            } else {
                // A new XmlMapper is created on each call with FAIL_ON_UNKNOWN_PROPERTIES turned
                // off, so unexpected XML elements are ignored rather than rejected.
                XmlMapper xmlMapper = new XmlMapper();
                xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                return xmlMapper.readValue(content, clazz);
            }
        } catch (Exception ex) {
            throw new BadRequestException(ex, ErrorCategory.INVALID_REQUEST, "ERROR_INVALID_REQUEST_BODY");
        }
    }

    protected boolean produceJsonResponse(HttpServletRequest request) {
        return getResponseType(request) == MediaType.APPLICATION_JSON;
    }

    /**
     * Gives each bucket two hrefs built from the endpoint URL: a path-style one that honors the
     * configured path-style prefix, and a virtual-hosted-style alternative.
     */
    protected void setBucketHref(HttpServletRequest request, List<BucketEx> buckets) {
        String baseHref = appEnv.getEndpointUrl();
        buckets.forEach(bucket -> bucket.setS3Href(
                UriHelper.buildPathStyleUri(baseHref, appEnv.withPathStylePrefix(), bucket.getName())));
        buckets.forEach(bucket -> bucket.setS3AltHref(
                UriHelper.buildVirtualHostedStyleUri(baseHref, bucket.getName())));
    }

    protected void setObjectHref(HttpServletRequest request, ObjectBriefEx object, String versionId) {
        String href = UriHelper.buildPathStyleUri(appEnv.getEndpointUrl(), appEnv.withPathStylePrefix(),
                                        object.getBucketName(), object.getKey());
        // versionId is appended as a raw query parameter only when it is non-blank; the
        // virtual-hosted href below is also left untouched when it is itself blank.
        href = Strings.isBlank(versionId) ? href : UriHelper.buildUrlWithRawQuery(href, null, "versionId", versionId);
        object.setS3Href(href);

        String altHref = UriHelper.buildVirtualHostedStyleUri(appEnv.getEndpointUrl(), object.getBucketName(), object.getKey());
        altHref = Strings.isBlank(versionId) || Strings.isBlank(altHref) ?
                altHref : UriHelper.buildUrlWithRawQuery(altHref, null, "versionId", versionId);
        object.setS3AltHref(altHref);
    }

    /**
     * Under IAM user mapping, which means the AMAZON platform or ECS with the IAM user strategy, a
     * non-anonymous caller is represented by its tenant's id and name. Otherwise, and for
     * anonymous callers, the user's own id and name are used.
     */
    protected Owner getOwner() {
        TenantUser currentUser = getCurrentUser();
        return isIamUserMapping() ? getOwnerForAWS(currentUser) :
                S3EntityConverter.toOwner(currentUser.getId(), currentUser.getName());
    }

    private boolean isIamUserMapping() {
        return ContextHolder.getPlatformType() == PlatformType.AMAZON ||
                ContextHolder.getPlatformType() == PlatformType.ECS && EcsCommonUtil.isIamUserStrategy();
    }

    private Owner getOwnerForAWS(TenantUser currentUser) {
        return TenantUser.Role.ANONYMOUS == currentUser.getRole() ?
                S3EntityConverter.toOwner(currentUser.getId(), currentUser.getName()) :
                S3EntityConverter.toOwner(currentUser.getTenant().getId(), currentUser.getTenant().getName());
    }

    /**
     * When the bucket is not found on a first attempt, this returns null and leaves the request
     * marked remote, which is how a caller can tell a local miss apart from a found bucket. A
     * second miss on a request that is already marked remote throws NoSuchResourceException.
     */
    protected BucketFeatures getBucketFeatures(GetBucketRequest request) {
        BucketFeatures features = null;
        try {
            // try to look up the bucket in the current platform first
            features = bucketService.headBucket(request.getBucketName());
        } catch (NoSuchResourceException e) {
            // if not found and it is already a remote request, propagate the error
            if (request.isRemoteSite()) throw e;
            // otherwise mark the request as remote and return no features
            request.setRemoteSite(true);
        }
        return features;
    }
}
