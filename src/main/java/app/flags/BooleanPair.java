/*
 * Holds two independent mutable boolean flags, both false until set; the getters and setters do no
 * checking and share no other state.
 */
package app.flags;

public final class BooleanPair {
    private boolean primary;
    private boolean secondary;

    public final boolean getPrimary() {
        return this.primary;
    }

    public final boolean getSecondary() {
        return this.secondary;
    }

    public final void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public final void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }
}
