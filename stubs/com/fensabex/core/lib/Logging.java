package com.fensabex.core.lib;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stand-in for the core library's logging facade: static calls over the log4j root logger.
 */
public final class Logging {
    /** Paired by index with the log4j levels INFO, DEBUG, WARN, ERROR, FATAL and TRACE. */
    public static final String[] levelNames = {"INFO", "DEBUG", "WARN", "ERROR", "FATAL", "TRACE"};

    private Logging() {
    }

    private static Logger log() {
        return Logger.getRootLogger();
    }

    public static void info(String message) {
        log().info(message);
    }

    public static void debug(String message) {
        log().debug(message);
    }

    public static void error(String message) {
        log().error(message);
    }

    public static void logException(Throwable t) {
        log().error(t.toString(), t);
    }

    public static void logException(String message, Throwable t) {
        log().error(message, t);
    }

    public static void traceAndPrint(String message, Throwable t) {
        logException(message, t);
        t.printStackTrace();
    }

    /** Sets the threshold of the root logger's appender "file", where there is one. */
    public static void setFileAppenderLevel(String levelName) {
        Appender file = log().getAppender("file");
        if (file instanceof AppenderSkeleton) {
            ((AppenderSkeleton) file).setThreshold(Level.toLevel(levelName));
        }
    }

    /** true lowers the root logger to TRACE; false leaves it as it is. */
    public static void setTraceEnabled(boolean enabled) {
        if (enabled) {
            log().setLevel(Level.TRACE);
        }
    }
}
