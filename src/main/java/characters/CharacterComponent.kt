package characters

import sky2.SkyComponent
import sky2.SkyDisplayBase

/**
 * A sky layer that shows a character; the character plays its special event on request.
 */
open class CharacterComponent(sky: SkyDisplayBase) : SkyComponent(sky) {
    var character: Character? = null

    fun interface Character {
        fun performSpecialEvent()
    }
}
