/*
 * Lays out a string as one bitmap sprite per character, using glyph metrics from a FontManager,
 * with optional wrapping, line limit, alignment, color and drop shadow. Setters only mark the
 * layout dirty, and doUpdateTransform, or reading width or height, runs the layout later. update
 * asks findLineBreak for one line at a time, places or reuses sprites, and hides the ones left
 * over. updateShadow then copies every visible text sprite into a shadow sprite. While the field
 * is on stage, any event from the font manager triggers a new layout.
 */
package app.landscape.core

import app.core.CrashReporter
import app.util.FadeMath
import app.util.StringUtils
import kotlin.math.max
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TextShadow
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sizeable

/**
 * Creates and aligns BitmapSprites from a string of characters
 */
open class TextField(
    fontManager: FontManager,
    text: String,
    style: FontStyle
) : DisplayObjectContainer(), Sizeable {

    private val fontManager: FontManager
    /**
     * Assigning an equal string does nothing. Any other string forces a new layout on the next
     * transform update or size read.
     */
    var text: String = text
        @JvmName("text") get
        @JvmName("text") set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    @JvmField
    var style: FontStyle

    private val sprites = ArrayList<Bitmap2>()
    /**
     * Holds the sprite index of each line's first character. When alignment is not 0, one extra
     * entry holding the total character count is appended.
     */
    private val lines = ArrayList<Int>()
    /**
     * Holds the visual width of each line, in the same order as lines.
     */
    internal val lineWidths = ArrayList<Float>()
    private val shadowSprites = ArrayList<Bitmap2>()
    private val textContainer: DisplayObjectContainer
    private var dirty = false
    private var shadow: TextShadow? = null
    private var shadowContainer: DisplayObjectContainer? = null
    @JvmField
    var shadowDirty = false
    private var textWidth = 0f
    private var textHeight = 0f
    private var letterSpacing = 0f
    /**
     * -1 is treated as 0. 0 adds no offset, 2 right-aligns each line against the widest one, and
     * any other value centers it.
     */
    @JvmField
    var alignment = -1

    class TextRange {
        @JvmField
        var start = 0
        @JvmField
        var end = 0
    }

    /**
     * A scratch result that findLineBreak fills and update reads right away. It is reused on every
     * call.
     */
    internal val range: TextRange
    /**
     * NaN means no wrapping: findLineBreak breaks only at line feeds and at the end of the text.
     */
    private var maxWidth: Float
    /**
     * -1 means no limit on the number of lines.
     */
    private var maxLines = -1
    private val updateListener: EventListener<Event2?> =
        object : EventListener<Event2?> {
            override fun onEvent(event: Event2?) {
                invalidate()
            }
        }
    @JvmField
    var spriteScale = 1
    @JvmField
    var colorTransform = floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)

    init {
        this.range = TextRange()
        this.maxWidth = Float.NaN
        textContainer = DisplayObjectContainer()
        isUpdateEnabled = true
        this.fontManager = fontManager
        this.text = text
        this.style = style
        addChild(textContainer)
        setStyle(style)
    }

    fun getMetrics(): FontMetrics {
        return fontManager.getMetrics(style)
    }

    /**
     * The listener is attached only while the field is on stage, so font changes after it leaves
     * trigger nothing.
     */
    override fun doStageAdded() {
        fontManager.getEvents().addListener(updateListener)
    }

    override fun doStageRemoved() {
        fontManager.getEvents().removeListener(updateListener)
    }

    private fun invalidate() {
        dirty = true
    }

    override fun doUpdateTransform() {
        if (dirty) {
            update()
            dirty = false
        }
        if (shadowDirty) {
            updateShadow()
            shadowDirty = false
        }
    }

    /**
     * Sprites are indexed by numChars across all lines and only ever appended, so a shorter text
     * reuses the first sprites and hides the rest. Example with 10-unit glyphs and maxWidth 50:
     * "hello world" yields the lines "hello" and "world", and textHeight becomes 2 × lineHeight.
     */
    open fun update() {
        val stringLength = text.length
        lines.clear()
        lineWidths.clear()
        val spritesNum = sprites.size
        val lineHeight = getMetrics().lineHeight.toFloat()
        var limit = 0
        var numChars = 0
        var posY = 0f
        var maxPosX = 0f
        while (findLineBreak(limit, stringLength, getMetrics(), range)) {
            lines.add(numChars)
            val start = range.start
            val end = range.end
            var lineWidth = 0f
            var posX = 0f
            for (j in start until end) {
                var sprite: Bitmap2
                val c = text.get(j)
                val item = getMetrics().getItem(c)
                // A new sprite is needed only when this layout has more characters than any
                // earlier one.
                if (numChars >= spritesNum) {
                    sprite = Bitmap2(item.sprite, true)
                    sprite.setSourceMode(spriteScale)
                    sprites.add(sprite)
                    textContainer.addChild(sprite)
                } else {
                    sprite = sprites.get(numChars)
                    sprite.setTextureRegion(checkNotNull(item.sprite))
                }
                sprite.x = posX + item.x
                // posY is the top of the line, so subtracting ascent and adding the glyph's y
                // offset places the glyph relative to it.
                sprite.y = posY - getMetrics().ascent + item.y
                sprite.setColorTransform(colorTransform)
                sprite.setVisible(true)
                // Advance uses the glyph's advanceWidth plus letter spacing, while lineWidth is the
                // visual right edge of the last sprite, so trailing spacing is not counted.
                posX += item.advanceWidth + letterSpacing
                lineWidth = sprite.x + sprite.width
                numChars++
            }
            posY += lineHeight
            // If storing the width fails, the failure is reported and layout goes on with the next
            // line.
            try {
                lineWidths.add(lineWidth)
            } catch (e: Exception) {
                CrashReporter.setFloatKey("posY", posY)
                CrashReporter.setStringKey("textToMeasure", text)
                CrashReporter.recordException(IllegalStateException("TextField.OutOfMemoryError"))
            }
            // Stops the layout after 1000 lines and reports the text.
            if (lineWidths.size > 1000) {
                CrashReporter.setFloatKey("posY", posY)
                CrashReporter.setStringKey("textToMeasure", text)
                CrashReporter.recordException(IllegalStateException("LineWidths.size() is too long"))
                break
            }
            maxPosX = max(lineWidth, maxPosX)
            // The next line starts at the break character and skips it only if it is a space, so a
            // break at '-', '/' or '.' leaves that character at the start of the next line.
            limit = range.end
            if (limit < text.length && text.get(limit) == ' ') {
                limit++
            }
            if (maxLines != -1 && lines.size >= maxLines) {
                break
            }
        }
        // Extra sprites are hidden, not removed, so a later longer text can reuse them.
        // updateShadow also relies on this to find where the visible prefix ends.
        if (spritesNum > numChars) {
            for (it in numChars until spritesNum) {
                sprites.get(it).setVisible(false)
            }
        }
        // The shadow sprites must follow the new sprite positions.
        shadowDirty = true
        var alignment = alignment
        if (alignment == -1) {
            alignment = 0
        }
        if (alignment != 0) {
            // The sentinel lets lines[i + 1] give the end of the last line.
            lines.add(numChars)
            val linesNum = lines.size - 1
            for (i in 0 until linesNum) {
                val start = lines.get(i)
                val end = lines.get(i + 1)
                val lineWidth = lineWidths.get(i)
                var offset: Float
                // Example: with line widths 100 and 60, the second line moves by 40 with alignment
                // 2, or by 50 − 30 = 20 when centered.
                offset = if (alignment == 2) {
                    maxPosX - lineWidth
                } else {
                    maxPosX / 2 - lineWidth / 2
                }
                for (j in start until end) {
                    val sprite = sprites.get(j)
                    sprite.x += offset
                }
            }
        }
        // textWidth is the widest line and textHeight is the line count times lineHeight.
        if (textWidth != maxPosX || textHeight != posY) {
            textWidth = maxPosX
            textHeight = posY
        }
    }

    /**
     * Fills result with the next line's character range and returns false only when nothing but
     * spaces and line feeds remains. Width adds up advanceWidth only, without letter spacing.
     */
    private fun findLineBreak(start: Int, end: Int, metrics: FontMetrics, result: TextRange): Boolean {
        var start = start
        // skip leading spaces and line feeds
        while (start < end) {
            val c = text.get(start)
            if (c != ' ' && c != '\n') break
            start++
        }
        if (start >= end) return false
        var width = 0f
        val max = this.maxWidth
        var i = start
        while (i < end) {
            var c = text.get(i)
            // A line feed ends the line even when maxWidth is NaN.
            if (c == '\n' && start <= i) {
                // the line ends after the last non-blank character before the line feed
                var j = i
                while (true) {
                    c = text.get(j)
                    if (c != '\r' && c != ' ' && c != '\n') {
                        result.start = start
                        result.end = j + 1
                        return true
                    }
                    if (j == start) break
                    j--
                }
            }
            val item = metrics.getItem(c)
            width += item.advanceWidth
            // A Japanese character breaks before itself, or is kept when it is the line's first
            // character, so each line holds at least one character.
            if (!max.isNaN() && width > max) {
                if (StringUtils.isJapanese(c)) {
                    result.start = start
                    result.end = i
                    if (start == i) {
                        result.end = i + 1
                    }
                    return true
                }
                // look back for a space, dash, slash or dot to break at
                for (j in i - 1 downTo start + 1) {
                    val breakChar = text.get(j)
                    if (' ' == breakChar || '-' == breakChar || '/' == breakChar || '.' == breakChar) {
                        result.start = start
                        result.end = j
                        return true
                    }
                }
            }
            i++
        }
        result.start = start
        result.end = end
        return true
    }

    /**
     * This only stores the value. Only sprites created later are given the new mode.
     */
    fun setSpriteScale(value: Int) {
        spriteScale = value
    }

    /**
     * Counts the leading run of visible text sprites, which matches the characters laid out by the
     * last update, and mirrors exactly that many shadow sprites.
     */
    private fun updateShadow() {
        val s = shadow
        if (s == null) {
            val len = shadowSprites.size
            for (i in 0 until len) {
                shadowSprites.get(i).setVisible(false)
            }
            return
        }
        val src = sprites
        val len2 = src.size
        var i = 0
        while (i < len2) {
            val sprite = src.get(i)
            if (!sprite.isVisible()) {
                break
            }
            i++
        }
        val dist = shadowSprites
        val distSize = shadowSprites.size
        for (i in 0 until i) {
            val srcSprite = src.get(i)
            val texture = srcSprite.requireTexture()
            var reuse = true
            if (i >= distSize) {
                reuse = false
                val bitmap = Bitmap2(texture)
                dist.add(bitmap)
                var sc = shadowContainer
                // The shadow container is created lazily at child index 0, below the text
                // container.
                if (sc == null) {
                    sc = DisplayObjectContainer()
                    addChildAt(sc, 0)
                    shadowContainer = sc
                }
                sc.addChild(bitmap)
            }
            val sprite = dist.get(i)
            if (reuse) {
                sprite.setTextureRegion(texture)
            }
            // Each shadow sprite is its text sprite moved by the shadow offset, in the shadow's color and alpha.
            sprite.x = srcSprite.x + s.offsetX
            sprite.y = srcSprite.y + s.offsetY
            sprite.scaleX = srcSprite.scaleX
            sprite.scaleY = srcSprite.scaleY
            sprite.setColor(s.color)
            sprite.alpha = s.alpha
            sprite.setVisible(true)
        }
        // Leftover shadow sprites from a longer earlier text are hidden.
        if (distSize > i) {
            for (i in i until distSize) {
                dist.get(i).setVisible(false)
            }
        }
    }

    /**
     * Returns live objects that the next layout overwrites.
     */
    fun getRange(): TextRange {
        return range
    }

    fun getLineWidths(): ArrayList<Float> {
        return lineWidths
    }

    /**
     * Rebuilds 0xRRGGBB from the multipliers. For example, 1.0, 0.502 and 0 give 0xFF8000.
     */
    override fun getColor(): Int {
        val cTrans = colorTransform
        val r = cTrans[4].let {
            (it * 255).toInt() and 0xff
        }
        val g = cTrans[5].let {
            (it * 255).toInt() and 0xff
        }
        val b = cTrans[6].let {
            (it * 255).toInt() and 0xff
        }
        return r shl 16 or (g shl 8) or b
    }

    fun getFontManager(): FontManager {
        return fontManager
    }

    /**
     * Reading forces a pending layout so the size reflects the current text. Setting changes only
     * the cached size; the next layout overwrites it.
     */
    override var height: Float
        get() {
            if (dirty) {
                update()
                dirty = false
            }
            return textHeight
        }
        set(newHeight) {
            if (textHeight == newHeight) return
            textHeight = newHeight
        }

    fun getMaxWidth(): Float {
        return maxWidth
    }

    /**
     * Reading the width lays out pending changes in the same way as height, and returns the width
     * of the widest line.
     */
    override var width: Float
        get() {
            if (dirty) {
                update()
                dirty = false
            }
            return textWidth
        }
        set(newWidth) {
            if (textWidth == newWidth) return
            textWidth = newWidth
        }

    fun getSprites(): ArrayList<Bitmap2> {
        return sprites
    }

    fun getTextContainer(): DisplayObjectContainer {
        return textContainer
    }

    fun getText(): String {
        return text
    }

    fun setText(value: String) {
        text = value
    }

    fun getLines(): ArrayList<Int> {
        return lines
    }

    fun setLetterSpacing(value: Float) {
        if (letterSpacing == value) return
        letterSpacing = value
        invalidate()
    }

    fun setMaxLines(value: Int) {
        if (maxLines == value) return
        maxLines = value
        invalidate()
    }

    fun setStyle(newStyle: FontStyle) {
        style = newStyle
        invalidate()
    }

    /**
     * applyColor runs only when the color really changes.
     */
    override fun setColor(value: Int) {
        if (super.getColor() == value) return
        super.setColor(value)
        applyColor()
    }

    fun setMaxWidth(value: Float) {
        if(FadeMath.isEqual(maxWidth, value)) return
        maxWidth = value
        invalidate()
    }

    /**
     * Changing the shadow never triggers a text layout, only a rebuild of the shadow sprites.
     */
    fun setShadow(value: TextShadow?) {
        if (shadow == value) return
        shadow = value
        shadowDirty = true
    }

    /**
     * Uses Sizeable's implementation rather than DisplayObjectContainer's.
     */
    override fun setSize(width: Float, height: Float) {
        super<Sizeable>.setSize(width, height)
    }

    private fun applyColor() {
        val rgb = super.getColor()
        colorTransform[4] = (rgb ushr 16 and 0xff) / 255f
        colorTransform[5] = (rgb shr 8 and 0xff) / 255f
        colorTransform[6] = (rgb and 0xff) / 255f
        val spritesLen = sprites.size
        for (i in 0 until spritesLen) {
            val sprite = sprites.get(i)
            if (!sprite.isVisible()) continue
            sprite.setColorTransform(colorTransform)
        }
    }

    companion object
}
