package app.services

import app.R

/**
 * Animation resources of view and fragment transitions.
 */
object AnimationRes {
    @JvmField
    val fadeIn = R.anim.fade_in
    @JvmField
    val fadeOut = R.anim.fade_out

    /**
     * A fragment that comes in fades in, the one it replaces fades out.
     */
    @JvmField
    val enter = R.anim.fade_in
    @JvmField
    val exit = R.anim.fade_out
}
