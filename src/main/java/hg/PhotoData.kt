/*
 * Holds the state of one landscape photo: flags, sizes, document uri, landscape info, a source
 * given as either a uri or another PhotoData, and bitmaps. Every constructor and copyFrom end in
 * validate, which in debug builds throws for an instance with no landscape info that is also not
 * active, not new and has no local path. The object is passed through Parcel: writeToParcel and
 * the Parcel constructor use the same field order, landscape info travels as its local path plus a
 * serialized manifest, and the source photo is nested in a Bundle. Bitmaps and maskBytes are never
 * parceled, and recycle frees the photo and mask bitmaps along the chain of source photos.
 */
package hg

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.core.BuildConfig
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.Locale

class PhotoData() : Parcelable {
    /**
     * Throws IllegalArgumentException on null. Bitmaps, maskBytes, landscapeInfo and sourcePhoto
     * are shared by reference, and visible, enabled and ready keep their defaults.
     */
    constructor(photoData: PhotoData?) : this() {
        require(photoData != null) { "Can't call copy constructor on null reference!" }
        locked = photoData.locked
        documentUri = photoData.documentUri
        this.active = photoData.active
        sampleSize = photoData.sampleSize
        orientation = photoData.orientation
        targetSize = photoData.targetSize
        mask = photoData.mask
        photo = photoData.photo
        maskBytes = photoData.maskBytes
        landscapeInfo = photoData.landscapeInfo
        cachedBitmap = photoData.cachedBitmap
        sourcePhotoUri = photoData.sourcePhotoUri
        wasCopied = photoData.wasCopied
        selected = photoData.selected
        shared = photoData.shared
        sourcePhoto = photoData.sourcePhoto


        this.validate()
    }

    /**
     * Either new-photo constructor sets a source, which makes the instance count as new in
     * validate.
     */
    constructor(landscapeInfo: LandscapeInfo?, sourcePhotoUri: Uri?) : this() {
        this.landscapeInfo = landscapeInfo
        this.sourcePhotoUri = sourcePhotoUri
        this.validate()
    }

    constructor(landscapeInfo: LandscapeInfo?, sourcePhoto: PhotoData?) : this() {
        this.landscapeInfo = landscapeInfo
        this.sourcePhoto = sourcePhoto
        this.validate()
    }

    var selected = true
    var visible = true
    var enabled = true
    /**
     * 0 means "not set": copyFrom does not overwrite a value with 0.
     */
    @JvmField
    var sampleSize = 0
    @JvmField
    var orientation = 0
    @JvmField
    var targetSize: Int = 0
    private var documentUri: String? = null
    @JvmField
    var landscapeInfo: LandscapeInfo? = null

    var active = false

    private var sourcePhotoUri: Uri? = null

    var locked = false

    var ready = false

    @JvmField
    var shared = false

    @JvmField
    var sourcePhoto: PhotoData? = null

    /**
     * The bitmaps are never written to the Parcel, so they are lost after a parcel round trip.
     */
    @Transient
    @JvmField
    var mask: Bitmap? = null
    @Transient
    @JvmField
    var photo: Bitmap? = null
    var maskBytes: ByteArray? = null

    @Transient
    private var cachedBitmap: Bitmap? = null

    private var wasCopied = false

    /**
     * Must read fields in exactly the order writeToParcel writes them; booleans travel as 1 or 0.
     */
    constructor(src: Parcel) : this() {
        locked = src.readInt() == 1
        visible = src.readInt() == 1
        enabled = src.readInt() == 1
        selected = src.readInt() == 1
        sampleSize = src.readInt()
        orientation = src.readInt()
        targetSize = src.readInt()
        active = src.readInt() == 1
        documentUri = src.readString()
        val localPath = src.readString()
        val manifestString = src.readString()
        // A null manifest string means no landscape info was written, and landscapeInfo stays
        // null.
        if (manifestString != null) {
            val id = documentUri ?: (localPath?.let { "file://$it" } ?: "#temp")
            val info = LandscapeInfo(id)
            val manifest = LandscapeManifest()
            manifest.deserialize(manifestString)
            info.manifest = manifest
            // The local path is restored only when there is no document uri.
            if (documentUri == null) {
                info.localPath = localPath
            }
            landscapeInfo = info
        }
        sourcePhotoUri = src.readParcelable(PhotoData::class.java.classLoader)
        ready = src.readInt() == 1
        shared = src.readInt() == 1
        val bundle = src.readBundle(PhotoData::class.java.classLoader)
        // The source photo is read only if the "sourceLandscape" key written by writeToParcel is
        // present.
        if (bundle != null && bundle.containsKey("sourceLandscape")) {
            sourcePhoto = bundle.getParcelable("sourceLandscape")
        }
        this.validate()
    }

    /**
     * In debug builds, requires landscape info and that the photo is active, new or has a local path.
     */
    private fun validate() {
        if (BuildConfig.DEBUG) {
            val isNew = sourcePhotoUri != null || sourcePhoto != null
            val hasLandscapeInfo = landscapeInfo != null
            if (hasLandscapeInfo && (active || isNew || landscapeInfo?.localPath != null)) {
                return
            }
            val localPath = landscapeInfo?.localPath
            val message = java.lang.String.format(
                "isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, localPath
            )
            throw RuntimeException("PhotoData instance is invalid: $message")
        }
    }

    /**
     * Recycles the photo and mask of this instance, then of each source photo in turn.
     */
    fun recycle() {
        recyclePhoto()
        recycleMask()
        sourcePhoto?.recycle()
    }

    fun recycleMask() {
        mask?.recycle()
        mask = null
    }

    fun recyclePhoto() {
        photo?.recycle()
        photo = null
    }

    /**
     * Zero ints, null landscapeInfo, and null bitmaps or source uri in src keep this object's
     * values. documentUri, maskBytes and sourcePhoto are always overwritten, even with null. ready
     * and shared are not copied.
     */
    fun copyFrom(src: PhotoData) {
        locked = src.locked
        visible = src.visible
        enabled = src.enabled
        selected = src.selected
        if (src.sampleSize != 0) sampleSize = src.sampleSize
        if (src.targetSize != 0) targetSize = src.targetSize
        if (src.orientation != 0) orientation = src.orientation
        active = src.active
        documentUri = src.documentUri
        if (src.landscapeInfo != null) landscapeInfo = src.landscapeInfo
        src.photo?.let { photo = it }
        maskBytes = src.maskBytes
        src.mask?.let { mask = it }
        src.cachedBitmap?.let { cachedBitmap = it }
        src.sourcePhotoUri?.let { sourcePhotoUri = it }
        sourcePhoto = src.sourcePhoto
        validate()
    }

    fun setDocumentUri(uri: Uri) {
        documentUri = uri.toString()
    }

    fun getDocumentUri(): Uri? = documentUri?.let { Uri.parse(it) }

    fun getSourcePhotoUri(): Uri? = sourcePhotoUri

    /**
     * Uses the same test as the isNew check in validate.
     */
    fun hasSource(): Boolean = sourcePhotoUri != null || sourcePhoto != null

    /**
     * True when each of mask and photo is either null or already recycled.
     */
    fun hasNoBitmaps(): Boolean {
        return (mask == null || mask?.isRecycled == true)
                && (photo == null || photo?.isRecycled == true)
    }

    override fun toString(): String = java.lang.String.format(
        Locale.US,
        "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b, photo=%b, mask=%s]",
        super.toString(), sourcePhotoUri, 0, landscapeInfo != null, sampleSize,
        hasSource(),
        landscapeInfo?.defaultView?.manifest?.wantSky ?: false,
        photo, mask
    )

    override fun describeContents(): Int = 0

    /**
     * Field order must match the Parcel constructor. Landscape info is reduced to its local path
     * and serialized manifest, so the reader rebuilds a new LandscapeInfo.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (locked) 1 else 0)
        dest.writeInt(if (visible) 1 else 0)
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeInt(if (selected) 1 else 0)
        dest.writeInt(sampleSize)
        dest.writeInt(orientation)
        dest.writeInt(targetSize)
        dest.writeInt(if (active) 1 else 0)
        dest.writeString(documentUri)
        dest.writeString(landscapeInfo?.localPath)
        dest.writeString(landscapeInfo?.manifest?.serializeToString())
        dest.writeParcelable(sourcePhotoUri, 0)
        dest.writeInt(if (ready) 1 else 0)
        dest.writeInt(if (shared) 1 else 0)
        // A bundle is always written, even when empty, so the reader checks for the key rather
        // than for null.
        val bundle = Bundle()
        sourcePhoto?.let { bundle.putParcelable("sourceLandscape", it) }
        dest.writeBundle(bundle)
    }

    /**
     * The companion is named CREATOR so that it serves as the Parcelable.Creator that Android
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<PhotoData> {
        /**
         * Creates active photo data for the given landscape, with the landscape id as document uri.
         */
        @JvmStatic
        fun createForLandscape(landscapeInfo: LandscapeInfo): PhotoData {
            val data = PhotoData()
            data.landscapeInfo = landscapeInfo
            data.active = true
            val uri = Uri.parse(landscapeInfo.id)
            data.setDocumentUri(uri)
            return data
        }

        override fun createFromParcel(parcel: Parcel): PhotoData {
            return PhotoData(parcel)
        }

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }

}
