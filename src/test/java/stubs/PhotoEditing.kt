package stubs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.valdero.preview.PreviewFragment
import eraser.EraserViewModel
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.valdero.activity.ValdeRoActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/**
 * A 64 x 48 JPEG picture in the app's cache, as a picker hands one ([name]): green ground in its
 * lower half, under a blue sky where [sky], else green all over. (Android's canvas draws nothing
 * under Robolectric: the JVM's own image classes draw it.)
 */
fun picture(name: String, sky: Boolean): File {
    val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color = if (sky) Color(135, 206, 235) else Color(34, 139, 34)
        fillRect(0, 0, 64, 24)
        color = Color(34, 139, 34)
        fillRect(0, 24, 64, 24)
    }
    return File(RuntimeEnvironment.getApplication().cacheDir, name).also { ImageIO.write(image, "jpg", it) }
}

/**
 * The first save asks for a storage folder: a finger on the storage dialog's Next, and the system's
 * folder picker answers with the folder of the [FolderDocumentsProvider] installed before.
 */
fun pickStorageFolder(editor: Activity) {
    pumpUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
    pumpUntil { shadowOf(editor).peekNextStartedActivityForResult() != null }
    val picker = shadowOf(editor).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.treeUri))
}

/** The editor's model, which holds the photo landscape it edits. */
fun editorModel(editor: ValdeRoActivity): EraserViewModel = ViewModelProvider(editor).get(EraserViewModel::class.java)

/** The editor's screen. */
fun editorScreen(editor: ValdeRoActivity) = editor.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreviewFragment

/** The crop screen's frame, which shows the part of the photo that the crop keeps, once it does. */
fun cropFrame(editor: ValdeRoActivity): View {
    val container = editor.findViewById<ViewGroup>(R.id.crop_view_container)
    pumpUntil { (container.getChildAt(0) as ImageView).drawable != null }
    return container.getChildAt(0)
}

/** The crop screen's Done. */
fun cropDone(editor: ValdeRoActivity): Button = editor.findViewById<View>(R.id.crop_view_container).findViewById(R.id.button)

/** Once the save has ended, the saved landscape is previewed; back closes the editor. */
fun leavePreview(editor: ValdeRoActivity) {
    pumpUntil { !editorModel(editor).isSaving && editorScreen(editor).mode == PreviewFragment.Mode.MODE_PREVIEW }
    editor.onBackPressed()
    pumpUntil { editor.isFinishing }
}

/** The manifest a photo landscape's file holds. */
fun savedManifest(file: File): LandscapeManifest =
    ZipFile(file).use { LandscapeManifestIo.loadJson(it.getInputStream(it.getEntry("landscape.ywlj"))) }

/** The next activity that [activity] starts for a result, once it asks. */
fun nextRequest(activity: Activity): ShadowActivity.IntentForResult =
    shadowOf(activity).run { pumpUntil { peekNextStartedActivityForResult() != null }; nextStartedActivityForResult }

/** The main screen's landscape organizer, scrolled down to My landscapes (below the live landscapes). */
fun openMyLandscapes(controller: ActivityController<MainActivity>): Fragment =
    openLandscapeOrganizer(controller, "Live landscapes").also {
        it.requireView().findViewById<RecyclerView>(R.id.categories_list).scrollBy(0, 500)
        pumpUntil { shownText(it.requireView(), "Add...") != null }
    }

/**
 * A photo landscape made from the main screen as a user makes one: the organizer's Add..., Photos
 * and a picture ([photo]; its sky the service's) open the editor, whose Done saves
 * it (in the storage folder picked at the first save) and whose preview is left by back; the main
 * screen shows it then. Gives back its id.
 */
fun makePhotoLandscape(controller: ActivityController<MainActivity>, photo: File = picture("picture.jpg", sky = true)): String {
    val main = controller.get()
    val menu = (tapForDialog(shownText(openMyLandscapes(controller).requireView(), "Add...")!!) as android.app.AlertDialog).listView
    tap(shownText(menu, "Photos")!!)
    val pick = nextRequest(main)
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    val request = nextRequest(main)
    val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(request.intent)).setup().get()
    pumpUntil { editorModel(editor).photoData?.mask != null }
    tap(cropDone(editor))
    pickStorageFolder(editor)
    leavePreview(editor)
    shadowOf(main).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    val id = shadowOf(editor).resultIntent.data.toString()
    showsLandscape(controller, id)
    return id
}

/** Runs the main looper until the main screen shows the landscape [id], its wait screen gone. */
fun showsLandscape(controller: ActivityController<MainActivity>, id: String) {
    val window = checkNotNull(mainFragment(controller)).appWindow
    pumpUntil { window.glView.landscapeHost.landscape.getInfo()?.id == id && !window.glView.screenController.screen.isVisible }
}

/** My landscapes' list in the [organizer], once it shows [count] landscapes with their pictures. */
fun myLandscapes(organizer: Fragment, count: Int): RecyclerView {
    fun list() = viewTree(organizer.requireView()).filterIsInstance<RecyclerView>()
        .first { it.id == R.id.list && shownText(it.parent as View, "Add...") != null }
    pumpUntil { list().childCount == count && (0 until count).all { list().getChildAt(it).findViewById<View>(R.id.picture) != null } }
    return list()
}

/**
 * The current landscape's action [title] in My landscapes, by a finger on its menu: gives back the
 * editor's intent that the organizer asks for.
 */
fun editCurrentLandscape(organizer: Fragment, title: String): ShadowActivity.IntentForResult {
    myLandscapes(organizer, 1)
    val actions = tapForDialog(organizer.requireView().findViewById<View>(R.id.current_landscape_section).findViewById(R.id.menu))
    tap(shownText((actions as android.app.AlertDialog).listView, title)!!)
    return nextRequest(organizer.requireActivity())
}
