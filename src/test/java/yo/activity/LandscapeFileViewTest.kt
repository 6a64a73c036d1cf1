package yo.activity

import android.content.Intent
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider
import stubs.StartsApp
import stubs.mainFragment
import stubs.makePhotoLandscape
import stubs.onGlThread
import stubs.pumpUntil
import stubs.showsLandscape
import stubs.startMainScreen
import yo.host.YoWindowApplication
import java.io.File

/**
 * A landscape file opened from another app, as a file manager opens it (a VIEW of the file's
 * content uri, of the app's landscape type) and Android hands it to the app: a photo landscape's
 * file in Download/, then the editor's own file of the same name, are each imported into the
 * landscape storage's imported folder and shown on the main screen, whose location keeps them; a
 * file that holds no landscape is told to the user, and the main screen keeps what it showed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class LandscapeFileViewTest {
    @Test
    fun openedLandscapeFileIsImportedAndShown() {
        val folder = FolderDocumentsProvider.install()
        var main = startMainScreen()
        makePhotoLandscape(main)
        val saved = File(folder, "YoWindow/my").listFiles()!!.single()
        saved.copyTo(File(folder, "Download/${saved.name}"))
        File(folder, "Download/notes.yla").writeText("no landscape")
        val imported = File(folder, "YoWindow/imported")
        fun locationLandscape() = mainFragment(main)!!.appWindow.let { onGlThread(it) { it.glModel.location.info?.landscapeId } }

        var shown = ""
        for ((count, path) in listOf("Download/${saved.name}", "YoWindow/my/${saved.name}").withIndex()) {
            main = view(main, path)
            pumpUntil { imported.list()?.size == count + 1 }
            val name = imported.list()!!.single { it !in shown }
            shown = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.treeUri, "primary/YoWindow/imported/$name").toString()
            showsLandscape(main, shown)
            pumpUntil { locationLandscape() == shown }
        }

        main = view(main, "Download/notes.yla")
        pumpUntil { ShadowToast.getTextOfLatestToast() == "Landscape load error" }
        showsLandscape(main, shown)
        assertEquals(shown, locationLandscape())
    }

    /** Opens the file at [path] as a file manager does, once the main screen before it has gone. */
    private fun view(before: ActivityController<MainActivity>, path: String): ActivityController<MainActivity> {
        before.pause().stop().destroy()
        val uri = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary/$path")
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/yowindow")
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertTrue(target.exported)
        assertEquals(MainActivity::class.java.name, target.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
}
