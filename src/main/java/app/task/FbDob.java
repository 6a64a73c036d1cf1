package app.task;

import com.google.flatbuffers.Table;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Flatbuffers reader of one node of a sprite tree's description (the .bin beside its .png). Every
 * value is stored as text:
 *
 * table FbDob { name, type, x, y, pivotX, pivotY, alpha, rotation, mask: string;
 *               region: Label; labels: [Label]; children: [FbDob]; }
 * table Label { hint, description, subtitle, title: string; }   // x, y, width, height
 *
 * type is "image", "movieClip" or absent for a container; region is an image's rectangle in the
 * texture and labels are a movie clip's frames; mask "true" marks a node that is built by its name.
 */
public final class FbDob extends FbDisplayObject {
    public FbDob __assign(int i, ByteBuffer bb) {
        __reset(i, bb);
        return this;
    }

    public static FbDob getRootAsFbDob(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new FbDob().__assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    private String text(int slot) {
        int o = __offset(4 + slot * 2);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getName() {
        return text(0);
    }

    public String getType() {
        return text(1);
    }

    public String getX() {
        return text(2);
    }

    public String getY() {
        return text(3);
    }

    public String getPivotX() {
        return text(4);
    }

    public String getPivotY() {
        return text(5);
    }

    public String getAlpha() {
        return text(6);
    }

    public String getRotation() {
        return text(7);
    }

    public String getMask() {
        return text(8);
    }

    public Labels getRegion() {
        int o = __offset(22);
        if (o == 0) return null;
        return new Label().__assign(__indirect(o + bb_pos), bb);
    }

    public int labelCount() {
        int o = __offset(24);
        return o != 0 ? __vector_len(o) : 0;
    }

    public Labels getLabel(int i) {
        int o = __offset(24);
        if (o == 0) return null;
        return new Label().__assign(__indirect(__vector(o) + i * 4), bb);
    }

    public int childCount() {
        int o = __offset(26);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FbDob getChild(int i) {
        int o = __offset(26);
        if (o == 0) return null;
        return new FbDob().__assign(__indirect(__vector(o) + i * 4), bb);
    }

    /**
     * A rectangle of the texture: x, y, width and height in the hint, description, subtitle and
     * title slots.
     */
    public static final class Label extends Table implements Labels {
        public Label __assign(int i, ByteBuffer bb) {
            __reset(i, bb);
            return this;
        }

        private String text(int slot) {
            int o = __offset(4 + slot * 2);
            return o != 0 ? __string(o + bb_pos) : null;
        }

        @Override
        public String getHint() {
            return text(0);
        }

        @Override
        public String getDescription() {
            return text(1);
        }

        @Override
        public String getSubtitle() {
            return text(2);
        }

        @Override
        public String getTitle() {
            return text(3);
        }
    }
}
