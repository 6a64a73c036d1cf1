package common

/**
 * One switch among a landscape's properties: its label (text), whether it is on, and its index
 * among the controls of the landscape's properties UI.
 */
class SwitchOption : Options2() {
    var isChecked = false
    var index = 0
}
