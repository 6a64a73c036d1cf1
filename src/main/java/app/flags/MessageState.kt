/*
 * Mutable message text with loading and visibility flags, all defaulting to off or empty.
 */
package app.flags

class MessageState {

    var loading = false
    var text = ""
    var isVisible = false
}
