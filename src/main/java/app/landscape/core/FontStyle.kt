package app.landscape.core

import yo.lib.mp.gl.core.FontFamily

/**
 * The face and pixel size of GL text; styles with the same face and size share their glyphs.
 */
class FontStyle(@JvmField var family: FontFamily, @JvmField var size: Int) {
    constructor() : this(FontFamily.defaultFamily, 16)

    constructor(other: FontStyle) : this(other.family, other.size)

    val key: String
        get() = family.name + "/" + size
}
