/*
 * Writes the VM's memory figures and its system properties to the given log at debug level, for
 * problem reports.
 */
package com.welvitro.util;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

/**
 * Writes facts about this Java VM to a log, for problem reports.
 */
public class LoggingUtils {
    private LoggingUtils() {
    }

    public static void logVmMemory(Log log) {
        Runtime runtime = Runtime.getRuntime();
        // Figures are bytes as Runtime reports them; free is part of total, which can grow up to
        // max.
        log.debug("VM memory: max " + runtime.maxMemory() + ", total " + runtime.totalMemory()
                + ", free " + runtime.freeMemory());
    }

    public static void logSystemProperties(Log log) {
        log.debug("System properties:");
        // Copying into a TreeMap sorts the properties by key, giving a stable order in the log.
        for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
            log.debug("  " + entry.getKey() + "=" + entry.getValue());
        }
    }
}
