package com.welvitro.util;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

/**
 * Writes the process environment to a log, for problem reports.
 */
public class EnvironmentUtils {
    private EnvironmentUtils() {
    }

    public static void logEnvironment(Log log) {
        log.debug("Environment:");
        // A TreeMap sorts the variables by name, so each report lists them in the same order.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(System.getenv()).entrySet()) {
            log.debug("  " + entry.getKey() + "=" + entry.getValue());
        }
    }
}
