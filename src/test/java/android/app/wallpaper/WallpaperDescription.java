// Host shim: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in a method signature, and
// android-all for SDK 35 lacks it, so WallpaperManager can't load under Robolectric without an (empty) class of that name.
package android.app.wallpaper;

public final class WallpaperDescription {
}
