/*
 * Exposes a BufferedReader's lines as a lazy Sequence that reads one line only when none is
 * pending. Every iterator reads from the same reader, so lines consumed by one iterator are gone
 * for the others.
 */
package app.io2

import java.io.BufferedReader

internal class ReaderLines(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> {
        return object : Iterator<String> {
            private var nextLine: String? = null
            private var done = false

            override fun next(): String {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                // Clearing the cached line makes the next hasNext read a fresh one.
                val answer = nextLine
                nextLine = null
                return answer!!
            }

            override fun hasNext(): Boolean {
                // Repeated hasNext calls consume no further lines; once readLine returns null,
                // done stops any further reads.
                if (nextLine == null && !done) {
                    nextLine = reader.readLine()
                    if (nextLine == null) {
                        done = true
                    }
                }
                return nextLine != null
            }
        }
    }
}
