package app.io2

import java.io.BufferedReader
import java.io.Reader

/**
 * Calls action for each line, wrapping in a BufferedReader when needed and closing the reader
 * afterwards, even if action throws.
 */
fun Reader.forEachLine(action: (String) -> Unit): Unit {
    val reader = if (this is BufferedReader) this else BufferedReader(this, DEFAULT_BUFFER_SIZE)
    
    reader.use { r -> r.lineSequence().forEach { element ->
        action(element)
    } }
}

fun BufferedReader.lineSequence(): Sequence<String> {
    // constrainOnce makes a second iteration throw, because the reader is consumed.
    return ReaderLines(this).constrainOnce()
}
