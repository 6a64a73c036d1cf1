/*
 * Mutable profile id with home-changed and renamed flags, all three printed by toString.
 */
package app.flags

class ProfileState {

    var isHomeChanged = false
    var id = ""
    var isRenamed = false

    override fun toString(): String {
        return "id=$id, homeChanged=$isHomeChanged, renamed=$isRenamed"
    }
}
