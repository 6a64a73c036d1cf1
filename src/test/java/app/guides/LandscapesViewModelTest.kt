/*
 * Sets up one showcase group in the shared model and raises the pending new-landscapes flag, then
 * drives LandscapesViewModel directly without any screen. The group is server id 7 with the single
 * landscape 101, and its local state is new and never notified. onGuideFinish runs twice on the
 * same objects, cancelled first and then uncancelled, so the first call must leave untouched the
 * very state that the second call changes.
 */
package app.guides

import app.prompt.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.loadModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LocalGroupModel
import yo.lib.mp.model.landscape.showcase.ServerGroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * The new landscapes guide's list: a new showcase group that was never notified is offered as its
 * own category, and it counts as notified (and the pending notification as done) only once the
 * guide finishes without being cancelled.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapesViewModelTest {

    @Test
    fun newGroupIsNotifiedOnlyWhenTheGuideFinishesUncancelled() {
        // The model and the system context have to exist before the showcase repository and the
        // view model are touched.
        loadModel()
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        val landscape = ShowcaseLandscapeModel().also { it.id = 101; it.name = "Hills" }
        val server = ServerGroupModel().also { it.id = 7; it.name = "Spring"; it.landscapes = listOf(landscape) }
        val local = LocalGroupModel().also { it.isNew = true; it.isNotified = false }
        val showcase = YoModel.showcaseRepo.showcaseModel
        // The group goes into the repository's showcase that the view model reads, paired with its
        // server and local halves under id 7.
        showcase.groups.add(GroupModel(7, server, local))
        GeneralSettings.setNewLandscapesNotificationPending(true)

        val viewModel = LandscapesViewModel()
        // composeItemList only returns the list, so the test stores it in groupItems itself before
        // reading the ids back.
        viewModel.groupItems.value = viewModel.composeItemList()
        assertEquals(listOf("7"), viewModel.groupItems.value!!.map { it.id })
        // The first landscape comes back as the URL that LandscapeServer resolves for id 101, not
        // as the bare id.
        assertEquals(LandscapeServer.resolvePhotoLandscapeUrl("101"), viewModel.getFirstLandscapeId())

        // true means cancelled, so both the local flag and the global pending flag must keep their
        // values.
        viewModel.onGuideFinish(true)
        assertFalse(local.isNotified)
        assertTrue(GeneralSettings.isNewLandscapesNotificationPending())

        viewModel.onGuideFinish(false)
        assertTrue(local.isNotified)
        assertFalse(GeneralSettings.isNewLandscapesNotificationPending())
    }
}
