package app.ads;

import android.app.Activity;

import rs.lib.mp.event.Signal;

/**
 * Plays a rewarded video ad and reports how it ended on onFinish. The ad network stand-in
 * (stubs/java/adapi) has no rewarded videos, so every start ends with NOT_AVAILABLE.
 */
public class RewardedVideoController {
    public static final int REWARDED = 1;
    public static final int FAILED = 2;
    public static final int PARTLY_REWARDED = 3;
    public static final int NOT_AVAILABLE = 5;
    public static final int CANCELLED = 6;

    /**
     * The controller that keeps a video loaded ahead of the screens that offer it.
     */
    public static final RewardedVideoController instance = new RewardedVideoController(null);

    private final Signal<FinishEvent> onFinish = new Signal<>();
    private boolean finished;
    private boolean disposed;

    /**
     * The activity would show the video.
     */
    public RewardedVideoController(Activity activity) {
    }

    public Signal<FinishEvent> getOnFinish() {
        return onFinish;
    }

    public Signal<FinishEvent> getEvents() {
        return onFinish;
    }

    /**
     * Loads a video ahead of time; the stand-in network has none to load.
     */
    public void preload() {
    }

    /**
     * Forgets the preloaded video.
     */
    public static void reset() {
        instance.finished = false;
    }

    public void start() {
        play();
    }

    public void play() {
        if (disposed || finished) return;
        finish(new Result(NOT_AVAILABLE));
    }

    /**
     * Pauses the video playing; with no video, nothing plays.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void dispose() {
        disposed = true;
        onFinish.removeAll();
    }

    private void finish(Result result) {
        finished = true;
        onFinish.dispatch(new FinishEvent(result));
    }

    /**
     * How a video ended: REWARDED or PARTLY_REWARDED give the reward, the other codes do not.
     */
    public static class Result {
        private final int code;

        public Result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean getUnlocked() {
            return code == REWARDED || code == PARTLY_REWARDED;
        }

        public boolean isFullReward() {
            return code == REWARDED;
        }
    }

    public static class FinishEvent {
        private final Result result;

        public FinishEvent(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }
}
