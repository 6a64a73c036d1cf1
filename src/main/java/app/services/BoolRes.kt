package app.services

import app.R

/**
 * Boolean resources that depend on the screen.
 */
object BoolRes {
    @JvmField
    val isTablet = R.bool.is_tablet
}
