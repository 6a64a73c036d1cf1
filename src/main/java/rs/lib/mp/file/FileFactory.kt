/*
 * Builds the tasks that read text from, or write text to, a disk path.
 */
package rs.lib.mp.file

object FileFactory {
    fun createReadTask(path: String): TextLoadTask  = TextDiskLoadTask(path)

    fun createWriteTask(path: String, text: String): FileContentTask {
        return TextSaveTask(path, text)
    }
}
