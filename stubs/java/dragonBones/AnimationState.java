/*
 * Stand-in for a DragonBones animation state (see Armature).
 */
package dragonBones;

public class AnimationState {
    private final String name;
    private boolean playing;
    private float time;

    AnimationState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
    }

    void stop() {
        playing = false;
    }

    /**
     * Moves the time on and returns how many loops of loopMs it completed.
     */
    int advance(float ms, long loopMs) {
        float before = time;
        time += Math.max(0f, ms);
        return (int) (time / loopMs) - (int) (before / loopMs);
    }
}
