/*
 * Builds a mountain layer of five sprite parts, one per entry of mountainDistances, and takes each
 * part's distance and parallax distance from that entry.
 */
package app.landscapes;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

public class MountainsLandscape extends LandscapePart {
    public static float[] mountainDistances = new float[]{1000.0F, 2000.0F, 5000.0F, 7000.0F, 10000.0F};

    public MountainsLandscape() {
        super("mountains_mc");
        int n = mountainDistances.length;

        for(int i = 0; i < n; ++i) {
            float distance = mountainDistances[i];
            // Index 0 gives the folder mountain1_mc, so the names run from mountain1_mc to
            // mountain5_mc.
            String folder = "mountain" + (i + 1) + "_mc";
            LandscapePart part = new SpritePart(folder, distance);
            (part).setParallaxDistance(distance);
            this.add(part);
        }

    }
}
