/*
 * Shows a status message, a progress bar and a retry button for the content-loading task of the
 * host's current landscape. While on a stage, the panel subscribes to the task's start, progress,
 * error and finish signals and to the host's landscape-change event, and each handler ends in
 * update(), which rebuilds text, progress and visibility from the task state. An error leads to a
 * scheduled retry through the AutoRepeater when the system context is ready. Otherwise it leads to
 * a network-change subscription that posts a restart once the monitor reports online. doStageAdded
 * attaches all subscriptions, and doStageRemoved and doDispose detach them.
 */
package app.hud

import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.ProgressIndicator
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task2
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnableContainer
import app.core.AutoRepeater
import app.core.BuildConfig
import app.core.LogBuffer
import app.core.Logger
import app.debug2.Localizer
import app.landscape.core.TextField
import app.layout2.ColumnLayout
import network.NetworkMonitor
import app.prompt.DisplayFlags
import app.prompt.Log2
import app.prompt.SystemContext
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeChangeEvent
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * Displays landscape content progress and facilitates landscape loading retry in case of failures.
 */
open class LandscapePanel(private val landscapeHost: LandscapeHost) : SkinnableContainer(LayoutContainer(buildLayout(landscapeHost.stage ?: throw IllegalStateException("Required value was null.")))) {
    companion object {
        /**
         * Static because its result is needed in the superclass constructor argument, before any
         * instance state exists; bottom padding scales with the UI, e.g. 4 * 2 = 8 at scale 2.
         */
        private fun buildLayout(stage: Stage): ColumnLayout {
            val scale = stage.uiManager.scale
            val layout = ColumnLayout()
            layout.horizontalAlignment = 5
            layout.paddingBottom = 4 * scale
            return layout
        }

    }

    /**
     * The landscape whose content task carries this panel's listeners; only
     * landscapeChangeListener reassigns it, after moving the listeners from the old task to the
     * new one.
     */
    private var landscape = landscapeHost.landscape
    /**
     * True exactly while threadListener is registered on NetworkMonitor.onChange; every path
     * checks it before adding and clears it before removing, so the listener is never added or
     * removed twice.
     */
    private var listening = false
    /**
     * When true, update() keeps the whole panel invisible even if a message would be shown.
     */
    protected var hidden = false
    private val messageLabel: Button2
    private val progressBar: ProgressIndicator
    private val retryButton: Button2
    /**
     * Run by the AutoRepeater; it restarts with damp false only if the current task still has an
     * error, so a retry firing after recovery does nothing.
     */
    private val errorCheck: () -> Unit = {
        if (landscape.getContentWatcher().error != null) {
            restartLoading(false)
        }
    }

    protected val retryController = AutoRepeater(errorCheck)
    /**
     * Attached to the retry button, so a manual retry first resets the automatic schedule and then
     * restarts with damp true.
     */
    private val contentReadyListener = object : EventListener<Event2?> {
        override fun onEvent(event: Event2?) {
            retryController.reset()
            restartLoading(true)
        }
    }

    private val startListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // A start makes any pending automatic retry redundant.
            if (retryController.isRunning()) {
                // Cancel loading retry.
                retryController.undoRetry()
            }
            update()
        }
    }

    private val progressListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // Updates only the bar, without a full update(); e.g. 3 of 12 units sets progress to
            // 25.
            val task = landscape.getContentWatcher()

            // Zero total units give NaN, which counts as no progress.
            val ratio = task.units.toFloat() / task.totalUnits
            val progress = if (ratio.isNaN()) 0f else ratio
            progressBar.setProgress(progress * 100)
        }
    }

    private val errorListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // Syncs the network subscription with the new error state first, so when the context
            // is not ready the network path handles the retry instead of the repeater.
            syncStageListener()
            val task = landscape.getContentWatcher()
            if (task.error != null) {
                if (task.errorEvent == null) {
                    // An error without an error event fails hard here, while update() throws on
                    // the same condition only in debug builds.
                    throw IllegalStateException("contentTask.getErrorEvent() is null, error=" + task.error + ", contentTask.isFinished()=" + task.isFinished)
                }
                if (SystemContext.getInstance().isReady) {
                    retryController.scheduleNextRetry()
                }
            }
            update()
        }
    }

    private val finishListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val task = landscape.getContentWatcher()
            // Finishing cancels a posted restart, resets the retry schedule and drops the network
            // subscription; a cancelled task then returns before update(), leaving the display
            // unchanged.
            threadController.cancel(restartAction)
            retryController.reset()
            if (listening) {
                listening = false
                NetworkMonitor.onChange.remove(threadListener)
            }
            if (task.isCancelled) {
                return
            }
            update()
        }
    }

    /**
     * Held in one field so the same reference is both posted by threadListener and passed to
     * cancel in finishListener.
     */
    private val restartAction: () -> Unit = { restartLoading(true) }

    private val threadListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            // Offline notifications are ignored; the first online one unsubscribes this listener
            // and posts the restart on the stage's thread controller instead of running it inline.
            if (!NetworkMonitor.isOnline) return
            if (listening) {
                listening = false
                NetworkMonitor.onChange.remove(this)
            }
            val stage = this@LandscapePanel.stage ?: throw IllegalStateException("Required value was null.")
            stage.threadController.post(restartAction)
        }
    }

    private val landscapeChangeListener = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val changeEvent = event as LandscapeChangeEvent
            // Listeners come off the old task before going onto the new one, otherwise the
            // replaced task would keep driving this panel.
            val oldLandscape = changeEvent.oldLandscape
            if (oldLandscape != null) {
                val oldTask = oldLandscape.getContentWatcher()
                oldTask.onStartSignal.remove(startListener)
                oldTask.onProgressSignal.remove(progressListener)
                oldTask.onErrorSignal.remove(errorListener)
                oldTask.onFinishSignal.remove(finishListener)

                // Stop loading of the replaced landscape.
                if (oldLandscape.hasPendingTasks()) {
                    // Called with the same arguments doStageRemoved uses when it leaves a stage.
                    oldLandscape.flushPendingTasks(false, true)
                }
            }

            val newLandscape = changeEvent.newLandscape ?: throw IllegalStateException("Required value was null.")
            val task = newLandscape.getContentWatcher()
            task.onStartSignal.add(startListener)
            task.onProgressSignal.add(progressListener)
            task.onErrorSignal.add(errorListener)
            task.onFinishSignal.add(finishListener)
            // A new landscape whose task already has an error is restarted at once rather than
            // waiting for an error signal.
            landscape = changeEvent.newLandscape ?: throw IllegalStateException("Required value was null.")
            retryController.reset()

            if (task.error != null) {
                restartLoading(true)
            }
            update()
        }

    }

    init {
        name = "landscapePanel"
        val stage = landscapeHost.stage ?: throw IllegalStateException("Required value was null.")
        val uiManager = stage.uiManager
        val scale = uiManager.scale

        val messageButton = Button2()
        messageButton.name = "yo-transparent-button"
        messageButton.setAlphaStyle("alpha")
        messageButton.setColorStyle("color")
        // Not interactive; this button serves only as a text label above the bar.
        messageButton.setInteractive(false)
        messageButton.init()
        val styleRegistry = uiManager.styleRegistry ?: throw IllegalStateException("Required value was null.")
        messageButton.ensureLabel().setStyle(styleRegistry.smallFontStyle)
        messageButton.setVisible(false)
        val content = this.content ?: throw IllegalStateException("Required value was null.")
        content.addChild(messageButton)
        messageLabel = messageButton

        progressBar = ProgressIndicator()
        progressBar.setBarColor(0xffffff)
        progressBar.setBackgroundColor(0xffffff)
        progressBar.setBarAlpha(0.8f)
        progressBar.setBackgroundAlpha(0.2f)
        progressBar.height = 8 * scale
        content.addChild(progressBar)

        val button = Button2()
        button.name = "yo-transparent-button"
        button.setAlphaStyle("alpha")
        button.setColorStyle("color")
        button.init()
        button.ensureLabel().setStyle(styleRegistry.smallFontStyle)
        button.ensureLabel().setText(Localizer.translate("Retry"))
        button.setAlignment(2)
        if (DisplayFlags.isFocusable) {
            button.isFocusable = true
        }
        button.hitEnabled = true
        button.onAction.add(contentReadyListener)
        button.setIcon(CoreStage.getInstance().uiAtlas.requireImage("reload"))
        button.setPivotX(0 * scale)
        button.setPivotY(0 * scale)
        // Sets a minimum touch area regardless of icon size, e.g. 88 by 88 at scale 2.
        button.minTouchWidth = 44 * scale
        button.minTouchHeight = 44 * scale
        button.setVisible(false)
        content.addChild(button)
        retryButton = button

        // Includes the stage name so repeaters of panels on different stages can be told apart.
        retryController.name = "LandscapePanel, stage=" + stage.name
    }

    /**
     * Every restart goes through here: the pending tasks are flushed with the first argument true,
     * and then the display is refreshed.
     */
    private fun restartLoading(damp: Boolean) {
        landscape.flushPendingTasks(true, damp)
        update()
    }

    /**
     * Keeps the network subscription if and only if the task has an error and the system context
     * is not ready.
     */
    private fun syncStageListener() {
        if (landscape.getContentWatcher().error != null && !SystemContext.getInstance().isReady) {
            if (!listening) {
                listening = true
                NetworkMonitor.onChange.add(threadListener)
            }
        } else if (listening) {
            listening = false
            NetworkMonitor.onChange.remove(threadListener)
        }
    }

    /**
     * With an error, the message is the title plus the translated error text, or the title plus
     * "Error" if the error has no message. A running task without an error shows the loading text,
     * and in any other state the message is hidden. The bar shows only while running without an
     * error, and the retry button shows only with an error.
     */
    private fun update() {
        val task: Task2 = landscape.getContentWatcher()
        val host = this.landscapeHost
        val hostLandscape = host.landscape
        val stage = host.stage ?: throw IllegalStateException("Required value was null.")
        val uiManager = stage.uiManager
        val scale = uiManager.scale
        val label: TextField = messageLabel.getLabel() ?: throw IllegalStateException("Required value was null.")
        // Leaves a 20 * scale margin, e.g. 1080 - 40 = 1040 wide at scale 2.
        label.setMaxWidth(DisplayFlags.width - 20 * scale)
        val error: RsError? = task.error
        var landscapeName: String? = null
        val info = hostLandscape.getInfo()
        if (info != null) {
            landscapeName = info.manifest.name
        }
        var messageVisible = false
        if (error != null) {
            var title = Localizer.translate("Landscape")
            if (landscapeName != null) {
                // The translated landscape name is appended in quotes, e.g. Landscape "Village".
                title += " \"" + Localizer.translate(landscapeName) + "\""
            }
            var message: String? = error.message
            if (message != null) {
                // trimIndent strips the shared indentation, leaving the title and the error text
                // on two lines.
                message = """
                    $title
                    ${Localizer.translate(message)}
                    """.trimIndent()
            } else {
                message = title + " " + Localizer.translate("Error")
            }
            messageLabel.setText(message)
            messageVisible = true
        } else if (!task.isRunning) {
            messageVisible = false
        } else {
            val loadingText = Localizer.translate("Loading landscape...")
            messageLabel.setText(loadingText)
            messageVisible = true
        }
        messageLabel.setVisible(messageVisible)
        var showControl = task.isRunning && error == null
        progressBar.isVisible = showControl

        // Zero total units give NaN, which counts as no progress.
        val ratio = task.units.toFloat() / task.totalUnits
        val progress = if (ratio.isNaN()) 0f else ratio
        progressBar.setProgress(progress * 100)

        // The flag is reused here to control the retry button, which shows exactly when there is
        // an error.
        showControl = error != null
        // The inconsistent error state is reported with its stack and the recent log; debug builds
        // throw, other builds only warn and carry on.
        if (error != null && task.errorEvent == null) {
            val details = """
                    error=$error, contentTask.isFinished()=${task.isFinished}, landscape=$landscape, error.constructionStack...
                    ${Logger.stackTraceOf(error)}
                    log...
                    ${LogBuffer.getRecentLog()}
                    """.trimIndent()
            if (BuildConfig.DEBUG) {
                throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $details")
            }
            Log2.warning("LandscapePanel, contentTask.getErrorEvent() is null, $details")
        }
        retryButton.setVisible(showControl)
        // The panel is visible only when a message is showing and hidden is false.
        isVisible = if (!hidden) messageVisible else false
        // Relayouts after the child visibility and text changes.
        invalidate()
        apply()
    }

    override fun doDispose() {
        // Stops the repeater and drops the network subscription; task and host listeners are
        // removed by doStageRemoved.
        retryController.stop()
        if (listening) {
            listening = false
            NetworkMonitor.onChange.remove(threadListener)
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Syncs the network subscription first. A task that is in error but still running is
        // restarted immediately, and a non-running one is only logged.
        syncStageListener()
        val task = landscape.getContentWatcher()

        if (task.error != null) {
            if (task.isRunning) {
                restartLoading(true)
            } else {
                Log2.info("contentTask.getError() != null, but task not running, contentTask.getError()=" + task.error)
            }
        }
        landscapeHost.landscapeChanged.add(landscapeChangeListener)
        task.onStartSignal.add(startListener)
        task.onProgressSignal.add(progressListener)
        task.onErrorSignal.add(errorListener)
        task.onFinishSignal.add(finishListener)

        // The panel starts hidden, and update() then sets visibility from the task state.
        isVisible = false
        update()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Reverses the subscriptions made by doStageAdded, resets retries and drops the network
        // listener.
        landscapeHost.landscapeChanged.remove(landscapeChangeListener)

        val task = landscape.getContentWatcher()
        task.onStartSignal.remove(startListener)
        task.onProgressSignal.remove(progressListener)
        task.onErrorSignal.remove(errorListener)
        task.onFinishSignal.remove(finishListener)
        retryController.reset()
        if (listening) {
            listening = false
            NetworkMonitor.onChange.remove(threadListener)
        }

        // Flushes pending tasks in the same way as for a replaced landscape, so loading is not
        // left running for a panel that is no longer on a stage.
        if (landscape.hasPendingTasks()) {
            landscape.flushPendingTasks(false, true)
        }
    }
}
