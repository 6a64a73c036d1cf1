/*
 * Abstract task base that keeps a path and a text and adds no behavior of its own.
 */
package rs.lib.mp.file

import rs.lib.mp.task.Task2

abstract class FileContentTask(private val path: String, private val text: String) : Task2() {
}
