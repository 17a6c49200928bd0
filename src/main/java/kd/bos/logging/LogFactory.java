/*
 * Returns a new Log on each call, wrapping the JUL logger named by the class's full name.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
