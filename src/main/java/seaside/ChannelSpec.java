package seaside;

/**
 * One sea lane of the seaside, in vector units: the screen x range its boats cross, the depth (z)
 * range they sail at, and the steep whose display object covers the lane's channel (null: the
 * channel goes on top).
 */
public class ChannelSpec {
    public final float minX;
    public final float maxX;
    public final float minZ;
    public final float maxZ;
    public final String anchorName;

    /**
     * minY and maxY are given as 0 for every lane and read by no one.
     */
    public ChannelSpec(float minX, float maxX, float minY, float maxY, float minZ, float maxZ, String anchorName) {
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.anchorName = anchorName;
    }
}
