/*
 * Contract for models that carry an owner and a tenant string, both readable and settable.
 */
package com.vmware.voss.model.s3;

public interface PropertyAware {

    Owner getOwner();

    void setOwner(Owner owner);

    String getTenant();

    void setTenant(String tenant);
}
