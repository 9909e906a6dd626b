/*
 * Stand-in for the host platform's LogFactory (kd.bos, not served).
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(java.util.logging.Logger.getLogger(type.getName()));
    }
}
