package rs.lib.mp.pixi;

import android.opengl.GLES20;
import app.buffer.BufferWrapper;
import app.buffer.ByteArrayBuffer;
import app.core.Logger;
import rs.lib.mp.event.Signal;

/**
 * A GL texture owned by a texture manager. Subclasses provide the pixels (upload); the manager
 * uploads registered textures on the GL thread. filter bit 8 asks for mipmaps.
 */
public class BaseTexture {
    public static final int FILTER_MIPMAP = 8;

    private final Manager manager;
    private final int target;
    private String name;
    private String path;
    private String variant;
    private int width;
    private int height;
    private int sourceHeight;
    private int extraHeight = -1;
    private int internalFormat = GLES20.GL_RGBA;
    private int format = GLES20.GL_RGBA;
    private int type = GLES20.GL_UNSIGNED_BYTE;
    private int channelCount = 4;
    private int filter;
    private int unpackAlignment = 4;
    private float scale = 1f;
    private int frameCount = 1;
    private boolean flipped;
    private boolean registered;
    private boolean uploaded;
    private boolean disposed;
    private int nativeId = -1;
    private BufferWrapper pixelBuffer;
    private TextureLoadTask.LoaderFactory loaderFactory;
    private final Signal<Object> onChange = new Signal<>();

    public BaseTexture(Manager manager, int target) {
        this.manager = manager;
        this.target = target;
    }

    /**
     * An empty texture of width x height with channelCount channels, for rendering into.
     */
    public BaseTexture(Manager manager, int width, int height, int channelCount, int filter, int unpackAlignment) {
        this(manager, GLES20.GL_TEXTURE_2D);
        this.width = width;
        this.height = height;
        this.sourceHeight = height;
        setChannelCount(channelCount);
        this.filter = filter;
        if (unpackAlignment > 0) this.unpackAlignment = unpackAlignment;
        manager.register(this);
        registered = true;
    }

    /**
     * A texture of width x height filled from data, channelCount channels per pixel.
     */
    public BaseTexture(Manager manager, int width, int height, int channelCount, ByteArrayBuffer data, int filter) {
        this(manager, width, height, channelCount, filter, 1);
        pixelBuffer = data;
    }

    /**
     * Also picks the matching GL format: 1 luminance, 2 luminance-alpha, 3 RGB, else RGBA.
     */
    public void setChannelCount(int count) {
        channelCount = count;
        switch (count) {
            case 1:
                internalFormat = GLES20.GL_LUMINANCE;
                break;
            case 2:
                internalFormat = GLES20.GL_LUMINANCE_ALPHA;
                break;
            case 3:
                internalFormat = GLES20.GL_RGB;
                break;
            default:
                internalFormat = GLES20.GL_RGBA;
        }
        format = internalFormat;
    }

    public Manager getManager() {
        return manager;
    }

    /**
     * The manager that registers this texture.
     */
    public Manager getRegistry() {
        return manager;
    }

    public int getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        path = value;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String value) {
        variant = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    public void setSourceHeight(int value) {
        sourceHeight = value;
    }

    /**
     * A height to allocate beyond the source height; -1 for none.
     */
    public int getExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
    }

    public int getInternalFormat() {
        return internalFormat;
    }

    public void setInternalFormat(int value) {
        internalFormat = value;
        format = value;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }

    /**
     * Texels per display unit: an atlas drawn at half size has scale 0.5.
     */
    public float getScale() {
        return scale;
    }

    public void setScale(float value) {
        scale = value;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int value) {
        frameCount = value;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean value) {
        flipped = value;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean value) {
        registered = value;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Ready to draw: uploaded and not disposed.
     */
    public boolean isReady() {
        return uploaded && !disposed;
    }

    public int getNativeId() {
        return nativeId;
    }

    public BufferWrapper getPixelBuffer() {
        return pixelBuffer;
    }

    public void setPixelBuffer(BufferWrapper value) {
        pixelBuffer = value;
    }

    public TextureLoadTask.LoaderFactory getLoaderFactory() {
        return loaderFactory;
    }

    public void setLoaderFactory(TextureLoadTask.LoaderFactory value) {
        loaderFactory = value;
    }

    /**
     * A task that loads this texture's pixels again, or null when the texture can't reload.
     */
    public TextureLoadTask createLoadTask() {
        TextureLoadTask.LoaderFactory factory = loaderFactory;
        if (factory == null) return null;
        TextureLoadTask task = factory.create();
        task.baseTexture = this;
        return task;
    }

    public Signal<Object> getOnChange() {
        return onChange;
    }

    public boolean isReloadable() {
        return false;
    }

    /**
     * Bytes the texture takes in GPU memory.
     */
    public int getByteCount() {
        return width * height * channelCount;
    }

    /**
     * Uploads the pixels; returns true when the texture is ready to draw. The base texture
     * uploads its pixel buffer, or allocates an empty texture without one.
     */
    public boolean upload() {
        if (uploaded) return true;
        return uploadData(pixelBuffer);
    }

    /**
     * Creates the GL texture and fills it from data (null allocates it empty). Runs on the GL
     * thread.
     */
    public boolean uploadData(BufferWrapper data) {
        if (disposed) return false;
        if (nativeId == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            nativeId = ids[0];
        }
        GLES20.glBindTexture(target, nativeId);
        boolean mipmap = (filter & FILTER_MIPMAP) != 0;
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, unpackAlignment);
        GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, type, data == null ? null : data.getBuffer());
        if (mipmap) GLES20.glGenerateMipmap(target);
        uploaded = true;
        return true;
    }

    /**
     * The pixels changed on the GPU (drawn into through a framebuffer): a mipmapped texture
     * builds its smaller levels again.
     */
    public void markUpdated() {
        if (nativeId == -1 || (filter & FILTER_MIPMAP) == 0) return;
        GLES20.glBindTexture(target, nativeId);
        GLES20.glGenerateMipmap(target);
    }

    /**
     * Binds the texture to the given texture unit, uploading it first when needed.
     */
    public void bind(int unit) {
        if (!uploaded) upload();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, nativeId);
    }

    /**
     * Changes the size; the next upload allocates the texture again at the new size.
     */
    public void resize(int width, int height) {
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        this.sourceHeight = height;
        uploaded = false;
    }

    /**
     * Forgets the GL texture (the context was lost); the manager uploads or reloads it again.
     */
    public void invalidate() {
        nativeId = -1;
        uploaded = false;
    }

    /**
     * Deletes the GL texture and leaves the manager. A second call is logged and ignored.
     */
    public void dispose() {
        if (disposed) {
            Logger.severe("BaseTexture.dispose() called twice, name=" + name);
            return;
        }
        disposed = true;
        manager.unregister(this);
        registered = false;
        int id = nativeId;
        nativeId = -1;
        uploaded = false;
        if (id != -1) {
            manager.getRenderer().runOnGlThread(() -> {
                GLES20.glDeleteTextures(1, new int[]{id}, 0);
                return kotlin.Unit.INSTANCE;
            });
        }
    }

    @Override
    public String toString() {
        return "BaseTexture(name=" + name + ", " + width + "x" + height + ")";
    }
}
