/*
 * Runs suspend-function blocks at once on the calling thread instead of going through a
 * dispatcher. startCoroutine invokes the block with a probed continuation. When the block returns
 * or throws without suspending, startCoroutine resumes that continuation itself.
 * undispatchedResult runs a block as a scope coroutine and turns its outcome into a return value,
 * the suspension marker or a thrown exception.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

fun <R, T> startCoroutine(block: Function2<R, Continuation<T>, Any?>, receiver: R, completion: Continuation<T>) {
	val cont = probeCoroutineCreated(completion)
	var result = kotlin.runCatching {
		val context = completion.context
		// The completion's thread-context elements are installed only for this call and restored
		// in finally, so they are undone even when the block throws.
		val oldValue = updateThreadContext(context, null)
		try {
			block.invoke(receiver, cont)
		} finally {
			restoreThreadContext(context, oldValue)
		}
	}.getOrElse({
		cont.resumeWith(Result.failure(it))
		return
	})
	// A suspended block resumes cont later on its own, so resuming it here as well would complete
	// it twice.
	if (result == COROUTINE_SUSPENDED) return
	cont.resumeWith(Result.success(result as T))
}

fun <T, R> ScopeCoroutine<T>.undispatchedResult(receiver: R, block: Function2<R, Continuation<T>, Any?>): Any? {
	val r = runCatching {
		block.invoke(receiver, this)
	}.getOrElse { CompletedExceptionally(it) }
	if (r == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
	val completionState = makeCompletingOnce(r)
	// The coroutine is still waiting for its children, so the caller is told to suspend instead of
	// receiving a value.
	if (completionState == COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
	if (completionState is CompletedExceptionally) {
		val cause = completionState.cause
		throw if (RECOVER_STACK_TRACES && this.uCont is CoroutineStackFrame) recoverFromStackFrame(cause, this.uCont as CoroutineStackFrame) else cause
	}
	return completionState.unboxState()
}
