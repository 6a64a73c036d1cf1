package app.landscape.organizer;

import app.task.FbDisplayObject;
import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Flatbuffers reader of a texture atlas's layout (the .bin beside its .png):
 *
 * table MpFbTextureAtlas { regions: [Region]; }
 * table Region { name, x, y, width, height, sourceWidth, sourceHeight: string; }
 *
 * Numbers are stored as text; sourceWidth and sourceHeight are absent for untrimmed regions.
 */
public final class MpFbTextureAtlas extends FbDisplayObject {
    public MpFbTextureAtlas __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public static MpFbTextureAtlas getRootAsMpFbTextureAtlas(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new MpFbTextureAtlas().__assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public int regionsLength() {
        int o = __offset(4);
        return o != 0 ? __vector_len(o) : 0;
    }

    public Region regions(int i) {
        int o = __offset(4);
        if (o == 0) return null;
        return new Region().__assign(__indirect(__vector(o) + i * 4), bb);
    }

    public static final class Region extends Table {
        public Region __assign(int i, ByteBuffer bb) {
            __reset(i, bb);
            return this;
        }

        private String text(int slot) {
            int o = __offset(4 + slot * 2);
            return o != 0 ? __string(o + bb_pos) : null;
        }

        public String name() {
            return text(0);
        }

        public String x() {
            return text(1);
        }

        public String y() {
            return text(2);
        }

        public String width() {
            return text(3);
        }

        public String height() {
            return text(4);
        }

        public String sourceWidth() {
            return text(5);
        }

        public String sourceHeight() {
            return text(6);
        }
    }
}
