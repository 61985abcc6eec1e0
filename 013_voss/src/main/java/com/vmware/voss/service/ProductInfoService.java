package com.vmware.voss.service;

import com.vmware.voss.model.ProductInfo;

/**
 * Returns product features and information as one ProductInfo object.
 */
public interface ProductInfoService {
    /**
     * Get product features and information.
     *
     * @return product information
     */
    ProductInfo getProductInfo();
}
