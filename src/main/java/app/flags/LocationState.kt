/*
 * Mutable change flag plus a locationId that must be assigned before it is read.
 */
package app.flags

class LocationState {

    var isChanged = false
    lateinit var locationId: String
}
