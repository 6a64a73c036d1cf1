/*
 * Starts or resumes Kotlin coroutines through their dispatcher from Java. Any exception thrown
 * while doing so goes into a given continuation instead of reaching the caller.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineStarter {
    /**
     * Builds a coroutine from start with receiver r and completion continuation. It then wraps the
     * coroutine with its context's interceptor and resumes it with Unit in cancellable mode,
     * passing onCancellation along. A throw during creation or dispatch is handed to continuation
     * as a failure.
     */
    public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ?> start, R r, Continuation<? super T> continuation, Function1<? super Throwable, Unit> onCancellation) {
        try {
            Continuation completion = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(start, r, continuation));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(completion, Result.success(Unit.INSTANCE), onCancellation);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            continuation.resumeWith(Result.success(ResultKt.createFailure(e)));
        }
    }

    /**
     * Resumes an existing continuation with Unit through its interceptor in cancellable mode;
     * anything thrown goes to fatalCompletion as a failure instead.
     */
    public static void resumeDirect(Continuation<? super Unit> continuation, Continuation<?> fatalCompletion) {
        try {
            Continuation completion = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith$default(completion, Result.success(Unit.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            fatalCompletion.resumeWith(Result.success(ResultKt.createFailure(e)));
        }
    }

    /**
     * When mask has the bit worth 4 set, onCancellation is replaced by null before delegating:
     * mask 4 or 5 drops it, while mask 0 or 3 keeps the caller's value; marker is never read.
     */
    public static void startCoroutineCancellableDefault(Function2 start, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(start, receiver, completion, onCancellation);
    }
}
