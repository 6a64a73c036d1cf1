@file:JvmName("ConfigurationKt")

package app.compat

import android.content.res.Configuration

/**
 * Checks if the current configuration is in night mode.
 *
 * @return `true` if the device is in night mode, `false` otherwise.
 */
fun Configuration.isNightMode(): Boolean = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
