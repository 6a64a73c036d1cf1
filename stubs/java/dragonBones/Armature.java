/*
 * Stand-in for the DragonBones skeletal animation runtime, which no served package holds: a plain
 * armature whose display is a container with one child container per bone (made when the bone is
 * first looked up), and whose animation runs on the clock only to report its loops. It draws no
 * skeleton and moves no bone.
 */
package dragonBones;

import java.util.HashMap;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class Armature {
    private final String name;
    private final DisplayObjectContainer display = new DisplayObjectContainer();
    private final Animation animation = new Animation(this);
    private final HashMap<String, Bone> bones = new HashMap<>();
    private final HashMap<String, Signal<Event>> listeners = new HashMap<>();

    public Armature(String name) {
        this.name = name;
        display.setName(name);
    }

    public String getName() {
        return name;
    }

    public DisplayObjectContainer getDisplay() {
        return display;
    }

    public Animation getAnimation() {
        return animation;
    }

    public Bone findBone(String name) {
        Bone bone = bones.get(name);
        if (bone == null) {
            bone = new Bone(name);
            display.addChild(bone.display);
            bones.put(name, bone);
        }
        return bone;
    }

    public void advanceTime(long ms) {
        animation.advanceTime(ms);
    }

    public void advanceTime(float ms) {
        animation.advanceTime((long) ms);
    }

    public void addEventListener(String type, EventListener<Event> listener) {
        Signal<Event> signal = listeners.get(type);
        if (signal == null) {
            signal = new Signal<>();
            listeners.put(type, signal);
        }
        signal.add(listener);
    }

    public void removeEventListener(String type, EventListener<Event> listener) {
        Signal<Event> signal = listeners.get(type);
        if (signal != null) signal.remove(listener);
    }

    void dispatch(String type) {
        Signal<Event> signal = listeners.get(type);
        if (signal != null) signal.dispatch(new Event(type));
    }

    public void dispose() {
        listeners.clear();
        if (display.parent != null) display.parent.removeChild(display);
    }
}
