/*
 * Declares a buffered byte source with reads for numbers, strings, lines and byte arrays, plus
 * peeking, skipping and checks on how much data is available. It extends the plain source and is
 * also a readable NIO channel. Several fixed-size reads declare EOFException.
 */
package app.io3;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.ByteString;

public interface BufferedSource extends Source, ReadableByteChannel {
    String readUtf8(long byteCount);

    String readString(Charset charset);

    boolean request(long byteCount);

    boolean rangeEquals(long offset, ByteString bytes);

    String readUtf8Line();

    byte[] readByteArrayOfLength(long byteCount) throws EOFException;

    Buffer buffer();

    String readUtf8LineStrict();

    long readAll(Sink sink);

    /**
     * Unlike request, which answers with a boolean, require declares EOFException, so callers can
     * either check first or fail.
     */
    void require(long byteCount) throws EOFException;

    ByteString peek(long byteCount) throws EOFException;

    long readDecimalLong() throws EOFException;

    byte[] readByteArray();

    InputStream inputStream();

    Buffer peekBuffer();

    byte readByte() throws EOFException;

    void readFully(byte[] sink) throws EOFException;

    int readInt() throws EOFException;

    short readShort() throws EOFException;

    boolean exhausted();

    void skip(long byteCount);

    long readLong() throws EOFException;
}
