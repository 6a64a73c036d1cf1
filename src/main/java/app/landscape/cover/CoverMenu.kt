package app.landscape.cover

import android.annotation.SuppressLint
import android.view.Menu
import androidx.appcompat.view.menu.MenuBuilder

/**
 * Styles the landscape card's menu: the items in its overflow show their (tinted) icons too.
 */
class CoverMenu {
    @SuppressLint("RestrictedApi")
    fun styleMenu(menu: Menu) {
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }

    companion object {
        val instance = CoverMenu()
    }
}
