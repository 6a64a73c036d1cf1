/*
 * Animates one value of a target object over time: a Binding reads the start value from the
 * target, and each tick turns elapsed time into a fraction, passes it through an interpolator and
 * writes the result back. start() attaches the binding, applies the first frame and registers tick
 * on the worker thread's event list. tick calls advance until the repeats run out, and then finish
 * unregisters it and reports the end. Start, cancel and end callbacks go out only while the
 * started flag says start was reported. With zero delay, a binding must be set through setBinding
 * or setProgress before start, because the first frame needs it and the target.
 */
package app.animation2

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.thread.ThreadController

class PropertyAnimator private constructor(target: Any?, property: Property<*, *>) : Animator() {

    private val thread: ThreadController

    private var target: Any?

    private val property: Property<*, *>

    private var binding: Binding? = null

    private var interpolator: Interpolator2 = DEFAULT_INTERPOLATOR

    private var delay: Long = 0

    private var duration: Long = 300

    // -1 repeats forever
    private var repeatLimit = 0

    // 2 reverses the direction on every repeat
    private val repeatMode: Int = 1


    /**
     * 0 means timing has not begun, 1 means running from a start time set by advance, and 2 means
     * primed by beginAt with pendingStart holding the elapsed offset.
     */
    private var state = 0

    /**
     * False until detach has read the start value from the target; setProgress and setBinding
     * clear it so the next start reads it again.
     */
    private var attached = false
    private var startTime: Long = 0
    /**
     * -1 means no offset; advance uses up any other value when it leaves state 0.
     */
    private var pendingStart = -1L
    private var started = false
    private var ended = false

    private var repeatCount = 0

    private var reversing = false
    private var finishing = false
    private var interpolatedValue = 0f

    /**
     * The constructor throws unless a worker thread exists and has an event list.
     */
    init {
        thread = checkNotNull(TimeUtils.getWorkerThread())
        this.target = target
        this.property = property
        if (thread.events == null) throw RuntimeException("Unexpected thread")
    }

    /**
     * Reports 0 until the binding is attached and timing has begun.
     */
    fun getElapsedTime(): Long {
        return if (!attached || state == 0) 0 else TimeUtils.currentTimeMillis() - startTime
    }

    fun getDuration() = duration

    fun getProperty(): Property<*, *> = property

    fun setDuration(value: Long) {
        require(value >= 0) { "Animators cannot have negative duration: $value" }
        duration = value
    }

    fun setInterpolator(interpolator: Interpolator2?) {
        // A null interpolator falls back to linear.
        this.interpolator = interpolator ?: LinearInterpolator2()
    }

    fun isRunning(): Boolean = state == 1 || started

    /**
     * With zero delay, state is 0 here, so beginAt gets an elapsed time of 0 and applies the first
     * frame. State is then reset to 0, so the first tick restarts timing from its own time through
     * pendingStart. Listeners are called on a copy of the list, so they may remove themselves.
     */
    private fun startDirected(reverse: Boolean) {
        if (isRunning()) Logger.severe("start while running")
        reversing = reverse
        repeatCount = 0
        state = 0
        ended = true
        finishing = false
        if (delay == 0L) {
            beginAt(getElapsedTime())
            state = 0;
            started = true
            listeners?.let {
                var l = it.toList()
                for (a in l) {
                    a.onAnimationStart(this)
                }
            }
        }
        // tick then runs on each worker-thread event until finish removes it.
        checkNotNull(thread.events).addFunction(::tick)
    }

    private fun finish() {
        checkNotNull(thread.events).removeFunction(::tick)
        state = 0
        // End callbacks go out only if start callbacks did.
        listeners?.let {
            if (started) {
                for (a in it.toList()) {
                    a.onAnimationEnd(this)
                }
            }
        }
        started = false
        ended = false
    }


    /**
     * Reads the current value from the target into the binding and prepares it; both must be
     * non-null.
     */
    fun detach() {
        if (!attached) {
            val binding = checkNotNull(binding)
            val target = checkNotNull(target)
            binding.readFrom(target)
            binding.prepare()
            attached = true
        }
    }

    /**
     * Advances the animation on every tick of the worker thread and finishes it once it is done.
     */
    fun tick(arg: Any?) {
        // The argument is ignored.
        if (advance(TimeUtils.currentTimeMillis())) finish()
    }

    /**
     * Moves the animation to the given time; returns true when the animation has ended.
     */
    fun advance(time: Long): Boolean {

        var result = false
        if (state == 0) {
            state = 1
            if (pendingStart < 0) {
                startTime = time;
            } else {
                startTime = time - pendingStart;
                pendingStart = -1
            }
        }

        if (state == 1 || state == 2) {
            // With duration 300 and 450 ms elapsed, the fraction is 1.5. If repeatLimit is 0, the
            // animation ends at fraction 1. If repeatLimit is 2 and repeatCount is 0, repeatCount
            // becomes 1, the fraction becomes 0.5 and startTime moves on by 300 ms. A zero
            // duration jumps straight to 1.
            var fraction = if (getDuration() > 0) (time - startTime).toFloat() / getDuration() else 1f
            if (fraction >= 1f) {
                // repeats exhausted
                if (repeatCount >= repeatLimit && repeatLimit != -1) {
                    result = true
                    fraction = fraction.coerceAtMost(1f)
                } else {
                    listeners?.let {
                        for (r in it) {
                            r.onAnimationRepeat(this)
                        }
                    }
                    if (repeatMode == 2) {
                        reversing = !reversing;
                    }
                    // reset the start time
                    repeatCount += fraction.toInt();
                    fraction %= 1f;
                    startTime += getDuration();
                }
            }
            // put fraction on the curve
            applyFraction(if (reversing) 1f - fraction else fraction);
        }
        return result
    }

    fun applyFraction(fraction: Float) {
        // The interpolated value, not the raw fraction, is what the binding writes to the target.
        val v = interpolator.getInterpolation(fraction);
        interpolatedValue = v
        val binding = checkNotNull(binding)
        binding.update(interpolatedValue);
        binding.applyTo(target)
    }

    fun beginAt(time: Long) {
        detach()
        val now = TimeUtils.currentTimeMillis()
        // A running animation keeps its state; otherwise the offset is stored for the next advance
        // from state 0.
        when (state) {
            1 -> {}
            else -> {
                pendingStart = time
                state = 2
            }
        }
        startTime = now - time
        advance(now)
    }

    fun setProgress(f: Float) {
        // Must run on the worker thread; this is checked only in debug builds.
        if (BuildConfig.DEBUG) thread.assertThread()
        if (binding == null) {
            setBinding(Binding.create(getProperty(), f))
        } else {
            binding!!.setTargetFraction(f)
        }
        // Makes detach read the start value again on the next start.
        attached = false
    }

    fun setBinding(binding: Binding?) = binding.let {

        this.binding = binding;
        attached = false;

    }

    override fun cancel() {
        // Cancel callbacks go out only when timing has begun and start was reported; finish then
        // sends the end callbacks as well.
        if (state != 0) {
            listeners?.let {
                if (started) {
                    with (it.toList()) {
                        for (a in this) {
                            a.onAnimationCancel(this@PropertyAnimator)
                        }
                    }
                }
            }
        }
        if (state != 0 || started) {
            finish()
        }
    }

    override fun start() {
        startDirected(false)
    }

    companion object FACTORY {

        private val DEFAULT_INTERPOLATOR: Interpolator2 = DefaultInterpolator()

        /**
         * The constructor is private, so animators are built only here.
         */
        fun create(target: Any, property: Property<*, *>): PropertyAnimator {
            return PropertyAnimator(target, property)
        }

    }

}
