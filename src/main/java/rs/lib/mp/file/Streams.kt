/*
 * Gathers stream, file and path helpers used by the file code. They copy bytes between streams,
 * save a stream to a file, copy files and directory trees, read text, bytes and JSON, and classify
 * paths, URIs and MIME types as images. Most helpers turn I/O failures into a false or null result
 * and log or report the exception instead of throwing. Text is read as UTF-8.
 */
package rs.lib.mp.file

import android.content.Context
import android.net.Uri
import app.core.AppHolder
import app.core.CrashReporter
import app.core.Logger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonHelpers
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.nio.channels.FileChannel

object Streams {

    @JvmStatic
    fun copyStream(src: InputStream, dst: OutputStream) {
        // Copies 4096-byte chunks until read returns -1, then flushes. Neither stream is closed
        // here.
        val buf = ByteArray(4096)
        var numRead = 0
        while (true) {
            numRead = src.read(buf)
            if (numRead == -1) break
            dst.write(buf, 0, numRead)
        }
        dst.flush()
    }

    /**
     * Writes the stream into the file name in dir; false when the file can't be written. The input
     * stream is closed.
     */
    @JvmStatic
    fun saveFile(src: InputStream, dir: File, name: String): Boolean {
        return try {
            // use closes both streams even when copying throws. Such an IOException is logged and
            // turned into false.
            src.use { input -> FileOutputStream(File(dir, name)).use { copyStream(input, it) } }
            true
        } catch (e: IOException) {
            Logger.logException(e)
            false
        }
    }

    /**
     * Each relative path is resolved under both dirs, so "a/b.txt" copies srcDir/a/b.txt to
     * dstDir/a/b.txt. A missing source or a failed copy returns false at once. A parent that can't
     * be created, or any exception, only marks the result false, and the loop goes on to the next
     * path.
     */
    @JvmStatic
    fun copyFiles(srcDir: File, dstDir: File, relativePaths: Array<String>): Boolean {
        var all = true
        var d: File
        var srcFile: File
        var dstFile: File
        for (path in relativePaths) {
            srcFile = File(srcDir.absolutePath, path)
            dstFile = File(dstDir.absolutePath, path)
            if (!srcFile.exists()) {
                return false
            }
            var ok: Boolean
            try {
                d = dstFile.parentFile ?: throw IllegalStateException("Required value was null.")
                if (!d.exists()) {
                    ok = d.mkdirs()
                    all = all && ok
                    if (!ok) continue
                }
                ok = if (!copyFileOrDir(srcFile, dstFile)) return false else true
                all = all && ok
            } catch (e: Exception) {
                CrashReporter.recordException(e)
                all = false
            }
        }
        return all
    }

    /**
     * For a directory, the destination is created first, so it must not exist yet because mkdirs
     * returns false for an existing one. Children are then copied recursively, and the copy stops
     * at the first failure.
     */
    private fun copyFileOrDir(src: File, dst: File): Boolean {
        if (src.isDirectory) {
            val created = dst.mkdirs()
            if (!created) {
                Logger.severe("mkdirs failed, dir=" + dst)
                return false
            }
            // A null listing still counts as success once the directory is created.
            val files = src.listFiles() ?: return true
            for (childSourceFile in files) {
                val d2 = File(dst, childSourceFile.name)
                if (!copyFileOrDir(childSourceFile, d2)) {
                    return false
                }
            }
            return true
        }
        // A plain file fails only when copyFile returns null.
        return copyFile(src, dst) != null
    }

    /**
     * Case-insensitive, unlike isImageUrl, so photo.JPG matches here.
     */
    @JvmStatic
    fun isImageUri(uri: Uri?): Boolean {
        if (uri == null) return false
        val path = uri.lastPathSegment?.lowercase() ?: return false
        return path.endsWith(".png") || path.endsWith(".jpg")
    }

    /**
     * Case-sensitive, so a.PNG is not treated as an image here.
     */
    @JvmStatic
    fun isImageUrl(url: String): Boolean {
        return url.endsWith(".png") || url.endsWith(".jpg")
    }

    @JvmStatic
    fun isImageMimeType(mimeType: String?): Boolean {
        return mimeType != null && (mimeType.startsWith("image") && (mimeType.contains("jpeg") || mimeType.contains("png")) || mimeType == "image/*")
    }

    @JvmStatic
    fun isAbsoluteUrl(url: String?): Boolean {
        if (url == null) return false
        return url.indexOf("://") != -1
    }

    /**
     * Whether the string is a path of a file on this device (absolute, no scheme).
     */
    fun isLocalFile(path: String): Boolean = path.startsWith("/")

    /**
     * Throws when the asset is missing or isn't a JSON object. Only a failure to close is reported
     * instead of thrown.
     */
    @JvmStatic
    fun readAssetJson(path: String): JsonObject {
        val stream = AppHolder.instance.context.assets.open(path)
        val buffer = ByteArray(stream.available())
        stream.read(buffer)
        val json = JsonHelpers.parseJson(String(buffer, Charsets.UTF_8))
        try {
            stream.close()
        }
        catch(e: IOException) {
            CrashReporter.recordException(e)
        }
        return json.jsonObject
    }

    /**
     * Reads to the end of the stream in 1024-byte chunks and leaves the stream open.
     */
    @JvmStatic
    fun readAllBytes(inputStream: InputStream): ByteArray {
        var output: ByteArrayOutputStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var bytesRead: Int
        while (true) {
            bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) {
                break
            }
            output.write(buffer, 0, bytesRead)
        }
        return output.toByteArray()
    }

    /**
     * Returns the destination file, or null when a file can't be opened. Errors during the
     * transfer propagate, and both channels are closed by the finally.
     */
    fun copyFile(src: File?, dst: File): File? {
        val newPath = dst.path
        val fi = File(newPath)

        val inChannel: FileChannel
        val outChannel: FileChannel
        try {
            inChannel = FileInputStream(src!!).channel
            outChannel = FileOutputStream(fi).channel
        } catch (e: FileNotFoundException) {
            Logger.logException(e)
            return null
        }
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel)
        } finally {
            inChannel.close()
            outChannel.close()
        }
        return fi
    }

    /**
     * Creates a uniquely named empty file under cacheDir/camera, named from fileName, a generated
     * part and extension. createTempFile rejects a fileName shorter than three characters with an
     * IllegalArgumentException, which isn't caught here.
     */
    fun createCameraTempFile(context: Context, fileName: String, extension: String): File? {
        val dir = File(context.cacheDir, "camera")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        lateinit var tempFile: File
        try {
            tempFile = File.createTempFile(fileName, extension, dir)
            return tempFile
        } catch (e: IOException) {
            Logger.logException(e)
            return null
        }
    }

    /**
     * A missing file throws FileNotFoundException here, before readTextStream's catches apply.
     */
    fun readText(file: File): String? {
        val inputStream = FileInputStream(file)
        return readTextStream(inputStream)
    }

    /**
     * Any read failure is reported and gives null. An empty stream also gives null.
     */
    fun readTextStream(inputStream: InputStream): String? {
        val sb = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            val buf = CharArray(4096)
            while (true) {
                val count = reader.read(buf)
                if (count == -1) break
                sb.append(buf, 0, count)
            }
            reader.close()
            val result = sb.toString()
            return if (result != "") result else null
        } catch(e: UnsupportedEncodingException) {
            CrashReporter.recordException(e)
            return null
        }
        catch(e: IOException) {
            CrashReporter.recordException(e)
            return null
        }
        catch(e: Exception) {
            CrashReporter.recordException(e)
            return null
        }
    }

    /**
     * Doesn't close ouput stream
     */
    fun writeText(out: OutputStream, text: String) {
        // PrintWriter encodes with the platform default charset, and flush pushes the text into
        // out.
        val writer = PrintWriter(out)
        writer.write(text)
        writer.flush()
    }

    /**
     * Replaces any existing file. Returns false on an I/O error, which can leave a partly written
     * file. Only the output stream is closed.
     */
    fun saveStream(inputStream: InputStream, downloadFolder: File, fileName: String): Boolean {
        val file = File(downloadFolder, fileName)
        if (file.exists()) file.delete()
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(file)
            val buffer = ByteArray(1024)
            var length: Int
            while (true) {
                length = inputStream.read(buffer, 0, 1024)
                if (length != -1) outputStream.write(buffer, 0, length)
                else break
            }
            outputStream.flush()
            return true
        } catch (e: IOException) {
            return false
        } finally {
            try {
                outputStream?.close()
            } catch (e: IOException) {}
        }
    }

}
