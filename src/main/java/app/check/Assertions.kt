package app.check

import app.core.BuildConfig
import app.core.CrashReporter

/**
 * Runtime assertions. A failed one throws while assertions are enabled; otherwise it is only
 * reported, the way Task.start() treats a repeated start.
 */
object Assertions {
    @JvmStatic
    fun report(e: Throwable) {
        if (BuildConfig.ASSERTIONS_ENABLED) throw e
        CrashReporter.recordException(e)
    }

    @JvmStatic
    fun assertTrue(value: Boolean, message: String) {
        if (!value) report(IllegalStateException(message))
    }

    @JvmStatic
    fun assertFalse(value: Boolean, message: String) = assertTrue(!value, message)

    @JvmStatic
    fun check(value: Boolean, message: String) = assertTrue(value, message)

    @JvmStatic
    fun assertNotNull(value: Any?, message: String) = assertTrue(value != null, message)

    @JvmStatic
    fun notNull(value: Any?, message: String) = assertNotNull(value, message)

    @JvmStatic
    fun checkNotNull(value: Any?, message: String) = assertNotNull(value, message)

    @JvmStatic
    fun assertNull(value: Any?, message: String) = assertTrue(value == null, message)

    /**
     * Equality that takes null into account: two nulls are equal.
     */
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun safeEquals(a: Any?, b: Any?): Boolean = a == b
}
