/*
 * Subclasses supply a java.nio Buffer; the final clear and setPosition calls act on it.
 */
package app.buffer;

import java.nio.Buffer;

public abstract class BufferWrapper {
    public abstract Buffer getBuffer();

    public final void clear() {
        getBuffer().clear();
    }

    public final void setPosition(int value) {
        getBuffer().position(value);
    }
}
