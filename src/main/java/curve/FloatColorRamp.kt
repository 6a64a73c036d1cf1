package curve

/**
 * The clear sky's colour over the sun's elevation in degrees: night blue, twilight violet, an
 * orange dawn at the horizon, then day blue.
 */
class FloatColorRamp : FloatColorCurve(
    floatArrayOf(-18f, -6f, 0f, 6f, 20f),
    intArrayOf(0x0a1020, 0x3c3c78, 0xe89a6a, 0x9ab8e0, 0x6a9ee0),
)
