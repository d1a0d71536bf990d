/*
 * Level-filtered front over the orhanobut Logger: each public short method (v, d, i, w, e) calls a
 * level method, which checks logLevel before printing under the given tag. Calls that give no
 * frame count use METHOD_COUNT, while error output and throwable logging use ERROR_METHOD_COUNT,
 * and Rhino exceptions add their script stack trace. setLogLevel changes both the local filter and
 * the Logger's own on/off switch.
 */
package com.orange.webcom.sdk.internal.util;

import com.orange.webcom.sdk.Config;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.RhinoException;

/**
 * Wrap logger operations with a log level filter
 */
public class Log {
    /**
     * Number of stack frames Logger prints with a normal message; errors print ERROR_METHOD_COUNT
     * frames instead.
     */
    static final int METHOD_COUNT = 1;
    static final int ERROR_METHOD_COUNT = 4;
    static final String LOGGER_TAG = "SDK";

    static {
        // The offset, one more than METHOD_COUNT, skips this class's public method and level
        // method, so the printed frames start at the caller.
        Logger
                .init(LOGGER_TAG)
                .setMethodOffset(METHOD_COUNT + 1)
                .setMethodCount(METHOD_COUNT)
                .hideThreadInfo();
    }

    /**
     * Starts at ERROR; the check in each level method below decides what that lets through.
     */
    static Config.LogLevel logLevel = Config.LogLevel.ERROR;

    static void json(String tag, int methodCount, JSONObject json) {
        // Enum compareTo follows declaration order in Config.LogLevel, so a message prints when
        // its level is declared at or after the configured one.
        if (Config.LogLevel.VERBOSE.compareTo(logLevel) >= 0) {
            Logger.t(tag, methodCount).json(json.toString());
        }
    }

    /**
     * Text that is not a JSON object, a JSON array included, makes the constructor throw and is
     * then logged verbatim at verbose level.
     */
    public static void json(String tag, String d) {
        try {
            json(tag, METHOD_COUNT, new JSONObject(d));
        } catch (JSONException e) {
            verbose(tag, METHOD_COUNT, d);
        }
    }

    static void verbose(String tag, int methodCount, String message, Object... args) {
        if (Config.LogLevel.VERBOSE.compareTo(logLevel) >= 0) {
            Logger.t(tag, methodCount).v(message, args);
        }
    }

    public static void v(String tag, String message, Object... args) {
        verbose(tag, METHOD_COUNT, message, args);
    }

    public static void v(String tag, int methodCount, String message, Object... args) {
        verbose(tag, methodCount, message, args);
    }

    static void debug(String tag, int methodCount, String message, Object... args) {
        if (Config.LogLevel.DEBUG.compareTo(logLevel) >= 0) {
            Logger.t(tag, methodCount).d(message, args);
        }
    }

    public static void d(String tag, String message, Object... args) {
        debug(tag, METHOD_COUNT, message, args);
    }

    public static void d(String tag, int methodCount, String message, Object... args) {
        debug(tag, methodCount, message, args);
    }

    public static void d(String tag, Throwable throwable) {
        // For Rhino exceptions the script stack trace follows the message; ERROR_METHOD_COUNT
        // frames are printed in both cases.
        if (throwable instanceof RhinoException) {
            debug(tag, ERROR_METHOD_COUNT, "%s\n%s",
                    throwable.getMessage(),
                    ((RhinoException) throwable).getScriptStackTrace());
        } else {
            debug(tag, ERROR_METHOD_COUNT, throwable.getMessage());
        }
    }

    static void info(String tag, int methodCount, String message, Object... args) {
        if (Config.LogLevel.INFO.compareTo(logLevel) >= 0) {
            Logger.t(tag, methodCount).i(message, args);
        }
    }

    public static void i(String tag, String message, Object... args) {
        info(tag, METHOD_COUNT, message, args);
    }

    public static void i(String tag, int methodCount, String message, Object... args) {
        info(tag, methodCount, message, args);
    }

    static void warn(String tag, int methodCount, String message, Object... args) {
        if (Config.LogLevel.WARN.compareTo(logLevel) >= 0) {
            Logger.t(tag, methodCount).w(message, args);
        }
    }

    public static void w(String tag, String message, Object... args) {
        warn(tag, METHOD_COUNT, message, args);
    }

    public static void w(String tag, int methodCount, String message, Object... args) {
        warn(tag, methodCount, message, args);
    }

    /**
     * Error output always prints ERROR_METHOD_COUNT frames.
     */
    static void error(String tag, String message, Object... args) {
        if (Config.LogLevel.ERROR.compareTo(logLevel) >= 0) {
            Logger.t(tag, ERROR_METHOD_COUNT).e(message, args);
        }
    }

    public static void e(String tag, String message, Object... args) {
        error(tag, message, args);
    }

    public static void e(String tag, Throwable throwable) {
        if (throwable instanceof RhinoException) {
            error(tag, "%s\n%s",
                    throwable.getMessage(),
                    ((RhinoException) throwable).getScriptStackTrace());
        } else {
            error(tag, throwable.getMessage());
        }
    }

    public static void e(String tag, String message, Throwable throwable, Object... args) {
        if (throwable instanceof RhinoException) {
            // The message is formatted with args first, so the level method receives a finished
            // string, and a line of box-drawing characters separates it from the throwable's
            // message.
            error(tag, "%s\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n%s\n%s",
                    String.format(message, args),
                    throwable.getMessage(),
                    ((RhinoException) throwable).getScriptStackTrace());
        } else {
            error(tag, "%s\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n%s",
                    String.format(message, args),
                    throwable.getMessage());
        }
    }

    public static void setLogLevel(Config.LogLevel logLevel) {
        Log.logLevel = logLevel;
        // Any level other than NONE leaves Logger at FULL, so the checks above decide what prints;
        // NONE also silences Logger itself. Logger.init runs again here with the same tag.
        Logger.init(LOGGER_TAG).setLogLevel(Config.LogLevel.NONE == logLevel ? LogLevel.NONE : LogLevel.FULL);
    }

}
