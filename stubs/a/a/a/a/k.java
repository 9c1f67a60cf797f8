/*
 * Stand-in for the GL wallpaper library that the wallpaper service extends under its obfuscated
 * name. No registry serves that library, so this is a small replacement of our own: an abstract
 * WallpaperService whose engines (l) draw through Android's GLSurfaceView.
 */
package a.a.a.a;

import android.service.wallpaper.WallpaperService;

public abstract class k extends WallpaperService
{
}
