package com.vmware.voss.util;

import com.amazonaws.client.builder.AwsClientBuilder;

/**
 * Builds AWS service endpoint URLs for a region.
 */
public class AmazonEndpointUtil {

    private static final String REGIONAL_URL_FORMAT = "https://%s.%s.amazonaws.com";

    private AmazonEndpointUtil() {
    }

    /**
     * AWS services reached through this class. IAM, Organizations and the console sign-in
     * (federation) are global services with a single endpoint; the others have one endpoint per
     * region.
     */
    public enum ServiceName {
        S3("s3", null),
        IAM("iam", "https://iam.amazonaws.com"),
        KMS("kms", null),
        ORGANIZATIONS("organizations", "https://organizations.us-east-1.amazonaws.com"),
        STS("sts", null),
        SIGNIN("signin", "https://signin.aws.amazon.com/federation");

        private final String endpointPrefix;
        private final String globalUrl;

        ServiceName(String endpointPrefix, String globalUrl) {
            this.endpointPrefix = endpointPrefix;
            this.globalUrl = globalUrl;
        }
    }

    /**
     * For example S3 in us-west-2 gives "https://s3.us-west-2.amazonaws.com", and IAM gives
     * "https://iam.amazonaws.com" whatever the region.
     */
    public static String formAmazonUrl(ServiceName serviceName, String region) {
        if (serviceName.globalUrl != null) {
            return serviceName.globalUrl;
        }
        return String.format(REGIONAL_URL_FORMAT, serviceName.endpointPrefix, region);
    }

    /**
     * Points a client builder at the endpoint, signed for the region. The AWS endpoint of the
     * region (the default of AppEnv.getAmazonEndpoint) leaves the SDK to choose it as before.
     */
    public static <B extends AwsClientBuilder<B, ?>> B at(B builder, ServiceName serviceName, String endpoint,
            String region) {
        return endpoint.equals(formAmazonUrl(serviceName, region)) ? builder.withRegion(region)
                : builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
    }
}
