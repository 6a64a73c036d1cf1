package text.font

import app.debug2.Localizer
import app.landscape.core.FontManager
import app.landscape.core.FontStyle
import app.landscape.core.TextField
import rs.lib.mp.pixi.Stage

/**
 * If created in debug mode, this subclass lays out its text with [TextSpriteLayout],
 * which renders Arabic words from the bitmaps of [GlyphBitmapCache].
 */
class CachedTextField : TextField {

    private var layout: TextSpriteLayout? = null

    constructor(fontManager: FontManager, text: String, style: FontStyle) : super(fontManager, text, style) {
        // The layout is created only in debug mode, so update() in debug mode does nothing if the
        // flag was off at construction.
        if (Localizer.debug){
            layout = TextSpriteLayout(this)
        }
    }

    /**
     * Uses the font manager of the global stage instance.
     */
    constructor(style: FontStyle) : this(Stage.getCurrent().fontManager, style)

    constructor(fontManager: FontManager, style: FontStyle) : this(fontManager, "", style)

    /**
     * The debug flag is read again on each update, separately from the check in the constructor.
     */
    override fun update() {
        if (Localizer.debug){
            layout?.layoutText()
        } else {
            super.update()
        }
    }
}
