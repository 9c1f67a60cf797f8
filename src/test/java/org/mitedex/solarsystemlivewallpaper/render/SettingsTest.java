/*
 * Tests the settings side. The wallpaper's metadata names SettingsActivity, the preference screen
 * enables moons and clouds according to the planet, and settings changed while the engine is
 * hidden take effect once it is visible again and the surface is created anew.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mitedex.solarsystemlivewallpaper.SettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen, and the planet picked there shown when the wallpaper shows again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextureShadows.BindingGLES20.class, TextureShadows.UploadGLUtils.class})
public class SettingsTest
{
	@Test
	public void wallpaperPickerFindsTheSettingsScreen() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The first service that answers the wallpaper intent is taken as this wallpaper, and
		// WallpaperInfo reads the settings activity from its metadata.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		WallpaperInfo info = new WallpaperInfo(context, services.get(0));
		assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void settingsScreenFollowsThePlanet()
	{
		WallpaperStart.prefs().edit().putString("planet", "5").putBoolean("show_clouds", true).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference planet = (ListPreference) fragment.findPreference("planet");
		CheckBoxPreference moon = (CheckBoxPreference) fragment.findPreference("show_moon");
		CheckBoxPreference clouds = (CheckBoxPreference) fragment.findPreference("show_clouds");
		// With Saturn picked, moons are enabled and clouds are not; opening the screen also stores
		// show_clouds as false, though true was saved.
		assertEquals("Saturn", planet.getSummary());
		assertEquals("Moons", moon.getTitle());
		assertTrue(moon.isEnabled());
		assertFalse(clouds.isEnabled());
		assertFalse(WallpaperStart.prefs().getBoolean("show_clouds", true));

		// Choosing Mars flips both: moons become disabled with the summary Disabled, and clouds
		// become enabled.
		planet.setValue("3");
		assertEquals("Mars", planet.getSummary());
		assertFalse(moon.isEnabled());
		assertEquals("Disabled", moon.getSummary());
		assertTrue(clouds.isEnabled());
	}

	@Test
	public void planetPickedWhileHiddenIsShownWithTheTransition()
	{
		WallpaperStart start = new WallpaperStart();
		start.engine.onVisibilityChanged(false);
		WallpaperStart.prefs().edit().putString("planet", "5").commit();
		// The surface callback is repeated as the GL thread makes it on return; one frame later
		// the change arrives as a transition rather than an immediate swap.
		start.engine.onVisibilityChanged(true);
		start.renderer.onSurfaceCreated(null, null);
		start.drawFrames(1);
		assertTrue(start.planet().isTransitioning());

		DoubleTapTest.settle(start);
		assertEquals("saturn", SolarSceneTest.textureOf(start.planet().textures));
		assertEquals("rings_sat", SolarSceneTest.textureOf(start.planet().rings.textures));
	}

	@Test
	public void earthPickedWithCloudsGetsCloudsSlowerThanItsSurface()
	{
		// Starts from Mercury so that Earth arrives through a transition rather than at startup.
		WallpaperStart.prefs().edit().putString("planet", "0").commit();
		WallpaperStart start = new WallpaperStart();
		start.engine.onVisibilityChanged(false);
		WallpaperStart.prefs().edit().putString("planet", "2").putBoolean("show_clouds", true).commit();
		start.engine.onVisibilityChanged(true);
		start.renderer.onSurfaceCreated(null, null);
		// settle draws until the transition from Mercury has finished.
		DoubleTapTest.settle(start);
		PlanetRenderer earth = start.planet();
		assertTrue(earth.hasClouds);
		// The cloud layer's period is the surface period times 0.965, cut to a whole number: a
		// period of 10000 gives 9650.
		assertEquals((long) (earth.rotationPeriod * 0.965d), (long) ReflectionHelpers.getField(earth.cloudLayer, "period"));
	}

	@Test
	public void moonsTurnedOffWhileHiddenAreGoneWhenShownAgain()
	{
		WallpaperStart.prefs().edit().putString("planet", "2").putBoolean("show_moon", true).commit();
		WallpaperStart start = new WallpaperStart();
		assertTrue(start.planet().hasSatellites);
		start.engine.onVisibilityChanged(false);
		// show_moon is turned off while the engine is hidden; after the surface callback and one
		// frame the satellites are gone.
		WallpaperStart.prefs().edit().putBoolean("show_moon", false).commit();
		start.engine.onVisibilityChanged(true);
		start.renderer.onSurfaceCreated(null, null);
		start.drawFrames(1);
		assertFalse(start.planet().hasSatellites);
	}
}
