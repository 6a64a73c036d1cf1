/*
 * Holds tuning values chosen by a numeric type. applyType first resets every field to its default
 * and then layers overrides on top: types 3 and up share stretch 2, and types 4 and up share
 * squash 1.2.
 */
package app.soccer

class ImpactPreset {
    var type = -1
        private set

    var squash = 0f
        private set
    var stretch = 0f
        private set
    var damping = 0f
        private set
    var maxBounce = 0f
        private set
    var speedFactor = Float.NaN
        private set
    var restitution = 0f
        private set

    fun applyType(type: Int) {
        this.type = type

        // Any type without an override, such as 0, keeps these defaults.
        restitution = 1f

        squash = 1f
        stretch = 1f
        damping = 0.2f
        maxBounce = 1.2f
        speedFactor = 1f

        when (type) {
            1 -> {
                squash = 0.9f
                damping = 0f
            }
            2 -> {
                stretch = 1f
                damping = 0.2f
            }
        }

        // Overrides stack: type 5 ends with stretch 2, squash 1.2 and speedFactor 2, while type
        // 7's squash of 0.75 replaces the 1.2.
        if (type>=3) {
            stretch = 2f
            damping = 0.2f
        }
        if (type>=4) {
            squash = 1.2f
        }
        if (type==5) {
            speedFactor = 2f
        }
        if (type==6) {
            squash = 1f
            stretch = 1f
            speedFactor = 0.5f
        }
        if (type==7) {
            squash = 0.75f
            speedFactor = 1f
        }
        if (type==8) {
            squash = 1.5f
            damping = 0.4f
        }
    }

    init {
        applyType(1)
    }
}
