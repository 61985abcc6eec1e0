/*
 * Pairs an entity id with an association id.
 */
package com.vmware.voss.client.model.openapi;

public class Association {
   public String entityId;
   public String associationId;
}
