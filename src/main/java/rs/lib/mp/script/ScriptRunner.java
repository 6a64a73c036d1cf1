/*
 * Script that finishes right away on start when no idle timer is set, and otherwise resets and
 * starts the timer. The stored listener calls complete when it receives an event, and complete
 * runs the optional onFinish action before finishing.
 */
package rs.lib.mp.script;

import app.core.Action2;

import app.time.IdleTimer;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

public final class ScriptRunner extends Script {

    private IdleTimer idleTimer;
    private Action2 onFinish;
    private final EventListener<Event2> listener;

    public ScriptRunner(Action2 onFinish) {
        this.onFinish = onFinish;
        this.listener = new EventListener<Event2>() {
            @Override
            public void onEvent(Event2 event) {
                ScriptRunner.this.complete();
            }
        };
    }

    private void complete() {
        Action2 onFinish = this.onFinish;
        if (onFinish != null) {
            onFinish.run();
        }
        // onFinish still runs for a cancelled script; only the call to finish is skipped.
        if (isCancelled) {
            return;
        }
        finish();
    }

    @Override
    protected void doStart() {
        IdleTimer idleTimer = this.idleTimer;
        // With no idle timer set, the runner completes immediately, in the same call.
        if (idleTimer == null) {
            complete();
            return;
        }
        idleTimer.reset();
        idleTimer.start();
    }
}
