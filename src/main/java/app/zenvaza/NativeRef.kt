package app.zenvaza

import com.google.flatbuffers.Table

/**
 * What the skeleton parser is handed for a loaded skeleton. No native library ships, so the
 * reference is the flatbuffers table itself.
 */
class NativeRef(private val table: Table) {
    fun getNativeRef(): Any = table
}
