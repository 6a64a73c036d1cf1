/*
 * Stand-in for a DragonBones animation (see Armature): it keeps the played state's name and time
 * and reports "loopComplete" to the armature once per LOOP_MS of scaled time.
 */
package dragonBones;

public class Animation {
    public static final long LOOP_MS = 1000;
    private final Armature armature;
    private AnimationState state;
    private float timeScale = 1f;

    Animation(Armature armature) {
        this.armature = armature;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    public AnimationState getState() {
        return state;
    }

    public void gotoAndPlay(String name) {
        state = new AnimationState(name);
        state.play();
    }

    public void gotoAndStop(String name) {
        state = new AnimationState(name);
    }

    public void stop() {
        if (state != null) state.stop();
    }

    public boolean isPlaying() {
        return state != null && state.isPlaying();
    }

    void advanceTime(long ms) {
        AnimationState s = state;
        if (s == null || !s.isPlaying()) return;
        int loops = s.advance(ms * timeScale, LOOP_MS);
        for (int i = 0; i < loops; i++) armature.dispatch("loopComplete");
    }
}
