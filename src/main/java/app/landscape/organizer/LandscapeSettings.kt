package app.landscape.organizer

/**
 * Plain mutable holder; every flag starts false, count 0, and the text fields null.
 */
class LandscapeSettings {

    var title: String? = null
    var subtitle: String? = null
    var visible = false
    var enabled = false
    var selected = false
    var count = 0
    var expanded = false
    var loading = false
    var tag: String? = null
    companion object {

    }
}
