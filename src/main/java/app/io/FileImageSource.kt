/*
 * Opens a new FileInputStream on the file for each call; a missing or unreadable file raises
 * FileNotFoundException.
 */
package app.io

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class FileImageSource (private val file: File) : StreamSource() {
    
    @Throws(FileNotFoundException::class)
    override fun openStream(): InputStream? {
        return FileInputStream(file)
    }
}
