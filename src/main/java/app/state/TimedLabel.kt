/*
 * Pairs a changeable label and flag with a fixed time and weight.
 */
package app.state

class TimedLabel(label: String, flag: Boolean, time: Long, weight: Float) {
    var label: String = label
    var flag: Boolean = flag
    val time: Long = time
    val weight: Float = weight
}
