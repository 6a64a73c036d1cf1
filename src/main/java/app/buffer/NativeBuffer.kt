package app.buffer

import java.nio.Buffer

/**
 * Wraps an existing NIO buffer without copying or allocating.
 */
class NativeBuffer(override val buffer: Buffer): BufferWrapper()
