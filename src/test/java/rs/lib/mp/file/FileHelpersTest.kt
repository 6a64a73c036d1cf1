/*
 * Exercises the file helpers against real temporary directories under Robolectric. The tests cover
 * path splitting, filtered directory listing and recursive removal, taking a cached file straight
 * from its directory, zip extraction, and text reading. The zip test checks that an entry escaping
 * the target is not written and that an existing file is not overwritten. The text tests check
 * that line breaks are kept and that a missing file reads as null. Each test makes its own temp
 * directory and deletes it at the end; the cached-file test sets the main thread controller before
 * starting its task.
 */
package rs.lib.mp.file

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class FileHelpersTest {

    @Test
    fun pathPartsIgnoreQueryAndTrailingSeparator() {
        // The query after "?" is dropped before the parent is taken, so "a/b.png?x=1" gives "a".
        assertEquals("a", PathUtils.getParentPath("a/b.png?x=1"))
        // A trailing separator is stripped first, so the parent of "a/b/" is "a" rather than
        // "a/b".
        assertEquals("a", PathUtils.getParentPath("a/b/"))
        // Backslashes count as separators as well.
        assertEquals("c:\\dir", PathUtils.getParentPath("c:\\dir\\f.txt"))
        // A bare name with no separator has no parent, so the result is null.
        assertNull(PathUtils.getParentPath("file.txt"))
        // Only the last dot of the final segment counts: "x.tar.gz" gives "gz", while the dot in
        // the directory "d.x" and the query are ignored.
        assertEquals("gz", PathUtils.getExtension("d.x/x.tar.gz?v=2"))
        // The dot in the directory "d.x" does not give "name" an extension.
        assertNull(PathUtils.getExtension("d.x/name"))
        // The base name drops the directory and only the last extension, leaving "x.tar".
        assertEquals("x.tar", PathUtils.getBaseName("d/x.tar.gz"))
    }

    @Test
    fun directoryListsTheChildrenItsFilterAccepts() {
        val root = Files.createTempDirectory("glio").toFile()
        File(root, "a.yla").writeText("1")
        File(root, "b.txt").writeText("2")
        val dir = LocalDirectory(root.absolutePath)
        // The filter receives each child as a LocalDirectory, whatever its kind, and keeps only
        // names ending in ".yla".
        val yla = object : LocalFileFilter {
            override fun accept(file: LocalDirectory): Boolean = file.name.endsWith(".yla")
        }

        assertArrayEquals(arrayOf("a.yla"), dir.listFiles(yla)!!.map { it.name }.toTypedArray())
        // With no filter every child is listed; the result is compared as a set because its order
        // is not asserted.
        assertEquals(setOf("a.yla", "b.txt"), dir.listFiles()!!.map { it.name }.toSet())
        // A LocalDirectory built from a parent and child name that points at a regular file lists
        // as null, not as an empty array.
        assertNull(LocalDirectory(root.absolutePath, "b.txt").listFiles())
        // deleteRecursively reports true and removes the root along with the files inside it.
        assertTrue(DirectoryRemover.deleteRecursively(dir))
        assertFalse(root.exists())
    }

    @Test
    fun cachedFileIsTakenFromItsDirectoryWithoutDownload() {
        // The load task is started only after a main thread controller exists.
        ThreadControllers.mainThreadController = HandlerThreadController(Handler(Looper.getMainLooper()))
        val root = Files.createTempDirectory("glio").toFile()
        File(root, "t.png").writeText("x")
        val url = "https://files.example/t.png"
        // The URL's last segment, "t.png", already exists in the given directory.
        val task = CachedFileLoadTask(url, LocalDirectory(root.absolutePath))
        task.start()

        // The outcome is checked straight after start() with no looper idling, so a file found in
        // the directory completes within that call.
        assertTrue(task.isSuccess)
        assertEquals(File(root, "t.png").absolutePath, task.resultFile!!.absolutePath)
        // the master task leaves the registry once it has finished
        assertNull(MasterTaskRegistry.getTaskByUrl(url))
        root.deleteRecursively()
    }

    @Test
    fun unzipRefusesEntriesOutsideTheTargetAndFilesThatExist() {
        val root = Files.createTempDirectory("glio").toFile()
        val zip = File(root, "x.zip")
        ZipOutputStream(zip.outputStream()).use {
            // "../evil.txt" would resolve one level above the extraction target.
            for (name in listOf("a.txt", "../evil.txt")) {
                it.putNextEntry(ZipEntry(name))
                it.write(name.toByteArray())
            }
        }
        // The target is root/out, so the escaping entry would land at root/evil.txt.
        val dst = LocalDirectory(root.absolutePath, "out")
        dst.mkdirs()

        // The lambda maps each entry name to the name it is written under; returning the name
        // unchanged keeps it, and this run returns non-null.
        assertNotNull(ZipExtractor.unzip(LocalDirectory(zip.absolutePath), dst) { it })
        assertEquals("a.txt", File(dst.native, "a.txt").readText())
        // The escaping entry is not written outside the target.
        assertFalse(File(root, "evil.txt").exists())
        // a second run stops at the file the first one wrote
        assertNotNull(ZipExtractor.unzip(LocalDirectory(zip.absolutePath), dst) { it })
        // The mapper renames "a.txt" to "b.txt", which does not exist yet, and returns null for
        // the other entry; this run returns null.
        assertNull(ZipExtractor.unzip(LocalDirectory(zip.absolutePath), dst) { if (it == "a.txt") "b.txt" else null })
        // Each entry was written with its own name as content, so b.txt holding "a.txt" shows it
        // came from that entry.
        assertEquals("a.txt", File(dst.native, "b.txt").readText())
        root.deleteRecursively()
    }

    @Test
    fun textIsReadWithItsLineBreaks() {
        val root = Files.createTempDirectory("glio").toFile()
        val file = File(root, "landscape.ywlj")
        // The text has both inner and trailing newlines.
        file.writeText("{\n\"a\": 1\n}\n")
        // Every "\n", including the final one, comes back unchanged.
        assertEquals("{\n\"a\": 1\n}\n", Streams.readText(file))
        root.deleteRecursively()
    }

    @Test
    fun aMissingTextFileReadsAsNull() {
        val root = Files.createTempDirectory("glio").toFile()
        // The directory exists but the file does not, and the read yields null instead of
        // throwing.
        assertNull(FileTextReader.readText(File(root, "landscape.ywlj").absolutePath))
        root.deleteRecursively()
    }
}
