package stubs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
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
import yo.valdero.activity.ValdeRoActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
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

/** The next activity that [activity] starts for a result, once it does. */
fun nextRequest(activity: Activity): ShadowActivity.IntentForResult =
    shadowOf(activity).run { pumpUntil { peekNextStartedActivityForResult() != null }; nextStartedActivityForResult }

/** The landscape organizer, opened from the main screen and scrolled down to My landscapes (below the live landscapes). */
fun openMyLandscapes(controller: ActivityController<MainActivity>): Fragment =
    openLandscapeOrganizer(controller, "Live landscapes").also {
        it.requireView().findViewById<RecyclerView>(R.id.categories_list).scrollBy(0, 500)
        pumpUntil { shownText(it.requireView(), "Add...") != null }
    }

/**
 * Makes a photo landscape of [picture] as a user does from the main screen: My landscapes' Add...,
 * Photos and the picture lead to the photo editor, whose crop Done saves the landscape (in the
 * storage folder that the first save asks for) and previews it; back closes the editor, whose answer
 * reaches the main screen, which then shows the landscape. Gives back the landscape's id.
 */
fun makePhotoLandscape(controller: ActivityController<MainActivity>, picture: File): String {
    val main = controller.get()
    val menu = tapForDialog(shownText(openMyLandscapes(controller).requireView(), "Add...")!!)
    tap(shownText(menu.window!!.decorView, "Photos")!!)
    val pick = nextRequest(main)
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    val request = nextRequest(main)
    val editor = Robolectric.buildActivity(ValdeRoActivity::class.java, Intent(request.intent)).setup().get()
    val model = ViewModelProvider(editor).get(EraserViewModel::class.java)
    pumpUntil { model.photoData?.mask != null }
    tap(editor.findViewById<View>(R.id.crop_view_container).findViewById<Button>(R.id.button))
    pickStorageFolder(editor)
    pumpUntil { !model.isSaving && (editor.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreviewFragment).mode == PreviewFragment.Mode.MODE_PREVIEW }
    editor.onBackPressed()
    pumpUntil { editor.isFinishing }
    shadowOf(main).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    val landscapeId = shadowOf(editor).resultIntent.data.toString()
    val window = checkNotNull(mainFragment(controller)).appWindow
    pumpUntil { window.glView.landscapeHost.landscape.getInfo()?.id == landscapeId && !window.glView.screenController.screen.isVisible }
    return landscapeId
}
