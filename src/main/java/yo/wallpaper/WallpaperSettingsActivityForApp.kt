/*
 * Shows the live wallpaper's options as a preference screen and writes each switch straight into
 * WallpaperOptions. The activity only hosts WallpaperSettingsFragment in android.R.id.content. The
 * fragment loads the switches from XML, and bind gives each one its translated title and current
 * value and sends its changes to onPreferenceChange. That method maps the preference key back to
 * its option, so a new switch needs the same key string in the XML, in a bind call and in the
 * when.
 */
package yo.wallpaper

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.base.BaseActivity
import app.debug2.Localizer
import app.host2.HostApp
import app.wallpaper.WallpaperOptions
import settings.BasePreferenceFragment
import yo.app.R

/**
 * The live wallpaper's settings, opened from the app's settings; each switch writes its option at
 * once.
 */
class WallpaperSettingsActivityForApp : BaseActivity<Fragment>(HostApp.getInstance().modelLoader, android.R.id.content) {
    override fun doCreate(savedInstanceState: Bundle?) {
    }

    override fun createFragment(bundle: Bundle?): Fragment = WallpaperSettingsFragment()

    class WallpaperSettingsFragment : BasePreferenceFragment() {
        override fun initPreferences(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.wallpaper_settings)
            bind("wallpaper_dynamic", "Dynamic wallpaper", WallpaperOptions.isDynamicMode)
            bind("wallpaper_centered", "Centered", WallpaperOptions.isCentered)
            bind("wallpaper_locked", "Locked", WallpaperOptions.isLocked)
            bind("wallpaper_dark_glass", "Dark glass", WallpaperOptions.isDarkGlass)
            bind("wallpaper_parallax", "Parallax effect", WallpaperOptions.parallax.isEnabled)
            bind("wallpaper_inspector", "Weather details", WallpaperOptions.inspector.isVisible)
        }

        private fun bind(key: String, title: String, value: Boolean) {
            // checkNotNull throws IllegalStateException when the XML has no switch with this key.
            val preference = checkNotNull(findPreference<SwitchPreferenceCompat>(key))
            preference.title = Localizer.translate(title)
            preference.isChecked = value
            // The fragment itself is the listener, so every bound switch reports to
            // onPreferenceChange.
            preference.onPreferenceChangeListener = this
        }

        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            // The cast throws ClassCastException for anything but a Boolean, which is what these
            // switches report.
            val value = newValue as Boolean
            when (preference.key) {
                "wallpaper_dynamic" -> WallpaperOptions.isDynamicMode = value
                "wallpaper_centered" -> WallpaperOptions.isCentered = value
                "wallpaper_locked" -> WallpaperOptions.isLocked = value
                "wallpaper_dark_glass" -> WallpaperOptions.isDarkGlass = value
                "wallpaper_parallax" -> WallpaperOptions.parallax.isEnabled = value
                "wallpaper_inspector" -> WallpaperOptions.inspector.isVisible = value
            }
            // Returning true lets the switch keep its new checked state, even for a key that no
            // branch handles.
            return true
        }
    }
}
