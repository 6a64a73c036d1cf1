/*
 * Declares a buffering byte sink with typed write helpers for strings, numbers, bytes and byte
 * strings. Most of them return the sink itself so calls can be chained. It is also a writable NIO
 * channel.
 */
package app.io3;

import java.nio.channels.WritableByteChannel;

import okio.Buffer;
import okio.ByteString;

public interface BufferedSink extends Sink, WritableByteChannel {
    BufferedSink writeUtf8(String string);

    BufferedSink writeDecimalLong(long value);

    long writeAll(Source source);

    Buffer buffer();

    @Override
    void flush();

    BufferedSink writeHexadecimalLong(long value);

    BufferedSink writeByteString(ByteString byteString);

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] source, int offset, int byteCount);

    BufferedSink writeByte(int b);

    BufferedSink writeInt(int i);

    BufferedSink writeShort(int s);

    BufferedSink emitCompleteSegments();
}
