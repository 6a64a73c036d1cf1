/*
 * Stand-in for the DragonBones flatbuffers skeleton parser (see dragonBones.Armature): the data
 * keeps the skeleton it was given.
 */
package dragonBones.objects.fb;

import dragonBones.objects.DragonBonesData;

public final class DragonBonesDataParser {
    private DragonBonesDataParser() {
    }

    public static DragonBonesData parseSkeletonData(Object skeleton) {
        return new DragonBonesData(skeleton);
    }
}
