/*
 * Shows the current location's title and optional subtitle in the screen header, with a
 * geo-location arrow and, in one landscape mode, a search icon, and starts a search when tapped.
 * Listeners registered in init call update when the window's location changes, recolor on style
 * changes, and reload a remote-config flag on the background thread, then hand the result back
 * through the header's thread controller. update picks the text, setTitle, setSubtitle and
 * setCustomTitle store it and invalidate, and doContentLayout truncates and positions the text and
 * icons. The text fields only exist after the first doStageAdded, so layout and coloring need the
 * stage first, and doDispose unregisters the listeners.
 */
package app.guide

import app.core.AnalyticsFacade
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import app.landscape.core.TextField
import app.landscape.core.TextFieldFactory
import settings.AppSettings
import app.startup.AppWindow
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.ui.SkinnableContainer
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import kotlin.math.max

/**
 * Bound to one ScreenHeaderBar, whose thread controller, window and invalidation this button uses.
 */
class HeaderLocationButton(private val header: ScreenHeaderBar) : SkinnableContainer(null) {
    private val threadController = header.getThreadController()
    private lateinit var geoLocationIcon: Bitmap2
    private var searchIcon: Bitmap2? = null
    private var title: String? = null
    private var subtitle: String? = null
    private var customTitle: String? = null
    private lateinit var titleText: TextField
    private lateinit var summaryText: TextField
    /**
     * Cleared on the first doStageAdded, so adding the button to a stage again reuses the same
     * text fields.
     */
    private var needsStageSetup = true
    /**
     * Width left for text, computed in doContentLayout; it stays NaN until the first layout with a
     * non-zero width.
     */
    private var maxTextWidth = Float.NaN
    private var showRegion = false
    private var initialSearchActive = false

    private val colorListener = EventListener<Any?> {
        updateColor()
    }

    private val updateListener = EventListener<Event2> { update() }

    private val regionListener = EventListener<Event2> {
        loadRegionConfig()
    }

    val controller: AppWindow
        get() = header.getWindow()

    init {
        val uiManager = controller.glView.stage.uiManager
        val uiScale = uiManager.scale
        val uiAtlas = CoreStage.instance.uiAtlas
        name = "location-button"
        isInteractive = true
        supportsRtl = true
        // Phones use no left padding because their content is centred; a tablet at scale 2 gets
        // 104.
        paddingLeft = when {
            AppSettings.DeviceType.isPhone() -> 0
            AppSettings.DeviceType.isTablet() -> (52 * uiScale).toInt()
            else -> (36 * uiScale).toInt()
        }.toFloat()
        val geoLocationIcon = Bitmap2(uiAtlas.findRegion("geo-location-arrow"))
        addChild(geoLocationIcon)
        this.geoLocationIcon = geoLocationIcon
        // Placeholder title until update supplies a real one, since a non-null setTitle clears the
        // custom title.
        setCustomTitle("?")

        // Only this landscape mode creates a search icon; elsewhere searchIcon stays null and
        // layout skips it.
        if (controller.landscapeMode == 1) {
            val searchIcon = Bitmap2(uiAtlas.requireRegion("search"))
            addChild(searchIcon)
            this.searchIcon = searchIcon
        }

        uiManager.styleSignal.add(colorListener)
        // The location manager listener is added on the background thread, and doDispose removes
        // it the same way.
        TimeUtils.getBackgroundThread().post { YoModel.locationManager.onChange.add(regionListener) }
        controller.glModel.location.onChange.add(updateListener)
        TimeUtils.getBackgroundThread().post {
            // The post may run after disposal, so the flag is only read while the button is live.
            if (!isDisposed) loadRegionConfig()
        }
    }

    fun enterInitialSearch() {
        AnalyticsFacade.logEvent("enter_initial_search", null)
        initialSearchActive = true
        (defaultSkin as AlphaSkin).startHighlight()
        update()
    }

    private fun exitInitialSearch() {
        AnalyticsFacade.logEvent("exit_initial_search", null)
        if (!initialSearchActive) {
            Logger.severe("Not in highlight state")
            return
        }
        initialSearchActive = false
        (defaultSkin as AlphaSkin).stopHighlight()
        update()
    }

    private fun action() {
        if (initialSearchActive) {
            exitInitialSearch()
        }
        // The search action runs on the background thread, after any highlight has been cleared on
        // this thread.
        TimeUtils.getBackgroundThread().post {
            if (isDisposed) return@post
            controller.actionHandlers.searchAction()
            return@post
        }
    }

    private fun loadRegionConfig() {
        if (isDisposed) return
        // Read on the calling thread, then applied through the thread controller so showRegion and
        // update run on the header's thread.
        val showRegion = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            if (isDisposed) return@post
            this.showRegion = showRegion
            update()
        }
    }

    private fun pressDown() {
        isPressed = true
    }

    private fun updatePressed() {
        isPressed = isHit()
    }

    private fun onTouchEnd(e: InputEvent) {
        isPressed = false
        if (isHit()) {
            // An up event of this type ends the press without triggering the action.
            if (e.getEventType() == 3) return
            action()
        }
    }

    private fun setSubtitle(subtitle: String?) {
        if (this.subtitle == subtitle) return
        this.subtitle = subtitle
        invalidate()
    }

    private fun isAdministrativeFeature(info: LocationInfo): Boolean {
        val code = info.serverInfo.featureCode ?: return false
        // Administrative means exactly "PPLX" or a code starting with "ADM", such as "ADM2"; a
        // missing code is not administrative.
        return code == "PPLX" || code.indexOf("ADM") == 0
    }

    private fun updateTextColors() {
        val uiManager = requireStage().uiManager
        val color = uiManager.getColor("color")
        val alpha = uiManager.getFloat("alpha")
        titleText.setColor(color)
        titleText.setAlpha(alpha)
        summaryText.setColor(color)
        summaryText.setAlpha(alpha)
    }

    /**
     * Measures the text at unlimited width, then drops one character at a time and adds "..."
     * until it fits. For example, "Springfield" becomes "Springfiel...", then "Springfie...", and
     * so on. If the text runs out first, the loop stops with just "..."; after 200 trims without a
     * fit it reports an error and stops.
     */
    private fun wrapTextToField(textField: TextField, text: String?, maxWidth: Float) {
        var t = text ?: ""
        if (maxWidth.isNaN()) {
            CrashReporter.reportError(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        textField.setMaxWidth(Float.NaN)
        textField.setText(t)
        if (textField.width > maxWidth) {
            var k = 0
            while (k < 200 && t.isNotEmpty()) {
                t = t.substring(0, t.length - 1)
                textField.setText(t + "...")
                if (textField.width <= maxWidth) break
                k++
            }
            if (k == 200) {
                CrashReporter.reportError(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
                return
            }
        }
    }

    private fun update() {
        val location = controller.glModel.location
        val info = location.info ?: throw IllegalStateException("Required value was null.")
        var bothLinesInSingleText = false
        // A geo-location shows one line unless the region flag is on, and an administrative
        // district always shows one line. Other locations keep their subtitle.
        if (location.isGeoLocation) {
            bothLinesInSingleText = !showRegion
            if (info.serverInfo.isDistrict && isAdministrativeFeature(info)) {
                bothLinesInSingleText = true
            }
        }

        var title = info.formatTitle()
        var subtitle = info.formatSubtitle()
        if (bothLinesInSingleText) {
            subtitle = null
        }

        // A stub location shows the search prompt. Any real location ends the initial-search
        // highlight.
        if (location.isStubLocation) {
            title = Localizer.translate("Tap to search for a location")
            subtitle = null
        } else if (initialSearchActive) {
            // The nested update runs with the flag already cleared, so it does not exit again.
            exitInitialSearch()
        }

        geoLocationIcon.setVisible(location.isGeoLocation)

        // A non-null title clears any custom title, so layout goes back to title and subtitle.
        setTitle(title)
        setSubtitle(subtitle)

        updateColor()
        invalidate()
        header.invalidate()
    }

    private fun updateColor() {
        val stage = stage ?: return
        val uiManager = stage.uiManager
        updateTextColors()

        val color = uiManager.getColor("color")
        val alpha = uiManager.getFloat("alpha")

        geoLocationIcon.setColor(color)
        // The arrow is drawn at 70% of the style alpha, dimmer than the text.
        geoLocationIcon.setAlpha(0.7f * alpha)

        searchIcon?.let { icon ->
            icon.setColor(color)
            icon.setAlpha(alpha)
        }
    }

    override fun doContentLayout() {
        // Layout is skipped until the button has a width.
        if (width == 0f) return
        val rtl = Localizer.rightToLeft
        val uiManager = requireStage().uiManager
        val scale = uiManager.scale
        val gap = 8 * scale
        // Example at scale 1: width 300, padding 36, a 24-wide search icon with 12 on each side
        // leaves 216, and a 16-wide arrow plus an 8 gap leaves 192.
        var maxWidth = width - paddingLeft
        val searchIconHPadding = 12 * scale
        searchIcon?.let { icon ->
            maxWidth -= icon.width + searchIconHPadding * 2
        }
        if (geoLocationIcon.isVisible) {
            maxWidth -= (geoLocationIcon.width + gap)
        }
        maxTextWidth = maxWidth
        // A width under 10 is only reported, and layout goes on with it.
        if (maxWidth < 10) {
            val error = IllegalStateException("HeaderLocationButton.maxWidth is small, maxWidth=$maxWidth" +
                ", getIconWidth()=${width}, gap=$gap, searchIcon=${searchIcon?.width ?: "null"}" +
                ", geoLocationIcon=${geoLocationIcon.width}")
            CrashReporter.reportError(error)
        }
        titleText.setMaxLines(2)
        val customTitle = customTitle
        // A custom title may wrap onto two lines and hides the summary.
        if (customTitle != null) {
            titleText.setMaxWidth(maxWidth)
            titleText.setText(customTitle)
            summaryText.setVisible(false)
        }
        else {
            val twoLinesMode = subtitle != null
            summaryText.setVisible(twoLinesMode)
            // With two lines, each one is truncated with an ellipsis; a lone title may instead
            // wrap onto two lines.
            if (twoLinesMode) {
                wrapTextToField(titleText, this.title, maxTextWidth)
                wrapTextToField(summaryText, this.subtitle, maxTextWidth)
            }
            else {
                titleText.setMaxWidth(maxWidth)
                titleText.setText(this.title ?: "")
            }
        }
        var textOffsetX = paddingLeft.toFloat()
        // In right-to-left layout, offsets are negated, so positions run leftward from the origin.
        if (rtl) textOffsetX = -textOffsetX
        var textWidth = titleText.width
        if (summaryText.isVisible) {
            textWidth = max(textWidth, summaryText.width)
        }
        var totalWidth = textWidth
        if (geoLocationIcon.isVisible) {
            totalWidth += geoLocationIcon.width + gap
        }
        searchIcon?.let { icon ->
            totalWidth += icon.width + searchIconHPadding * 2
        }
        if (AppSettings.DeviceType.isPhone()) {
            // On phones the whole group is centred: width 400 and totalWidth 200 give an offset of
            // 100.
            textOffsetX = (width / 2) - (totalWidth / 2)
        }
        val centerY = height.toFloat() / 2

        if (geoLocationIcon.isVisible) {
            // In right-to-left layout the offset moves past the arrow first, then the gap, so the
            // text sits left of the arrow.
            if (rtl)
                textOffsetX -= geoLocationIcon.width
            geoLocationIcon.setX(textOffsetX)
            if (rtl) {
                textOffsetX -= gap
            }
            else {
                textOffsetX += geoLocationIcon.width + gap
            }
        }

        if (rtl) {
            textOffsetX -= titleText.width
        }

        if (AppSettings.DeviceType.isPhone()) {
            // Each line is centred within the column as wide as the wider line.
            titleText.setX((textOffsetX + (textWidth / 2)) - (titleText.width / 2))
        }
        else {
            titleText.setX(textOffsetX)
        }

        if (summaryText.isVisible) {
            titleText.setY(gap)
            // The summary sits 4 scaled units below the title, which starts one gap from the top.
            val summaryTextY = gap + titleText.height + 4 * scale
            summaryText.setY(summaryTextY)

            if (AppSettings.DeviceType.isPhone()) {
                summaryText.setX((textOffsetX + (textWidth / 2)) - (summaryText.width / 2))
            }
            else {
                summaryText.setX(textOffsetX)
            }
            if (geoLocationIcon.isVisible) {
                geoLocationIcon.setY(titleText.getY() + titleText.height / 2f - geoLocationIcon.height / 2f)
            }
        }
        else {
            titleText.setY(centerY - titleText.height / 2)
        }
        val lineHeight = titleText.getMetrics().lineHeight
        // The final arrow position lines up with the middle of the title's first line, even when
        // the title wraps; this replaces the Y set in the two-line branch.
        geoLocationIcon.setY(titleText.getY() + lineHeight / 2 - geoLocationIcon.height / 2)
        searchIcon?.let { icon ->
            var iconX = when {
                // On phones the icon sits at the right end of the centred group; otherwise it sits
                // at the button's edge, inset by the padding.
                AppSettings.DeviceType.isPhone() -> (width / 2) + (totalWidth / 2)
                else -> width.toFloat()
            }
            iconX -= (icon.width + searchIconHPadding)
            if (rtl) {
                // In right-to-left layout the icon is placed at -width plus the padding.
                iconX = -width + searchIconHPadding
            }
            icon.setX(iconX)
            icon.setY(centerY - icon.height / 2)
        }
    }

    override fun doDispose() {
        controller.glView.stage.uiManager.styleSignal.remove(colorListener)
        // Removed on the background thread, matching how init added it.
        TimeUtils.getBackgroundThread().post { YoModel.locationManager.onChange.remove(regionListener) }
        controller.glModel.location.onChange.remove(updateListener)
        super.doDispose()
    }

    override fun doMotion(e: InputEvent) {
        if (!isInteractive) return
        when {
            e.isStart() -> pressDown()
            e.isMove() -> updatePressed()
            e.isUp() -> onTouchEnd(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        // Fonts come from the stage's style registry, so the fields can only be built once a stage
        // exists.
        if (needsStageSetup) {
            needsStageSetup = false
            val styles = stage.uiManager.getStyleRegistry()
            titleText = TextFieldFactory.createDefault(styles.mediumFontStyle)
            if (AppSettings.DeviceType.isPhone()) titleText.alignment = 1
            addChild(titleText)

            summaryText = TextFieldFactory.createDefault(styles.smallFontStyle)
            if (AppSettings.DeviceType.isPhone()) summaryText.alignment = 1
            addChild(summaryText)
            summaryText.setVisible(false)
        }

    }
    fun getTitle(): String? {
        return title
    }

    fun setTitle(title: String?) {
        // Equal values return early, so no relayout is requested.
        if (this.title == title) return
        this.title = title
        if (title != null) this.customTitle = null
        invalidate()
    }

    fun setCustomTitle(customTitle: String?) {
        if (this.customTitle == customTitle) return
        this.customTitle = customTitle
        // A custom title drops the subtitle; it stays shown until a non-null setTitle replaces it.
        if (customTitle != null) this.subtitle = null
        invalidate()
    }

}
