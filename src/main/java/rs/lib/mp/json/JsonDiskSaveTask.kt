/*
 * Writes a JSON object to a file. doInit serializes the object to text with JsonHelpers and adds a
 * file write task for the path as the only child.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.FileFactory

/*
 Saves JSON to the file specified.
*/
open class JsonDiskSaveTask(
    val path: String,
    private var json: JsonObject

) : rs.lib.mp.task.CompositeTask() {

    init {
        name = "JsonDiskSaveTask, path=$path"
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }


    protected override fun doInit() {

        val text = JsonHelpers.toJsonString(json)
        add(FileFactory.createWriteTask(path, text))
    }
}
