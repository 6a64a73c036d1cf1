package app.fragment

import androidx.fragment.app.FragmentManager

/**
 * Fragment manager helpers.
 */
object FragmentUtils {
    /**
     * Removes the fragment added under [tag], if there is one.
     */
    fun removeFragment(manager: FragmentManager, tag: String) {
        val fragment = manager.findFragmentByTag(tag) ?: return
        manager.beginTransaction().remove(fragment).commit()
    }
}
