/*
 * Assembles the village landscape at distance 200 from wind, houses, lanterns and a
 * distance-tinted background sprite, all under village_mc.
 */
package app.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.DistancePart;

public class VillageLandscape extends LandscapePart {
    public VillageLandscape() {
        super("village_mc");
        this.setDistance(200.0F);
        this.add(new VillageWind());
        this.add(new VillageHouses());
        this.add(new LanternGroup());
        this.add(new DistancePart("greenBack1_mc", 200.0F));
    }
}
