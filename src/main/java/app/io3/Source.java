/*
 * Declares the basic byte source: read into an okio buffer given a byte count, close and expose a
 * timeout.
 */
package app.io3;

import java.io.Closeable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

public interface Source extends Closeable {
    long readToBuffer(Buffer sink, long byteCount);

    @Override
    void close() throws IOException;

    Timeout timeout();
}
