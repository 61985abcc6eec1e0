/*
 * Keeps the current request's bucket name per thread and resolves a bucket's storage tenant id,
 * returned as its namespace, by looking up the bucket's ECS path in the bucket repository.
 * setBucketName must run earlier on the same thread before getContextNamespace can resolve that
 * bucket.
 */
package com.vmware.voss.util;

import com.vmware.voss.PlatformType;
import com.vmware.voss.data.model.DataObjectInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.handler.impl.CommonHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EcsNamespaceHandler {
  public static final String X_EMC_NAMESPACE = "x-emc-namespace";

  // Bucket name of the request handled by the current thread
  private static final ThreadLocal<String> bucketsContext = new ThreadLocal<>();

  @Autowired
  private BucketInfoRepository bucketInfoRepository;

  @Autowired
  private CommonHandler commonHandler;

  public String getBucketContext() {
    return bucketsContext.get();
  }

  public void setBucketName(String bucketName) {
    bucketsContext.set(bucketName);
  }

  /**
   * On a thread where setBucketName was never called, the bucket name passed on is null.
   */
  public String getContextNamespace() {
    return getNamespace(getBucketContext());
  }

  public String getNamespace(String bucketName) {
    String path = StorageClientHelper.getBucketPath(PlatformType.ECS.name(), bucketName);
    // No stored bucket at that path throws NotFoundException rather than returning null.
    return bucketInfoRepository.findByPath(path)
                               .map(DataObjectInfo::getStorageTenantId)
                               .orElseThrow(() -> new NotFoundException("ERROR_NO_SUCH_BUCKET"));
  }
}
