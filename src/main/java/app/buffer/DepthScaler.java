/*
 * Maps values between a reference depth and other depths z. scaleToReference and
 * scaleFromReference multiply a size by z/reference or its inverse. projectOffset moves a value
 * toward limit by the fraction (z - reference)/z, and unprojectOffset undoes that move. A NaN
 * reference makes both pairs return their input unchanged, and each enable flag turns one pair
 * off. calibrate and setReferenceRatio derive reference (calibrate also derives limit), and every
 * method reads these shared fields, so set them before projecting.
 */
package app.buffer;

import rs.lib.mp.event.Signal;

public class DepthScaler {
    public Signal<Object> changed = new Signal<>(false);
    private float reference;
    private float limit;
    private float offset;
    private float current;
    public float factor = 1;
    private boolean scaleEnabled = true;
    private boolean offsetEnabled = true;
    /**
     * The range the projected y is kept in (setMinY, setMaxY); unbounded unless set.
     */
    private float minY = Float.NEGATIVE_INFINITY;
    private float maxY = Float.POSITIVE_INFINITY;

    public final float getCurrent() {
        return this.current;
    }

    public final void setCurrent(float value) {
        this.current = value;
    }

    public final void setLimit(float value) {
        this.limit = value;
    }

    public final void setReference(float value) {
        this.reference = value;
    }

    public final void setOffset(float value) {
        this.offset = value;
    }

    public final void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    /**
     * Computes offset + factor + (limit - factor) * (z - reference) / z and clamps it to [minY,
     * maxY]; z = 0 returns factor unclamped. Example: reference 10, z 20, limit 100, offset 0,
     * factor 40 gives a ratio of 0.5 and 40 + 60 * 0.5 = 70.
     */
    public float projectOffset(float factor, float z) {
        if (!this.offsetEnabled) {
            return factor;
        } else {
            if (((z == 0.0f) ? 1 : 0) != 0) {
                return factor;
            }
            float y = Float.isNaN(this.reference) ? factor : this.offset + factor + (this.limit - factor) * (z - this.reference) / z;
            return Math.max(minY, Math.min(maxY, y));
        }
    }

    public final void setMinY(float value) {
        this.minY = value;
    }

    public final void setMaxY(float value) {
        this.maxY = value;
    }

    public final void setOffsetEnabled(boolean enabled) {
        this.offsetEnabled = enabled;
    }

    /**
     * Example: reference 10, offset 0, delta 50, limit 100 gives 10 / (1 - 0.5) = 20.
     */
    public final float solveScale(float delta) {
        return this.reference / (1 - (this.offset + delta) / this.limit);
    }

    /**
     * Solves projectOffset's formula for factor, without the clamp: (value - offset - limit *
     * ratio) / (1 - ratio). With the same numbers, 70 maps back to (70 - 50) / 0.5 = 40.
     */
    public final float unprojectOffset(float factor, float z) {
        if (!this.offsetEnabled) {
            return factor;
        } else {
            float reference = this.reference;
            if (Float.isNaN(reference)) {
                return factor;
            } else {
                float ratio = (z - reference) / z;
                return (factor - this.offset - this.limit * ratio) / (1 - ratio);
            }
        }
    }

    /**
     * Inverse of scaleFromReference: size * z / reference here, size * reference / z there.
     */
    public final float scaleToReference(float size, float z) {
        if (!this.scaleEnabled) {
            return size;
        } else {
            return Float.isNaN(this.reference) ? size : size * z / this.reference;
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onReset() {
    }

    public final float scaleFromReference(float size, float z) {
        if (!this.scaleEnabled) {
            return size;
        } else {
            return Float.isNaN(this.reference) ? size : size * this.reference / z;
        }
    }

    /**
     * With current 0 this returns reference / value; otherwise it returns current / value, or 1
     * when value is 0.
     */
    public final float divideByCurrent(float value) {
        float current = this.current;
        if (((current == 0.0f) ? 1 : 0) != 0) {
            return this.reference / value;
        }
        return value == 0.0f ? 1 : current / value;
    }

    /**
     * Derives reference from two (k, f) pairs as f2 * f1 * (k1 - k0) / (k1 * f2 - k0 * f1), then
     * limit as k0 * f1 / (f1 - reference). Example: k0 1, f1 2, k1 2, f2 4 gives reference 8/6 and
     * limit 2 / (2/3) = 3.
     */
    public final void calibrate(float k0, float f1, float k1, float f2) {
        float k = k0 * f1;
        float ref = ((f2 * f1) * (k1 - k0)) / ((k1 * f2) - k);
        limit = k / (f1 - ref);
        reference = ref;
    }

    /**
     * Example: width 800, height 400, ratio 2 gives reference 4.
     */
    public final void setReferenceRatio(int width, int height, float ratio) {
        reference = (ratio * (float) width) / height;
    }
}
