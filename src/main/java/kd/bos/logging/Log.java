/*
 * Thin wrapper over a java.util.logging logger that maps info, warn and error to INFO, WARNING and
 * SEVERE.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志，基于 java.util.logging
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }

    public void error(Throwable e) {
        // Uses the exception's own message as the log text, which may be null.
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
}
