/*
 * Declares one method turning a path string into a URLConnection.
 */
package com.vmware.voss.service.upload;

import java.io.IOException;
import java.net.URLConnection;

public interface UrlConnector {
 URLConnection connect(String path) throws IOException;
}
