package abbi.io.abbisdk;

import android.util.Log;

import java.io.File;

/**
 * Class allowing the logging of information in the SDK
 * Messages carry a level and optionally a category.
 * <br/>
 * List of available levels: VERBOSE, INFO, DEBUG, WARN, ERROR
 * <br/>
 * List of Categories: FIND_ELEMENT, NETWORK, SEGMENTATION, SWT.
 * <br/>
 * Messages are written only while debug is enabled.
 */

public class SynoTorLog {

    /**
     * The name passed to the constructor is not stored; tags use the constant's own toString().
     */
    public static enum LogCategory {
        FIND_ELEMENT("FIND_ELEMENT"), NETWORK("NETWORK"), SEGMENTATION("SEGMENTATION"), SWT("SWT");

        LogCategory(String name) {
        }
    }

    public interface LogListener {
        void onLog(int level, String tag, String msg);
    }

    public static LogListener logListener = null;

    /**
     * Every write and stack-trace print is gated on this flag; while it is false, writeLog returns
     * without output.
     */
    public static boolean debugEnabled = false;

    public static FileLogger logSink = null;
    static {
        logSink = new FileLogger();
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }


    public static File getLogFile() {
        return logSink.copyLogFile();
    }

    /**
     * Writes only when msg is non-null and debug is on. The tag gets the caller's class name
     * appended, and the message gets the caller's method name as a prefix. The same line goes to
     * logcat, the listener and the file sink.
     */
    public static void writeLog(String tag, final int priority, String msg, Object... args) {
        if (msg == null) {
            return;
        }
        if (debugEnabled) {
            try {
                final String logMsg;
                String logTag = tag;
                StackTraceElement caller = null;
                StackTraceElement [] stack = Thread.currentThread().getStackTrace();
                // Frames 0 and 1 are the stack-trace machinery and this method itself, so the
                // search for the caller starts at frame 2.
                if (stack.length > 2) {
                    // the first frame outside this class is the caller
                    for (int i = 2; i < stack.length; i++) {
                        // The overloads such as debug() and info() sit in this class too, so
                        // skipping every frame of this class lands on the real caller.
                        if (!stack[i].getClassName().equals(SynoTorLog.class.getCanonicalName())) {
                            caller = stack[i];
                            break;
                        }
                    }
                    // If every frame belongs to this class, nothing is logged at all.
                    if (caller == null) {
                        return;
                    }
                    // The tag is the level prefix followed by the class name, for example
                    // "SynoTorSDK: NETWORK: abbi.io.abbisdk.Foo".
                    logTag = tag + caller.getClassName();
                    logMsg = caller.getMethodName() + "(): " + msg;
                } else {
                    logMsg ="noMethodFound() " + msg;
                }

                // Args are applied with String.format only when present, so a message with a
                // literal '%' and no args is printed as is.
                if (args != null && args.length > 0) {
                    Log.println(priority, logTag, String.format(logMsg, args));
                } else {
                    Log.println(priority, logTag, logMsg);
                }

                // The listener receives logMsg before the args are formatted in, so it sees the
                // raw pattern.
                if (logListener != null) {
                    logListener.onLog(priority, logTag, logMsg);
                }

                String finalLogMsg = logMsg;
                if (args != null && args.length > 0) {
                    finalLogMsg = String.format(logMsg, args);
                }

                // The file sink gets the formatted text prefixed with the tag and stamped with the
                // wall-clock time.
                logSink.log(new LogEntry(priority, logTag + ": " + finalLogMsg, System.currentTimeMillis()));

            } catch (Exception e) {
                // Any failure here, such as a format mismatch, is reported once under the bare tag
                // instead of being thrown to the caller.
                Log.e(tag, "Failed to show log.\npriority: " + priority + ".\nmsg: " + msg + ".\nerror: " + e.getMessage());
            }
        }
    }

    /**
     * prints the exception stack trace if debug is enabled
     *
     * @param e the exception
     */
    public static void logException(Exception e) {
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    /**
     * prints the exception stack trace if debug is enabled
     *
     * @param e the exception
     */
    public static void logException(Throwable e) {
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    /**
     * writes a debug message
     *
     * @param msg  the message
     * @param args the message arguments that will be added to the message if exists
     */
    public static void debug(String msg, Object... args) {
        writeLog("SynoTorSDK: ", Log.DEBUG, msg, args);
    }

    public static void debug(LogCategory category, String msg, Object... args) {
       writeLog("SynoTorSDK: " + category + ": ", Log.DEBUG, msg, args);
    }

    /**
     * writes an info message
     *
     * @param msg  the message
     * @param args the message arguments that will be added to the message if exists
     */
    public static void info(String msg, Object... args) {
        writeLog("SynoTorSDK: ", Log.INFO, msg, args);
    }

    public static void info(LogCategory category, String msg, Object... args) {
        writeLog("SynoTorSDK: " + category + ": ", Log.INFO, msg, args);
    }



    /**
     * writes a warning message
     *
     * @param msg  the message
     * @param args the message arguments that will be added to the message if exists
     */
    public static void warn(String msg, Object... args) {
        writeLog("SynoTorSDK: ", Log.WARN, msg, args);
    }


    /**
     * writes an error message
     * @param msg the message
     * @param args the message arguments that will be added to the message if exists
     */
    public static void error(String msg, Object... args) {
        writeLog("SynoTorSDK: ", Log.ERROR, msg, args);
    }

    /**
     * writes an error message
     * @param msg the message
     * @param args the message arguments that will be added to the message if exists
     */
    public static void error(LogCategory category, String msg, Object... args) {
        writeLog("SynoTorSDK: " + category + ": ", Log.ERROR, msg, args);
    }


    /**
     * writes a verbose message
     * @param msg the message
     * @param args the message arguments that will be added to the message if exists
     */
    public static void verbose(String msg, Object... args) {
        writeLog("SynoTorSDK: ", Log.VERBOSE, msg, args);
    }

    public static void verbose(LogCategory category, String msg, Object... args) {
        writeLog("SynoTorSDK: " + category + ": ", Log.VERBOSE, msg, args);
    }

    /**
     * clears the log sink
     */
    public static void flush() {
        // Delegates to the sink's clearLog, so this empties the stored log rather than forcing
        // pending writes out.
        logSink.clearLog();
    }

}
