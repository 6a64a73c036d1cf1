package landscape

import android.app.Activity
import android.content.Intent
import app.compat.toBundle
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import common.IntentData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resultcode.ResultCodes

/**
 * The category page as the organizer opens it: a tap opens the landscape card on that item, and
 * the card's answer goes on to the organizer (a pick selects the landscape, a surprise its id).
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCategoryItemsViewModelTest {

    @Test
    fun cardOpenedFromTheCategoryHandsItsAnswerOn() {
        val category = CategoryViewItem("author", "My landscapes")
        category.items = mutableListOf(
            LandscapeViewItem("author", "file:///landscapes/a.yla"),
            LandscapeViewItem("author", "file:///landscapes/b.yla")
        )
        val viewModel = LandscapeCategoryItemsViewModel()
        val shown = ArrayList<List<LandscapeViewItem>>()
        viewModel.items.addFunction { shown.add(it) }
        viewModel.setArgs(CategoryArgsFactory.create("2643743", false, category))
        assertEquals(listOf("file:///landscapes/a.yla", "file:///landscapes/b.yla"), shown.single().map { it.landscapeId })

        val requests = ArrayList<IntentData>()
        viewModel.navigationRequests.addFunction { requests.add(it) }
        viewModel.onItemTap(1, shown.single()[1])
        val request = requests.single()
        assertEquals(1, request.code)
        val cardArgs = request.bundle!!
        assertEquals("file:///landscapes/b.yla", LandscapeViewItem.fromJsonString(cardArgs.getStringOr("item", "{}")).landscapeId)
        assertEquals("2643743", cardArgs.getStringOr("locationId", ""))

        // the card closes with OK and its arguments: the organizer selects that landscape
        val picked = ArrayList<LandscapeViewItem>()
        viewModel.selectionEvent.addFunction { picked.add(it) }
        val answer = Intent().putExtras(toBundle(cardArgs.getMap()))
        viewModel.onActivityResult(1, ResultCodes.fromActivityResult(Activity.RESULT_OK), answer)
        assertEquals("file:///landscapes/b.yla", picked.single().landscapeId)

        // a surprise chosen in the card (code 14) goes on as its id; a cancel goes nowhere
        val surprises = ArrayList<String>()
        viewModel.surpriseEvent.addFunction { surprises.add(it) }
        viewModel.onActivityResult(1, ResultCodes.fromActivityResult(Activity.RESULT_CANCELED), answer)
        viewModel.onActivityResult(1, 14, Intent(answer).putExtra("extra_surprise_id", "fireworks"))
        assertEquals(listOf("fireworks"), surprises)
        assertEquals(1, picked.size)

        // the card's code 12 tells of its landscape deleted: the organizer is not sent to its full-version offer
        var resets = 0
        viewModel.resetEvent.addFunction { resets++ }
        viewModel.onActivityResult(1, 12, answer)
        assertEquals(0, resets)
    }
}
