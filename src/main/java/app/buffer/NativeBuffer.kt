/*
 * Adapts an existing java.nio Buffer to BufferWrapper, returning it as is.
 */
package app.buffer

import java.nio.Buffer

class NativeBuffer(private val buffer: Buffer): BufferWrapper() {
    override fun getBuffer(): Buffer = buffer
}
