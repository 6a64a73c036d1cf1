/*
 * Runs the time-swipe tutorial once the user has been idle, and marks it complete when the user
 * finishes it. The constructor wires the listeners, creates a 5000 ms IdleTimer whose tick starts
 * the tutorial, and allows only one live instance through a static field. doStart subscribes to
 * option changes, finishing the guide once the tutorial is marked complete, and then either starts
 * at once when autoStart is set or starts the timer unless paused. startTutorialTask posts to the
 * GL thread, where the screen's TimeSwipeTutorialController is started and its finish signal
 * heard; a completed run sets the option through the task runner. Pause stops the timer, resume
 * restarts it only until the tutorial has been shown, and a second dispose throws.
 */
package app.guides;

import app.core.AnalyticsFacade;
import app.core.LogBuffer;
import app.core.Logger;
import app.format.LandscapeContentFragment;
import app.prompt.Log2;
import app.prompt.SystemContext;
import app.time.IdleTimer;
import app.tutorial.Tutorial;

import kotlin.Unit;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.options.GeneralOptions;

public class TimeSwipeGuide extends Tutorial {
    private EventListener beginListener;
    private final EventListener swipeListener;
    private EventListener finishListener;
    /**
     * Only one guide may exist at a time; constructing another before disposal throws with the log
     * buffer attached.
     */
    private static TimeSwipeGuide instance;
    private IdleTimer timer;
    public boolean autoStart;
    private boolean tutorialShown;

    /**
     * Set by the first dispose to capture its stack; a second dispose throws with that trace.
     */
    private Exception disposeException;

    public TimeSwipeGuide(StartupTutorials host) {
        super(host);
        beginListener = event -> onBeginEvent((Event2) event);
        swipeListener = event -> onSwipeEvent((Event2) event);
        finishListener = event -> onFinishEvent((Event2) event);
        autoStart = false;

        Log2.info("TimeSwipeGuide()");

        timer = new IdleTimer(5000L, 1);
        timer.onTick.add(swipeListener);

        if (instance != null) {
            throw new IllegalStateException("ourInstance is not null, log...\n" + LogBuffer.buffer);
        } else {
            instance = this;
        }
    }

    /**
     * Returns Unit for the Kotlin post API and skips the work if the guide started disposing
     * before the GL thread ran it.
     */
    private Unit onTutorialFinishCheck() {
        if (isDisposing()) {
            return null;
        }
        TimeSwipeTutorialController tutorial = ((LandscapeContentFragment) getScreen()).getTimeSwipeTutorial();
        tutorial.finishedSignal.addOnce(finishListener);
        tutorial.start();
        return null;
    }

    private void onBeginEvent(Event2 event) {
        // Runs on every option change, but finishes only when the completion flag is set and the
        // guide is running.
        if (GeneralOptions.INSTANCE.isTutorialComplete() && isRunning()) {
            finish();
        }
    }

    private void onSwipeEvent(Event2 event) {
        this.startTutorialTask();
    }

    private static Unit markTutorialComplete() {
        GeneralOptions.INSTANCE.setTutorialComplete(true);
        YoModel.options.apply();
        return null;
    }

    private void onFinishEvent(Event2 e) {
        TimeSwipeTutorialController lh = ((LandscapeContentFragment) getScreen()).getTimeSwipeTutorial();
        Log2.info("onTimeSwipeTutorialFinish(), complete=" + lh.isCompleted());
        if (!lh.isCompleted()) {
            return;
        }
        // Writing and applying the completion option is posted to the SystemContext task runner
        // instead of running inline in this callback.
        SystemContext.getInstance().getTaskRunner().post(TimeSwipeGuide::markTutorialComplete);
    }

    private void startTutorialTask() {
        // Set first so doResume never rearms the timer after the tutorial has begun.
        tutorialShown = true;
        // The screen's texture atlas must already be loaded.
        if (getScreen().getTextureAtlas() == null) {
            throw new RuntimeException("myApp.tutorialAtlasTask is null");
        }

        getScreen().getGlThreadController().post(this::onTutorialFinishCheck);
    }

    @Override
    protected void doDispose() {
        Log2.info("TimeSwipeGuide.doDispose()");
        // Cleared before the double-dispose check, so a new guide can be constructed even if that
        // check throws.
        instance = null;
        if (disposeException != null) {
            throw new RuntimeException("second dispose\nlastDisposeException...\n" + Logger.stackTraceOf(disposeException));
        }

        this.timer.stop();
        this.timer.onTick.remove(swipeListener);
        this.timer = null;
        this.disposeException = new Exception();
    }

    @Override
    protected void doFinish() {
        AnalyticsFacade.logEvent("tutorial_complete", null);
        // The timer is only stopped here; doDispose detaches its tick listener and releases it.
        YoModel.options.onChange.remove(beginListener);
        this.timer.stop();
    }

    @Override
    protected void doPause() {
        this.timer.stop();
    }

    @Override
    protected void doResume() {
        if (this.tutorialShown) {
            return;
        }
        // Resetting before starting makes the idle period count from the resume.
        this.timer.reset();
        this.timer.start();
    }

    @Override
    protected void doStart() {
        AnalyticsFacade.logEvent("tutorial_begin", null);
        YoModel.options.onChange.add(beginListener);
        if (this.autoStart) {
            this.startTutorialTask();
        } else {
            // When paused at start, the timer waits for doResume.
            if (!isPaused()) {
                this.timer.start();
            }
        }
    }
}
