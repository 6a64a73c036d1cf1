/*
 * Builds TextFields as CachedTextField instances, with a given FontManager or without one.
 */
package app.landscape.core

import text.font.CachedTextField

object TextFieldFactory {
    fun create(fontManager: FontManager, fontStyle: FontStyle): TextField {
        return CachedTextField(fontManager, fontStyle)
    }

    fun createDefault(fontStyle: FontStyle): TextField {
        return CachedTextField(fontStyle)
    }
}
