/*
 * Interpolator defined by four fixed points running from (0, 0.3) to (1, 1), with its steepest
 * rise, 0.45 to 0.9, between 0.4 and 0.6.
 */
package app.interpolation;

import rs.lib.mp.interpolator.Interpolator;
import rs.lib.mp.interpolator.InterpolatorPoint;

public final class KeyframeInterpolator extends Interpolator {

    public KeyframeInterpolator() {
        super(new InterpolatorPoint[] {
            new InterpolatorPoint(0.0f, 0.3f),
            new InterpolatorPoint(0.4f, 0.45f),
            new InterpolatorPoint(0.6f, 0.9f),
            new InterpolatorPoint(1.0f, 1.0f)
        });
    }
}
