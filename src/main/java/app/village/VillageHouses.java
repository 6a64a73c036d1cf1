/*
 * Builds the village's house parts from a fixed resident table, adding only entries 0, 3, 4, 5 and
 * 6.
 */
package app.village;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class VillageHouses extends LandscapePart {
    private static final ResidentProfile[] residents = new ResidentProfile[]{(new ResidentProfile("Müller", 7.0F, 22.0F, true)), new ResidentProfile("Virtanen", 9.0F, 0.0F), new ResidentProfile("Jones", 9.0F, 0.0F), (new ResidentProfile("Simths", 8.0F, 0.5F, true)), new ResidentProfile("Tower", 7.0F, 1.5F, false, "tower"), new ResidentProfile("Ivanovs", 10.0F, 1.25F, true), new ResidentProfile("Martin", 7.5F, 23.25F), new ResidentProfile("Novák", 9.0F, 0.0F)};

    private void addHouse(int i) {
        // Sprite names are one-based, so index 3 maps to house4_mc.
        this.add(new HouseView("house" + (i + 1) + "_mc", residents[i]));
    }

    public VillageHouses() {
        this.addHouse(0);
        this.addHouse(3);
        this.addHouse(4);
        this.addHouse(5);
        this.addHouse(6);
    }
}
