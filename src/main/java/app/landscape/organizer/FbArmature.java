package app.landscape.organizer;

import app.task.FbDisplayObject;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Flatbuffers root of a skeleton file (the .bin of an armature), handed whole to the skeleton
 * parser.
 */
public final class FbArmature extends FbDisplayObject {
    public static FbArmature getRootAsFbArmature(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        FbArmature result = new FbArmature();
        result.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return result;
    }
}
