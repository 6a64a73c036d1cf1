package app.compat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.SpeechRecognizer

/**
 * Intents for the system pickers the app starts.
 */
object ActivityIntents {
    /**
     * The root of the device's primary shared storage, as the storage access framework names it.
     */
    @JvmStatic
    fun primaryStorageUri(context: Context): Uri =
        Uri.parse("content://com.android.externalstorage.documents/root/primary")

    /**
     * Lets the user pick a folder the app may then read and write.
     */
    @JvmStatic
    fun storageAccessIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

    @JvmStatic
    fun getOpenFileIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

    /**
     * The organizer's Browse: any openable file, a landscape (.yla) or a picture.
     */
    @JvmStatic
    fun createPickImageIntent(): Intent = getOpenFileIntent()

    @JvmStatic
    fun createPickMediaIntent(): Intent =
        Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")

    @JvmStatic
    fun isSpeechRecognitionAvailable(context: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    @JvmStatic
    fun copyExtras(from: Intent, to: Intent) {
        val extras = from.extras ?: return
        to.putExtras(extras)
    }
}
