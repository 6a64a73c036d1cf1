/*
 * Builds and shows the surprise menu and runs the action for a tapped item. Each showMenu call
 * rebuilds the shared items list from three sources: the selected location's landscape manifest,
 * the fixed items, and the ad items shown only under license and build conditions. The dialog and
 * its adapter are created on the first call and reused after that. Taps go to handleMenuItem:
 * landscape events and the football game are posted to the GL thread and skipped if it has been
 * disposed by then, while link items start an activity at once.
 */
package app.main

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.debug2.Localizer
import app.host2.HostApp
import app.prompt.AnalyticsCategories
import app.prompt.Log2
import app.soccer.FootballScreen
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import java.util.HashMap
import java.util.Locale

internal class SurpriseMenuController(private val host: OverflowMenuController) {
    /**
     * Null until the first showMenu; it is created together with surpriseMenuAdapter, so the
     * adapter is always initialised whenever this is non-null.
     */
    private var surpriseMenuDialog: AlertDialog? = null
    private lateinit var surpriseMenuAdapter: OverflowMenuAdapter
    /**
     * Shared with the adapter and cleared and refilled on each showMenu; the dialog callback's
     * position indexes into it.
     */
    private val items = ArrayList<SurpriseMenuItem>()
    /**
     * Maps landscape-specific item ids (100 and up) to the manifest surprise ids. Only these ids
     * are handed to the landscape as special events by handleMenuItem.
     */
    private val itemIds = java.util.LinkedHashMap<Int, String>()

    val screen: FragmentHostController get() = host.fragment.appWindow
    val thread: ThreadController get() = screen.glThreadController

    private fun showAmelie() {
        thread.post {
            // A window gone by the time the post runs shows nothing.
            if (thread.isDisposed()) return@post
            screen.glView.landscapeHost.landscape.specialEvent("amelie")
        }
    }

    private fun showFiesta() {
        thread.post {
            if (thread.isDisposed()) return@post
            screen.glView.landscapeHost.landscape.specialEvent("fiesta")
        }
    }

    /**
     * A missing activity to handle the link shows an "Error" toast, and other exceptions are only
     * logged; the analytics event is logged either way.
     */
    private fun openFillWordsLink() {
        val activity = screen.activity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/98731354010690882"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (throwable: Exception) {
            Log2.logException(throwable)
        }
        val props = HashMap<String, String>()
        props["name"] = "fillwords_menu_item_tap"
        AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, props)
    }

    private fun startFootball() {
        thread.post {
            if (thread.isDisposed()) return@post
            // The cast fails with ClassCastException if the game controller is not a GameLauncher.
            // A running game is kept, so repeated taps never start a second game.
            val launcher = screen.gameController as GameLauncher
            launcher.launchGame(FootballScreen(this@SurpriseMenuController.screen))
        }
    }

    /**
     * Manifest items have ids from 100 up, and the fixed ids are all below that, so each tap runs
     * either one fixed action or one landscape special event, never both.
     */
    private fun handleMenuItem(id: Int) {
        when (id) {
            ITEM_JUMP -> startFootball()
            ITEM_FIESTA -> showFiesta()
            ITEM_AMELIE -> showAmelie()
            ITEM_SNOW_GLOBUS -> openStorePage()
            ITEM_FILL_WORDS -> openFillWordsLink()
        }
        val surpriseTag = itemIds[id]
        if (surpriseTag != null) {
            thread.post { if (!thread.isDisposed()) screen.glView.landscapeHost.landscape.specialEvent(surpriseTag) }
        }
    }

    /**
     * Handles errors the same way as openFillWordsLink, but logs no analytics event.
     */
    private fun openStorePage() {
        val activity = screen.activity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (throwable: Exception) {
            Log2.logException(throwable)
        }
    }

    fun showMenu() {
        val settings = HostApp.instance.settings
        items.clear()
        // Throws IllegalStateException when no location is selected or the collection has no info
        // for its landscape.
        val selectedId = checkNotNull(YoModel.locationManager.selectedId)
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(YoModel.landscapeManager.resolveLandscapeIdForLocationId(
            selectedId)))
        if (landscapeInfo.hasManifest) {
            val surpriseMenuUi = landscapeInfo.manifest.surpriseMenuUi
            itemIds.clear()
            // landscape-specific surprises get ids starting at 100
            var id = 100
            surpriseMenuUi?.children?.forEach {
                itemIds.put(id, it.id)
                val item = SurpriseMenuItem(id, -1, Localizer.translate(it.label))
                item.emoji = it.emoji
                items.add(item)
                id++
            }
        }
        var item = SurpriseMenuItem(ITEM_JUMP, -1, Localizer.translate("Football"))
        item.emoji = "\u26BD"
        items.add(item)

        item = SurpriseMenuItem(ITEM_FIESTA, -1, Localizer.translate("Fiesta"))
        item.emoji = "\uD83C\uDF88"
        items.add(item)

        // The cloud item is added only while the host reports cloudy weather.
        if (host.isCloudy()) {
            item = SurpriseMenuItem(ITEM_AMELIE, -1, Localizer.translate("Amelie"))
            item.emoji = "\u2601"
            items.add(item)
        }

        val licenseManager = YoModel.licenseManager
        // The ad items appear only for free, non-trial licenses, outside one excluded store, and
        // when both build flags are off.
        val isOfferingAds = licenseManager.isFree() && !licenseManager.isTrial() && YoModel.store != Store.HUAWEI
                && !BuildConfig.crossPromoDisabled && !BuildConfig.adItemsDisabled
        if (isOfferingAds) {
            val lang = Localizer.getLanguageCode(checkNotNull(Localizer.getCurrentLocale())).lowercase(Locale.getDefault())
            val sg = StringBuilder()
            // Russian gets a Cyrillic title and every other language a Latin one; only the "Ad"
            // suffix goes through Localizer.
            if ("ru" == lang) sg.append("Сноу Глобус") else sg.append("Snow Globus")
            sg.append(" - ").append(Localizer.translate("Ad"))
            item = SurpriseMenuItem(ITEM_SNOW_GLOBUS, -1, sg.toString())
            item.emoji = "\uD83C\uDF84"
            items.add(item)
            // The second ad item also needs the "fillwords_show_menu_item" setting; its title is a
            // fixed Cyrillic string for every language, and it uses an icon resource instead of an
            // emoji and is drawn highlighted.
            val fillWords = settings.getBoolean("fillwords_show_menu_item")
            if (fillWords) {
                val sg = "Игра в слова" + " - " + Localizer.translate("Ad")
                item = SurpriseMenuItem(ITEM_FILL_WORDS, -1, sg)
                item.iconRes = yo.app.R.drawable.fillwords_72x72
                item.highlighted = true
                items.add(item)
            }
        }

        val activity = host.activity
        val dialog = surpriseMenuDialog
        // The first call creates the adapter and dialog over items; later calls only notify the
        // adapter, because items was refilled in place.
        if (dialog == null) {
            surpriseMenuAdapter = OverflowMenuAdapter(activity, items)
            this.surpriseMenuDialog = SurpriseDialog.showSurpriseDialog(activity, surpriseMenuAdapter) { id ->
                val itemId = items[id].itemId
                val props = HashMap<String, String>()
                props["name"] = "menu_surprise"
                AnalyticsFacade.logEvent(AnalyticsCategories.CATEGORY_ACTION, props)
                handleMenuItem(itemId)
            }
        } else {
            surpriseMenuAdapter.notifyDataSetChanged()
        }
        this.surpriseMenuDialog?.show()
    }

    companion object {
        /**
         * The fixed ids 1, 2, 3, 11 and 12 stay below 100, so they never clash with the manifest
         * ids.
         */
        private const val ITEM_JUMP = 1
        private const val ITEM_FIESTA = ITEM_JUMP + 1
        private const val ITEM_AMELIE = ITEM_FIESTA + 1
        private const val ITEM_SNOW_GLOBUS = 11
        private const val ITEM_FILL_WORDS = 12
    }
}
