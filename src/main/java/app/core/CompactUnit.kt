/*
 * Chooses a scale for a count and prints it compactly. fromValue takes the first unit, in
 * declaration order, whose divisor does not exceed the value. format then divides by that divisor
 * and applies the unit's pattern.
 */
package app.core

import java.math.RoundingMode
import java.text.DecimalFormat

enum class CompactUnit(private var divisor: Long, private val formatter: DecimalFormat?) {
    MLRDS(
        divisor = 1_000_000_000L,
        formatter = null,
    ),
    MILLIONS(
        divisor = 1_000_000L,
        formatter = DecimalFormat("#.##M"),
    ),
    THOUSANDS(
        divisor = 1_000L,
        formatter = DecimalFormat("#.#k"),
    ),
    SMALL(
        divisor = 0L,
        formatter = null,
    );

    init {
        // FLOOR truncates, e.g. 1999 as THOUSANDS prints 1.9k, not 2k.
        formatter?.roundingMode = RoundingMode.FLOOR
    }

    fun format(value: Long): String {
        if (this == SMALL) {
            return String.format("%d", value)
        }
        // Values of a billion or more print as the infinity sign.
        if (this == MLRDS) {
            return String.format("∞")
        }
        return value.toDouble().div(divisor).let {
            formatter?.format(it)
        } ?: "$value"
    }

    fun getDivisor() = divisor

    companion object {
        fun fromValue(value: Long): CompactUnit {
            // Values under 1000 land on SMALL; negative ones reach it through the fallback.
            return values().firstOrNull {
                it.getDivisor() <= value
            } ?: SMALL
        }
    }
}
