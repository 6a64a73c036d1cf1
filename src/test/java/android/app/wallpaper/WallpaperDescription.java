package android.app.wallpaper;

/**
 * Test class path only: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in
 * its members, so WallpaperManager can't load on SDK 35 without it. It is never made.
 */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
