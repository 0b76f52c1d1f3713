/*
 * Static logger that filters messages by a global threshold and tags each one with the calling
 * class, method, line and thread. The public overloads for each level lead into log, which drops
 * any message whose level number exceeds level. performLog then finds the caller's frame, appends
 * any exception stack trace and writes either to standard output or to the platform log. Lower
 * numbers are more severe, so the default threshold of WARN keeps only ERROR and WARN.
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.sentry.android.core.SentryLogcatAdapter;

public class Log {
    /**
     * Severity constants; a message passes when its constant is less than or equal to level, so
     * raising level shows more detail.
     */
    public static class Level {
        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;
        public static final int DEBUG = 5;
        public static final int VERBOSE = 6;
    }

    /**
     * Supplies a message lazily: message() is called only after the level check passes, so costly
     * string building is skipped for filtered calls.
     */
    @FunctionalInterface
    public interface LogMessage {
        @NonNull
        String message();
    }

    /**
     * Global threshold shared by all callers. For example, with level set to INFO (4), debug calls
     * (5) are dropped while warn calls (3) pass.
     */
    public static int level = Level.WARN;

    /**
     * When true, messages go to standard output with a textual level prefix instead of the
     * platform log.
     */
    public static boolean useDefaultJavaLogging = false;

    public static void debug(@NonNull String message) {
        log(Level.DEBUG, message, (Throwable) null);
    }

    public static void debug(@NonNull String format, @NonNull Object... args) {
        // The threshold is checked before formatting so that String.format costs nothing when
        // debug output is off; log repeats the check.
        if (Log.isDebug()) {
            log(Level.DEBUG, String.format(format, args), null);
        }
    }

    public static void debug(@NonNull LogMessage message) {
        log(Level.DEBUG, message);
    }

    public static void debug(@NonNull Throwable exception) {
        // With no message, the exception's stack trace alone becomes the text.
        log(Level.DEBUG, null, exception);
    }

    public static void error(@NonNull String message) {
        log(Level.ERROR, message, (Throwable) null);
    }

    public static void error(@NonNull String message, @NonNull Throwable exception) {
        log(Level.ERROR, message, exception);
    }

    public static void error(@NonNull LogMessage message) {
        log(Level.ERROR, message);
    }

    public static void error(@NonNull Throwable exception) {
        log(Level.ERROR, null, exception);
    }

    public static void info(@NonNull String message) {
        log(Level.INFO, message, (Throwable) null);
    }
    public static void info(@NonNull String format, @NonNull Object... args) {
        if (level <= Level.INFO) {
            log(Level.INFO, String.format(format, args), null);
        }
    }

    public static void info(@NonNull LogMessage message) {
        log(Level.INFO, message);
    }

    public static void verbose(@NonNull String message) {
        log(Level.VERBOSE, message, (Throwable) null);
    }

    public static void verbose(@NonNull String format, @NonNull Object... args) {
        if (level <= Level.VERBOSE) {
            log(Level.VERBOSE, String.format(format, args), null);
        }
    }

    public static void verbose(@NonNull LogMessage message) {
        log(Level.VERBOSE, message);
    }

    public static void warn(@NonNull String message) {
        log(Level.WARN, message, (Throwable) null);
    }

    public static void warn(@NonNull String format, @NonNull Object... args) {
        if (level <= Level.WARN) {
            log(Level.WARN, String.format(format, args), null);
        }
    }

    public static void warn(@NonNull String message, @NonNull Throwable exception) {
        log(Level.WARN, message, exception);
    }

    public static void warn(@NonNull Throwable exception) {
        log(Level.WARN, null, exception);
    }

    public static void warn(@NonNull LogMessage message) {
        log(Level.WARN, message);
    }

    public static boolean isDebug() {
        return level <= Level.DEBUG;
    }

    public static boolean isVerbose() {
        return level <= Level.VERBOSE;
    }

    public static void log(int aLevel, @Nullable String message, @Nullable Throwable exception) {
        // A call with neither a message nor an exception still produces a line, reading (null).
        if (message == null && exception == null) {
            message = "(null)";
        }

        if (aLevel > level) {
            return;
        }

        performLog(aLevel, message, exception, 0);
    }

    /**
     * depth lets a wrapper around Log skip its own stack frames, so the reported location still
     * points at the real caller.
     */
    public static void log(int aLevel, @Nullable String message, @Nullable Throwable exception, int depth) {
        if (message == null && exception == null) {
            message = "(null)";
        }

        if (aLevel > level) {
            return;
        }

        performLog(aLevel, message, exception, depth);
    }

    private static void log(int aLevel, @Nullable LogMessage message) {
        // A null supplier returns silently instead of logging (null), unlike the string overloads.
        if (message == null) {
            return;
        }

        if (aLevel > level) {
            return;
        }

        performLog(aLevel, message.message(), null, 0);
    }

    private static void performLog(
            int aLevel,
            @Nullable String message,
            @Nullable Throwable exception,
            int depth
    ) {
        // Skip the stack frames of the logging calls to reach the caller
        int callerFrameIndex = 4 + 1 + depth;

        // The offset of five plus depth assumes the path public overload, then log, then
        // performLog, as in error(String) calling log; a different call path would report a
        // different frame.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement stackTraceElement = stackTrace[callerFrameIndex];

        String className = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();
        String threadName = Thread.currentThread().getName();
        String location = "[" + className + "." + methodName + ":" + lineNumber + " (" + threadName + ")]";

        if (exception != null) {
            String exceptionStackTrace = null;
            try {
                // If the platform stack trace helper throws a RuntimeException, the exception's
                // toString is used so this step does not fail.
                exceptionStackTrace = android.util.Log.getStackTraceString(exception);
            } catch (RuntimeException e) {
                exceptionStackTrace = exception.toString();
            }

            if (message == null) {
                message = exceptionStackTrace;
            } else {
                // The message and the trace are joined with a comma, giving for example "load
                // failed, java.io.IOException: ...".
                message = message + ", " + exceptionStackTrace;
            }
        }

        message = location + " " + message;

        if (useDefaultJavaLogging) {
            System.out.println(getLevelDescription(aLevel) + " " + message);
        } else {
            // Warnings and errors go through the Sentry logcat adapter instead of android.util.Log
            // directly; a level outside the five constants matches no case and is written nowhere
            // on this branch.
            switch (aLevel) {
                case Level.VERBOSE -> android.util.Log.v("RICHIE", message);
                case Level.DEBUG -> android.util.Log.d("RICHIE", message);
                case Level.INFO -> android.util.Log.i("RICHIE", message);
                case Level.WARN -> SentryLogcatAdapter.w("RICHIE", message);
                case Level.ERROR -> SentryLogcatAdapter.e("RICHIE", message);
            }
        }
    }

    /**
     * Maps a level constant to its name for standard output, falling back to UNKNOWN.
     */
    private static String getLevelDescription(int logLevel) {
        switch (logLevel) {
            case Level.VERBOSE:
                return "VERBOSE";
            case Level.DEBUG:
                return "DEBUG";
            case Level.INFO:
                return "INFO";
            case Level.WARN:
                return "WARN";
            case Level.ERROR:
                return "ERROR";
        }
        return "UNKNOWN";
    }
}
