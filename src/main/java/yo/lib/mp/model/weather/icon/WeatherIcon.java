/*
 * Defines integer ids for weather icons, a table of icon names indexed by those ids, and checks
 * that group ids into rain, snow and precipitation. The ids are computed from INDEX while it still
 * holds 0, so they run from 0 to 24, with BOUNDS at 25. The static block then reuses INDEX as the
 * table size and fills in the names. Callers reach the ids through the public static fields or the
 * getters on the INSTANCE singleton, and after class initialization the table changes only through
 * the array that getNames returns.
 */
package yo.lib.mp.model.weather.icon;

public final class WeatherIcon {
    public static final WeatherIcon INSTANCE = new WeatherIcon();
    /**
     * Static fields are initialized in textual order, so every id below reads INDEX as 0; because
     * INDEX is not final, the ids are computed when the class loads rather than inlined as
     * compile-time constants.
     */
    private static int INDEX = 0;
    public static final int CLEAR = INDEX;
    public static final int FAIR = INDEX + 1;
    public static final int PARTLY_CLOUDY = INDEX + 2;
    public static final int MOSTLY_CLOUDY = INDEX + 3;
    public static final int CLEAR_NIGHT = INDEX + 4;
    public static final int FAIR_NIGHT = INDEX + 5;
    public static final int PARTLY_CLOUDY_NIGHT = INDEX + 6;
    public static final int MOSTLY_CLOUDY_NIGHT = INDEX + 7;
    public static final int OVERCAST = INDEX + 8;
    public static final int LIGHT_RAIN = INDEX + 9;
    public static final int RAIN = INDEX + 10;
    public static final int HEAVY_RAIN = INDEX + 11;
    public static final int LIGHT_SNOW = INDEX + 12;
    public static final int SNOW = INDEX + 13;
    public static final int HEAVY_SNOW = INDEX + 14;
    public static final int THUNDERSTORM = INDEX + 15;
    public static final int UNSUPPORTED = INDEX + 16;
    public static final int DUST = INDEX + 17;
    public static final int FOG = INDEX + 18;
    public static final int HAZE = INDEX + 19;
    public static final int SMOKE = INDEX + 20;
    public static final int THICK_MIST = INDEX + 21;
    public static final int PRECIPITATION_CLOUD = INDEX + 22;
    public static final int THUNDERSTORM_CLOUD = INDEX + 23;
    public static final int LOCK = INDEX + 24;
    /**
     * BOUNDS is 25, one past LOCK, and gets its own name slot in the table.
     */
    private static final int BOUNDS = (INDEX + 25);
    private static String[] names;

    static {
        // INDEX ends one past the last assigned icon id
        INDEX = BOUNDS + 1;
        // The table length is INDEX, which is 26, so the valid indices are 0 through 25, BOUNDS
        // included.
        String[] iconNames = new String[INDEX];
        int length = iconNames.length;
        // Each slot starts as an empty string, and the assignments below then give every id from
        // CLEAR through BOUNDS its name.
        for (int i = 0; i < length; i++) {
            iconNames[i] = "";
        }
        iconNames[CLEAR] = "clear";
        iconNames[FAIR] = "fair";
        iconNames[PARTLY_CLOUDY] = "partlyCloudy";
        iconNames[MOSTLY_CLOUDY] = "mostlyCloudy";
        iconNames[CLEAR_NIGHT] = "clear_night";
        iconNames[FAIR_NIGHT] = "fair_night";
        iconNames[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
        iconNames[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";
        // OVERCAST is stored under the name cloudy, not overcast.
        iconNames[OVERCAST] = "cloudy";
        iconNames[LIGHT_RAIN] = "lightRain";
        iconNames[RAIN] = "rain";
        iconNames[HEAVY_RAIN] = "heavyRain";
        iconNames[LIGHT_SNOW] = "lightSnow";
        iconNames[SNOW] = "snow";
        iconNames[HEAVY_SNOW] = "heavySnow";
        iconNames[THUNDERSTORM] = "thunderstorm";
        iconNames[UNSUPPORTED] = "unsupported";
        iconNames[DUST] = "dust";
        iconNames[FOG] = "fog";
        iconNames[HAZE] = "haze";
        iconNames[SMOKE] = "smoke";
        iconNames[THICK_MIST] = "thickMist";
        iconNames[PRECIPITATION_CLOUD] = "precipitationCloud";
        iconNames[THUNDERSTORM_CLOUD] = "thunderCloud";
        iconNames[LOCK] = "lock";
        iconNames[BOUNDS] = "bounds";
        names = iconNames;
    }

    private WeatherIcon() {
    }

    private final boolean isSnow(int i) {
        return i == SNOW || i == LIGHT_SNOW || i == HEAVY_SNOW;
    }

    public final int getBOUNDS() {
        return BOUNDS;
    }

    public final int getCLEAR() {
        return CLEAR;
    }

    public final int getCLEAR_NIGHT() {
        return CLEAR_NIGHT;
    }

    public final int getDUST() {
        return DUST;
    }

    public final int getFAIR() {
        return FAIR;
    }

    public final int getFAIR_NIGHT() {
        return FAIR_NIGHT;
    }

    public final int getFOG() {
        return FOG;
    }

    public final int getHAZE() {
        return HAZE;
    }

    public final int getHEAVY_RAIN() {
        return HEAVY_RAIN;
    }

    public final int getHEAVY_SNOW() {
        return HEAVY_SNOW;
    }

    /**
     * Ranks rain above snow: HEAVY_RAIN (11) gives 5, SNOW (13) gives 4, and FOG (18) or
     * THUNDERSTORM (15) gives 0.
     */
    public final int getImportanceIndex(int i) {
        return isRain(i) ? 5 : isSnow(i) ? 4 : 0;
    }

    public final int getLIGHT_RAIN() {
        return LIGHT_RAIN;
    }

    public final int getLIGHT_SNOW() {
        return LIGHT_SNOW;
    }

    public final int getLOCK() {
        return LOCK;
    }

    public final int getMOSTLY_CLOUDY() {
        return MOSTLY_CLOUDY;
    }

    public final int getMOSTLY_CLOUDY_NIGHT() {
        return MOSTLY_CLOUDY_NIGHT;
    }

    /**
     * Indexes the table directly, so an id outside 0 to 25 throws ArrayIndexOutOfBoundsException.
     */
    public final String getName(int i) {
        return names[i];
    }

    /**
     * Returns the backing array itself, so writing to it changes what getName returns.
     */
    public final String[] getNames() {
        return names;
    }

    public final int getOVERCAST() {
        return OVERCAST;
    }

    public final int getPARTLY_CLOUDY() {
        return PARTLY_CLOUDY;
    }

    public final int getPARTLY_CLOUDY_NIGHT() {
        return PARTLY_CLOUDY_NIGHT;
    }

    public final int getPRECIPITATION_CLOUD() {
        return PRECIPITATION_CLOUD;
    }

    public final int getRAIN() {
        return RAIN;
    }

    public final int getSMOKE() {
        return SMOKE;
    }

    public final int getSNOW() {
        return SNOW;
    }

    public final int getTHICK_MIST() {
        return THICK_MIST;
    }

    public final int getTHUNDERSTORM() {
        return THUNDERSTORM;
    }

    public final int getTHUNDERSTORM_CLOUD() {
        return THUNDERSTORM_CLOUD;
    }

    public final int getUNSUPPORTED() {
        return UNSUPPORTED;
    }

    /**
     * True only for the three rain ids and the three snow ids; THUNDERSTORM and
     * PRECIPITATION_CLOUD give false.
     */
    public final boolean isPrecipitation(int i) {
        return isRain(i) || isSnow(i);
    }

    public final boolean isRain(int i) {
        return i == RAIN || i == LIGHT_RAIN || i == HEAVY_RAIN;
    }
}
