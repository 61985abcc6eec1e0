/*
 * Brings a cloud account to a ready state for a tenant alias, and holds the helpers that flow
 * uses. setAccountToReady runs its steps in a fixed order: attach the allowed SCP, get or create
 * the account's admin IAM user, optionally delete the account's buckets in the configured region,
 * then store the admin mapping, credential, real tenant and alias record. When the call is not on
 * demand, a failed admin lookup waits and retries by calling itself again with one of two retry
 * counters raised. Bucket clean-up stops at the first bucket it cannot empty or delete. A separate
 * static helper changes a task's status through a conditional repository update.
 */
package com.vmware.voss.handler.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.vmware.voss.AppEnv;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.AmazonMultiDeleteResult;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.Bucket;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.OnboardTimelineService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.util.AmazonModelConverter;
import com.vmware.voss.util.AmazonUtil;

import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Spring singleton whose only state is the logger and the injected clients and services, so calls
 * for different accounts share nothing else here.
 */
@Component
public class InitAccountHelper {

   private static final Logger logger = LoggerFactory.getLogger(InitAccountHelper.class);

   @Autowired
   private AdminClient adminClient;

   @Autowired
   private CredentialService credentialService;

   @Autowired
   private TenantAliasService aliasService;

   @Autowired
   private PlatformUserMappingRepository mappingRepository;

   @Autowired
   private OnboardTimelineService onboardTimelineService;

   @Autowired
   private AppEnv env;

   @Autowired
   private S3Client s3Client;

   @Autowired
   private ObjectHandler objectHandler;

   @Autowired
   private BucketHandler bucketHandler;

   @Autowired
   private TaskService taskService;

   /**
    * Setup ready of account before starting using. It will create 3 things:
    * 1. Admin user with AdminPolicy attached under this storage account (main ready validation)
    * 2. Real tenant mapping to current aws account id (aws account id will work as tenant id of real tenant)
    * 3. Tenant alias record in database which maps the aws account id to the input tenant alias.
    * @param account account to work on
    * @param tenantId tenant as alias name
    */
   public void setAccountToReady(Account account, String tenantId, boolean isOnDemand) {
      String accountId = account.getId();
      logger.debug("Start to set account to ready: {}", accountId);
      // Runs before any other account call, so if it throws, none of the users or records below
      // are created.
      adminClient.attachAllowedScp(accountId);
      // With isOnDemand true, a Forbidden or Amazon error is thrown at once; otherwise this call
      // may block through several wait intervals before it returns.
      StorageUser admin = getOrCreateAdmin(accountId, isOnDemand);

      // Clean-up runs after the admin exists but before any mapping, credential, tenant or alias
      // is saved, so a clean-up failure leaves none of those records for this call.
      validateAndCleanBeforeReady(tenantId, accountId);
      adminClient.getOrCreateUserPolicy(accountId);
      // Saves the admin mapping only when none exists for this alias, canonical user id and
      // platform, so repeating the whole call adds no duplicate mapping.
      getOrSaveAdminUserFromDB(tenantId, admin);
      logger.debug("Success set user/admin policy and create admin IAM user {} for account {}.",
               admin.getUserId(), account);
      credentialService.getOrCreateCredential(tenantId, admin.getUserId(), true);

      // The real tenant uses the account id as its id and an empty name; the readable account name
      // is kept in the alias record instead.
      adminClient.createOrUpdateTenant(StorageTenant.fromIdAndName(accountId, ""), true); 
      // The last step maps the input tenant id to the account id and the admin's canonical id,
      // tagged with the current platform name.
      aliasService.saveNewAliasMapping(new TenantAlias(
               tenantId, accountId, admin.getCanonicalUserId(), account.getName(),
               ContextHolder.getPlatformName()), false);
      logger.debug("Mapping tenant from {} alias to {}", tenantId, accountId);
      logger.debug("Account {} is now ready for use.", accountId);
   }

   private StorageUser getOrCreateAdmin(String accountId, boolean isOnDemand) {
      // Both retry counters start at zero.
      return waitForAdminGotOrCreated(accountId, isOnDemand, 0l, 0l);
   }

   /**
    * Gets or creates the admin IAM user of the account. When not on demand, failures of
    * Assume Role and Sign Up S3 are retried after a wait until their configured max retried
    * times are reached. When not fit the retry-able condition, just throw exception.
    */
   private StorageUser waitForAdminGotOrCreated(String accountId,
            boolean isOnDemand, Long currentAssumeRoleRetriedTimes, Long currentSignUpS3RetriedTimes) {
      try {
         return adminClient.getOrCreateTenantAdmin(accountId);
      } catch (ForbiddenException e) {
         // A ForbiddenException always counts as an Assume Role failure, so only the Assume Role
         // counter grows on this path.
         if (!isOnDemand && !reachMaxRetriedTimes(e, currentSignUpS3RetriedTimes, currentAssumeRoleRetriedTimes)) {
            logger.debug("Retry for Action 'Assume Role' for {} times...", currentAssumeRoleRetriedTimes);
            return retry(accountId, currentAssumeRoleRetriedTimes, currentSignUpS3RetriedTimes, true);
         }
         throw e;
      } catch (AmazonServiceException e) {
         // A 403 status is treated as an Assume Role failure. Any other retried error, which must
         // carry the NOT_SIGNED_UP code, counts as a Sign Up S3 failure.
         boolean isAccessDeniedException = HttpStatus.FORBIDDEN.value() == e.getStatusCode();
         String errorClass = e.getClass().getSimpleName();
         if (logger.isDebugEnabled()) {
            logger.debug("Received {} exception from Amazon with error status {} and error code {}. " +
                     "Wait for retry if meets the condition.", errorClass, e.getStatusCode(), e.getErrorCode());
         }
         // Retries only when the call is not on demand, no limit is reached, and the error is
         // either the not-signed-up code or a 403. Every other error is rethrown unchanged.
         if (!isOnDemand && !reachMaxRetriedTimes(e, currentSignUpS3RetriedTimes, currentAssumeRoleRetriedTimes) &&
                  (ErrorCategory.NOT_SIGNED_UP.getCode().equals(e.getErrorCode()) || isAccessDeniedException)) {
            logger.debug("Retry for Action '{}' for {} times...", isAccessDeniedException ? "Assume Role" : "Sign Up S3",
                     isAccessDeniedException ? currentAssumeRoleRetriedTimes : currentSignUpS3RetriedTimes);
            return retry(accountId, currentAssumeRoleRetriedTimes, currentSignUpS3RetriedTimes, isAccessDeniedException);
         }
         logger.debug("Retry cancelled since it not fit the condition to do so. Throw {} exception.", errorClass);
         throw e;
      }
   }

   /**
    * An AmazonS3Exception is checked against the Sign Up S3 limit first. Because it is also an
    * AmazonServiceException, it is then checked against the Assume Role limit. Example: with an
    * Assume Role max of 3, counts 0, 1 and 2 allow a retry and count 3 returns true, which gives
    * four attempts in all.
    */
   private boolean reachMaxRetriedTimes(Exception e, Long signUpS3RetriedTimes, Long assumeRoleRetriedTimes) {
      if (e instanceof AmazonS3Exception && signUpS3RetriedTimes >= env.getSignUpS3MaxRetries()) {
         return true;
      }
      if ((e instanceof ForbiddenException || e instanceof AmazonServiceException) &&
               assumeRoleRetriedTimes >= env.getAssumeRoleMaxRetries()) {
         return true;
      }
      return false;
   }

   private StorageUser retry(String accountId, Long currentAssumeRoleRetriedTimes,
            Long currentSignUpS3RetriedTimes, boolean isAssumeRoleException) {
      // Each kind of failure has its own wait. The sleep blocks the calling thread before the next
      // attempt.
      Long waitInterval = env.getAssumeRoleWaitInterval();
      if (!isAssumeRoleException) {
         waitInterval = env.getSignUpS3WaitInterval();
      }
      AmazonUtil.sleepToTakeEffect(waitInterval);
      // isOnDemand is passed as false because retry is only reached when it was false. Exactly one
      // counter grows per attempt, chosen by the failure kind.
      return waitForAdminGotOrCreated(accountId, false,
               isAssumeRoleException ? currentAssumeRoleRetriedTimes + 1 : currentAssumeRoleRetriedTimes,
               isAssumeRoleException ? currentSignUpS3RetriedTimes : currentSignUpS3RetriedTimes + 1);
   }

   private void getOrSaveAdminUserFromDB(String tenantId, StorageUser admin) {
      Optional<PlatformUserMapping> mapping = mappingRepository
               .findPrimaryByTenantIdAndUserIdAndPlatform(tenantId,
                        admin.getCanonicalUserId(), ContextHolder.getPlatformName());
      if (!mapping.isPresent()) {
         UserMapping userMapping = AmazonModelConverter.toUserMappingForAdmin(tenantId, admin);
         mappingRepository.saveAndFlush(PlatformUserMapping.fromMapping(userMapping));
      }
   }

   public void validateAndCleanBeforeReady(String tenantId, String accountId) {
      // The onboarding timeline for the alias decides whether clean-up runs. When its flag is
      // false, the account's buckets are left as they are.
      TenantOnboardTimeline timeline = onboardTimelineService.getTimeline(tenantId);
      if (!timeline.isCleanBeforeReady()) {
         return; // no need
      }
      cleanUpBuckets(tenantId, accountId);
   }

   private void cleanUpBuckets(String tenantId, String accountId) {
      // Builds a temporary credential for the target account under the PROVIDER_ADMIN name. Every
      // list, head and delete call below uses it.
      StorageUserCredential credential = StorageUserCredential.mockCredentialWithTemp(
               tenantId, accountId, "PROVIDER_ADMIN");
      // Bucket names are collected into a set, so the order in which buckets are deleted below is
      // not defined.
      Set<String> buckets = s3Client.listBuckets(credential).stream().map(Bucket::getName).collect(Collectors.toSet());
      if (CollectionUtils.isEmpty(buckets)) {
         return; // if no buckets, no need to do validation
      }
      // Buckets in other regions are left untouched, and so is any bucket whose region lookup
      // fails.
      buckets = excludeOtherRegionBuckets(buckets, credential);
      // Shared across the loop so that a failure report can say how many buckets were deleted
      // before it.
      AmazonMultiDeleteResult cleanResult = new AmazonMultiDeleteResult();
      for (String bucket : buckets) {
         dropBucket(accountId, bucket, credential, cleanResult);
      }
   }

   private Set<String> excludeOtherRegionBuckets(Set<String> buckets,
         StorageUserCredential credential) {
      return buckets.stream().filter(b -> {
         String region = null;
         try {
            // headBucket returns the bucket's region. On error the region stays null, and the
            // equals check then drops the bucket.
            region = s3Client.headBucket(b, credential);
         } catch (Exception e) {
            logger.debug(String.format("Failed to head bucket (%s) for excluding other region buckets.", b), e);
         }
         return env.getRegion().equals(region);
      }).collect(Collectors.toSet());
   }

   private void dropBucket(String accountId, String bucketName,
         StorageUserCredential credential, AmazonMultiDeleteResult cleanResult) {
      logger.debug("Start to clean up Amazon bucket: {}", bucketName);
      try {
         // A bucket removed since listing fails here, lands in the not-found branches below, and
         // is skipped.
         s3Client.headBucket(bucketName, credential);
         // Deletes every object version synchronously, with requester pays set and without
         // bypassing governance retention.
         DeleteAllOptions deleteAllOptions = new DeleteAllOptions(bucketName, null, null)
                  .withDeleteVersion(true)
                  .withDeleteAsync(false)
                  .withRequesterPays(true)
                  .withBypassGovernanceRetention(false);
         MultiObjectDeleteResultEx result = objectHandler.deleteAll(deleteAllOptions, credential, taskService);
         // Any per-object error aborts the whole clean-up before the bucket delete is tried.
         if (CollectionUtils.isNotEmpty(result.getErrors())) {
            throwCleanUpFailException(cleanResult, accountId, bucketName);
         }
         bucketHandler.deleteBucket(bucketName, credential);
         cleanResult.getDeleted().add(bucketName);
      } catch (NoSuchResourceException | NotFoundException e) {
         logger.warn("The bucket {} in account {} is not found", bucketName, accountId);
      } catch (AmazonServiceException ase) {
         if (ase.getStatusCode() == HttpStatus.NOT_FOUND.value()) {
            logger.warn("The bucket {} in account {} is not found", bucketName, accountId);
         } else {
            throwCleanUpFailException(cleanResult, accountId, bucketName);
         }
      } catch (Exception ex) {
         throwCleanUpFailException(cleanResult, accountId, bucketName);
      }
      logger.debug("End to clean up Amazon bucket: {}", bucketName);
   }

   /**
    * Records the failed bucket and throws. The message arguments are the account id, the number of
    * buckets deleted so far, and the failing bucket. Example: if two buckets were dropped before
    * the third one failed, the count is 2.
    */
   private void throwCleanUpFailException(AmazonMultiDeleteResult cleanResult, String accountId, String bucketName) {
      cleanResult.getError().add(bucketName);
      // clean error
      throw new ForbiddenException("AWS_ACCOUNT_CLEAN_UP_FAIL",
               new Object[] { accountId, cleanResult.getDeleted().size(), bucketName });
   }

   /**
    * Moves the task between NOT_STARTED and RUNNING in one conditional repository call, stamped
    * with the current time. It returns true only when the repository reports a nonzero count, so
    * among racing callers only those whose update changed a row see true.
    */
   public static boolean compareAndUpdateToRunning(Task task, TaskInfoRepository taskInfoRepository) {
      return 0 != taskInfoRepository
               .compareAndUpdateStatus(task.getId(),
                        Task.TaskStatus.RUNNING.name(), 
                        Task.TaskStatus.NOT_STARTED.name(),
                        new Date());
}

}
