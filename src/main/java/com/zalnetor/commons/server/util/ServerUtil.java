/*
 * Reports the local host name, falling back to "localhost" so callers always get a non-null
 * string.
 */
package com.zalnetor.commons.server.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the server this code runs on.
 */
public class ServerUtil {

    /**
     * This host's name, or "localhost" when it cannot be resolved.
     */
    public static String getServerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
