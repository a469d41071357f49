package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its methods; SDK 35's
 * android-all lacks it, so WallpaperManager could not load. An empty class lets it load.
 */
public final class WallpaperDescription {
}
