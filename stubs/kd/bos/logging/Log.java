/*
 * Stand-in for the host platform's Log (kd.bos, not served): writes to the JDK's logger. "{}" in a
 * message takes the arguments in turn; a Throwable as the last argument is logged with it.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        write(Level.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        write(Level.WARNING, message, args);
    }

    public void error(String message, Object... args) {
        write(Level.SEVERE, message, args);
    }

    public void error(Throwable t) {
        logger.logp(Level.SEVERE, logger.getName(), "", String.valueOf(t), t);
    }

    private void write(Level level, String message, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        int used = 0;
        for (int at = message.indexOf("{}"); at >= 0 && used < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        Object last = args.length > used ? args[args.length - 1] : null;
        logger.logp(level, logger.getName(), "", text.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
