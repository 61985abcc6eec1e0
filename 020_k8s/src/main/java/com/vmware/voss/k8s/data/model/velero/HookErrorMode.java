/*
 * Hook failure modes, serialized by Gson as "Continue" and "Fail" rather than as the constant
 * names.
 */
package com.vmware.voss.k8s.data.model.velero;

import com.google.gson.annotations.SerializedName;

/**
 * Hook error mode enum.
 */
public enum HookErrorMode {
    @SerializedName("Continue")
    CONTINUE, @SerializedName("Fail")
    FAIL
}
