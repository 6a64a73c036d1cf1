package yo.host.ui.options

import android.os.Looper
import android.webkit.WebView
import androidx.preference.PreferenceGroupAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import stubs.StartsApp
import stubs.loadHostModel
import stubs.pumpUntil
import stubs.startProviders
import yo.app.R
import yo.host.YoWindowApplication

/**
 * Settings → About: the settings row opens the About screen, which shows the app's page from its
 * assets (the app's name; the version is the page's script's, through the screen's bridge), and
 * its wait dialog closes once the page is in.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class AboutActivityTest {
    @Test
    fun aboutRowShowsTheAboutPage() {
        startProviders()
        loadHostModel()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        pumpUntil { settings.isReady && settings.currentFragment != null }
        val list = (settings.currentFragment as SettingsActivity.SettingsFragment).listView
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition("about")
        checkNotNull(list.findViewHolderForAdapterPosition(position)).itemView.performClick()

        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val webView = about.findViewById<WebView>(R.id.web_content) as WebView
        val page = checkNotNull(Shadow.extract<ShadowWebView>(webView).lastLoadDataWithBaseURL)
        assertEquals("file:///android_asset/about/about.html", page.baseUrl)
        assertTrue(page.data.contains("<h2>YoWindow</h2>"))
        assertTrue(page.data.contains("javaApi.getBuildVersion()"))
        // the web engine's progress once the page is in (Robolectric's WebView loads nothing)
        Shadow.extract<ShadowWebView>(webView).webChromeClient.onProgressChanged(webView, 100)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
