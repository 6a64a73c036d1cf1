/*
 * Base UI control that adds size limits, deferred validation, keyboard focus and alpha fading to a
 * display container. Size changes go through setSizeInternal, which clamps unset dimensions,
 * dispatches onResize and marks the control invalid. invalidate reports the control to the stage's
 * uiManager, and validate (also reached through apply) runs doLayout only while the control is
 * invalid and on stage. Focus state is mirrored into the stage's UiFocusManager, and while the
 * control is focused and on stage it listens to the stage's key signal. The first stage addition
 * runs init, which lets the style registry configure the control before doInit and afterInit, all
 * on threadController's owner thread.
 */
package rs.lib.mp.gl.ui

import app.animation.ObjectProperties
import app.animation2.Animator
import app.animation2.DefaultInterpolator
import app.animation2.AnimatorListenerAdapter
import app.animation2.Interpolator2
import app.animation2.PropertyAnimator
import app.core.Logger
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Sizeable
import rs.lib.mp.pixi.Stage
import app.util.FadeMath
import kotlin.math.max
import kotlin.math.min

open class UiControl : DisplayObjectContainer(), Sizeable {
	/**
	 * Dispatched once the control is initialized.
	 */
	val afterInit: Signal<Any?> = Signal()
	@JvmField
	val onResize = Signal<Event2>()
	@JvmField
	val onVisibleChange = Signal<Event2>()
	/**
	 * Event object dispatched by onVisibleChange
	 */
	private val visibleChangeEvent by lazy { ControlEvent(this) }
	/**
	 * Event object dispatched by onResize
	 */
	private val resizeEvent by lazy { ControlEvent(this) }
	/**
	 * Called when an action key is pressed while this control is focused
	 */
	protected open fun doKeyAction(e: RsKeyEvent) {
		// override me
	}
	/**
	 * Added to the stage's key signal only while this control is focused and on stage; see
	 * updateFocusKeyListener.
	 */
	private val onKey = object : EventListener<Any?> {
		override fun onEvent(value: Any?) {
			// The cast throws ClassCastException if the signal delivers anything other than an
			// RsKeyEvent.
			val e = value as RsKeyEvent

			val action: Int = e.action
			val keyCode: Int = e.keyCode

			// action 0 is key down, the key codes are the ones treated as action keys
			if (action == 0
				&& (keyCode == 23 || keyCode == 66 || keyCode == 96 || keyCode == 107)
			) {
				doKeyAction(e)
			} else {
				// Every other event, including non-zero actions for the listed codes, goes here,
				// so each event reaches exactly one of the two hooks.
				doKeyEvent(e)
			}
		}
	}
	/**
	 * Override me to react on key events
	 */
	protected open fun doKeyEvent(e: RsKeyEvent) {
		// override me
	}
	var focusedColor = 0xffffff
	private var isValid = true
	protected var isAllInvalid: Boolean = false
	protected var isSizeInvalid: Boolean = false
	var isInitialized = false
		private set
	/**
	 * NaN means no explicit width, and setSizeInternal then clamps the requested width between
	 * minWidth and maxWidth; any other value is used as is and ignores those limits.
	 */
	var explicitWidth = Float.NaN
	protected var explicitHeight = Float.NaN
	/**
	 * The width actually applied, which the width getter returns; setSizeInternal is the only code
	 * here that writes it.
	 */
	var actualWidth = 0f
	protected var actualHeight = 0f
	private var minWidth: Float = 0f
	/**
	 * The largest Int value as a float, so by default there is effectively no upper width limit.
	 */
	private var maxWidth: Float = 2147483647f
	private var minHeight: Float = 0f
	private var maxHeight: Float = 2147483647f
	/**
	 * Minimum touch width; hitTest widens the hit rectangle around the control's center to at
	 * least this size.
	 */
	var minTouchWidth: Float = 0f
	var minTouchHeight: Float = 0f
	/** target of the alpha animation */
	private var targetAlpha: Float = 0f
	private var alphaAnimator: PropertyAnimator? = null
	private var alphaAnimationDuration = 500L
	/**
	 * Records whether onKey is currently added to the stage's key signal, so the listener is never
	 * added or removed twice.
	 */
	private var isFocusKeyListened = false
	/**
	 * Whether the control supports right-to-left layout
	 */
	var supportsRtl: Boolean = false

	init {
		// Construction throws unless the current thread is threadController's owner thread.
		if (!threadController.isOwnerThread()) throw RuntimeException("RsControl was created on the main thread")
	}

	override var width: Float
		get() {
			return actualWidth
		}
		set(value) {
			// Setting the same width again (within almostEquals) does nothing and fires no
			// onResize.
			if (FadeMath.almostEquals(explicitWidth, value)) return
			explicitWidth = value
			// actualHeight is passed back unchanged, so the height only moves if its limits
			// changed since the last sizing.
			setSizeInternal(explicitWidth, actualHeight, true)
		}

	var isFocusable: Boolean = false
		set(value) {
			if (field == value) return
			field = value
			// Off stage only the flag is stored; doStageAdded registers it with the focus manager
			// later.
			if (this.stage == null) return
			(checkNotNull(this.stage).uiManager.focusManager as UiFocusManager).setControlFocusable(this, value)
		}

	open var isFocused: Boolean = false
		set(value) {
			if (field == value) return
			field = value
			val stage = this.stage
			if (stage != null) {
				val focusManager = stage.uiManager.focusManager as UiFocusManager
				if (value) {
					focusManager.setFocusedControl(this)
				}
				else {
					// Unfocusing sets the manager's focused control to null, whichever control it
					// currently reports.
					focusManager.setFocusedControl(null)
				}
			}
			// A full invalidation makes the next validate rerun doLayout with the new focus state.
			invalidateAll()
			updateFocusKeyListener()
		}

	private fun invalidateSize() {
		this.isSizeInvalid = true
		invalidate()
	}

	private fun updateFocusKeyListener() {
		val stage = this.stage ?: return
		val isFocused = this.isFocused
		// Does nothing unless the listened state differs from the focus state, which prevents
		// duplicate registration.
		if (this.isFocusKeyListened == isFocused) return
		this.isFocusKeyListened = isFocused
		if (isFocused) {
			stage.onKey.addListener(onKey)
		}
		else {
			stage.onKey.removeListener(onKey)
		}
	}

	// Hides the control when a fade-out animation ends at zero alpha
	private val onAlphaAnimator = object : AnimatorListenerAdapter() {
		// A cancel sets this flag, and the next end callback is then skipped once; setTargetAlpha
		// cancels a running fade before it starts a new one.
		private var myWasCancelled = false

		override fun onAnimationCancel(animation: Animator) {
			myWasCancelled = true
		}

		override fun onAnimationEnd(animation: Animator) {
			if (myWasCancelled) {
				myWasCancelled = false
				return
			}
			// Only a fade that completes at about zero alpha hides the control; a fade that ends
			// at 0.5 leaves it visible.
			if (FadeMath.almostEquals(alpha, 0f)) {
				isVisible = false
			}
		}
	}

	override var height: Float
		get() {
			return actualHeight
		}
		set(value) {
			// As with width, an explicit height bypasses the limits, and actualWidth is reapplied
			// unchanged.
			if (FadeMath.almostEquals(explicitHeight, value)) return
			explicitHeight = value
			setSizeInternal(actualWidth, explicitHeight, true)
		}

	override fun hitTest(x: Float, y: Float): Boolean {
		val width = this.width
		val height = this.height
		// A control narrower than minTouchWidth gets a centered area: width 20 with minTouchWidth
		// 40 gives hitX = min(0, 10 - 20) = -10 and hitWidth 40, so x in (-10, 30) hits. When the
		// control is wider, hitX is 0 and hitWidth is the width.
		val hitX = min(0f, 0f + width / 2 - minTouchWidth / 2)
		val hitY = min(0f, 0f + height / 2 - minTouchHeight / 2)
		val hitWidth = max(width, minTouchWidth)
		val hitHeight = max(height, minTouchHeight)
		// The base class test comes first; the enlarged rectangle is the fallback, and its strict
		// comparisons exclude the edges.
		return super.hitTest(x, y) || (x > hitX
			&& x < hitX + hitWidth
			&& y > hitY
			&& y < hitY + hitHeight)
	}

	override fun setVisible(value: Boolean) {
		// onVisibleChange fires only on a real change, and it reuses the same event object every
		// time.
		if (this.isVisible == value) return
		super.setVisible(value)
		onVisibleChange.dispatch(visibleChangeEvent)
	}

	fun apply() {
		validate()
	}

	override fun addChild(child: DisplayObject) {
		super.addChild(child)
		// A change of children changes the content, so a full relayout is requested.
		invalidateAll()
	}

	override fun removeChild(child: DisplayObject) {
		super.removeChild(child)
		invalidateAll()
	}

	/**
	 * Performs the validation by running the layout
	 */
	protected fun doValidate() {
		doLayout()
	}

	open fun invalidate() {
		isValid = false
		// Off stage the control is only flagged; doStageAdded calls invalidate again so the
		// control is reported once it is attached.
		if (this.stage == null) return
		threadController.checkThread()
		checkNotNull(this.stage).uiManager.invalidateControl(this)
	}

	/**
	 * Invalidate the control, marking everything as invalid
	 */
	open fun invalidateAll() {
		this.isAllInvalid = true
		invalidate()
	}

	/**
	 * Runs layouting
	 */
	protected open fun doLayout() {
	}

	open fun validate() {
		threadController.checkThread()
		// Returns early while the control is valid, after disposal, or when it is off stage.
		if (this.isValid || this.isDisposed || this.stage == null) return
		// isValid is set before the layout, so an invalidate from inside doLayout marks the
		// control invalid again and reports it again; isAllInvalid and isSizeInvalid are reset
		// afterwards whatever doLayout set.
		this.isValid = true
		doValidate()
		this.isAllInvalid = false
		this.isSizeInvalid = false
	}

	/**
	 * setSizeInternal reads the height limit through this getter, so subclasses can override it;
	 * the width limits are read from the fields directly.
	 */
	protected open fun getMaxHeight(): Float {
		return maxHeight
	}

	protected open fun setMaxHeight(value: Float) {
		if (this.maxHeight == value) return
		this.maxHeight = value
		// Changing a limit only invalidates; the size is not re-clamped until setSizeInternal runs
		// again.
		invalidate()
	}

	fun getMaxWidth(): Float {
		return maxWidth
	}

	fun setMaxWidth(value: Float) {
		if (this.maxWidth == value) return
		this.maxWidth = value
		invalidate()
	}

	fun setMinHeight(value: Float) {
		if (this.minHeight == value) return
		this.minHeight = value
		invalidate()
	}

	fun setMinWidth(value: Float) {
		if (this.minWidth == value) return
		this.minWidth = value
		invalidate()
	}

	/**
	 * Both values become explicit, so the min and max limits no longer apply to them.
	 */
	override fun setSize(width: Float, height: Float) {
		this.explicitWidth = width
		this.explicitHeight = height
		setSizeInternal(width, height, true)
	}

	protected fun setSizeInternal(width: Float, height: Float, invalidate: Boolean): Boolean {
		var changed = false
		val maxWidth = this.maxWidth
		val minWidth = this.minWidth
		val maxHeight = getMaxHeight()
		val minHeight = this.minHeight
		// Example with explicitWidth NaN, minWidth 10 and maxWidth 100: a requested width of 150
		// becomes 100, and a requested width of 5 becomes 10.
		var actualWidth = if (!this.explicitWidth.isNaN()) this.explicitWidth else min(maxWidth, max(minWidth, width))
		var actualHeight = if (!this.explicitHeight.isNaN()) this.explicitHeight else min(maxHeight, max(minHeight, height))
		if (this.actualWidth != actualWidth) {
			this.actualWidth = actualWidth
			changed = true
		}
		if (this.actualHeight != actualHeight) {
			this.actualHeight = actualHeight
			changed = true
		}
		// onResize fires whenever a dimension changed, even when invalidate is false; the flag
		// only controls invalidation.
		if (changed) {
			if (invalidate) invalidate()
			// invalidateSize sets isSizeInvalid before calling invalidate again, so doLayout in a
			// subclass can tell a size change from other invalidations.
			if (invalidate) invalidateSize()
			onResize.dispatch(resizeEvent)
		}
		return changed
	}

	/**
	 * Sets the bounds at once.
	 * Fires just one onResize event.
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	fun setBounds(x: Float, y: Float, width: Float, height: Float) {
		// Returns without any change or event when the position and size already match within
		// almostEquals.
		if (FadeMath.almostEquals(this.x, x)
			&& FadeMath.almostEquals(this.y, y)
			&& FadeMath.almostEquals(this.actualWidth, width)
			&& FadeMath.almostEquals(this.actualHeight, height)
		) return
		this.x = (x)
		this.y = (y)
		// The size goes through setSize, so it becomes explicit and at most one onResize is
		// dispatched.
		this.setSize(width, height)
	}

	/**
	 * @param rect the new bounds
	 */
	fun setBounds(rect: Rectangle) {
		setBounds(rect.x, rect.y, rect.width, rect.height)
	}

	fun setAlphaAnimationDuration(value: Long) {
		if (this.alphaAnimationDuration == value) return
		this.alphaAnimationDuration = value
		if (alphaAnimator != null) {
			// An existing animator picks up the new duration at once; otherwise the value is used
			// when the animator is created.
			alphaAnimator!!.setDuration(value)
		}
	}

	/**
	 * Animates the alpha property to the given value
	 * @param value
	 */
	fun setTargetAlpha(value: Float) {
		// Cancelling a running fade makes onAlphaAnimator skip its end handling, so the old fade
		// cannot hide the control.
		if (this.alphaAnimator != null && this.alphaAnimator!!.isRunning()) {
			this.alphaAnimator!!.cancel()
		}
		if (targetAlpha != value) {
			this.targetAlpha = value
		}
		// No animation starts when the alpha already equals the target exactly.
		if (this.targetAlpha == this.alpha) return
		if (!this.isVisible) {
			// The control is made visible first, so a fade-in of a hidden control can be seen.
			this.isVisible = true
		}
		if (this.alphaAnimator == null) {
			var interpolator: Interpolator2 = DefaultInterpolator()
			// The animator is created once and reused; if alphaProperty returns null, the later
			// safe calls do nothing and the alpha stays unchanged.
			this.alphaAnimator = ObjectProperties.alphaProperty(this)?.also {
				it.addListener(onAlphaAnimator)
				it.setInterpolator(interpolator)
				it.setDuration(alphaAnimationDuration)
			}
		}
		this.alphaAnimator?.setProgress(this.targetAlpha)
		this.alphaAnimator?.start()
	}

	override fun doDispose() {
		if (this.alphaAnimator != null) {
			// Listeners are cleared before cancel, so the cancel does not reach onAlphaAnimator
			// during disposal.
			this.alphaAnimator!!.clearListeners()
			this.alphaAnimator!!.cancel()
			this.alphaAnimator = null
		}
		super.doDispose()
	}

	override fun doStageAdded() {
		if (!isInitialized) {
			// Only the first stage addition initializes; later additions just invalidate and
			// restore the focus registrations.
			init()
		}
		invalidate()
		// A focusable flag that was set while the control was off stage is registered with the
		// manager now.
		if (isFocusable) {
			(checkNotNull(this.stage).uiManager.focusManager as UiFocusManager).setControlFocusable(this, true)
		}
		updateFocusKeyListener()
	}

	override fun doStageRemoved() {
		// The stage is still attached at this point; the key listener and the focusable
		// registration are undone so a detached control receives no key events.
		val stage = checkNotNull(this.stage)
		if (isFocusKeyListened) {
			stage.onKey.removeListener(onKey)
			isFocusKeyListened = false
		}
		if (isFocusable) {
			(stage.uiManager.focusManager as UiFocusManager).setControlFocusable(this, false)
		}
	}

	fun isFocusPartOfMe(): Boolean {
		val focusManager = checkNotNull(this.stage).uiManager.focusManager as UiFocusManager
		val focusedControl = focusManager.focusedControl
		// Throws IllegalStateException when the control is off stage; otherwise asks DisplayUtil
		// whether the manager's focused control lies within this control.
		return DisplayUtil.isDescendantOf(this, focusedControl)
	}

	fun init() {
		if (!threadController.isOwnerThread()) throw RuntimeException("RsControl was created on the main thread")
		// A second call logs and returns, so doInit and afterInit run at most once.
		if (isInitialized) {
			Logger.severe("RsControl.init() control is already initialized(), skipped, control=" + this)
			return
		}
		// Requires a current stage; the registry configures the control before isInitialized is
		// set and before doInit runs.
		val stage = checkNotNull(Stage.getCurrent())
		checkNotNull(stage.uiManager.styleRegistry).initControl(this)
		isInitialized = true
		doInit()
		// afterInit fires once, with a null payload, after doInit.
		afterInit.dispatch(null)
	}

	override fun wantHitTest(): Boolean {
		return true
	}

	/**
	 * Override to perform custom initialization logic
	 */
	protected open fun doInit() {
		//override me
	}
}
