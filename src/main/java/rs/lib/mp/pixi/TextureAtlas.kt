/*
 * Builds a name-to-rectangle table from a parsed atlas record and hands out TextureRegion or
 * Bitmap2 views over one shared BaseTexture. The constructor parses each region's string
 * coordinates once. Every lookup then wraps the stored rectangle with the texture in a new region
 * object. Prefix queries return names sorted case-insensitively. Disposing the atlas disposes the
 * texture that all handed-out regions share.
 */
package rs.lib.mp.pixi

import app.core.BuildConfig
import app.landscape.organizer.MpFbTextureAtlas

class TextureAtlas(val texture: BaseTexture, atlas: MpFbTextureAtlas) {
    /**
     * Keyed by region name. A duplicate name in the source overwrites the earlier rectangle, and
     * insertion order is kept.
     */
    private val frames = LinkedHashMap<String, Rectangle>()

    init {
        for (i in 0 until atlas.regionsLength()) {
            val region = atlas.regions(i)
            val name = region.name()
            // Coordinates arrive as strings. Blank or non-numeric values become 0.
            val frame = Rectangle(parseIntOrZero(region.x()).toFloat(), parseIntOrZero(region.y()).toFloat(), parseIntOrZero(region.width()).toFloat(), parseIntOrZero(region.height()).toFloat())
            val sw = if (region.sourceWidth() != null) {
                region.sourceWidth()
            } else {
                null
            }
            val sh = if (region.sourceHeight() != null) {
                region.sourceHeight()
            } else {
                null
            }
            // Source size is recorded only when both values are present; otherwise the rectangle
            // keeps its defaults.
            if (sw != null && sh != null) {
                frame.setSourceWidth(parseIntOrZero(sw).toFloat())
                frame.setSourceHeight(parseIntOrZero(sh).toFloat())
            }
            frames[name] = frame
        }
    }

    fun requireImage(name: String): Bitmap2 {
        return getImage(name) ?: error("Required value was null.")
    }

    fun getImage(name: String): Bitmap2? {
        val region = findRegion(name) ?: return null
        val result = Bitmap2(region)
        result.name = name
        return result
    }

    fun requireRegion(name: String): TextureRegion {
        return findRegion(name) ?: error("Required value was null.")
    }

    /**
     * In debug builds a missing name throws instead of returning null, so getImage, requireRegion
     * and getRegions fail at once there.
     */
    fun findRegion(name: String): TextureRegion? {
        val frame = frames[name]
        if (frame == null) {
            if (BuildConfig.DEBUG) {
                throw RuntimeException("BETA, region not found, name=$name")
            } else {
                return null
            }
        }
        return TextureRegion(texture, frame)
    }

    fun getRegions(prefix: String = "", list: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        val resultList = list ?: ArrayList<TextureRegion>()
        val names = getRegionNames(prefix)
        for (n in names) {
            val region = findRegion(n)
            if (region != null) {
                resultList.add(region)
            }
        }
        return resultList.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    fun getRegionNames(prefix: String): MutableList<String> {
        val list = ArrayList<String>()
        for (k in frames.keys) {
            // indexOf(prefix) == 0 is a starts-with test, so the default empty prefix matches
            // every name.
            if (k.indexOf(prefix) == 0) {
                list.add(k)
            }
        }
        // The comparison is character by character, not numeric: "Tree10" sorts before "tree2"
        // because '1' precedes '2'.
        list.sortWith(RegionNameComparator())
        return list
    }

    fun getFrame(name: String): Rectangle? {
        return frames[name]
    }

    /**
     * Example: "12" gives 12, while null, "" or "12px" give 0.
     */
    fun parseIntOrZero(s: String?): Int {
        var result = 0
        if (s == null || "" == s) return result;
        try {
            result = s.toInt()
        } catch (e: java.lang.NumberFormatException) {
            // not a number, stays 0
        }
        return result;
    }

    /**
     * Orders region names case-insensitively, nulls first.
     */
    private class RegionNameComparator: Comparator<String> {
        override fun compare(s1: String?, s2: String?): Int {
            if (s1 == null && s2 == null) {
                return 0;
            } else if (s1 == null) {
                return -1;
            }else if (s2 == null) {
                return 1;
            }

            return s1.compareTo(s2, true);
        }
    }
}
