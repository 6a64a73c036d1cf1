/*
 * Sky layer that holds a star sheet and an overlay, with the sheet's alpha derived from the sun's
 * elevation and the atmospheric light. A full recompute of visibility and alpha runs when a view
 * update is flagged all or sizeChanged, and when content becomes visible. A light-only sky delta
 * reapplies just the light factor on top of the last computed alpha. Delta events are ignored
 * while content is hidden.
 */
package sky.stars

import model.ViewUpdateEvent
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.event.DeltaEvent
import sky2.SkyComponent
import sky2.SkyDisplayBase
import textures.StarSheetFactory
import yo.lib.mp.gl.core.CoreStage

/**
 * Sky layer that shows the star sheet and fades it in as the sun goes down.
 */
class StarsLayer(sky: SkyDisplayBase) : SkyComponent(sky) {
    private val sheet = StarSheetFactory.createStarSheet(
        CoreStage.instance.coreTexturesRepo.starTextureTask.requireBaseTexture()
    )
    private var alpha = 1f
    private val tmpColor = ColorAlpha()
    private val overlay: StarsOverlay

    init {
        sheet.setVisible(false)
        sheet.isEnabled = isContentVisible()
        sheet.setPlay(isPlay())
        addChild(sheet)

        overlay = StarsOverlay(sky)
        addChild(overlay)
    }

    // Stars are fully visible at sun elevation -15 and below, hidden from 1 up
    private fun computeAlpha(): Float {
        val model = skyModel
        val h = model.context.getAstro().sunMoonState.sun.elevation.toFloat()
        // Between the two limits the alpha is linear and both ends meet: elevation -7 gives
        // (1+7)/16 = 0.5, -15 gives 16/16 = 1, and 1 gives 0.
        return when {
            h >= 1f -> 0f
            h <= -15f -> 1f
            else -> 1f * (1f - h) / 16f
        }

    }

    private fun updateAlpha() {
        alpha = computeAlpha()
    }

    private fun update() {
        // In the hidden-stars case only the sheet is hidden; the overlay keeps whatever visibility
        // it had before.
        if (skyModel.isStarsHidden()) {
            sheet.setVisible(false)
            return
        }

        updateAlpha()

        val visible = alpha > 0
        sheet.setVisible(visible)
        overlay.setVisible(visible)
        if (!visible) return
        updateLight()
    }

    private fun updateLight() {
        val h = height
        // The layer height is the point passed to getLightAt, so the light is not sampled while it
        // is NaN.
        if (h.isNaN()) return
        val model = skyModel
        val light = model.getAtmosphere().getLightAt(h, tmpColor)
        // Atmospheric light dims the stars: an alpha of 0.5 with a light alpha of 0.4 gives the
        // sheet 0.5 × 0.6 = 0.3.
        sheet.setAlpha(alpha * (1f - light.alpha))
    }

    /**
     * Handle view update event
     */
    override fun onDeltaEvent(event: DeltaEvent) {
        if (!this.isContentVisible()) return

        val e = event.delta as ViewUpdateEvent
        if (e.all || e.sizeChanged) {
            update()
            return
        }

        val delta = e.skyDelta
        // A null skyDelta counts as no light change.
        if (delta?.light ?: false) {
            updateLight()
            return
        }
    }

    override fun doContentPlay(play: Boolean) {
        sheet.setPlay(play)
    }

    override fun doContentVisible(visible: Boolean) {
        if (isDisposed()) return
        sheet.isEnabled = visible
        if (visible) {
            update()
        }
    }

    override fun doDispose() {
        super.doDispose()
        if (!sheet.isDisposed()) {
            sheet.dispose()
        }
    }

    override fun doLayout() {
        resizeChildren()
        // The sheet sits at y equal to the layer height and takes the layer's size, with the float
        // dimensions truncated to Int.
        sheet.setY(height)
        sheet.setSize(width.toInt(), height.toInt())
    }

    fun getOverlay(): StarsOverlay {
        return overlay
    }

    companion object {
    }
}
