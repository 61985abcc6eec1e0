/*
 * Holds a fixed API version string, and the private constructor blocks instantiation.
 */
package com.vmware.voss.client.impl;

public class AmazonAdminApiEndpoint {
    public static final String VERSION = "2010-05-08";
    private AmazonAdminApiEndpoint(){}
}
