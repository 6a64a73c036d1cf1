package yo.valdero.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.debug2.Localizer
import app.prompt.Log2
import app.valdero.preview.EditorResultHolder
import app.valdero.preview.EditorFragment
import app.valdero.preview.LandscapeKinds
import app.valdero.preview.PreviewFragment
import app.valdero.preview.SkyEditorFragment
import app.valdero.preview.ValdeRoBaseFragment
import eraser.EraserScreen
import eraser.EraserViewModel
import fg.ValdeRoDataHolder
import hg.PhotoData
import rs.lib.mp.event.Event2
import utils.ScreenUtils
import yf.PreviewComposer
import yo.app.R
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.function.Consumer

/**
 * The photo landscape editor. [ACTION_OPEN_NEW_PHOTO] makes a landscape of the picture in the
 * intent's data: the server's sky inference (the eraser) starts, and the crop screen opens; once
 * the edit is done, a landscape with a sky mask is previewed before the editor closes;
 * [ACTION_OPEN_LANDSCAPE] opens the saved landscape in the data on the screen its "EXTRA_SCREEN"
 * names. The editor answers with the landscape's uri and "param_landscape_updated" once a save
 * succeeded.
 */
class ValdeRoActivity : AppCompatActivity(), ValdeRoDataHolder, EditorResultHolder {
    private lateinit var model: EraserViewModel
    private var progress: ProgressView? = null
    private val result = Intent()
    private val screenListener: (EraserScreen?) -> Unit = { screen -> if (screen != null) showScreen(screen) }

    /** Events are logged once per opening of the editor, not again when it is made anew. */
    var analyticsEnabled = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.valdero_activity)
        progress = findViewById(R.id.progress_view)
        analyticsEnabled = savedInstanceState == null
        model = ViewModelProvider(this).get(EraserViewModel::class.java)
        if (model.photoData == null) {
            val data = savedInstanceState?.getParcelable("extra_photo_data") ?: createPhotoData()
            if (data == null) {
                Log2.log(TAG, "onCreate: nothing to edit, intent=%s", intent)
                finish()
                return
            }
            model.photoData = data
            model.params = intent.extras ?: Bundle()
        }
        model.screenEvent.add(screenListener)
        model.onNavigate = { showScreen(it) }
        model.onBack = { closeWithResult() }
        if (savedInstanceState != null) return
        if (intent.action == ACTION_OPEN_NEW_PHOTO) {
            // the eraser: the server works out the picture's sky while the user crops; where it
            // can't, the user is told why and the picture keeps its own sky
            model.requestServerSkyInference().onFinishSignal.add { _: Event2 ->
                val error = model.getLastError() ?: return@add
                val text = listOfNotNull(Localizer.translate("Error"), error.getMessageText()).joinToString(": ")
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            }
            showScreen(EraserScreen.CROP)
            return
        }
        val screenId = intent.getStringExtra("EXTRA_SCREEN")
        val screen = EraserScreen.values().firstOrNull { it.id == screenId } ?: EraserScreen.CROP
        showScreen(screen)
    }

    private fun createPhotoData(): PhotoData? {
        val uri = intent.data ?: return null
        if (intent.action == ACTION_OPEN_NEW_PHOTO) {
            val info = LandscapeInfo("#temp")
            // the picture keeps its own sky until the eraser gives it a mask
            info.manifest = LandscapeManifest().apply {
                type = "picture"
                defaultView.wantSky = false
            }
            return PhotoData(info, uri)
        }
        val info = LandscapeInfoCollection.get(uri.toString()) ?: return null
        return PhotoData.createForLandscape(info)
    }

    /**
     * Opens [screen] in place of the current one: the sky editor, or the photo's view in the
     * screen's mode; a screen whose view the editor does not have closes the editor.
     */
    private fun showScreen(screen: EraserScreen) {
        val mode = when (screen) {
            EraserScreen.CROP -> PreviewFragment.Mode.MODE_CROP
            EraserScreen.HORIZON_LEVEL -> PreviewFragment.Mode.MODE_HORIZON_LEVEL
            EraserScreen.OUTLINE -> PreviewFragment.Mode.MODE_BLUR
            EraserScreen.SKY_EDITOR -> null
            else -> {
                Log2.log(TAG, "showScreen: no view for %s", screen)
                closeWithResult()
                return
            }
        }
        currentScreen()?.onExit()
        val isNewPhoto = intent.action == ACTION_OPEN_NEW_PHOTO
        val fragment = if (mode == null) SkyEditorFragment() else EditorFragment.create(mode, !isNewPhoto)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
    }

    private fun currentScreen(): ValdeRoBaseFragment? =
        supportFragmentManager.findFragmentById(R.id.fragment_container) as? ValdeRoBaseFragment

    fun getProgressView(): ProgressView? = progress

    override fun getPhotoData(): PhotoData? = model.photoData

    override fun loadPhotoData(flags: Int, isBound: Boolean, callback: Consumer<PhotoData>) {
        val data = model.photoData ?: return
        if (data.photo != null) {
            callback.accept(data)
            return
        }
        model.onPhotoLoaded = { loaded ->
            if (loaded != null) {
                callback.accept(loaded)
            } else {
                Toast.makeText(this, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
                closeWithResult()
            }
        }
        if (!model.isPhotoLoading) {
            val size = ScreenUtils.screenSize(this)
            model.startPhotoLoad(maxOf(size[0], size[1]), !isBound)
        }
    }

    /**
     * A flag for the answer; the answer names the saved landscape by its uri, and the landscape
     * joins the app's landscapes, where the organizer looks it up.
     */
    override fun setBoolean(key: String, value: Boolean) {
        result.putExtra(key, value)
        val data = model.photoData ?: return
        val info = data.landscapeInfo ?: return
        val path = info.localPath
        val id = when {
            info.id != "#temp" -> info.id
            data.getDocumentUri() != null -> data.getDocumentUri().toString()
            path != null -> LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(path)
            else -> return
        }
        result.data = Uri.parse(id)
        if (LandscapeInfoCollection.get(id) == null) {
            val saved = LandscapeInfo(id)
            saved.localPath = path
            saved.manifest = info.manifest.copy()
            LandscapeInfoCollection.put(saved)
            LandscapeInfoCollection.apply()
        }
    }

    /**
     * Closes the editor once the save it runs has finished.
     */
    fun finishEditor() {
        if (isFinishing) return
        val screen = currentScreen()
        if (screen is PreviewFragment && screen.mode != PreviewFragment.Mode.MODE_PREVIEW && showPreview()) return
        screen?.onExit()
        if (!model.isSaving) {
            closeWithResult()
            return
        }
        // the save's result reaches the screen after the saving event, so the editor closes after it
        model.savingEvent.add { saving: Boolean -> if (!saving) Handler(mainLooper).post { closeWithResult() } }
    }

    /**
     * Shows the landscape as it will look, the app's sky behind the photo, where the landscape
     * has a sky mask; false where it has none.
     */
    private fun showPreview(): Boolean {
        val data = model.photoData ?: return false
        val info = data.landscapeInfo ?: return false
        val photo = data.photo ?: return false
        val mask = data.mask ?: return false
        if (!info.manifest.defaultView.wantSky) return false
        currentScreen()?.onExit()
        val fragment = EditorFragment.create(PreviewFragment.Mode.MODE_PREVIEW, false)
        val level = info.manifest.defaultView.horizonLevel
        if (level >= 0) fragment.requireArguments().putInt("horizonLevel", level / maxOf(1, data.sampleSize))
        fragment.previewBitmap = PreviewComposer.compose(LandscapeKinds.getKind(info), photo, mask)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
        return true
    }

    private fun closeWithResult() {
        if (isFinishing) return
        setResult(if (result.data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val screen = currentScreen()
        if (screen != null && screen.handleBack()) return
        finishEditor()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        model.onSaveInstanceState(outState, true)
    }

    override fun onDestroy() {
        model.screenEvent.remove(screenListener)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ValdeRoActivity"
        const val ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO"
        const val ACTION_OPEN_LANDSCAPE = "yo.valdero.ACTION_OPEN_LANDSCAPE"
    }
}
