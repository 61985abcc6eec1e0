/*
 * Lists five fixed identity sources as plain constants without fields or logic.
 */
package com.vmware.voss.model;

public enum IdentitySource {
    VCLOUD_TOKEN, VSPHERE_TOKEN, S3_SIGNATURE, VCSP_TOKEN, SYSTEM
}
