/*
 * Base for sources that open an InputStream on request and may fail with IOException.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource {
    public abstract InputStream openStream() throws IOException;
}
