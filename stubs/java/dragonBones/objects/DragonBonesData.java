/*
 * Stand-in for DragonBones skeleton data (see dragonBones.Armature): it keeps the parsed source
 * and the scale.
 */
package dragonBones.objects;

public class DragonBonesData {
    private Object source;
    private float scale = 1f;

    public DragonBonesData(Object source) {
        this.source = source;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
    }

    public void dispose() {
        source = null;
    }
}
