/*
 * Levels at which usage is counted: provider, tenant or a single user.
 */
package com.vmware.voss.model;

public enum UsageScope {

    PROVIDER,
    TENANT,
    USER
}
