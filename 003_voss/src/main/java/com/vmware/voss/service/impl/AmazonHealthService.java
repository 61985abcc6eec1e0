package com.vmware.voss.service.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.GetLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.User;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.AWSOrganizationsClientBuilder;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.DescribeAccountRequest;
import com.amazonaws.services.organizations.model.ListAccountsRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.GetAccessKeyInfoRequest;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.Health;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.service.PlatformHealthService;
import com.vmware.voss.util.AmazonEndpointUtil;
import com.vmware.voss.util.AmazonUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AWS Health service implementation.
 */
@Component
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = PlatformHealthService.class)
public class AmazonHealthService implements PlatformHealthService {

   private static final Logger logger = LoggerFactory.getLogger(AmazonHealthService.class);

   private static final String ACCOUNT_FORMAT = "%s(%s)";

   @Autowired
   private AppEnv env;

   /**
    * Runs the major checks (IAM, S3, STS, Organizations) before the minor ones (KMS, console
    * login). A major failure reports ERROR, a minor failure reports WARNING, and only a full pass
    * reports NORMAL. Every path stamps the last-update time.
    */
   @Override
   public Health checkHealth(PlatformInfo platformInfo) {
      Health health = new Health();
      AWSStaticCredentialsProvider primaryCredentials = getPrimaryCredentials();

      String region = env.getRegion();

      try {
         // IAM runs first because the caller's user ARN supplies the account ID that the
         // Organizations lookup needs.
         User user = checkIAMService(primaryCredentials, region);
         String accountId = AmazonUtil.getAccountIdFromArn(user.getArn());
         // A check that throws stops the sequence, so later services are not tried and the status
         // names only the first failing one.
         checkS3Service(primaryCredentials, region);
         checkSTSService(primaryCredentials, region);
         Account account = checkOrganizationsService(primaryCredentials, region, accountId);
         // Stored as the account email followed by the account ID in parentheses, for example
         // "<email>(123456789012)". platformInfo is only updated when every major check passes.
         platformInfo.setAccountId(String.format(ACCOUNT_FORMAT, account.getEmail(), accountId));
      } catch (AmazonServiceException ex) {
         logMajorIssues(primaryCredentials, ex);
         health.setOverallStatus(Health.HealthStatus.ERROR, ex.getServiceName());
         health.setLastUpdate(new Date());
         return health;
      } catch (SdkClientException ex) {
         logMajorIssues(primaryCredentials, ex);
         health.setOverallStatus(Health.HealthStatus.ERROR, "Amazon SDK");
         health.setLastUpdate(new Date());
         return health;
      }
      // Service-side errors and client-side SDK failures from KMS or the console check both
      // report WARNING.
      try {
         checkKMSService(primaryCredentials, region);
         checkConsole(primaryCredentials, region);
      } catch (AmazonServiceException ex) {
         // Only the access key ID is logged, never the secret key, and only at debug level.
         if (logger.isDebugEnabled()) {
            logger.debug("Exception caught from AWS side with credential which access key is {} "
                  + "for minor services required by OSE.",
                  primaryCredentials.getCredentials().getAWSAccessKeyId(), ex);
         }
         health.setOverallStatus(Health.HealthStatus.WARNING, ex.getServiceName());
         health.setLastUpdate(new Date());
         return health;
      } catch (SdkClientException ex) {
         if (logger.isDebugEnabled()) {
            logger.debug("Exception caught from AWS side with credential which access key is {} "
                  + "for minor services required by OSE.",
                  primaryCredentials.getCredentials().getAWSAccessKeyId(), ex);
         }
         health.setOverallStatus(Health.HealthStatus.WARNING, "Amazon SDK");
         health.setLastUpdate(new Date());
         return health;
      }
      health.setOverallStatus(Health.HealthStatus.NORMAL);
      logger.debug("All required AWS services for OSE work fine.");
      health.setLastUpdate(new Date());
      return health;
   }

   /**
    * Exception caught from AWS side will show details in log.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param ex
    *           exception thrown.
    */
   private void logMajorIssues(AWSStaticCredentialsProvider primaryCredentials, Exception ex) {
      // The guard skips reading the credentials when debug logging is off.
      if (logger.isDebugEnabled()) {
         logger.debug("Exception caught from AWS side with credential which access key is {} "
            + "for major services required by OSE.",
            primaryCredentials.getCredentials().getAWSAccessKeyId(), ex);
      }
   }

   /**
    * Check the AWS Organizations service.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param region
    *           the AWS region
    * @param accountId
    *           the ID of the AWS account under test
    * @return The account.
    */
   private Account checkOrganizationsService(AWSStaticCredentialsProvider primaryCredentials,
      String region, String accountId) {
      AWSOrganizations orgClient = AmazonEndpointUtil.at(AWSOrganizationsClientBuilder.standard(), AmazonEndpointUtil.ServiceName.ORGANIZATIONS,
                  env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.ORGANIZATIONS), region)
            .withCredentials(primaryCredentials).build();
      try {
         // The result is discarded. The call only proves the credentials may list the organization's
         // accounts.
         orgClient.listAccounts(new ListAccountsRequest());

         // Fails if accountId is not visible to the organization, which surfaces as an ERROR through
         // the caller.
         return orgClient.describeAccount(new DescribeAccountRequest().withAccountId(accountId)).getAccount();
      } finally {
         orgClient.shutdown();
      }
   }

   /**
    * Check the AWS STS service.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param region
    *           the AWS region
    */
   private void checkSTSService(AWSStaticCredentialsProvider primaryCredentials, String region) {
      AWSSecurityTokenService stsClient = AmazonEndpointUtil.at(AWSSecurityTokenServiceClientBuilder.standard(), AmazonEndpointUtil.ServiceName.STS,
                  env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.STS), region)
            .withCredentials(primaryCredentials).build();
      // Looks up the caller's own access key, so it succeeds only if STS accepts these
      // credentials.
      try {
         stsClient.getAccessKeyInfo(new GetAccessKeyInfoRequest()
               .withAccessKeyId(primaryCredentials.getCredentials().getAWSAccessKeyId()));
      } finally {
         stsClient.shutdown();
      }
   }

   /**
    * Check the AWS IAM service.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param region
    *           the AWS region
    * @return The authenticated user.
    */
   private User checkIAMService(AWSStaticCredentialsProvider primaryCredentials, String region) {
      // getUser without a user name returns the user that owns the credentials. Its ARN is parsed
      // for the account ID.
      AmazonIdentityManagement iamClient = getIamClient(primaryCredentials, region);
      try {
         return iamClient.getUser().getUser();
      } finally {
         iamClient.shutdown();
      }
   }

   /**
    * Check the AWS S3 service.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param region
    *           the AWS region
    */
   private void checkS3Service(AWSStaticCredentialsProvider primaryCredentials, String region) {
      AmazonS3 s3Client = AmazonEndpointUtil.at(AmazonS3ClientBuilder.standard(), AmazonEndpointUtil.ServiceName.S3,
                  env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.S3), region)
            .withCredentials(primaryCredentials).build();
      // The bucket list is discarded; only the call's success matters.
      try {
         s3Client.listBuckets();
      } finally {
         s3Client.shutdown();
      }
   }

   /**
    * Check the AWS console login profile of the authenticated user.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param region
    *           the AWS region
    */
   private void checkConsole(AWSStaticCredentialsProvider primaryCredentials, String region) {
      AmazonIdentityManagement iamClient = getIamClient(primaryCredentials, region);
      try {
         // Asks IAM for the caller again, because the login profile request needs an explicit user
         // name.
         String username = iamClient.getUser().getUser().getUserName();
         try {
            iamClient.getLoginProfile(new GetLoginProfileRequest().withUserName(username));
         } catch (NoSuchEntityException e) {
            // Having no console login profile is tolerated. Any other IAM error propagates and yields
            // a WARNING.
            logger.debug("The user {} does not have login profile for AWS Console.", username);
         }
      } finally {
         iamClient.shutdown();
      }
   }

   /**
    * Check the AWS KMS service.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param region
    *           the AWS region
    */
   private void checkKMSService(AWSStaticCredentialsProvider primaryCredentials, String region) {
      AWSKMS kmsClient = AmazonEndpointUtil.at(AWSKMSClientBuilder.standard(), AmazonEndpointUtil.ServiceName.KMS,
                  env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.KMS), region)
            .withCredentials(primaryCredentials).build();
      // The key list is discarded; only permission to list keys is checked.
      try {
         kmsClient.listKeys();
      } finally {
         kmsClient.shutdown();
      }
   }

   /**
    * Build the AmazonIdentityManagement client.
    *
    * @param primaryCredentials
    *           credentials with the access key and the secret key
    * @param region
    *           the AWS region
    * @return AmazonIdentityManagement client.
    */
   private AmazonIdentityManagement getIamClient(AWSStaticCredentialsProvider primaryCredentials,
      String region) {
      // A new client is built on every call, using the shared static credentials and the
      // configured region.
      return AmazonEndpointUtil.at(AmazonIdentityManagementClientBuilder.standard(), AmazonEndpointUtil.ServiceName.IAM,
                  env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.IAM), region)
            .withCredentials(primaryCredentials).build();
   }

   /**
    * Setting up and gets credentials of the primary account.
    *
    * @return Credentials with AWS primary account access key and secret key.
    */
   private AWSStaticCredentialsProvider getPrimaryCredentials() {
      String primaryAccessKey = env.getAmazonPrimaryAccountAccessKey();
      String primarySecretKey = env.getAmazonPrimaryAccountSecretKey();
      // These credentials are used for every service client in this class, not only S3.
      AWSCredentials s3Credential = new BasicAWSCredentials(primaryAccessKey, primarySecretKey);
      return new AWSStaticCredentialsProvider(s3Credential);
   }
}
