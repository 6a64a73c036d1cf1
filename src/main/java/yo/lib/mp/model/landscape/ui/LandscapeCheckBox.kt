package yo.lib.mp.model.landscape.ui

/**
 * A switch of the landscape's properties UI: the custom JSON key it sets, its label and its value
 * when the key is absent.
 */
class LandscapeCheckBox {
    var id: String = ""
    var label: String = ""
    var default = false
}
