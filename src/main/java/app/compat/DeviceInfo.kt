/*
 * Builds a multi-line plain-text report of the device: Android release, CPU architecture, kernel,
 * a root check, model, CPU, usable display size, available and total RAM, and battery state on API
 * 21+. getDeviceInfo reads system services and system properties, and relies on getCpuName to
 * parse /proc/cpuinfo and on isRooted for the root check. It then appends recent log text and a
 * closing line.
 */
package app.compat

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import app.core.AppHolder
import app.core.LogBuffer
import app.util.StringUtils
import java.io.File
import java.util.Locale

object DeviceInfo {
    
    /**
     * Returns true when exec starts the process without throwing; the process output and exit code
     * are never read.
     */
    private fun runCommand(command: String): Boolean {
        return try {
            Runtime.getRuntime().exec(command)
            true
        } catch (_: Exception) {
            false
        }
    }
    
    @JvmStatic
    fun getDeviceInfo(): String {
        val ctx = AppHolder.instance.context
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager: ActivityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        val sdkInt = Build.VERSION.SDK_INT
        
        val version = "========= Android info =========\n" +
                "Android ${Build.VERSION.RELEASE} ${System.getProperty("os.arch")} (sdk:$sdkInt)\n" +
                "Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}\n" +
                "Rooted: ${if (isRooted()) "yes" else "no"}\n" +
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}\n" +
                "CPU: ${getCpuName()}\n" +
                "Display: ${DeviceUtils.instance.getUsableWidth(ctx)}x${DeviceUtils.instance.getUsableHeight(ctx)}\n" +
                "RAM: ${StringUtils.formatBytes(memoryInfo.availMem)} / ${StringUtils.formatBytes(memoryInfo.totalMem)}\n"
        
        // Battery level and power save state are only available through BatteryManager on API 21+
        val message = if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
            // Battery capacity as a whole percentage, read from BatteryManager.
            val level = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
            version + "Battery: $level% Safe mode:${if (pm.isPowerSaveMode) "yes" else "no"}\n"
        } else {
            version
        }
        
        // Recent log output goes after the device lines, so the report ends with the log followed
        // by the separator.
        return message + LogBuffer.getRecentLog() + "===============================\n"
    }
    
    private fun getCpuName(): String {
        var cpuInfo = "unknown"
        var numCores = 0
        val cpuInfoDump = File("/proc/cpuinfo")
        if (cpuInfoDump.exists()) {
            cpuInfoDump.bufferedReader().forEachLine { line ->
                val data = line.split(":")
                // Only "key : value" lines count; a line with no colon, or with a second colon,
                // splits into a different number of parts and is skipped.
                if (data.size == 2) {
                    val key = data[0].trim().replace(" ", "_")
                    when {
                        key.contains("model_name") -> cpuInfo = data[1].trim()
                        key == "processor" -> numCores++
                        key.lowercase(Locale.getDefault()).contains("hardware") && cpuInfo == "unknown" -> cpuInfo = data[1].trim()
                    }
                }
            }
        }
        // For example, two "processor" lines and "Hardware : abc" give "abc (2 cores)".
        if (numCores > 0)
            cpuInfo = "$cpuInfo ($numCores cores)"
        
        return cpuInfo
    }
    
    /**
     * Checks run from cheapest to costliest and stop at the first hit: build tags, then the APK
     * file, then the shell command.
     */
    private fun isRooted(): Boolean {
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true
        }
        try {
            if (File("/system/app/Superuser.apk").exists()) {
                return true
            }
        } catch (_: Exception) {
        }
        
        return runCommand("/system/xbin/which su")
    }
}
