/*
 * Keeps one shared table that maps a platform and a requested bean type to the implementation
 * class registered for that pair.
 */
package com.vmware.voss.context;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.vmware.voss.PlatformType;

public enum PlatformBeanRegistry {
    INSTANCE;

    /**
     * Rows are platforms and columns are bean types; registering the same pair again replaces the
     * earlier class.
     */
    private Table<PlatformType, Class, Class> platformBeanTable = HashBasedTable.create();

    public <T> void registerPlatformBean(PlatformType platform, Class<T> beanType, Class<? extends T> bean) {
        platformBeanTable.put(platform, beanType, bean);
    }

    public <T> Class<? extends T> getBeanType(PlatformType platform, Class<T> clazz) {
        // Returns null when nothing was registered for the pair.
        return (Class<? extends T>) platformBeanTable.get(platform, clazz);
    }
}
