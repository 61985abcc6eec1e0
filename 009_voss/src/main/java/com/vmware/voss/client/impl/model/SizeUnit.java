package com.vmware.voss.client.impl.model;

/**
 * Size units of the billing API. The constant name is what is sent as "sizeunit" and what comes
 * back as "total_size_unit"; each step is a factor of 1024.
 */
public enum SizeUnit {
   KB, MB, GB
}
