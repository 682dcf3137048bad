// Stand-in for the host platform's LogFactory: logs go to standard error when the property
// standin.log is set, and nowhere otherwise.
package kd.bos.logging;

import java.util.Arrays;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write(message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write(message, args);
            }

            @Override
            public void error(Throwable e) {
                write(String.valueOf(e));
            }

            private void write(String message, Object... args) {
                if (System.getProperty("standin.log") != null) {
                    System.err.println(type.getSimpleName() + ": " + message + " " + Arrays.deepToString(args));
                }
            }
        };
    }
}
