/*
 * Dialog request that carries a landscape id and passes modality to DialogRequest.
 */
package app.organizer

import common.DialogRequest

class LandscapeIdItem(
    modal: Boolean,
    @JvmField val landscapeId: String
): DialogRequest(modal)
