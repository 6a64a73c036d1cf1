/*
 * Holds three replaceable start, stop and idle callbacks. Each starts as its own shared no-op
 * object, so callers can invoke them without null checks.
 */
package app.startup

class CallbackHolder() {
    var startAction: Function0<Unit> = EmptyStartAction
    var stopAction: Function0<Unit> = EmptyStopAction
    var idleAction: Function0<Unit> = EmptyIdleAction

    object EmptyIdleAction : Function0<Unit> {

        override fun invoke() {
        }
    }

    object EmptyStartAction : Function0<Unit> {

        override fun invoke() {
        }
    }

    object EmptyStopAction : Function0<Unit> {

        override fun invoke() {
        }
    }
}
