/*
 * Storage regions, each holding a message key that getName resolves through the shared message
 * bundle on every call.
 */
package com.vmware;

import com.vmware.voss.i18n.MessageBundle;

/**
 * Defines all storage region
 */
public enum PlatformStorageRegion {
    DEFAULT("REGION_DEFAULT");

    private String name;
    
    private PlatformStorageRegion(String name){
        this.name = name;
    }
    
    public String getName() {
        return MessageBundle.INSTANCE.get(this.name); 
    }
};
