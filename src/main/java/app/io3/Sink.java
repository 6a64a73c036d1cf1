/*
 * Declares the basic byte sink: take a count of bytes from an okio buffer, flush, close and expose
 * a timeout.
 */
package app.io3;

import java.io.Closeable;
import java.io.Flushable;

import okio.Buffer;
import okio.Timeout;

public interface Sink extends Closeable, Flushable {
    void writeFromBuffer(Buffer source, long byteCount);

    @Override
    void flush();

    Timeout timeout();

    @Override
    void close();
}
