/*
 * Tells whether an alias belongs to a tenant or a user.
 */
package com.vmware.voss.model;

public enum AliasType {
   TENANT,
   USER
}
