package rs.lib.mp.gl.display

import app.core.Action2
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadBoundTask

open class BoxManager(protected val stage: Stage) {
	private var thread: ThreadBoundTask? = null
	private var pendingBoxes: HashSet<ValidatedBox>? = null

	/**
	 * Climbs through consecutive ValidatedBox ancestors and stops at the first parent that is not
	 * one.
	 */
	private fun findTopBox(box: ValidatedBox): ValidatedBox {
		var c: DisplayObjectContainer = box
		var r = box
		while (c != null) {
			c = c.parent ?: break
			if (c is ValidatedBox) {
				r = c
			} else break
		}
		return r
	}

	/**
	 * Every visited box leaves the pending set, so one root pass covers all pending descendants in
	 * that subtree.
	 */
	private fun validateRecursive(set: HashSet<ValidatedBox>, box: ValidatedBox) {
		set.remove(box)
		val t0 = TimeUtils.currentTimeMillis().toFloat()
		// Disposed, hidden or off-stage boxes are skipped together with their subtree.
		if (box.isDisposed) {
			// we watch disposed flag because
			// validated box can decide to destroy itself in validate phase
			return
		}
		if (!box.isContentVisible()) {
			// not visible in parents means (either parent is invisible, or parent
			// recursively is invisible till the stage)
			return
		}
		if (!box.isOnStage()) {
			// we don't validate call children if it is removed from stage during parent validation
			return
		}
		box.validate()
		if (BuildConfig.PROFILE) {
			val t = TimeUtils.currentTimeMillis().toFloat() - t0
			if (t > 0) {
				Logger.info("box.validate(), name=$box $t")
			}
		}
		// BEWARE: box could be removed from stage on validation and all its children were removed!
		var i = 0
		// The child count is re-read on every step, so children removed during validation are not
		// read past the current count.
		while (i < box.children.size) {
			i++
			val child = box.getChildAt(i - 1)
			if (child !is ValidatedBox) {
				continue
			}
			validateRecursive(set, child)
		}
	}

	fun stop() {
		thread?.dispose()
		thread = null
	}

	/**
	 * Brings the given box attention.
	 */
	fun invalidateBox(box: ValidatedBox) {
		stage.threadController.checkThread()
		var t = thread
		// Task and pending set are created lazily; repeated invalidations within one frame share
		// one scheduled run.
		if (t == null) {
			t = ThreadBoundTask(validateTask, "RsBoxManager.validateAllBoxes()")
			thread = t
		}
		var boxes = pendingBoxes
		if (boxes == null) {
			boxes = HashSet<ValidatedBox>()
			pendingBoxes = boxes
		}
		boxes.add(box)
		t.reschedule()
	}

	private val validateTask = object: Action2 {
		override fun run() {
			if (!stage.threadController.isOwnerThread()) throw RuntimeException("Bad thread")
			val boxes = pendingBoxes
            if (boxes == null) return
            // Cleared before validation so invalidations raised during it land in a fresh set and
            // a later run.
            pendingBoxes = null
			val size = boxes.size
			// At most 200 root passes run; more than size+30 passes is reported, and reaching 200
			// reports and stops.
			var i = 200
			while (boxes.isNotEmpty()) {
				val box = boxes.iterator().next()
				boxes.remove(box)
				val rootBox: ValidatedBox = findTopBox(box)
				validateRecursive(boxes, rootBox)
			    i--
				val calls: Int = 200 - i
				if (calls > size + 30) {
					CrashReporter.recordException(IllegalStateException("RsBoxManager.validateAllControls(), too many iterations, count=$calls, startCount=$size"))
				}
                if (i == 0) {
                    CrashReporter.recordException(IllegalStateException("RsBoxManager.validateAllBoxes(), infinite loop, after ${200} attempts, terminated"))
                    break
                }
            }
        }
    }
}
