// Stand-in for the host platform's API: loggers handing on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public void info(String format, Object... args) {
            if (!logger.isLoggable(Level.INFO)) {
                return;
            }
            // replace each "{}" in order with the args
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            int at;
            String text = String.valueOf(format);
            while (args != null && argIndex < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            logger.info(sb.toString());
        }
    }
}
