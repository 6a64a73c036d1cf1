/*
 * Stand-in for a DragonBones bone (see Armature): its display is an empty container.
 */
package dragonBones;

import rs.lib.mp.pixi.DisplayObjectContainer;

public class Bone {
    final DisplayObjectContainer display = new DisplayObjectContainer();

    Bone(String name) {
        display.setName(name);
    }

    public Object getDisplay() {
        return display;
    }

    public boolean isVisible() {
        return display.isVisible();
    }

    public void setVisible(boolean value) {
        display.setVisible(value);
    }
}
