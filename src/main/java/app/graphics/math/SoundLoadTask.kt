package app.graphics.math

import app.debug2.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.task.TaskGroup

/**
 * A task to load the named sound files from the specified directory to sound library.
 * The task fails if any of the specified sound files does not exist in the directory.
 * @constructor
 * @param pool A sound library for loaded sound files.
 * @param directory Directory with sound files to load.
 * @param names Names of sound files, including file extensions.
 */
open class SoundLoadTask(val pool: SoundLibrary, val directory: LocalDirectory, val names: Array<String>) : TaskGroup() {
	protected override fun doStart() {
		FilePurgeManager.watch(this)
		// With no names, the group starts with no subtasks.
		if (names.isEmpty()) return
		for (name in names) {
			val sound = LocalDirectory(directory.absolutePath, name)
			// The first missing file fails the group and stops adding tasks. Tasks already added
			// for earlier names remain.
			if (!sound.exists()) {
				errorFinish(RsError("error", Localizer.translate("Error")))
				return
			}
			// Each file gets one load task, named by its absolute path.
			add(pool.createTask(sound.absolutePath))
		}
	}

}
