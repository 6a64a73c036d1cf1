/*
 * Holds a DialogRequest that can be replaced. The empty companion gives extensions a place to
 * attach.
 */
package app.organizer

import common.DialogRequest

class DialogStateHolder(
    var dialogState: DialogRequest
) {
    companion object
}
