/*
 * Wraps decoded bitmap pixels as a GL texture. Assigning bitmapData derives the size, GL format
 * and channel count, and wraps the pixel bytes in a NativeBuffer. It also registers the texture
 * with its manager once and dispatches onChange. Pixels come from BitmapTextureLoadTask, created
 * through loaderFactory from a path or locator, or are supplied directly through replaceBitmap.
 * upload sends the pixel buffer to GL and then releases the bitmap on the background thread. The
 * release goes to BitmapManager by path or resource id, or to the data itself when neither is
 * known.
 */
package app.texture

import android.opengl.GLES20.GL_LUMINANCE
import android.opengl.GLES20.GL_RGBA
import app.bitmap2.BitmapData
import app.bitmap2.BitmapManager
import app.buffer.NativeBuffer
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import locator.Locator
import locator.PathLocator
import resource.ResourceLocator
import rs.lib.mp.pixi.Manager
import rs.lib.mp.pixi.PixiDebug

open class BitmapTexture : MipmapTexture {
    var bitmapData: BitmapData? = null
        set(value) {
            field = value
            // Assigning null only stores null: size, registration and listeners are left
            // untouched.
            val bitmapData = value ?: return

            width = bitmapData.width
            height = bitmapData.height
            // sourceHeight keeps the bitmap's own height, because height may be raised to
            // extraHeight just below.
            sourceHeight = height
            // Any other pixel format leaves internalFormat and channelCount as they were.
            when (bitmapData.colorFormat) {
                BitmapData.PixelFormat.RGBA -> {
                    internalFormat = GL_RGBA
                    channelCount = 4
                }

                BitmapData.PixelFormat.GRAYSCALE -> {
                    internalFormat = GL_LUMINANCE
                    channelCount = 1
                }

                else -> {}
            }

            val byteArrayBuffer = bitmapData.getBuffer()
            // A bitmap without a buffer leaves pixelBuffer null, and upload then throws.
            pixelBuffer = if (byteArrayBuffer != null) NativeBuffer(byteArrayBuffer) else null

            // This lets upload tell a texture that never had a bitmap (returns false) from one
            // whose bitmap is gone (throws); releasing does not reset it.
            hasBitmap = true
            // For example, with a bitmap 256 high and extraHeight 300, height becomes 300 while
            // sourceHeight stays 256; -1 means no extra height.
            if (extraHeight > height) {
                height = extraHeight
            }
            // For example, extraHeight 200 with a 256-high bitmap is raised to 256 and reported,
            // and height stays 256.
            if (extraHeight != -1 && extraHeight < sourceHeight) {
                extraHeight = sourceHeight
                CrashReporter.setIntKey("height", height)
                CrashReporter.setIntKey("extraHeight", extraHeight)
                CrashReporter.recordException(IllegalStateException("extraHeight < height"))
            }

            // The texture is registered only on its first bitmap; later bitmaps only dispatch
            // onChange.
            if (!isRegistered) {
                manager.register(this)
                isRegistered = true
            }
            onChange.dispatch(null)
        }

    private var hasBitmap = false
    var texturePath: String? = null
        private set
    var locator: Locator? = null
        private set

    /**
     * The sample size the bitmap was decoded at: 1 is full size, 2 half of each side.
     */
    var sampleSize = 1

    constructor(manager: Manager, target: Int) : super(manager, target)

    constructor(manager: Manager, path: String, target: Int, extraHeight: Int) : this(manager, target) {
        texturePath = path
        // The name joins the path with the renderer's name, and it is also what the crash and log
        // lines report.
        name = path + ", renderer=" + this.manager.renderer.name
        this.extraHeight = extraHeight
        loaderFactory = BitmapTextureLoadTask.Factory(this)
    }

    constructor(manager: Manager, locator: Locator, target: Int, extraHeight: Int) : this(manager, target) {
        this.locator = locator
        this.extraHeight = extraHeight
        loaderFactory = BitmapTextureLoadTask.Factory(this)
    }

    /**
     * Drops the pixel buffer and, on a background thread, releases the
     * current bitmap back to where it came from.
     */
    fun releaseBitmap() {
        // The pixel buffer is dropped at once on the calling thread, but bitmapData stays set
        // until the posted block runs.
        pixelBuffer = null
        TimeUtils.getBackgroundThread().post {
            val data = bitmapData
            if (data == null) {
                return@post
            }

            // Assigning null goes through the setter, which just clears the field.
            bitmapData = null
            val resource = locator
            val path = texturePath

            // A path takes precedence over a locator, as in BitmapTextureLoadTask.doStart. With
            // neither, as after replaceBitmap, the data releases itself under the texture's name,
            // which must then be non-null.
            when {
                path == null && resource == null -> {
                    data.release(name ?: throw IllegalStateException("Required value was null."))
                }

                path != null -> {
                    BitmapManager.releasePath(path)
                }

                resource != null -> {
                    when (resource) {
                        is PathLocator -> {
                            BitmapManager.releasePath(resource.path)
                        }

                        is ResourceLocator -> {
                            BitmapManager.releaseResource(resource.resourceId)
                        }

                        else -> {
                            // Only PathLocator and ResourceLocator can be released.
                            throw IllegalStateException("Unexpected locator")
                        }
                    }
                }

                else -> {
                    throw IllegalStateException("Unexpected input, path=$path, resource=$resource")
                }
            }
        }

    }

    /**
     * Sets a new bitmap and forgets the path and locator it was loaded from.
     */
    fun replaceBitmap(buffer: BitmapData) {
        // With both cleared, releaseBitmap hands this data back through data.release(name) instead
        // of through BitmapManager.
        texturePath = null
        locator = null
        bitmapData = buffer
    }

    override fun upload(): Boolean {
        // An uploaded texture returns true without touching the bitmap.
        if (isUploaded) return true

        // False means no bitmap has arrived yet, so the caller can try again later.
        if (!hasBitmap) return false

        val bitmapData = bitmapData
        if (bitmapData != null && pixelBuffer != null) {
            if (PixiDebug.VERBOSE) {
                Logger.info(
                    "buildGlTextureFromRsBitmap(), path=" + texturePath +
                        ", texture.filter=" + filter + ", name=" + name
                )
            }

            // The bitmap is released right after the GL upload, whatever uploadData returned, so
            // the pixels are not kept in memory.
            return uploadData(pixelBuffer).also {
                releaseBitmap()
            }
        }

        // This is reached when a bitmap was once set but bitmapData or pixelBuffer is now null,
        // for example after releaseBitmap. The keys are recorded before throwing.
        CrashReporter.setStringKey("path", texturePath)
        CrashReporter.setStringKey("name", name)
        CrashReporter.setStringKey("resource", locator.toString())
        throw NullPointerException("bitmap is null")
    }

    override fun isReloadable(): Boolean = true
    override fun dispose() {
        // A second dispose only logs, so the bitmap is never released twice through this path.
        if (isDisposed) {
            Logger.severe("texture is already disposed, skipped, path=$texturePath")
            return
        }

        // The bitmap is released before the base class disposes the texture.
        releaseBitmap()

        super.dispose()
    }
}
