/*
 * Sets up the header's primary button as the menu button and drives its highlight pulse. A tap
 * stops any running highlight and posts the window's moreAction to the background thread, where
 * the action is dropped once dispose() has run. The first time the button joins a stage, it
 * decides once whether to pulse, based on licence, tutorial, landscape-tap and discount-sale
 * state. dispose() stops a running pulse only while the button is still on a stage.
 */
package app.guide

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Bitmap2
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class MoreMenuButton(
    private val host: ScreenHeaderBar,
) {
    private var disposed = false

    private fun getButton() = host.primaryButton

    fun dispose() {
        disposed = true
        if (getButton().getStage() != null) {
            val skin = getButton().defaultSkin as AlphaSkin
            // Only stops a running pulse, so an idle skin is left alone.
            if (skin.isHighlighting()) {
                try {
                    skin.stopHighlight()
                } catch (e: Exception) {
                    val message = """
                        Unexpected crash, cause...
                        ${Logger.stackTraceOf(e)}
                        """.trimIndent()
                    // Debug builds fail loudly with the stack trace; other builds log it as severe
                    // and go on.
                    if (BuildConfig.isDebug) throw IllegalStateException(message)
                    Logger.severe(message)
                }
            }
        }
    }

    private val actionListener = EventListener<Event2?> {
        val skin = getButton().defaultSkin as AlphaSkin
        if (skin.isHighlighting()) skin.stopHighlight()
        TimeUtils.getBackgroundThread().post {
            // Checked on the background thread, since dispose() can run between the post and its
            // execution.
            if (disposed) return@post
            val requester = host.getWindow().actionHandlers.moreAction
            requester.invoke()
        }
    }

    private val addedToStageListener: EventListener<Any?> = EventListener { _ ->
        getButton().getOnAddedToStage().removeListener(this@MoreMenuButton.addedToStageListener)
        val options = GeneralOptions
        val model = YoModel
        val remoteConfig = model.remoteConfig
        val discountPending = remoteConfig.isDiscountSalePending
        // With a pending sale and no feature id, the sale counts as seen and no pulse starts. With
        // no pending sale this is false, but the pending test below fails anyway.
        val wasSeen = if (discountPending) {
            val featureId = remoteConfig.discountSaleFeatureId
            if (featureId == null) true else options.wasFeatureSeen(featureId)
        } else false
        // Example: a free licence, a finished tutorial, a tapped landscape button and a pending
        // sale whose feature is unseen give a pulse; if any one of these fails, there is none.
        val shouldHighlight = model.licenseManager.isFree() &&
            options.isTutorialComplete &&
            options.wasLandscapeButtonTapped &&
            remoteConfig.isDiscountSalePending &&
            !wasSeen
        if (shouldHighlight) {
            val skin = getButton().defaultSkin as AlphaSkin
            skin.startHighlight()
        }
    }

    fun install() {
        val window = host.getWindow()
        val stage = host.getScreen().requireStage()
        val uiManager = stage.uiManager
        val gap = uiManager.getScale() * host.gap
        val uiAtlas = CoreStage.getInstance().uiAtlas
        // A landscapeMode of 2 hides the button, as in LandscapeButton, yet its listeners are
        // still added.
        if (window.landscapeMode == 2) getButton().setVisible(false)
        getButton().setPaddingLeft(gap)
        getButton().setPaddingRight(gap)
        getButton().width = host.buttonSize.toFloat()
        val moreVert = uiAtlas.requireRegion("ic_more_vert_white_24dp")
        getButton().setIcon(Bitmap2(moreVert))
        getButton().setAlphaStyle("alpha")
        getButton().onAction.addListener(actionListener)
        // Defers the highlight decision until the button is on a stage.
        getButton().getOnAddedToStage().addListener(addedToStageListener)
    }
}
