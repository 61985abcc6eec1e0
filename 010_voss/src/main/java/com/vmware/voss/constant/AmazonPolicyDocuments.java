/*
 * Builds the JSON text of three fixed Amazon IAM policies, each with the same version string and
 * exactly one Allow statement. One grants all iam and s3 actions on every resource, one grants all
 * iam actions on every resource, and one grants all s3 actions on every bucket ARN. Each public
 * getter hands its action and resource lists to a single private builder that serializes an
 * AmazonPolicy.
 */
package com.vmware.voss.constant;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.vmware.voss.client.impl.model.AmazonPolicy;
import com.vmware.voss.client.impl.model.AmazonPolicyStatement;
import com.vmware.voss.util.SerializationUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonPolicyDocuments {

    private static final Logger logger = LoggerFactory.getLogger(AmazonPolicyDocuments.class);

    private static final String VERSION = "2012-10-17";
    private static final String ALLOW_EFFECT = "Allow";
    private static final String S3_ALL = "s3:*";
    private static final String IAM_ALL = "iam:*";
    /**
     * Prefix of an S3 bucket ARN; appending a bucket name or the wildcard gives a resource ARN, as
     * ALL_BUCKETS does.
     */
    public static final String BUCKET_URN_PREFIX = "arn:aws:s3:::";
    private static final String ALL = "*";
    private static final String ALL_BUCKETS = BUCKET_URN_PREFIX + ALL;


    /**
     * Holds only static members, so it is never instantiated.
     */
    private AmazonPolicyDocuments() {
    }

    public static String getAssumeRolePolicyDocumentFormat() {
        return getPolicyWithAllowSingleStatement(Arrays.asList(IAM_ALL, S3_ALL), Collections.singletonList(ALL));
    }

    public static String getAdminPolicyDocumentFormat() {
        return getPolicyWithAllowSingleStatement(Collections.singletonList(IAM_ALL), Collections.singletonList(ALL));
    }

    public static String getUserPolicyDocumentFormat() {
        return getPolicyWithAllowSingleStatement(Collections.singletonList(S3_ALL),
                Collections.singletonList(ALL_BUCKETS));
    }

    /**
     * On a serialization failure the lists are joined with commas only for the log message, with
     * empty lists logged as empty text. The caller then receives null rather than an exception.
     */
    private static String getPolicyWithAllowSingleStatement(List<String> action, List<String> resource) {
        AmazonPolicy policy = new AmazonPolicy(VERSION);
        AmazonPolicyStatement statement = new AmazonPolicyStatement(ALLOW_EFFECT, action, resource);
        policy.setStatement(Collections.singletonList(statement));
        try {
            return SerializationUtils.toJson(policy);
        } catch (JsonProcessingException ex) {
            final String actionString = CollectionUtils.isEmpty(action) ? StringUtils.EMPTY : String.join(",", action);
            final String resourceString = CollectionUtils.isEmpty(resource) ? StringUtils.EMPTY : String.join(",", resource);
            logger.error("serialize error, the policy action is {}, and resource is {}.", actionString, resourceString);
            return null;
        }
    }

}
