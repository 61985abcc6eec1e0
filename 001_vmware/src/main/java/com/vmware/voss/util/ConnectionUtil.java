package com.vmware.voss.util;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reachability checks for service endpoints.
 */
public class ConnectionUtil {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionUtil.class);

    /**
     * Connect timeout, in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    private ConnectionUtil() {
    }

    /**
     * Opens a TCP connection to the URL's host and port, the protocol's default port when the URL
     * has none. Null or empty input counts as reachable; malformed URLs and connect failures give
     * false.
     */
    public static boolean probeEndpoint(String endpoint) {
        if (StringUtils.isEmpty(endpoint)) {
            return true;
        }
        try (Socket socket = new Socket()) {
            URL url = new URL(endpoint);
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT);
            return true;
        } catch (Exception e) {
            logger.info(String.format("The endpoint %s is not reachable.", endpoint), e);
            return false;
        }
    }
}
