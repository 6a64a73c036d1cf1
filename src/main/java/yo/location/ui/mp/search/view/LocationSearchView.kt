/*
 * Builds a location search screen as a RelativeLayout: a text editor with back, voice and clear
 * buttons, above sections for progress, error, no results, suggestions and hints. User actions
 * leave through the public DeferredQueue and Signal fields. A presenter drives the view back
 * through setState, showItems and the notify-style list methods. initialize must run first: it
 * wires the listeners and creates the SearchHelper that showItems requires. Most methods share the
 * stored state and the keyboardVisible flag, and setState skips all work when asked for the state
 * it already holds.
 */
package yo.location.ui.mp.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.BuildConfig
import app.debug2.Localizer
import app.holder.DeferredQueue
import app.holder.ValueBox
import app.prompt.Log2
import app.util.GeoUtils
import com.google.android.material.button.MaterialButton
import app.check.Assertions
import locationsearch.R
import searchmodel.LocationSearchPresenter
import searchlist.ItemCallback
import searchlist.ItemSource
import searchmodel.LocationListItem
import searchlist.SearchAdapter
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import yo.lib.mp.ui.view.EditTextWithBackListener
import search.SearchHelper

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so both layout inflation
 * and code can create the view.
 */
class LocationSearchView @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, set, defStyleAttr) {
    /**
     * Called when user goes back using back button.
     */
    val backSignal = DeferredQueue<Any?>()

    /**
     * Called when user types in search query.
     */
    val queryChanged = DeferredQueue<String>()

    /**
     * Called when user presses voice button.
     */
    val voiceClicked = DeferredQueue<Any?>()

    /**
     * Called when user presses clear button.
     */
    val clearClicked = DeferredQueue<Any?>()

    /**
     * Called when user clicks on the retry button.
     */
    val retryClicked = DeferredQueue<Event2?>()

    /**
     * Called when user clicks on the current location button.
     */
    val currentLocationClicked = DeferredQueue<Any?>()

    /**
     * Called when user taps the search field.
     */
    val onSearchClick = Signal<Any?>()

    /**
     * Called when user starts scrolling the list.
     */
    val onListScroll = Signal<Any?>()

    /**
     * Set by initialize and reported by isInitialized.
     */
    private var initialized = false
    /**
     * Read by updateVoiceButton, so it decides the voice button after reset.
     */
    private var voiceEnabled = false
    /**
     * Holds whether this view believes the soft keyboard is up. It turns true on an editor tap and
     * when showKeyboardRunnable runs. It turns false in hideKeyboard, the IME back listener and
     * clearAll. hideKeyboard does nothing while it is false.
     */
    private val keyboardVisible = ValueBox(false)
    private var requestingFocus = false
    /**
     * Read only when initialize builds the SearchHelper, so setPersonalizedAdsEnabled has an
     * effect only if it is called before initialize.
     */
    private var personalizedAds = false
    /**
     * One instance is passed to every SearchAdapter that showItems creates, so it survives adapter
     * replacement. getSearchViewItemCallback returns it and clearAll clears it.
     */
    private val itemCallback = ItemCallback()
    /**
     * Set by setItemTouchHelper; until then the drag start in each adapter's onBind is skipped.
     */
    private var itemTouchHelper: ItemTouchHelper? = null


    /**
     * A negative index falls back to a full refresh: insertItem(-1) calls notifyDataSetChanged,
     * while insertItem(2) notifies only position 2. With no adapter set, neither case does
     * anything.
     */
    fun insertItem(index: Int) {
        val adapter = mySuggestionList.adapter
        if (index >= 0) {
            adapter?.notifyItemInserted(index)
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    fun scrollToPosition(position: Int) {
        mySuggestionList.scrollToPosition(position)
    }

    /**
     * Marks the row at index selected again, as a bound row is.
     */
    fun selectIndex(index: Int) {
        (mySuggestionList.findViewHolderForAdapterPosition(index) as? SearchAdapter.ViewHolder)?.setSelected(true)
    }

    fun notifyItemRangeChanged(start: Int, count: Int) {
        mySuggestionList.adapter?.notifyItemRangeChanged(start, count)
    }

    /**
     * The text view is looked up inside the progress section on each call; setState controls
     * whether the section is visible.
     */
    fun setProgressText(text: String?) {
        myProgressSection.findViewById<TextView>(R.id.progress_text).text = text
    }

    /**
     * An inactive view takes no input.
     */
    fun setActive(value: Boolean) {
        // Only this layout and the editor change; the back, voice, clear, retry and location
        // buttons keep their own enabled flags.
        isEnabled = value
        myEditor.isEnabled = value
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun getKeyboardVisible(): ValueBox<Boolean> {
        return keyboardVisible
    }

    /**
     * Sends the same notification as swapItems, but calls GeoUtils.flushWorker first.
     */
    fun moveItem(from: Int, to: Int) {
        GeoUtils.flushWorker()
        mySuggestionList.adapter?.notifyItemMoved(from, to)
    }

    fun removeItem(index: Int) {
        mySuggestionList.adapter?.notifyItemRemoved(index)
    }

    /**
     * The suggestions section and separator are hidden after setState because showItems can show
     * them without changing state. If state is already STATE_DEFAULT, setState returns early and
     * would leave them visible. updateVoiceButton runs after setText("") so that voiceEnabled, not
     * the text watcher's empty-text branch, decides the voice button.
     */
    fun reset() {
        GeoUtils.flushWorker()
        hideKeyboard(true)
        myEditor.setText("")
        setState(LocationSearchPresenter.State.STATE_DEFAULT)
        mySuggestionsSection.visibility = View.GONE
        mySeparator.visibility = View.GONE
        updateVoiceButton()
    }

    fun setDefaultHint() {
        myEditor.setHint(Localizer.translate("Location Search"))
    }

    /**
     * The message is written before setState, so it still updates when the view is already in
     * STATE_ERROR and setState leaves visibility untouched.
     */
    fun showError(message: String?) {
        GeoUtils.flushWorker()
        myErrorMessage.text = message
        setState(LocationSearchPresenter.State.STATE_ERROR)
    }

    /**
     * Shows the hint section without a state change. The next edit hides it again through the text
     * watcher, and every state except the two home-search states hides it.
     */
    fun showHint(hint: String?) {
        myHintSection.visibility = View.VISIBLE
        myHintSection.findViewById<TextView>(R.id.hint_text).setText(hint)
    }

    /**
     * Each call builds a new SearchAdapter and replaces the current one. searchHelper exists only
     * after initialize, so calling this earlier throws IllegalStateException.
     */
    fun showItems(items: MutableList<LocationListItem>) {
        Log2.debug("LocationSearchView", "showItems: count=%d", items.size)
        GeoUtils.flushWorker()
        // The adapter receives this same list instance, so later changes to it need insertItem,
        // removeItem or another notify method before the rows update.
        val source: ItemSource = ItemsProvider(items)
        val adapter = SearchAdapter(itemCallback, searchHelper ?: throw IllegalStateException("Required value was null."), source)
        // On each bind, the row is passed to the attached item touch helper to start a drag, if
        // there is one, and is marked selected 100 ms later.
        adapter.onBind = { holder ->
            itemTouchHelper?.startDrag(holder)
            handler.postDelayed({ holder.setSelected(true) }, 100)
        }
        mySuggestionList.adapter = adapter
        mySuggestionsSection.visibility = View.VISIBLE
        mySeparator.visibility = View.VISIBLE
    }

    /**
     * The request is posted on the editor with a 100 ms delay, so keyboardVisible turns true only
     * when the runnable runs, not when this call returns.
     */
    fun showKeyboard() {
        GeoUtils.flushWorker()
        Log2.trace("LocationSearchView", "showKeyboard:")
        myEditor.postDelayed(showKeyboardRunnable, 100)
    }

    fun showNoResults(message: String?) {
        GeoUtils.flushWorker()
        myNoResultsMessage.text = message
        setState(LocationSearchPresenter.State.STATE_NO_RESULTS)
    }

    fun swapItems(from: Int, to: Int) {
        Log2.debug("LocationSearchView", "swapItems: %d -> %d", from, to)
        mySuggestionList.adapter?.notifyItemMoved(from, to)
    }

    fun changeItem(index: Int) {
        GeoUtils.flushWorker()
        mySuggestionList.adapter?.notifyItemChanged(index)
    }

    /**
     * Returns -1 when no adapter has been set, which tells "no list yet" apart from an empty list,
     * which returns 0.
     */
    fun getItemCount(): Int {
        return mySuggestionList.adapter?.itemCount ?: -1
    }

    fun getSearchViewItemCallback(): ItemCallback {
        return itemCallback
    }

    fun getState(): LocationSearchPresenter.State {
        return state
    }

    fun requestEditorFocus(value: Boolean) {
        requestingFocus = value
        GeoUtils.flushWorker()
        myEditor.requestFocus()
        requestingFocus = false
    }

    /**
     * Attaches the helper to the list right away; adapters created later by showItems reach it
     * through onBind.
     */
    fun setItemTouchHelper(callback: ItemTouchHelper) {
        callback.attachToRecyclerView(mySuggestionList)
        itemTouchHelper = callback
    }

    /**
     * The clear button calls this. clearClicked is enqueued last, after the editor has been
     * emptied and the text watcher has run on the empty text.
     */
    fun resetToDefault() {
        setState(LocationSearchPresenter.State.STATE_DEFAULT)
        resetInput()
        setDefaultHint()
        clearClicked.enqueue(null)
    }

    /**
     * Empties every DeferredQueue this view owns, plus the shared item callback and the search
     * helper, then resets the view. keyboardVisible is set false before reset, so the
     * hideKeyboard(true) inside reset returns early and never asks the input method manager to
     * hide the keyboard. The onSearchClick and onListScroll signals are left untouched.
     */
    fun clearAll() {
        (mySuggestionList.adapter as? SearchAdapter)?.clearItems()
        currentLocationClicked.clear()
        backSignal.clear()
        clearClicked.clear()
        queryChanged.clear()
        voiceClicked.clear()
        retryClicked.clear()
        itemCallback.clear()
        keyboardVisible.value = false
        searchHelper?.clear()
        reset()
    }

     /**
      * Acts only when force is true and keyboardVisible is true; hideKeyboard(false) only logs.
      * Focus is cleared before the input method manager hides the keyboard using the editor's
      * window token.
      */
     fun hideKeyboard(force: Boolean) {
        Log2.debug("LocationSearchView", "hideKeyboard: force=%b", force)
        if (!force) return
        if (!keyboardVisible.value) return
        myEditor.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(myEditor.windowToken, 0)
        keyboardVisible.value = false
    }

    /**
     * Must run before showItems or STATE_HOME_SEARCH, because it is the only place searchHelper is
     * created. The suppression covers the touch listener below, which returns true for every
     * touch.
     */
    @SuppressLint("ClickableViewAccessibility")
     fun initialize() {
        initialized = true
        // catching touch to prevent pass them under
        setOnTouchListener { _, _ -> true }

        // An editor tap sets keyboardVisible before dispatching onSearchClick, so listeners
        // already see the updated flag.
        myEditor.apply {
            setDefaultHint()
            setOnEditTextImeBackListener(imeBackListener)
            setOnClickListener {
                keyboardVisible.value = true
                onSearchClick.dispatch(null)
            }
            addTextChangedListener(textWatcher)
            onFocusChangeListener = onFocusChangeListener
        }

        myBackButton.setOnClickListener {
            backSignal.enqueue(null)
        }
        // In right-to-left layouts the back arrow is mirrored by flipping it around its vertical
        // axis.
        if (context.resources.getBoolean(R.bool.is_right_to_left)) {
            myBackButton.rotationY = 180f
        }

        myVoiceButton.setOnClickListener {
            voiceClicked.enqueue(null)
        }

        myClearButton.setOnClickListener {
            resetToDefault()
        }
        myButton.text = Localizer.translate("Use current location")
        // The button disables itself on tap, so repeated taps enqueue one currentLocationClicked.
        // Only setState(STATE_HOME_SEARCH) enables it again.
        myButton.setOnClickListener {
            it.isEnabled = false
            currentLocationClicked.enqueue(null)
        }
        (myButton as MaterialButton).iconPadding = context.resources.getDimensionPixelSize(R.dimen.button_icon_padding)

        mySuggestionList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mySuggestionList.addOnScrollListener(scrollListener)

        findViewById<Button>(R.id.retry_button).apply {
            text = Localizer.translate("Retry")
            setOnClickListener {
                retryClicked.enqueue(null)
            }
        }
        myErrorMessage.text = Localizer.translate("Error")

        // state starts as STATE_NOT_SET, so this first call is never skipped by setState's
        // equality check and hides every section.
        setState(LocationSearchPresenter.State.STATE_DEFAULT);
        searchHelper = SearchHelper(personalizedAds).also {
            it.name = "locations"
            it.setDebug(BuildConfig.DEBUG)
        }
    }

    fun setEditorHint(hint: String?) {
        myEditor.hint = hint
    }

    fun setPersonalizedAdsEnabled(value: Boolean) {
        personalizedAds = value
    }

    /**
     * Each call first rejects STATE_NOT_SET through Assertions.check, then returns early if value
     * equals the current state, so repeating a state does not reapply visibility. The default,
     * progress, error and no-results branches set all seven views. The two home-search branches
     * change only a few and leave the rest as they were.
     */
    fun setState(value: LocationSearchPresenter.State) {
        GeoUtils.flushWorker()
        Assertions.check(value != LocationSearchPresenter.State.STATE_NOT_SET, "Invalid state")
        if (state == value) return
        when (value) {
            LocationSearchPresenter.State.STATE_DEFAULT -> {
                myErrorSection.visibility = View.GONE
                myProgressSection.visibility = View.GONE
                myNoResultsSection.visibility = View.GONE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.GONE
                myButton.visibility = View.GONE
            }
            LocationSearchPresenter.State.STATE_HOME_SEARCH -> {
                setEditorHint(Localizer.translate("Home"))
                // myButton lives inside the suggestions section. showItems with an empty list
                // makes that section and the separator visible, replacing any current adapter with
                // an empty one.
                showItems(arrayListOf<LocationListItem>())
                myButton.isEnabled = true
                myButton.visibility = View.VISIBLE
            }
            // Only the button's own visibility changes; it appears on screen only if its
            // suggestions section is already visible.
            LocationSearchPresenter.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {
                myButton.visibility = View.VISIBLE
            }
            LocationSearchPresenter.State.STATE_PROGRESS -> {
                myErrorSection.visibility = View.GONE
                myProgressSection.visibility = View.VISIBLE
                myNoResultsSection.visibility = View.GONE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.VISIBLE
                myButton.visibility = View.GONE
            }
            LocationSearchPresenter.State.STATE_ERROR -> {
                myErrorSection.visibility = View.VISIBLE
                myProgressSection.visibility = View.GONE
                myNoResultsSection.visibility = View.GONE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.VISIBLE
                myButton.visibility = View.GONE
            }
            LocationSearchPresenter.State.STATE_NO_RESULTS -> {
                myErrorSection.visibility = View.GONE
                myProgressSection.visibility = View.GONE
                myNoResultsSection.visibility = View.VISIBLE
                mySuggestionsSection.visibility = View.GONE
                myHintSection.visibility = View.GONE
                mySeparator.visibility = View.VISIBLE
                myButton.visibility = View.GONE
            }
            else -> throw IllegalArgumentException("Unknown state $value")
        }
        // The state is stored only after its branch completes, so a value that throws leaves the
        // previous state in place.
        state = value
    }

    /**
     * Changing the editor text runs the text watcher, which enqueues the new query. For non-empty
     * text the cursor moves to the end: setText("Paris") leaves the selection at 5.
     */
    fun setText(text: String) {
        GeoUtils.flushWorker()
        myEditor.setText(text)
        if (text.isNotEmpty()) {
            myEditor.setSelection(myEditor.text?.length ?: 0)
        }
    }

    /**
     * Applies the voice button's visibility now and keeps the flag for later updateVoiceButton
     * calls.
     */
    fun setVoiceEnabled(enabled: Boolean) {
        GeoUtils.flushWorker()
        voiceEnabled = enabled
        myVoiceButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Runs on every editor change, including this class's own setText calls, so programmatic
     * changes also enqueue queryChanged. Non-empty text swaps the voice button for the clear
     * button; empty text swaps them back.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isNotEmpty()) {
                showClearButton()
            } else {
                showVoiceButton()
            }
            myHintSection.visibility = View.GONE
            queryChanged.enqueue(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}
    }
    private val imeBackListener: EditTextWithBackListener.ImeBackListener =
        object : EditTextWithBackListener.ImeBackListener() {
            // Keeps keyboardVisible in step when the keyboard is dismissed with back.
            override fun onBackPressed(editTextWithBackListener: EditTextWithBackListener?, text: String): Boolean {
                keyboardVisible.value = false
                return false
            }
        }
    /**
     * Reacts only when the user starts dragging, not when the list settles or scrolls from code.
     * Each drag dispatches onListScroll, then hides the keyboard if it is marked visible.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_DRAGGING) return
            onListScroll.dispatch(null)
            if (!keyboardVisible.value) return
            hideKeyboard(true)
        }
    }
    private val showKeyboardRunnable = Runnable {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(myEditor, InputMethodManager.SHOW_IMPLICIT)
        keyboardVisible.value = true
    }

    /**
     * Returns the same list instance it was built with.
     */
    private class ItemsProvider(private val items: MutableList<LocationListItem>) : ItemSource {
        override fun getItems(): MutableList<LocationListItem> {
            return items
        }
    }

    /**
     * Unlike reset, updateVoiceButton runs here before setText(""), so the text watcher's
     * empty-text branch runs afterwards and sets the buttons last.
     */
    private fun resetInput() {
        updateVoiceButton()
        myEditor.setText("")
    }

    private fun showClearButton() {
        myVoiceButton.visibility = View.GONE
        myClearButton.visibility = View.VISIBLE
    }

    private fun updateVoiceButton() {
        myVoiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
        myClearButton.visibility = View.GONE
    }

    /**
     * Each view property below calls findViewById on every access rather than caching the view;
     * myButton and myNoResultsMessage search only inside their own sections.
     */
    private val myBackButton: ImageButton
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.back_button)

    private val myButton: Button
        get() = mySuggestionsSection.findViewById(R.id.button)

    private val myClearButton: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.clear_button)

    private val myEditor: EditTextWithBackListener
        get() = findViewById(R.id.editor)

    private val myErrorMessage: TextView
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.erro_message)

    private val myErrorSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.error_section)

    private val myHintSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.hint_section)

    private val myNoResultsMessage: TextView
        get() = myNoResultsSection.findViewById(R.id.message)

    private val myNoResultsSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.no_results_section)

    private val myProgressSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.progress_section)

    private val mySeparator: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.separator)

    private val mySuggestionList: RecyclerView
        get() = findViewById(R.id.suggestion_list)

    private val mySuggestionsSection: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.suggestions_section)

    private val myVoiceButton: View
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.voice_button)

    /**
     * Created by initialize and cleared by clearAll; showItems throws while it is null.
     */
    private var searchHelper: SearchHelper? = null

    /**
     * Starts at STATE_NOT_SET, which setState refuses to accept, so it holds that value only until
     * the first setState call.
     */
    private var state: LocationSearchPresenter.State = LocationSearchPresenter.State.STATE_NOT_SET

    private fun showVoiceButton() {
        myVoiceButton.visibility = View.VISIBLE
        myClearButton.visibility = View.GONE
    }

    companion object
}
