/*
 * Display options: visibility, gravity, clickability, text and a hidden flag, with secondary
 * constructors that set text, gravity or hidden on top of visibility.
 */
package common

open class Options2(var visible: Boolean = true) {

    companion object {
        /**
         * Shared mutable instances, so setting a field on one changes it for every caller holding
         * it.
         */
        var enabled = Options2(true)
        var disabled = Options2(false)
    }

    var gravity = 0
    var clickable = true
    var text: CharSequence? = null
    var hidden = false

    constructor(visible: Boolean, text: String) : this(visible) {
        this.text = text
    }

    constructor(visible: Boolean, gravity: Int, text: String) : this(visible, text) {
        this.gravity = gravity
    }

    constructor(visible: Boolean, text: String, hidden: Boolean) : this(visible, text) {
        this.hidden = hidden
    }
}
