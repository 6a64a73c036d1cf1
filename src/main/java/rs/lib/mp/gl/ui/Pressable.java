/*
 * Lets an object be told whether it is currently pressed.
 */
package rs.lib.mp.gl.ui;

public interface Pressable {
    void setPressed(boolean pressed);
}
