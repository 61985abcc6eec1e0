/*
 * Sends S3 calls through a caller-supplied sender. When a call fails with a matching invalid-key
 * or invalid-security error, it rotates the user's credential and retries once with a new client.
 * After a successful retry, the new client is stored in a thread-local, and later calls on the
 * same thread use it instead of the passed client until cleanCache removes it. The value-returning
 * and void variants follow the same path. Their overloads pass null for a missing region,
 * credential or request body. Fail-over clears cached credentials and the cached S3 client in
 * OssCaches before asking CredentialService for a rotated key.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.factory.AmazonS3ClientFactory;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.CredentialService;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class S3ClientBase extends StorageClientBase {

   /**
    * This holder is static, so it is shared by every subclass. It keeps a rotated client for the
    * life of its thread unless cleanCache removes it.
    */
   protected static final ThreadLocal<AmazonS3> cachedS3Clients = new ThreadLocal<>();
   private static final Logger logger = LoggerFactory.getLogger(S3ClientBase.class);

   /**
    * An exception triggers fail-over only if both its HTTP status and its error code match one of
    * these categories.
    */
   private static final List<ErrorCategory> ERRORS_TO_HANDLE = Arrays.asList(
         ErrorCategory.INVALID_ACCESS_KEY_ID,
         ErrorCategory.INVALID_SECURITY
   );

   @Autowired
   protected CredentialService credentialService;
   @Autowired
   protected AmazonS3ClientFactory s3ClientFactory;

   protected <T> T retrieveResponseWithoutRequest(AmazonS3 s3Client,
                                                 StorageUserCredential credential,
                                                 S3CredentialFailOverHelper.S3SenderInterface s3Sender) {
      // A null request body makes sendRequest cast the sender to S3SenderNoRequest, so the sender
      // must be of that type.
      return retrieveResponse(s3Client, null, credential, s3Sender, null);
   }

   protected <T> T retrieveResponse(AmazonS3 s3Client,
                                     S3CredentialFailOverHelper.S3SenderInterface s3Sender,
                                     Object requestBody) {
      // With no credential, throwExceptionIfNeed rethrows every S3 exception, so this overload
      // never fails over.
      return retrieveResponse(s3Client, null, null, s3Sender, requestBody);
   }

   protected <T> T retrieveResponse(AmazonS3 s3Client,
                                     StorageUserCredential credential,
                                     S3CredentialFailOverHelper.S3SenderInterface s3Sender,
                                     Object requestBody) {
      return retrieveResponse(s3Client, null, credential, s3Sender, requestBody);
   }

   protected <T> T retrieveResponse(AmazonS3 s3Client,
                                         String region,
                                         StorageUserCredential credential,
                                         S3CredentialFailOverHelper.S3SenderInterface s3Sender,
                                         Object requestBody) {
      AmazonS3 cachedS3 = getCachedClient();
      // A rotated client from an earlier call on this thread takes priority over s3Client.
      // Exceptions from it propagate with no second rotation.
      if (cachedS3 != null) {
         return sendRequest(cachedS3, s3Sender, requestBody);
      }

      T response;
      try {
         response = sendRequest(s3Client, s3Sender, requestBody);
      } catch (AmazonS3Exception s3Exception) {
         //throw out error if rotate shouldn't be attempted
         throwExceptionIfNeed(s3Exception, credential);

         // region may be null here when the call came through an overload that does not take one.
         S3Credential newCred = failOverCredential(region, credential);
         AmazonS3 newClient = s3ClientFactory.getS3Client(newCred, getClientConfig(), getEndpointConfig(region), getRequestHandler());
         response = sendRequest(newClient, s3Sender, requestBody);
         // The client is stored only after the retry succeeds. If the retry throws, nothing is
         // cached and that exception reaches the caller.
         cachedS3Clients.set(newClient);
      }
      return response;
   }

   protected void retrieveVoidResponse(AmazonS3 s3Client,
                                     StorageUserCredential credential,
                                     S3CredentialFailOverHelper.S3SenderInterface s3Sender,
                                     AmazonWebServiceRequest requestBody) {
      retrieveVoidResponse(s3Client, null, credential, s3Sender, requestBody);
   }

   protected void retrieveVoidResponse(AmazonS3 s3Client,
                                         String region,
                                         StorageUserCredential credential,
                                         S3CredentialFailOverHelper.S3SenderInterface s3Sender,
                                         AmazonWebServiceRequest requestBody) {
      AmazonS3 cachedS3 = getCachedClient();
      // The void path uses the same thread-local shortcut as retrieveResponse.
      if (cachedS3 != null) {
         sendRequestNoResponse(cachedS3, s3Sender, requestBody);
         return;
      }

      try {
         sendRequestNoResponse(s3Client, s3Sender, requestBody);
      } catch (AmazonS3Exception s3Exception) {
         //throw out error if rotate shouldn't be attempted
         throwExceptionIfNeed(s3Exception, credential);

         S3Credential newCred = failOverCredential(region, credential);
         AmazonS3 newClient = s3ClientFactory.getS3Client(newCred, getClientConfig(), getEndpointConfig(region), getRequestHandler());
         sendRequestNoResponse(newClient, s3Sender, requestBody);
         // As in retrieveResponse, the new client is cached only after a successful retry.
         cachedS3Clients.set(newClient);
      }
   }

   /**
    * Two removals run: one keyed with the access key and one with a null key. Each failure is only
    * logged, so fail-over goes on even if a cache entry could not be removed.
    */
   protected void removeUserCredential(StorageUserCredential credential) {
      try {
         // The username is encoded with the CLOUDIAN rule whatever the current platform is.
         removeUserCredential(ContextHolder.getPlatformType(), credential.getUserId(), credential.getPlatformTenantId(),
                              PlatformType.CLOUDIAN.encodeUsername(credential.getUsername()), credential.getAccessKey());
      } catch (Exception e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Fail to clean cache for user credential with access key {}.", credential.getAccessKey());
         }
      }

      try {
         removeUserCredential(ContextHolder.getPlatformType(), credential.getUserId(), credential.getPlatformTenantId(),
                              PlatformType.CLOUDIAN.encodeUsername(credential.getUsername()), null);
      } catch (Exception e) {
         logger.debug("Fail to clean cache for user credential with null access key.");
      }
   }

   /**
    * Clears this thread's rotated client, so the next call starts again with the client its caller
    * passes.
    */
   public static void cleanCache() {
      cachedS3Clients.remove();
      logger.trace("The thread cache client is removed.");
   }

   private AmazonS3 getCachedClient() {
      AmazonS3 rotatedClient = cachedS3Clients.get();
      if (rotatedClient != null) {
         logger.debug("Rotated client is found in local thread. Directly use it to avoid rotate again.");
         return rotatedClient;
      }
      return null;
   }

   private void removeUserCredential(PlatformType platform, String userId, String storageTenantId,
                                     String storageUserId, String accessKey) {
      // CLOUDIAN and OSIS entries are keyed by a TenantUser built from the storage user id. AMAZON
      // uses name, tenant and key, and ECS uses user id and key. Any other platform removes
      // nothing.
      if (Arrays.asList(PlatformType.CLOUDIAN, PlatformType.OSIS).contains(platform)) {
         TenantUser user = TenantUser.fromName(storageUserId);
         user.setId(userId);
         user.setStorageTenantId(storageTenantId);
         user.setPairedAccessKey(accessKey);
         if (platform == PlatformType.CLOUDIAN) {
            OssCaches.getInstance().removeCloudianUserCredential(user);
         } else {
            OssCaches.getInstance().removeOsisUserCredential(user);
         }
      } else if (PlatformType.AMAZON == platform) {
         OssCaches.getInstance().removeAmazonUserCredential(storageUserId, storageTenantId, accessKey);
      } else if (PlatformType.ECS == platform) {
         OssCaches.getInstance().removeEcsUserCredential(userId, accessKey);
      }
   }

   private S3Credential failOverCredential(String region, StorageUserCredential credential){
      // Cached credentials and the cached S3 client for this user, key and region are removed
      // before the rotation is requested.
      removeUserCredential(credential);
      OssCaches.getInstance().removeS3ClientCache(
            credential.getUserId(), credential.getAccessKey(), region,
            credential.getUsername());

      String accessKey = credential.getAccessKey();
      String username = credential.getUsername();
      logger.debug("The fail of credential with access key {} matches to auto fail-over. " +
                         "Try to rotate the credential for user {}.", accessKey, username);
      return credentialService.rotateCredential(credential.getTenantId(), username, accessKey, true);
   }


   @SuppressWarnings("unchecked")
   private <T> T sendRequest(AmazonS3 s3Client, S3CredentialFailOverHelper.S3SenderInterface s3Sender, Object requestBody) {
      // The cast depends on the request body: a null body picks S3SenderNoRequest, anything else
      // picks S3Sender. A sender of the other type raises ClassCastException.
      return (T) (requestBody == null ? ((S3CredentialFailOverHelper.S3SenderNoRequest) s3Sender).sendRequest(s3Client) :
            ((S3CredentialFailOverHelper.S3Sender) s3Sender).sendRequest(s3Client, requestBody));
   }

   private void sendRequestNoResponse(AmazonS3 s3Client, S3CredentialFailOverHelper.S3SenderInterface s3Sender, AmazonWebServiceRequest requestBody) {
      ((S3CredentialFailOverHelper.S3SenderNoResponse)s3Sender).sendRequest(s3Client, requestBody);
   }

   private void throwExceptionIfNeed(AmazonS3Exception s3Exception, StorageUserCredential credential){
      // With no credential there is nothing to rotate, so the exception is always rethrown.
      if(credential == null){
         throw s3Exception;
      }
      int statusCode = s3Exception.getStatusCode();
      String errorCode = s3Exception.getErrorCode();
      for (ErrorCategory errorToHandle : ERRORS_TO_HANDLE) {
         if (shouldHandle(errorToHandle, statusCode, errorCode)) {
            logger.debug("The Amazon S3 Client exception {}|{} matches the criteria of ErrorCategory {} for fail-over handling.",
                         statusCode, errorCode, errorToHandle);
            return;
         }
      }

      logger.debug("The Amazon S3 Client exception {}|{} is not suitable for auto fail-over to handle. Throw it instead.", statusCode, errorCode);
      throw s3Exception;
   }

   private boolean shouldHandle(ErrorCategory errorToHandle, int statusCode, String errorCode) {
      // All three must hold: the status equals the category's status, the error code is not blank,
      // and the code equals the category's code ignoring case. For example, a 403 whose code
      // differs from the category's code in letter case only still matches.
      return errorToHandle.getStatus().value() == statusCode && StringUtils.isNotBlank(errorCode) &&
            errorCode.equalsIgnoreCase(errorToHandle.getCode());
   }
}
