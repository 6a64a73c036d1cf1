package app.nativelib

import app.core.Logger

object NativeLibraryLoader {
    /**
     * Returns false instead of throwing when the native library cannot be linked, so callers can
     * run without it; true when it is linked or not shipped.
     */
    fun tryLoadLibrary(): Boolean {
        try {
            System.loadLibrary("rslibMp")
        } catch (throwable: UnsatisfiedLinkError) {
            Logger.severe("rslibMp: ${throwable.message}")
            // This build ships no rslibMp: its work is done in plain code (rs.lib.android.bitmap.
            // ByteBufferUtil, TextureUtil), so a library that is not there counts as present; one
            // that is there and fails to link is a failure.
            val message = throwable.message ?: return false
            return message.startsWith("no rslibMp") || message.contains("couldn't find") || message.contains("not found")
        }
        return true
    }
}
