/*
 * Public name and id pair used for the user and org inside a session.
 */
package com.vmware.voss.client.model.openapi;

public class OpenApiEntity {
   public String name;
   public String id;
}
