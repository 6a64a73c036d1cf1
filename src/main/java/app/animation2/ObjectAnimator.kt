package app.animation2

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.thread.ThreadController

/**
 * This subclass of Animator provides support for animating properties on target objects.
 * The animation advances on the ticks of the worker thread's timer signal.
 */
class ObjectAnimator private constructor(target: Any?, property: Property<*, *>) : Animator() {
    companion object {
        val FACTORY = ObjectAnimatorFactory()
        private val DEFAULT_INTERPOLATOR = DefaultInterpolator()
    }

    private var running = false
    private var playState = STOPPED
    private var startDelay: Long = 0
    private var startTime: Long = 0
    /**
     * The interpolated fraction of the animation.
     */
    private var fraction = 0f
    /**
     * The internal variable that tracks whether animation is currently
     * playing on the reverse direction.
     */
    private var reversing = false
    /**
     * Number of times the animation has repeated so far
     */
    private var currentIteration = 0
    private var ended = false
    private var startNotified = false
    /**
     * The time to seek to when the animation starts ticking, or -1 if there is none.
     */
    private var pendingSeekTime: Long = -1

    /**
     * Whether the property values are initialized.
     */
    private var valuesReady = false
    /**
     * The interpolator to be used in the animation
     */
    private var interpolator: Interpolator2 = DEFAULT_INTERPOLATOR
    /**
     * The value holders of the animated properties.
     */
    private var values: Array<PropertyValuesHolder>? = null
    /**
     * The length of the animation in milliseconds, not less than 0
     */
    private var duration = 300L
    private var valuesByName: HashMap<String, PropertyValuesHolder>? = null
    /**
     * This field is responsible for updating the animation in the host thread
     */
    private val timer: ThreadController

    /**
     * The number of times the animation will repeat
     */
    private var repeatCount = 0
    /**
     * The animated property
     */
    private val property: Property<*, *>
    /**
     * The target object for this animator
     */
    private var target: Any? = null

    /**
     * The repeat mode is fixed at 1, which is never REVERSE, so repeats never flip direction.
     */
    private val repeatMode: Int = 1

    init {
        this.target = target
        this.property = property
        // The animator must be built on the worker thread, because its timer signal drives the
        // ticks and checkThread enforces this.
        timer = TimeUtils.getWorkerThread() ?: throw IllegalStateException("Required value was null.")
        timer.checkThread()
    }

    /**
     * Timer tick listener, see [timer]
     */
    private fun tick(e: Any?) {
        val currentTime = TimeUtils.currentTimeMillis()
        val finished: Boolean = advance(currentTime)
        if (finished) {
            finish()
        }
    }

    public override fun cancel() {
        super.cancel()
        // Cancel listeners are notified only if a start was announced and playback is still
        // active.
        if ((playState != STOPPED || running) && startNotified) {
            val listeners = listeners
            if (listeners != null) {
                // The list is copied so listeners may add or remove listeners while being
                // notified.
                val listenersCopy = ArrayList(listeners)
                for (listener in listenersCopy) {
                    listener.onAnimationCancel(this)
                }
            }
        }
        // Finishing also fires onAnimationEnd when a start was announced, so a cancel yields both
        // cancel and end callbacks.
        if (playState != STOPPED || startNotified) {
            finish()
        }
    }

    /**
     * Starts this animation. Without a start delay the initial values are set immediately,
     * followed by [Animator.AnimatorListener.onAnimationStart] calls.
     */
    public override fun start() {
        startAnimation(false)
    }

    /**
     * Call after track ends
     */
    private fun finish() {
        val signal = timer.events ?: throw IllegalStateException("Required value was null.")
        // Detaches the tick first, so no further frame arrives after the end callbacks.
        signal.removeFunction(::tick)

        playState = STOPPED
        val listeners = listeners
        // The end callbacks are sent only if the start was announced, so they stay paired with the
        // start callbacks.
        if (startNotified && listeners != null) {
            val tmpListeners = ArrayList(listeners)
            val numListeners = tmpListeners.size
            for (i in 0..<numListeners) {
                tmpListeners[i].onAnimationEnd(this)
            }
        }
        startNotified = false
        running = false
    }

    /**
     * Actual thread related start of our animation.
     * [start] calls it with false
     */
    private fun startAnimation(inReverse: Boolean) {
        super.start()
        // A restart while running is logged, not refused; the state is simply reset.
        if (isRunning()) {
            Logger.severe("start while running")
        }
        reversing = inReverse
        currentIteration = 0
        playState = STOPPED
        running = true
        ended = false

        // Only without a start delay are the initial values applied and the start listeners called
        // right away.
        if (startDelay == 0L) {
            // This sets the initial value of the animation, prior to actually starting it running
            seek(getPlayTime())

            // Reset to STOPPED so that the first tick takes the startTime from the real tick time
            // instead of the seek.
            playState = STOPPED
            startNotified = true
            val listeners = listeners
            if (listeners != null) {
                val tmpListeners = ArrayList(listeners)
                val numListeners = tmpListeners.size
                for (i in 0..<numListeners) {
                    tmpListeners[i].onAnimationStart(this)
                }
            }
        }

        val signal = timer.events ?: throw IllegalStateException("Required value was null.")
        // Ticks are registered last, after the initial values are in place.
        signal.addFunction(::tick)
    }

    /**
     * This internal function processes a single animation frame for a given animation. The
     * currentTime parameter is the timing pulse, used to calculate the
     * elapsed duration, and therefore
     * the elapsed fraction, of the animation. The return value indicates whether the animation
     * should be ended (which happens when the elapsed time of the animation exceeds the
     * animation's duration, including the repeatCount).
     *
     * @param currentTime The current time
     * @return true if the animation's duration, including any repetitions due to
     * repeatCount, has been exceeded and the animation should be ended.
     */
    fun advance(currentTime: Long): Boolean {
        var done = false
        if (playState == STOPPED) {
            playState = RUNNING
            // A pending seek shifts the start back, so the animation resumes at the seeked
            // position.
            if (pendingSeekTime < 0)
                this.startTime = currentTime
            else {
                this.startTime = currentTime - pendingSeekTime
                pendingSeekTime = -1
            }
        }
        if (playState == RUNNING || playState == SEEKING) {
            val duration = duration

            // A zero duration jumps straight to the end, because the fraction becomes 1.
            var fraction = if (duration > 0) ((currentTime - startTime).toFloat()) / duration else 1F

            // The number of whole durations passed, so a fraction of 2.3 means two iterations.
            val iteration = fraction.toInt()
            if (fraction >= 1F) {
                if (currentIteration < repeatCount || repeatCount == INFINITE) {
                    // time to repeat
                    val listeners = listeners
                    if (listeners != null) {
                        val numListeners = listeners.size
                        for (i in 0..<numListeners) {
                            // This loop runs over the live list without a copy, so listeners must
                            // not change the list from this callback.
                            listeners[i].onAnimationRepeat(this)
                        }
                    }

                    if (repeatMode == REVERSE) {
                        reversing = !reversing
                    }
                    // Repeating keeps only the remainder, so 2.3 becomes 0.3, and startTime moves
                    // on by one duration only.
                    currentIteration += iteration
                    fraction %= 1F
                    startTime += duration
                } else {
                    // The fraction is capped at 1, so the last frame lands exactly on the end
                    // value.
                    fraction = fraction.coerceAtMost(1F)
                    done = true
                }
            }
            // Reverse playback mirrors the fraction, so 0.2 becomes 0.8 before interpolation.
            applyFraction(if (reversing) 1.0f - fraction else fraction)
        }
        return done
    }

    fun applyFraction(fraction: Float) {
        val interpolatedFraction: Float = interpolator.getInterpolation(fraction)
        this.fraction = interpolatedFraction
        // Values must have been set through setFloatValues, setLongValues or setPropertyValues
        // first.
        val valuesArray = values ?: throw IllegalStateException("Required value was null.")
        for (valuesHolder in valuesArray) {
            valuesHolder.calculateValue(interpolatedFraction)
            valuesHolder.setAnimatedValue(target)
        }
    }

    /**
     * Sets the position of the animation to the specified point in time. This time should
     * be between 0 and the total duration of the animation, including any repetition.
     *
     * @param seekTime The time, in milliseconds, to which the animation is advanced or rewound.
     */
    fun seek(seekTime: Long) {
        initValues()
        val currentTime = TimeUtils.currentTimeMillis()
        // While not running the seek is remembered, so the next tick re-bases startTime from it.
        if (playState != RUNNING) {
            pendingSeekTime = seekTime
            playState = SEEKING
        }
        startTime = currentTime - seekTime
        advance(currentTime)
    }

    /**
     * Returns the time elapsed since the animation start, or 0 if the values are not
     * initialized or the animation is stopped.
     */
    fun getPlayTime(): Long {
        // Returns 0 while stopped or before the values are set up.
        return if (!valuesReady || playState == STOPPED) {
            0L
        } else {
            TimeUtils.currentTimeMillis() - startTime
        }
    }

    fun initValues() {
        // The setup runs once, until new values or a new target reset valuesReady.
        if (!valuesReady) {
            val values = values ?: throw IllegalStateException("Required value was null.")
            for (valuesHolder in values) {
                // Make sure to setup the setter for both the from and to values
                val target = target ?: throw IllegalStateException("Required value was null.")
                valuesHolder.setupSetter(target)
                valuesHolder.setupEndValue()
            }
            valuesReady = true
        }
    }

    /**
     * Sets the duration of the animation.
     *
     * @param duration The length of the animation, in milliseconds.
     */
    fun setDuration(duration: Long) {
        if (duration < 0) {
            throw IllegalArgumentException("Animators cannot have negative duration: $duration")
        } else {
            this.duration = duration
        }
    }

    /**
     * Sets float values that this animator animates between.
     *
     * @param values A set of values that the animator will animate between over time.
     */
    fun setFloatValues(vararg values: Float) {

        if (BuildConfig.DEBUG) {
            timer.checkThread()
        }
        // In debug builds more than one value is rejected; one value animates from the current
        // value.
        if (BuildConfig.DEBUG && values.size > 1) {
            throw RuntimeException("values > 1, values[0]=" + values[0] + ", object=" + target)
        }
        // An empty call is ignored and the existing values stay.
        if (values.size == 0) {
            return
        }

        val valuesHolderTmp = this.values
        // Only the first holder is reused, and its values are replaced.
        if (valuesHolderTmp == null || valuesHolderTmp.size == 0) {
            setPropertyValues(PropertyValuesHolder.FACTORY.ofFloat(property, *values))
        } else {
            val valuesHolder = valuesHolderTmp[0]
            valuesHolder.setFloatValues(*values)
        }
        // New property/values/target should cause re-initialization prior to starting
        valuesReady = false
    }

    fun setInterpolator(interpolator: Interpolator2?) {
        if (interpolator != null) {
            this.interpolator = interpolator
        } else {
            // A null interpolator means linear timing, not the default.
            this.interpolator = LinearInterpolator2()
        }
    }

    fun setLongValues(vararg values: Long) {
        if (values.size == 0) {
            return
        }
        val valuesHolderTmp = this.values
        if (valuesHolderTmp == null || valuesHolderTmp.size == 0) {
            setPropertyValues(PropertyValuesHolder.FACTORY.ofLong(property, *values))
        } else {
            val valuesHolder = valuesHolderTmp[0]
            valuesHolder.setLongValues(*values)
        }
        // New property/values/target should cause re-initialization prior to starting
        valuesReady = false
    }

    /**
     * Sets the values, per property, being animated between.
     *
     * @param values The set of values, per property, being animated between.
     */
    fun setPropertyValues(vararg values: PropertyValuesHolder) {
        val numValues = values.size
        // The array is copied, so later changes to the caller's array do not affect the animator.
        this.values = arrayOf(*values)
        val propertyValuesMap = HashMap<String, PropertyValuesHolder>(numValues)
        for (i in 0..<numValues) {
            val valuesHolder = values[i]
            // Every holder must have a property name; a duplicate name keeps only the last holder
            // in the map.
            val name = valuesHolder.getPropertyName() ?: throw IllegalStateException("Required value was null.")
            propertyValuesMap[name] = valuesHolder
        }
        // New property/values/target should cause re-initialization prior to starting
        valuesByName = propertyValuesMap
        this.valuesReady = false
    }

    /**
     * Tells whether the animation is running or its start listeners have been notified.
     */
    fun isRunning(): Boolean {
        // A delayed start counts as running only once it has ticked, because startNotified is set
        // only without a delay.
        return playState == RUNNING || startNotified
    }

    class ObjectAnimatorFactory internal constructor() {
        fun ofFloat(target: Any, property: Property<*, *>, vararg values: Float): ObjectAnimator {
            val anim = ObjectAnimator(target, property)
            anim.setFloatValues(*values)
            return anim
        }

        fun ofLong(target: Any, property: Property<*, *>, vararg values: Long): ObjectAnimator {
            val anim = ObjectAnimator(target, property)
            anim.setLongValues(*values)
            return anim
        }
    }
}

// Play states of the animation
private const val STOPPED = 0
private const val RUNNING = 1
private const val SEEKING = 2

// Repeat count meaning endless repetition, and the repeat mode that reverses direction
private const val INFINITE = -1
private const val REVERSE = 2
