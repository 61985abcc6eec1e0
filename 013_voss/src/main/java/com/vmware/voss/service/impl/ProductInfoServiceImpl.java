/*
 * Builds product info from the message bundle's title and description and from the version and
 * buildDate keys of a "manifest" resource bundle.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.ProductInfo;
import com.vmware.voss.service.ProductInfoService;
import com.vmware.voss.service.ServiceBase;

import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Implements ProductInfoService
 **/

@Service
public class ProductInfoServiceImpl extends ServiceBase implements ProductInfoService {

    private static final String MANIFEST_FILE = "manifest";

    @Override
    public ProductInfo getProductInfo() {
        ProductInfo info = new ProductInfo();
        info.setName(MessageBundle.INSTANCE.get("PRODUCT_TITLE"));
        info.setDescription(MessageBundle.INSTANCE.get("PRODUCT_DESCRIPTION"));
        // The bundle is looked up on every call with the default locale; a missing bundle or key
        // throws MissingResourceException.
        ResourceBundle manifest = ResourceBundle.getBundle(MANIFEST_FILE, Locale.getDefault());
        info.setVersion(manifest.getString("version"));
        // buildDate must be decimal epoch milliseconds; any other text throws
        // NumberFormatException.
        info.setBuildDate(new Date(Long.parseLong(manifest.getString("buildDate"))));
        return info;
    }
}
