/*
 * Forwards each result to the receiver. invoke fails with an exception when the receiver is not a
 * LandscapeOrganizerViewModel.
 */
package app.organizer

/**
 * Bound reference to [LandscapeOrganizerViewModel.handleCreateLandscapeResult].
 */
internal class HandleCreateLandscapeResultRef(
    private val receiver: Any?
) : (CreateLandscapeResult) -> Unit {

    override fun invoke(result: CreateLandscapeResult) {
        (receiver as LandscapeOrganizerViewModel).handleCreateLandscapeResult(result)
    }
}
