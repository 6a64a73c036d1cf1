package app.organizer

import rs.lib.mp.event.Event2
import rs.lib.mp.task.Task2

/**
 * Runs when the create-landscape task finishes; reports the created landscape on success.
 */
internal class CreateLandscapeOnComplete(
    private val task: Task2,
    private val viewModel: LandscapeOrganizerViewModel,
    private val landscapeId: String,
    private val landscapeName: String
) : (Event2?) -> Unit {

    /**
     * Reports the created landscape with code 10 only when the task succeeded; a failed task
     * reports nothing.
     */
    override fun invoke(event: Event2?) {
        if (task.isSuccess) {
            viewModel.handleCreateLandscapeResult(CreateLandscapeResult(landscapeId, landscapeName))
        }
    }
}
