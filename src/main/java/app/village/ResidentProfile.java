/*
 * Holds one resident's house data: wake and sleep times, whether the house has a garland, and an
 * optional type. The shorter constructors chain to the full one, defaulting the garland to false
 * and the type to null.
 */
package app.village;

public class ResidentProfile {
    public String owner;
    public float wakeTime;
    public float sleepTime;
    public boolean hasGarland;
    public String type;

    public ResidentProfile(String owner, float wakeTime, float sleepTime) {
        this(owner, wakeTime, sleepTime, false);
    }

    public ResidentProfile(String owner, float wakeTime, float sleepTime, boolean hasGarland) {
        this(owner, wakeTime, sleepTime, hasGarland, (String)null);
    }

    public ResidentProfile(String owner, float wakeTime, float sleepTime, boolean hasGarland, String type) {
        this.owner = owner;
        this.wakeTime = wakeTime;
        this.sleepTime = sleepTime;
        this.hasGarland = hasGarland;
        this.type = type;
    }
}
