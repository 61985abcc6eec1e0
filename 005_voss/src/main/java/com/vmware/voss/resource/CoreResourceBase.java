/*
 * Base class that places every subclass's REST endpoints under the /api/v1/core prefix.
 */
package com.vmware.voss.resource;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/api/v1/core")
public abstract class CoreResourceBase extends ResourceBase {

}
