package settings

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.ViewConfiguration
import app.core.AppHolder
import app.core.BuildConfig
import app.prompt.DisplayFlags

/**
 * Facts about the device and its screen, read from the application's resources.
 */
class AppSettings {
    /**
     * The kind of device: TV, desktop, tablet or phone, by the screen's smallest width.
     */
    object DeviceType {
        private val configuration: Configuration
            get() = AppHolder.context.resources.configuration

        private fun smallestWidthDp(): Int = configuration.smallestScreenWidthDp

        private fun hasFeature(name: String): Boolean = AppHolder.context.packageManager.hasSystemFeature(name)

        @JvmStatic
        fun isTv(): Boolean = DisplayFlags.isTv

        /**
         * ChromeOS runs Android apps on desktops and laptops.
         */
        @JvmStatic
        fun isDesktop(): Boolean = hasFeature("org.chromium.arc.device_management")

        /**
         * A screen of at least 600 dp on its shorter side.
         */
        @JvmStatic
        fun isTablet(): Boolean = !isTv() && smallestWidthDp() >= 600

        val isTablet: Boolean
            @JvmName("tablet")
            get() = isTablet()

        /**
         * A screen of at least 720 dp on its shorter side.
         */
        @JvmStatic
        fun isLargeTablet(): Boolean = isTablet() && smallestWidthDp() >= 720

        @JvmStatic
        fun isPhone(): Boolean = !isTv() && !isDesktop() && !isTablet()

        val isDesktop: Boolean
            @JvmName("desktop")
            get() = isDesktop()

        val isMobile: Boolean
            get() = !isTv() && !isDesktop()

        @JvmStatic
        fun apiLevel(): Int = Build.VERSION.SDK_INT

        /** Whether the platform reports its API level (0 where it doesn't). */
        fun isSdkKnown(): Boolean = apiLevel() > 0

        val isPhone: Boolean
            @JvmName("phone")
            get() = isPhone()

        /**
         * The screen height in pixels.
         */
        val height: Int
            get() = DisplayFlags.getScreenHeight()

        /**
         * Under 360 dp on the shorter side.
         */
        @JvmStatic
        fun isSmallScreen(): Boolean = smallestWidthDp() < 360

        @JvmStatic
        fun isCompactScreen(): Boolean = isSmallScreen()

        @JvmStatic
        fun isLargeScreen(): Boolean = isTablet() || isTv() || isDesktop()

        @JvmStatic
        fun supportsLocation(): Boolean = hasFeature(PackageManager.FEATURE_LOCATION)

        val isGeoLocationSupported: Boolean
            get() = supportsLocation()

        /**
         * Whether the GL context is checked before each frame; a TV may lose it without notice.
         */
        @JvmField
        var isContextCheckEnabled = false

        @JvmField
        val manufacturer: String = Build.MANUFACTURER

        @JvmField
        val model: String = Build.MODEL

        @JvmStatic
        fun versionCode(): Long {
            val context = AppHolder.context
            @Suppress("DEPRECATION")
            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
        }

        @JvmStatic
        fun versionName(): String {
            val context = AppHolder.context
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }

        @JvmStatic
        fun getVersionString(): String = versionName() + " (" + versionCode() + ")"

        @JvmStatic
        fun buildNumber(): String = versionCode().toString()
    }

    companion object {
        @JvmStatic
        fun getDensity(): Float = AppHolder.context.resources.displayMetrics.density

        val density: Float
            @JvmName("density")
            get() = getDensity()

        @JvmStatic
        fun getDpi(): Float = AppHolder.context.resources.displayMetrics.densityDpi.toFloat()

        /**
         * Pixels per dp that the UI scales its sizes with.
         */
        @JvmStatic
        fun getUiScale(): Float = getDensity()

        @JvmStatic
        fun displayUnit(): Float = getDensity()

        /**
         * The distance in pixels a touch moves before it counts as a drag.
         */
        @JvmStatic
        fun dragThreshold(): Float = ViewConfiguration.get(AppHolder.context).scaledTouchSlop.toFloat()

        @JvmStatic
        fun isTablet(): Boolean = DeviceType.isTablet()

        @JvmStatic
        fun isMobile(): Boolean = !DeviceType.isTv() && !DeviceType.isDesktop()

        val isSmall: Boolean
            get() = DeviceType.isSmallScreen()

        @JvmStatic
        fun getTimeScale(): Float = BuildConfig.timeScale

        val debug: Boolean
            get() = BuildConfig.debug

        /**
         * A limited build shows only the landscapes that come with the app.
         */
        val isLimitedMode: Boolean
            get() = BuildConfig.limitedBuild

        @JvmField
        val device = DeviceType

        @JvmStatic
        fun getVersionCode(): Long = DeviceType.versionCode()

        /**
         * Whether the default display has a cutout (a notch) that the UI must keep clear of.
         */
        @JvmStatic
        fun hasCutout(): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            val displays = AppHolder.context.getSystemService(DisplayManager::class.java)
            return displays?.getDisplay(Display.DEFAULT_DISPLAY)?.cutout != null
        }

        @JvmStatic
        fun getDebugInfo(): String {
            return "density=" + getDensity() + ", dpi=" + getDpi() + ", tablet=" + isTablet() +
                ", tv=" + DeviceType.isTv() + ", model=" + DeviceType.model
        }
    }
}
