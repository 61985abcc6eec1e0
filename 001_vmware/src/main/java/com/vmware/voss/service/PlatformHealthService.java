/*
 * Declares one operation that produces a Health result for a given PlatformInfo.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.Health;
import com.vmware.voss.model.PlatformInfo;

public interface PlatformHealthService {

    Health checkHealth(PlatformInfo platform);
}
