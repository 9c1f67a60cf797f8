/*
 * Wallpaper service that answers each onCreateEngine call with a new SolarEngine tied to this
 * service.
 */
package org.mitedex.solarsystemlivewallpaper;

import a.a.a.a.k;

import android.service.wallpaper.WallpaperService;

public class MyWallpaperService extends k
{
    @Override
    public WallpaperService.Engine onCreateEngine()
    {
        return new SolarEngine(this);
    }
}
