/*
 * Mutable row model for a blocked commenter and its unblock progress.
 */
package app.ui.blockedcomments

class Commenter() {
    var name: String = ""
    var commenterId: String = ""
    var unblocking: Boolean = false
}
