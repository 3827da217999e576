// Stand-in for the platform's log factory: logs to the console with `{}` placeholders filled.
package kd.bos.logging;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public final class LogFactory {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new ConsoleLog(name);
    }

    // Fills each `{}` with the next argument; a Throwable left over is printed after the line.
    static String format(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(msg);
        int from = 0;
        int used = 0;
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable t) {
            sb.append(" | ").append(t);
        }
        return sb.toString();
    }

    /**
     * Lines go straight to standard output with the time, level and logger name; the platform's
     * logger writes through its logging backend instead.
     */
    private record ConsoleLog(String name) implements Log {
        private void print(String level, String msg, Object... args) {
            System.out.println(LocalTime.now().format(TIME) + " " + level + " [" + name + "] " + format(msg, args));
        }

        public void debug(String msg, Object... args) {
            if (isDebugEnabled()) {
                print("DEBUG", msg, args);
            }
        }

        public void info(String msg, Object... args) {
            print("INFO ", msg, args);
        }

        public void warn(String msg, Object... args) {
            print("WARN ", msg, args);
        }

        public void error(String msg, Object... args) {
            print("ERROR", msg, args);
        }
    }
}
