package com.vmware.voss.model;

/**
 * Listed from narrowest to widest visibility.
 */
public enum SharingStatus {
   PRIVATE,// not visible to other tenants.
   TENANT,// visible to users of the same tenant and child tenants.
   PUBLIC;// visible to all tenants.
}
