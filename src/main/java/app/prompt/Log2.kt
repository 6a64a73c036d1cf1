package app.prompt

import app.core.CrashReporter
import app.core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import java.util.Locale

/**
 * The app's log. A call with a tag formats its message with String.format when arguments follow;
 * nothing is written while [isEnabled] is false, and debug lines only while [debugEnabled] is set.
 */
object Log2 {
    @JvmField
    var isEnabled = true
    @JvmField
    var debugEnabled = false
    @JvmField
    var verboseEnabled = false
    @JvmField
    var detailedEnabled = false
    @JvmField
    var consoleEnabled = false
    @JvmField
    var developerMode = false
    @JvmField
    var verbose = false
    @JvmField
    var suppressPause = false
    @JvmField
    var preserveEglContext = false

    /**
     * Divides wall-clock times; 1 runs animations at real speed.
     */
    @JvmField
    var timeScale = 1f

    /**
     * Divides wall-clock time differences (milliseconds) as BuildConfig.timeSpeed does; 1 keeps
     * them real.
     */
    @JvmField
    var timeDivisor = 1f

    /**
     * Frames per second that per-frame steps assume.
     */
    @JvmField
    var frameRate = 60f

    private fun format(format: String, args: Array<out Any?>): String {
        return if (args.isEmpty()) format else String.format(Locale.US, format, *args)
    }

    /**
     * Dispatches each line written, as an Event whose data is the "tag: message" text.
     */
    private val logSignal = Signal<Event2>()

    @JvmStatic
    fun getLogSignal(): Signal<Event2> = logSignal

    private fun write(tag: String, message: String) {
        if (!isEnabled) return
        Logger.log(tag, message)
        if (logSignal.hasListeners()) logSignal.dispatch(Event("log", "$tag: $message"))
    }

    @JvmStatic
    fun log(message: String) = write("YoPrint", message)

    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) = write(tag, format(format, args))

    @JvmStatic
    fun info(message: String) = log(message)

    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun i(message: String) = log(message)

    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun infoFormat(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun infof(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun logFormat(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun logf(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun printf(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun f(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun l(tag: String, format: String, vararg args: Any?) = log(tag, format, *args)

    @JvmStatic
    fun logTagged(tag: String, message: String) = write(tag, message)

    @JvmStatic
    fun debug(message: String) {
        if (debugEnabled) log(message)
    }

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) {
        if (debugEnabled) log(tag, format, *args)
    }

    @JvmStatic
    fun d(tag: String, format: String, vararg args: Any?) = debug(tag, format, *args)

    @JvmStatic
    fun debugFormat(tag: String, format: String, vararg args: Any?) = debug(tag, format, *args)

    @JvmStatic
    fun debugf(tag: String, format: String, vararg args: Any?) = debug(tag, format, *args)

    @JvmStatic
    fun trace(message: String) = debug(message)

    @JvmStatic
    fun trace(tag: String, format: String, vararg args: Any?) = debug(tag, format, *args)

    @JvmStatic
    fun verbose(tag: String, format: String, vararg args: Any?) {
        if (verboseEnabled) log(tag, format, *args)
    }

    @JvmStatic
    fun warn(message: String) = write("YoWarning", message)

    @JvmStatic
    fun warn(tag: String, format: String, vararg args: Any?) = write(tag, format(format, args))

    @JvmStatic
    fun w(tag: String, format: String, vararg args: Any?) = warn(tag, format, *args)

    @JvmStatic
    fun warning(message: String) = warn(message)

    /**
     * Severe lines are written even while the log is disabled; details follow the message.
     */
    @JvmStatic
    fun severe(message: String, vararg details: Any?) {
        Logger.severe(if (details.isEmpty()) message else message + " " + details.joinToString(" "))
    }

    @JvmStatic
    fun error(message: String) = severe(message)

    @JvmStatic
    fun error(tag: String, format: String, vararg args: Any?) = severe("$tag: " + format(format, args))

    @JvmStatic
    fun error(e: Throwable) = Logger.logException(e)

    @JvmStatic
    fun e(tag: String, format: String, vararg args: Any?) = severe("$tag: " + format(format, args))

    @JvmStatic
    fun logError(message: String) = severe(message)

    @JvmStatic
    fun logException(e: Throwable) = Logger.logException(e)

    @JvmStatic
    fun exception(e: Throwable) = Logger.logException(e)

    @JvmStatic
    fun p(e: Throwable) = Logger.logException(e)

    /**
     * Logs the message as severe and sends it to the crash reporter.
     */
    @JvmStatic
    fun report(message: String) {
        severe(message)
        CrashReporter.recordException(IllegalStateException(message))
    }

    @JvmStatic
    fun reportError(e: Throwable) {
        Logger.logException(e)
        CrashReporter.recordException(e)
    }

    /**
     * A named event with its details, kept in the crash log.
     */
    @JvmStatic
    fun event(name: String, details: String) {
        severe("$name: $details")
    }
}
