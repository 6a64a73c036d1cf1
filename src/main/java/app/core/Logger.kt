/*
 * Writes messages to the Android log and copies them into the crash-report log; debug output only
 * passes when Log2.debugEnabled is set. log also appends timestamped lines to LogBuffer while it
 * is enabled. severe, warning and info use a fixed tag. analyticsAssert logs at severe level and
 * also sends an assert analytics event. The stack-trace helpers turn throwables into text for
 * these paths.
 */
package app.core

import android.util.Log
import app.prompt.Log2
import java.io.PrintWriter
import java.io.StringWriter

object Logger {
    @JvmStatic
    fun analyticsAssert(action: String, label: String? = null) {
        severe("analyticsAssert(), action=$action")
        // action is always sent; label only when it is given.
        val params = HashMap<String, String>()
        params["action"] = action
        if (label != null) {
            params["label"] = label
        }
        AnalyticsFacade.logEvent("assert", params)
    }

    /**
     * Does nothing unless Log2.debugEnabled is set.
     */
    @JvmStatic
    fun debug(tag: String, message: String) {
        if (!Log2.debugEnabled) {
            return
        }
        log(tag, message)
    }

    /**
     * debug with a String.format pattern; the text is built only when debug logging is on.
     */
    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        if (!Log2.debugEnabled) return
        log(tag, String.format(format, *args))
    }

    /**
     * The finest level, such as per-allocation counts; logged like debug.
     */
    @JvmStatic
    fun verbose(tag: String, format: String, vararg args: Any?) = debug(tag, format, *args)

    @JvmStatic
    fun currentStackTrace(): String {
        // A new Exception captures the caller's stack without being thrown.
        return stackTraceOf(Exception())
    }

    @JvmStatic
    fun stackTraceOf(e: Throwable): String {
        return stackTraceWithCauses(e, false)
    }

    @JvmStatic
    fun stackTraceWithCauses(e: Throwable, allowNestedExceptions: Boolean): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        var result = sw.toString()
        val cause = e.cause
        // With nesting on, each cause's trace follows a ", cause..." marker, recursing until a
        // throwable has no cause.
        if (cause != null && allowNestedExceptions) {
            result += ", cause...\n${stackTraceWithCauses(cause, allowNestedExceptions)}"
        }
        return result
    }

    @JvmStatic
    fun info(message: String) {
        log("YoPrint", message)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
        // A multi-line message becomes one crash log entry per line, each prefixed with the tag.
        if (message.contains("\n")) {
            for (line in message.split("\n")) {
                CrashReporter.log("$tag::$line")
            }
        } else {
            CrashReporter.log("$tag::$message")
        }

        if (LogBuffer.enabled) {
            // Past a million characters, the buffer is cleared outright rather than trimmed.
            if (LogBuffer.buffer.length > 1000000) {
                LogBuffer.buffer = ""
            }
            val timestamp = TimeUtils.currentTimeMillis()
            // Each line holds the GMT timestamp, a dot and the milliseconds without padding (e.g.
            // 7 ms shows as .7), then the message.
            LogBuffer.buffer +=
                StringBuffer()
                    .append(TimeUtils.formatTimestamp(timestamp)).append(".")
                    .append(timestamp % 1000).append(" ")
                    .append(message).append("\n")
                    .toString()
        }
    }

    @JvmStatic
    fun severe(message: String) {
        Log.e("YoPrint", " [SEVERE] " + message)
        // Severe messages reach the crash log without a tag or marker, unlike log and warning.
        CrashReporter.log(message)
    }

    /**
     * A warning: kept in the crash log with its marker.
     */
    @JvmStatic
    fun warning(message: String) {
        Log.w("YoPrint", message)
        CrashReporter.log("[WARNING] $message")
    }

    @JvmStatic
    fun logException(e: Throwable) {
        // Only the top-level trace is logged, since stackTraceOf leaves out the nested causes.
        severe(stackTraceOf(e))
    }
}
