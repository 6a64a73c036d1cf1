/*
 * Stand-in for the DragonBones armature factory (see Armature): builds plain armatures by name.
 */
package dragonBones;

import dragonBones.objects.DragonBonesData;
import rs.lib.mp.pixi.SpriteTree;

public class ArmatureFactory {
    private SpriteTree spriteTree;
    private DragonBonesData skeletonData;
    private String skeletonName;
    private boolean includePivot;

    public void setSpriteTree(SpriteTree value) {
        spriteTree = value;
    }

    public String getSkeletonName() {
        return skeletonName;
    }

    public void setSkeletonName(String value) {
        skeletonName = value;
    }

    public void setSkeletonData(DragonBonesData value) {
        skeletonData = value;
    }

    /**
     * Whether the armatures built keep their bones' pivots; the stand-in's bones have none.
     */
    public void setIncludePivot(boolean value) {
        includePivot = value;
    }

    public Armature buildArmature(String name) {
        return new Armature(name);
    }

    public void dispose(boolean disposeData) {
        if (disposeData && skeletonData != null) skeletonData.dispose();
        skeletonData = null;
        spriteTree = null;
    }
}
