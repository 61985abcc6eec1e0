/*
 * Lists five provider kinds as plain constants without fields or logic.
 */
package com.vmware.voss.model;

public enum K8sProvider {
    CSE_LEGACY, CSE_NATIVE, TKG, EXTERNAL, CAPVCD
}
