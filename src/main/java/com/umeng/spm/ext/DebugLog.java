/*
 * Logging wrapper that writes to android.util.Log only while the debug switch system property
 * equals "1". The property is read again on every call, so the switch can be flipped while the
 * process runs. Each public method checks the switch and then passes the message through
 * formatMessage before it goes to the matching Log level.
 */
package com.umeng.spm.ext;

import android.util.Log;

public class DebugLog {
    public static final String LOG_TAG= "U4ALOG";

    private static final String DEBUG_SWITCH_PROPERTY = "debug.umeng.u4a";

    private static final String ENABLED_VALUE = "1";

    private DebugLog(){}

    private static String getSystemProperty(String key, String def) {
        // Reflection is used because android.os.SystemProperties is not in the public SDK. Any
        // failure, such as a missing class, falls back to def.
        try {
            return (String) Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class, String.class)
                .invoke(null, key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * Indicates if debug output switch is turned on
     *
     * @return true: ENABLED
     */
    private static boolean isDebugEnabled() {

        // The default of "0" means an unset property keeps output off.
        if (ENABLED_VALUE.equals(getSystemProperty(DEBUG_SWITCH_PROPERTY, "0"))) {
            return true;
        } else {
            return false;
        }
    }

    public static void error(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.e(tag, formatMessage(msg, false));
        }
    }

    public static void warn(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.w(tag, formatMessage(msg, false));
        }
    }

    public static void info(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.i(tag, formatMessage(msg, false));
        }
    }

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, formatMessage(msg, false));
        }
    }

    public static void verbose(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.v(tag, formatMessage(msg, false));
        }
    }

    private static String formatMessage(String message, boolean forceFormat) {
        // Every caller here passes false, so the message comes back unchanged and no stack walk is
        // done.
        if (!forceFormat) {
            return message;
        }
        StringBuffer buffer = null;
        try {
            // stack[0] is this method, stack[1] the public log method and stack[2] its caller.
            // That caller's file, method and line form a prefix such as "<Foo.java:bar:42> msg".
            StackTraceElement[] stack = new Throwable().getStackTrace();

            if (stack.length >= 3) {
                String file = stack[2].getFileName();
                String method = stack[2].getMethodName();
                int line = stack[2].getLineNumber();
                buffer = new StringBuffer();
                buffer.append("<");
                buffer.append(file);
                buffer.append(":");
                buffer.append(method);
                buffer.append(":");
                buffer.append(line);
                buffer.append("> ");
                buffer.append(message);
            }
        } catch (Throwable e) {
            return message;
        }

        return buffer.toString();
    }

}
