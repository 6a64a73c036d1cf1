package app.debugpanel

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.ListView
import app.audio.sound.CopyrightBarHider
import app.core.Action2
import app.core.BuildConfig
import app.core.TimeUtils
import app.format.LandscapeContentFragment
import app.layout2.RowLayout
import app.prompt.SystemContext
import ocean.OceanLandscape
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.ui.LayoutContainer
import yo.activity.MainActivity
import yo.app.R
import menu.SimpleMenuAdapter
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class DebugPanelController(win: LandscapeContentFragment) {
    /**
     * Null until updatePanelVisibility first decides to show the panel; once set it is never
     * cleared, only hidden or shown again.
     */
    var panel: LayoutContainer? = null
        private set
    private var copyrightBarHider: CopyrightBarHider? = null
    private val window: LandscapeContentFragment
    private val landscapeId = "seagull1"
    /**
     * Hardware key listener attached by subscribe: key code 45 is forwarded as the "q" special
     * event, and every other code is ignored.
     */
    private val keyEventListener: EventListener<RsKeyEvent> = object : EventListener<RsKeyEvent> {
        override fun onEvent(event: RsKeyEvent) {
            val keyCode = event.keyCode
            if (keyCode == 45) {
                sendKeyQ()
            }
        }
    }
    /**
     * Any change to YoModel options re-evaluates visibility, posted to the GL thread controller so
     * panel changes happen there.
     */
    private val optionsListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            window.glThreadController.post { updatePanelVisibility() }
        }
    }

    private fun spawnAirplane() {
        window.landscapeView.screen.landscape.specialEvent("spawnAirplane")
        TimeUtils.getBackgroundThread().execute { }
    }

    /**
     * Requires the current landscape to be an OceanLandscape: a different type makes the cast
     * throw, and a null landscape makes the !! throw.
     */
    private fun resetScene() {
        val landscape = window.landscapeView.screen.landscape as OceanLandscape?
        landscape!!.oceanLifePart.resetScene()
        TimeUtils.getBackgroundThread().execute { }
    }

    /**
     * Creates a row of six labelled buttons whose spacing and padding scale with the stage UI
     * scale; with a scale of 2, spacing is 10 and padding is 20. Handlers by label: pr opens the
     * precipitation picker, a spawns an airplane, b resets the scene, and q, w and e send the q, w
     * and e special events.
     */
    private fun createDebugPanel(): LayoutContainer {
        val stage = window.landscapeView.stage
        val uiScale = stage.uiManager.scale
        val layout = RowLayout()
        layout.setSpacing(5 * uiScale)
        layout.setMainAlignment(7)
        layout.setPadding(10 * uiScale)
        val debugPanel = LayoutContainer(layout)
        debugPanel.name = "Debug Panel"
        val prButton = Button2()
        prButton.init()
        prButton.ensureLabel().setText("pr")
        prButton.setAlignment(1)
        prButton.onAction.add(weatherPickerListener)
        debugPanel.addChild(prButton)

        val aButton = Button2()
        aButton.init()
        aButton.ensureLabel().setText("a")
        aButton.setAlignment(1)
        aButton.onAction.add(spawnAirplaneListener)
        debugPanel.addChild(aButton)

        val bButton = Button2()
        bButton.init()
        bButton.ensureLabel().setText("b")
        bButton.setAlignment(1)
        bButton.onAction.add(panelVisibilityListener)
        debugPanel.addChild(bButton)

        val qButton = Button2()
        qButton.init()
        qButton.ensureLabel().setText("q")
        qButton.setAlignment(1)
        qButton.onAction.add(keyWListener)
        debugPanel.addChild(qButton)

        val wButton = Button2()
        wButton.init()
        wButton.ensureLabel().setText("w")
        wButton.setAlignment(1)
        wButton.onAction.add(keyEListener)
        debugPanel.addChild(wButton)

        val eButton = Button2()
        eButton.init()
        eButton.ensureLabel().setText("e")
        eButton.setAlignment(1)
        eButton.onAction.add(keyRListener)
        debugPanel.addChild(eButton)

        return debugPanel
    }

    private fun sendKeyE() {
        sendDebugKey("e")
    }

    private fun sendKeyQ() {
        sendDebugKey("q")
    }

    private fun sendKeyW() {
        sendDebugKey("w")
    }

    /**
     * Runs the special event on the GL thread controller rather than on the caller's thread, so
     * both button presses and the hardware key reach the landscape the same way.
     */
    private fun sendDebugKey(key: String) {
        window.glThreadController.postAction(Action2 { window.landscapeView.screen.landscape.specialEvent(key) })
    }

    private val panelVisibilityListener: EventListener<Event2?> = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            resetScene()
        }
    }
    private val keyWListener: EventListener<Event2?> = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            sendKeyQ()
        }
    }

    private val keyEListener: EventListener<Event2?> = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            sendKeyW()
        }
    }

    private val keyRListener: EventListener<Event2?> = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            sendKeyE()
        }
    }
    private val keyRResetListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            window.landscapeView.screen.landscape.specialEvent("r")
        }
    }
    /**
     * Opening the dialog is posted to the system task runner instead of running inside the
     * button's action callback.
     */
    private val weatherPickerListener: EventListener<Event2?> = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            SystemContext.getInstance().taskRunner.post { showPrecipitationPicker() }
        }
    }
    private val spawnAirplaneListener: EventListener<Event2?> = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            spawnAirplane()
        }
    }

    private fun updatePanelVisibility() {
        val p1 = this.panel
        val hud = window.landscapeView.screen
        // Both the user option and the build flag must be true, so in a non-debug build the panel
        // is never created.
        val show: Boolean = DebugOptions.isPanelVisible && BuildConfig.debug
        if (show) {
            // The panel and its bar hider are built only once; later calls just toggle isVisible on
            // the same container.
            if (p1 == null) {
                val p2 = createDebugPanel()
                panel = p2
                copyrightBarHider = CopyrightBarHider(hud.copyrightBar)
                hud.addChild(p2)
            }
            panel!!.isVisible = true
            return
        }
        // If the panel was never built, there is nothing to hide and the screen is not
        // invalidated.
        if (p1 == null) {
            return
        }
        panel!!.isVisible = false
        hud.invalidate()
    }

    /**
     * Shows a list dialog with four precipitation choices. Picking one edits the weather
     * controller's debug weather in place, then posts an invalidate to the GL thread controller so
     * the change is picked up.
     */
    fun showPrecipitationPicker() {
        val context = window.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.simple_list_layout, null)
        val listView = view.findViewById<ListView>(R.id.list)
        val adapter = SimpleMenuAdapter(context, R.layout.simple_list_item, R.id.simple_list_item, arrayOf(
            SimpleMenuAdapter.Item("default", "default"),
            SimpleMenuAdapter.Item("light", "light"),
            SimpleMenuAdapter.Item("regular", "regular"),
            SimpleMenuAdapter.Item("heavy", "heavy")
        ))
        listView.adapter = adapter
        listView.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            val menuItem = listView.adapter.getItem(position) as SimpleMenuAdapter.Item
            val itemValue = menuItem.id
            val weatherController = window.glModel.momentModel.weatherController
            // Throws IllegalStateException if the weather controller has no debug weather when an
            // item is picked.
            val debugWeather = checkNotNull(weatherController.getDebugWeather())
            val sky = debugWeather.sky
            val precipitation = sky.precipitation
            // Example: picking "heavy" while mode is null clears error, sets mode to "snow" and
            // intensity to "heavy". Picking "default" sets error to "notProvided" and leaves mode
            // and intensity as they were. An existing mode is never overwritten.
            val isDefault = itemValue == "default"
            precipitation.error = if (isDefault) "notProvided" else null
            if (!isDefault) {
                if (precipitation.mode == null) {
                    precipitation.mode = "snow"
                }
                precipitation.intensity = itemValue
            }
            window.glThreadController.postAction(Action2 { weatherController.invalidate() })
        })
        val builder = AlertDialog.Builder(context)
        builder.setView(view)
        builder.create().show()
    }

    fun subscribe() {
        // Only windows whose role is 0 take key events. The cast with !! throws if the activity is
        // null or is not a MainActivity.
        if (window.role == 0) {
            (window.activity as MainActivity?)!!.keyEvents.add(keyEventListener)
        }
        // Here the first visibility check runs directly on the task runner, while later checks
        // triggered by optionsListener go through the GL thread controller.
        SystemContext.getInstance().taskRunner.post {
            YoModel.options.onChange.add(optionsListener)
            updatePanelVisibility()
        }
    }

    fun unsubscribe() {
        if (window.role == 0) {
            val activity = window.activity
            if (activity is MainActivity) {
                // Unlike subscribe, this path tolerates a missing or different activity and a
                // listener that was never added, so calling it without a matching subscribe does
                // not throw here.
                if (activity.keyEvents.hasListener(keyEventListener)) {
                    activity.keyEvents.remove(keyEventListener)
                }
            }
        }
        // Removal is posted to the task runner, the same place the listener was added.
        SystemContext.getInstance().taskRunner.post { YoModel.options.onChange.remove(optionsListener) }
        // copyrightBarHider is disposed but kept, and panel stays attached, so a later subscribe reuses
        // them.
        if (copyrightBarHider != null) {
            copyrightBarHider!!.dispose()
        }
    }

    init {
        this.window = win
    }
}
