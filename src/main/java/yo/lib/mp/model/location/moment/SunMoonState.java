package yo.lib.mp.model.location.moment;

/**
 * Where the sun and the moon stand in the sky of a place at a moment, angles in degrees.
 */
public class SunMoonState {
    public static class Position {
        /**
         * Above the horizon, negative below.
         */
        public double elevation;
        /**
         * From the north, clockwise.
         */
        public double azimuth;
    }

    public final Position sun = new Position();
    public final Position sunPosition = sun;
    public final Position moon = new Position();

    /**
     * The lit part of the moon's disc, 0 (new moon) to 1 (full moon).
     */
    public double moonPhase;

    /**
     * Position angle of the moon's bright limb, from the north towards the east.
     */
    public double moonAngle;

    /**
     * Whether the lit part grows (from new moon to full moon).
     */
    public boolean isMoonGrowing;
}
