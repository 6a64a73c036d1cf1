/*
 * Lays out a text field's text as one sprite per glyph. A run of Arabic-range letters becomes a
 * single sprite from the font's glyph cache, and any other char uses the font's own item.
 * layoutText asks findLineBreak for each line range, creates and positions the sprites while
 * splitting the line into direction runs, then places the runs from last to first. Sprites, line
 * starts, line widths and the range object belong to the text field and are refilled on each call.
 * The font must be a CachedTextFont with a cache, or the checkNotNull calls throw.
 */
package text.font

import app.landscape.core.FontMetrics
import app.landscape.core.GlyphBitmap
import app.landscape.core.TextField
import kotlin.math.max
import app.text.DigitChecker
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer

class TextSpriteLayout(private val textField: TextField) {

    private lateinit var text:String

    private val container:DisplayObjectContainer = textField.getTextContainer()

    /**
     * Direction runs of the current line, each packed as `length or (direction shl 16)`.
     */
    private val directionRuns = ArrayList<Int>()

    /**
     * These collections belong to the text field; layoutText clears and refills them in place, and
     * findLineBreak writes its result into lineRange.
     */
    val sprites = textField.getSprites()
    private val lineStarts = textField.getLines()
    private val lineWidths = textField.lineWidths
    private val lineRange = textField.range

    /**
     * Tests a char code against fixed half-open ranges, each start included and each end excluded.
     */
    private fun isArabicChar(i:Int):Boolean {
        if (1536 <= i && i < 1792) {
            return true
        }
        if (1872 <= i && i < 1920) {
            return true
        }
        if (2208 <= i && i < 2304) {
            return true
        }
        if (64336 <= i && i < 65024) {
            return true
        }
        if (65136 <= i && i < 65280) {
            return true
        }
        if (68224 <= i && i < 68256) {
            return true
        }
        if (68192 <= i && i < 68224) {
            return true
        }
        if (126464 <= i && i < 126720) {
            return true
        }
        if (64336 <= i && i < 65024) {
            return true
        }
        return false
    }

    /**
     * Finds the next line in [start, end), writes its bounds to out and returns true, or returns
     * false when only spaces and line breaks remain. out.end is exclusive: at a line break it
     * stops after the last visible char, and at a wrap it stops before the chosen space.
     */
    private fun findLineBreak(start: Int, end: Int, font: FontMetrics, out: TextField.TextRange): Boolean {

        // skip leading spaces and line breaks
        var lineStart = end
        for (i in start until end) {
            val c = text[i]
            if (c != ' ' && c != '\n') {
                lineStart = i
                break
            }
        }

        // No visible char was found, so the layout loop in layoutText ends here.
        if (lineStart >= end) {
            return false
        }

        var width = 0.0f
        val maxWidth = textField.getMaxWidth()
        var i2 = lineStart

        while (i2 < end) {

            var c2 = text[i2]
            if ('\n' == c2) {
                // the line ends after the last visible char before the line break
                for (i3 in i2 downTo lineStart) {
                    c2 = text[i3]
                    if (c2 != '\r' && c2 != ' ' && c2 != '\n') {
                        out.start = lineStart
                        out.end = i3 + 1
                        return true
                    }
                }
            }

            var glyph: GlyphBitmap? = null
            if (isArabicChar(c2.toInt())) {
                // an Arabic word is measured as a whole
                var wordEnd = i2 + 1
                while (wordEnd < end) {
                    val next = text[wordEnd]
                    // Letters in the Arabic ranges extend the word; any other char ends it and
                    // fetches the whole word's glyph.
                    if (isArabicChar(next.toInt()) && next.isLetter()) {
                        wordEnd++
                        continue
                    }
                    val arabicWord = text.substring(i2, wordEnd)
                    val g = checkNotNull((font as CachedTextFont).glyphCache)
                    glyph = g.getGlyph(arabicWord)
                    break
                }
                // the word reaches the end, so the rest of the text makes the line
                if (wordEnd == end) {
                    break
                }
                // Setting i2 to the word's last char lets the i2++ below resume right after the
                // word, so the word's width is added once.
                i2 = wordEnd - 1
            } else {
                glyph = font.getItem(c2)
            }

            if(glyph != null) {
                width += glyph.advanceWidth
                // A NaN maximum width turns wrapping off. When no space lies between lineStart and
                // the current char, nothing is returned and the width keeps growing, so the line
                // runs past the maximum until a later space or the end.
                if (!maxWidth.isNaN() && width > maxWidth) {
                    // break at the last space before the current char
                    for (index in i2 - 1 downTo lineStart + 1) {
                        if (' ' == text[index]) {
                            out.start = lineStart
                            out.end = index
                            return true
                        }
                    }
                }
            }
            i2++
        }
        // Reaching end without a line break or wrap makes the rest of the range one line.
        out.start = lineStart
        out.end = end
        return true
    }

    /**
     * Rebuilds all sprites from textField.text and sets the field's width and height; the
     * collections start empty on each call, so the result depends only on the current text, style
     * and maximum width.
     */
    fun layoutText() {
        text = textField.text

        var i = 0
        val font = textField.getFontManager().getMetrics(textField.style)
        val glyphCache = checkNotNull((font as CachedTextFont).glyphCache)

        val textLength = text.length
        lineStarts.clear()
        lineWidths.clear()
        sprites.clear()
        container.removeChildren()
        var spritesCount = sprites.size
        val lineHeight = font.lineHeight.toFloat()
        var maxLineWidth = 0.0f
        var h = 0.0f
        var start = 0

        while (findLineBreak(start, textLength, font, lineRange)) {
            // Records the index of the line's first sprite; the entry added after the loop closes
            // the last line, so line k owns sprites from lineStarts[k] up to lineStarts[k + 1].
            lineStarts.add(i)
            directionRuns.clear()

            val line = text.substring(lineRange.start, lineRange.end)
            var lineWidth = 0.0f
            if (line != "") {
                var charPos = lineRange.start
                var spritesPerRun = 0
                var previousDirection = 0
                var lastRunDirection = -1
                var runDirectionBefore = -1
                var runLengthBefore = 0
                var lastRunLength = 0
                var advance = 0.0f
                while (charPos < lineRange.end) {
                    val c = text[charPos]
                    // 0 for right-to-left chars and '%', 1 for the others, 2 for chars matched by DigitChecker
                    var direction = if (Character.getDirectionality(c.toInt()) != Character.DIRECTIONALITY_RIGHT_TO_LEFT
                                    && Character.getDirectionality(c.toInt()) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                                    && Character.getDirectionality(c.toInt()) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                                    && Character.getDirectionality(c.toInt()) != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
                                    && c != '%') {
                        1
                    } else {
                        0
                    }
                    if (DigitChecker.isDigit(c)) {
                        direction = 2
                    }
                    // While no advance has been added on this line, the run takes the char's own
                    // direction, so the first char opens a run instead of closing an empty one.
                    val runDirection = if (advance == 0.0f) direction else previousDirection
                    if (runDirection != direction) {

                        // Merge a run of direction 2 enclosed by two runs of direction 1 into one run
                        if (runDirection == 1 && lastRunDirection == 2 && runDirectionBefore == 1) {
                            val index_7 = directionRuns.size
                            directionRuns.removeAt(index_7 - 1)
                            directionRuns.removeAt(index_7 - 2)
                            spritesPerRun += runLengthBefore + lastRunLength
                            lastRunDirection = -1
                            runLengthBefore = -1
                        } else {
                            runLengthBefore = lastRunLength
                        }
                        // Packs the length into the low 16 bits and the direction above them: 3
                        // sprites of direction 1 give 3 or 65536 = 65539. Lengths must stay below
                        // 65536 for the unpacking below to recover them.
                        directionRuns.add(spritesPerRun or (runDirection shl 16))

                        runDirectionBefore = lastRunDirection
                        lastRunLength = spritesPerRun
                        previousDirection = direction
                        spritesPerRun = 0
                        lastRunDirection = runDirection
                    } else {
                        previousDirection = runDirection
                    }
                    // Counts sprites, not chars: an Arabic word consumed below adds only one to
                    // the run.
                    spritesPerRun++

                    // Arabic words are rendered as a whole from the glyph cache
                    val lastIndex: Int
                    val glyph = if (isArabicChar(c.toInt()) && Character.isLetter(c.toInt())) {
                        var cc = charPos + 1

                        while ((cc < textLength)) {
                            val next = text[cc]

                            if (isArabicChar(next.toInt())) {
                                cc++
                                continue
                            }
                            break
                        }
                        lastIndex = cc - 1
                        glyphCache.getGlyph(text.substring(charPos, cc))
                    } else {
                        lastIndex = charPos
                        font.getItem(c)
                    }

                    // A new sprite is made whenever i reaches the count of existing sprites; it is
                    // named after the char and added to both sprites and the container.
                    val skip = i >= spritesCount
                    if (skip) {
                        val newSprite = Bitmap2(glyph!!.sprite, true)
                        newSprite.name = "" + c
                        newSprite.setSourceMode(textField.spriteScale)
                        sprites.add(newSprite)
                        container.addChild(newSprite)
                        spritesCount++
                    }
                    val sprite = sprites[i]
                    if (!skip) {
                        sprite.setTextureRegion(checkNotNull(glyph!!.sprite))
                    }
                    sprite.x = glyph!!.x
                    // scaleX holds the glyph's advance until the placement loop reads it as the
                    // sprite's width and resets it to 1, and x holds only the ink offset until
                    // then.
                    sprite.scaleX = glyph.advanceWidth
                    // The vertical position combines the line's top h, the font ascent and the
                    // glyph's ink offset from the baseline.
                    sprite.y = -(font.ascent.toFloat()) + h + glyph.y
                    sprite.colorTransform = textField.colorTransform
                    sprite.isVisible = true
                    advance += glyph.advanceWidth
                    i++
                    charPos = lastIndex + 1
                }
                // Closes the line's last run, merging a direction-2 run that lies between two
                // direction-1 runs in the same way as above.
                if (spritesPerRun > 0) {
                    if (previousDirection == 1 && lastRunDirection == 2 && runDirectionBefore == 1) {
                        val index_5 = directionRuns.size
                        directionRuns.removeAt(index_5 - 1)
                        directionRuns.removeAt(index_5 - 2)
                        spritesPerRun += runLengthBefore + lastRunLength
                    }
                    directionRuns.add(spritesPerRun or (previousDirection shl 16))
                }
                // place the runs from the last to the first, reversing the sprites of runs of direction 0
                var spriteIndex = i - 1
                val runCount = directionRuns.size

                // Example: sprites 0 to 4 in runs [2 of direction 1, 3 of direction 0] start with
                // spriteIndex 4. The last run is placed first as sprites 4, 3, 2, then the first
                // run as 0, 1, each shifted right by the widths already placed.
                for (run in 0 until runCount) {
                    val intValue = directionRuns[runCount - run - 1]
                    val rtl = intValue shr 16
                    // The mask recovers the run length from the low 16 bits; the shift above gives
                    // the direction.
                    val runLength = ((65535 and 65535) and intValue)
                    for (jumpAhead in 0 until runLength) {
                        // For run directions 1 and 2 the sprites keep logical order; otherwise they are
                        // taken from the run's end.
                        val spriteForReview = sprites[spriteIndex - (if (rtl != 0) (runLength - jumpAhead - 1) else jumpAhead)]
                        val xPos = spriteForReview.x
                        val width = spriteForReview.scaleX
                        spriteForReview.scaleX = 1.0f
                        spriteForReview.x = xPos + lineWidth
                        lineWidth += width
                    }
                    spriteIndex -= runLength
                }
            }
            h += lineHeight
            val abs = Math.abs(lineWidth)
            lineWidths.add(abs)
            maxLineWidth = max(abs, maxLineWidth)
            // Resumes one char past the line's end, and findLineBreak then skips any further
            // spaces and line breaks.
            start = lineRange.end + 1
        }
        // The field's width is the widest line, and its height is the line count times the font's
        // line height.
        textField.width = maxLineWidth
        textField.height = h
        textField.shadowDirty = true
        lineStarts.add(i)
    }
}
