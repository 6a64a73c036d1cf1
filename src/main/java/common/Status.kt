/*
 * Four-state status enum; fromOrdinal turns a stored ordinal back into a value, e.g. 2 gives
 * SUCCESS.
 */
package common

enum class Status {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR;

    companion object {

        fun fromOrdinal(ordinal: Int): Status {
            for (status in Status.values()) {
                if (status.ordinal == ordinal) {
                    return status
                }
            }
            // Ordinals outside 0 to 3, such as 4 or -1, throw.
            throw IllegalArgumentException("Unknown value $ordinal")
        }

    }

}
