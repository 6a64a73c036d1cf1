/*
 * Shows the Restore and Add buttons for one landscape category. The layout is inflated into the
 * view itself at construction, and bind stores the item and callback, labels the buttons through
 * Localizer, wires their clicks and sets visibility from the item's showAdd and showRestore flags.
 * The buttons are looked up by id on each access, so after rebuild they refer to the freshly
 * inflated views, which have no listeners or text until bind runs again. Detaching from the window
 * drops the stored callbacks.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.control.CategoryActionsCallback
import app.debug2.Localizer
import app.organizer.CategoryViewItem
import com.google.android.material.button.MaterialButton
import landscapeui.R
import ui.setVisible

class CategoryActionsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * lateinit, so updateButtonVisibility throws UninitializedPropertyAccessException if it runs
     * before bind.
     */
    private lateinit var item: CategoryViewItem
    private var categoryIndex: Int = -1

    private var callback: CategoryActionsCallback? = null

    var onDetachCallback: (() -> Unit)? = null

    private val add: MaterialButton
        get() = findViewById(R.id.add_button)

    private val find: MaterialButton
        get() = findViewById(R.id.find_button)

    val edit: MaterialButton
        get() = findViewById(R.id.edit_button)

    /**
     * Nullable because the layout may lack this id; the safe calls then skip the divider.
     */
    private val categoryButtonsDivider: View?
        get() = findViewById(R.id.category_buttons_divider)

    init {
        inflateLayout()
    }

    fun bind(
        categoryIndex: Int, categoryItem: CategoryViewItem, callback: CategoryActionsCallback
    ) {
        this.categoryIndex = categoryIndex
        this.item = categoryItem
        this.callback = callback

        // The divider is hidden first and shown again further down only when both buttons are
        // wanted, so a reused view does not keep an earlier state.
        categoryButtonsDivider?.visibility = GONE

        updateButtonVisibility()

        // The button called find acts as Restore; its clicks go to onRestore on the callback
        // passed to this bind.
        find.setOnClickListener {
            callback.onRestore()
        }

        find.text = Localizer.translate("Restore") + "..."

        find.icon = ContextCompat.getDrawable(context, R.drawable.ic_restore)


        add.setOnClickListener { callback.onAdd() }

        add.text = Localizer.translate("Add") + "..."

        add.icon = ContextCompat.getDrawable(context, R.drawable.ic_add)


        if (categoryItem.showAdd && categoryItem.showRestore) {
            categoryButtonsDivider?.visibility = VISIBLE
        }
    }

    fun clearCallbacks() {
        callback = null
        onDetachCallback = null
    }

    fun rebuild() {
        // Removing the old children first keeps two copies of the layout from stacking inside the
        // frame.
        removeAllViews()
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_category_actions, this, true)
    }

    private fun updateButtonVisibility() {
        // With Restore hidden, INVISIBLE keeps Restore's space while Add is shown, and GONE
        // collapses it otherwise. For example, showRestore=false and showAdd=true gives INVISIBLE,
        // both false gives GONE, and showRestore=true gives VISIBLE.
        val defaultVisibility = if (item.showAdd) INVISIBLE else GONE
        val visibility = if (item.showRestore) VISIBLE else defaultVisibility
        find.visibility = visibility
        add.setVisible(item.showAdd)
    }

    override fun onDetachedFromWindow() {
        // Clearing before super releases references to the callback and the detach hook once the
        // view leaves the window.
        clearCallbacks()
        super.onDetachedFromWindow()
    }


}
