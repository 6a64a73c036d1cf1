/*
 * Packs the card's inputs into a Bundle2 under string keys that its readers must match exactly;
 * commentHex is stored only when non-null, so otherwise its key is absent.
 */
package app.landscape

import app.organizer.LandscapeViewItem
import app.util.Bundle2

/**
 * Builds the arguments of the landscape card: the keys that LandscapeCardViewModel and
 * LandscapeCardFragment read.
 */
object LandscapeArgsFactory {
    fun create(
        locationId: String,
        isGeoLocation: Boolean,
        item: LandscapeViewItem,
        scrollToComments: Boolean,
        bindingType: Int,
        commentHex: String?
    ): Bundle2 {
        val args = Bundle2()
        args.putString("locationId", locationId)
        args.putBoolean("isGeoLocation", isGeoLocation)
        // The item goes in as its JSON string, so the reader has to parse it back.
        args.putString("item", item.toJsonString())
        args.putBoolean("scrollToComments", scrollToComments)
        args.putInt("bindingType", bindingType)
        if (commentHex != null) {
            args.putString("commentHex", commentHex)
        }
        return args
    }
}
