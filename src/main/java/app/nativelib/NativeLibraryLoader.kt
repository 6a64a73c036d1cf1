package app.nativelib

import app.core.Logger

object NativeLibraryLoader {
    /**
     * Returns false instead of throwing when the native library cannot be linked, so callers can
     * run without it.
     */
    fun tryLoadLibrary(): Boolean {
        try {
            System.loadLibrary("rslibMp")
        } catch (throwable: UnsatisfiedLinkError) {
            Logger.severe("rslibMp: ${throwable.message}")
            return false
        }
        return true
    }
}
