/*
 * Builds the wallpaper as its host does, takes the engine's renderer by reflection and calls its
 * GL callbacks directly on the test thread at 1080 by 1920. Tests that need settings at startup
 * write them before constructing it. planet and sun read the renderer's fields on every call, so
 * they return the current objects after a planet switch.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.mitedex.solarsystemlivewallpaper.MyWallpaperService;
import org.mitedex.solarsystemlivewallpaper.SolarRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the wallpaper as its host does: the service, the engine it makes, then the renderer's
 * GL callbacks as the device's GL thread calls them.
 */
class WallpaperStart
{
	static final int WIDTH = 1080, HEIGHT = 1920;

	final WallpaperService.Engine engine;
	final SolarRenderer renderer;

	WallpaperStart()
	{
		MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
		engine = service.onCreateEngine();
		renderer = ReflectionHelpers.getField(engine, "renderer");
		// The surface is created before it is changed, so the size and aspect are set before the
		// three frames.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		drawFrames(3);
	}

	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void drawFrames(int count)
	{
		for (int i = 0; i < count; i++)
			renderer.onDrawFrame(null);
	}

	PlanetRenderer planet()
	{
		return ReflectionHelpers.getField(renderer, "planet");
	}

	TiledSprite sun()
	{
		return ReflectionHelpers.getField(renderer, "sunSprite");
	}
}
