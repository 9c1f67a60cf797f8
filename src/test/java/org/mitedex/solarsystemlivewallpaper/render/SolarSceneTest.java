/*
 * Tests the scene each setting produces, read off the renderer's planet and sun sprite, and checks
 * its geometry through project, which maps a point by a combined matrix to normalised device
 * coordinates. Preferences carry over from one step to the next within a test, so each step sets
 * only what it changes.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The wallpaper started in its host; the scene is read off the renderer and the planet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextureShadows.BindingGLES20.class, TextureShadows.UploadGLUtils.class})
public class SolarSceneTest
{
	static String textureOf(int[] textures)
	{
		// The drawable name recorded for the first texture; it is null when no upload was recorded
		// under that name.
		return TextureShadows.drawable(textures[0]);
	}

	static String moons(PlanetRenderer planet)
	{
		// Moon drawables in satellite order with one space between; no moons give an empty string.
		StringBuilder names = new StringBuilder();
		for (Moon moon : planet.satellites)
			names.append(textureOf(moon.textureIds)).append(' ');
		return names.toString().trim();
	}

	@Test
	public void settingsShapeTheScene()
	{
		WallpaperStart.prefs().edit().putString("planet", "2").putBoolean("show_moon", true).putBoolean("show_clouds", true).commit();
		PlanetRenderer earth = new WallpaperStart().planet();
		assertEquals("earth", textureOf(earth.textures));
		assertTrue(earth.hasClouds);
		assertEquals("earth_clouds", textureOf(earth.cloudLayer.textureIds));
		assertTrue(earth.hasSatellites);
		assertEquals("moon", moons(earth));
		assertFalse(earth.hasRings);

		// show_moon and show_clouds stay true from the first step, yet Saturn gets three moons and
		// no clouds.
		WallpaperStart.prefs().edit().putString("planet", "5").commit();
		PlanetRenderer saturn = new WallpaperStart().planet();
		assertEquals("saturn", textureOf(saturn.textures));
		assertEquals("rings_sat", textureOf(saturn.rings.textures));
		assertTrue(saturn.hasRings);
		assertEquals("titan rhea iapetus_b2", moons(saturn));
		assertFalse(saturn.hasClouds);

		// Mercury asked for clouds gets none, and the stored preference is turned off.
		WallpaperStart.prefs().edit().putString("planet", "0").putBoolean("show_clouds", true).commit();
		PlanetRenderer mercury = new WallpaperStart().planet();
		assertEquals("mercury", textureOf(mercury.textures));
		assertFalse(mercury.hasClouds);
		assertFalse(WallpaperStart.prefs().getBoolean("show_clouds", true));
	}

	@Test
	public void rotationSpeedAndMovingSunReachThePeriods()
	{
		// Speed 0 gives Earth a period of 40000 and speed 2 gives 10000; the moving sun sets a
		// period of 60000 on both the planet and the sun sprite.
		WallpaperStart.prefs().edit().putString("planet", "2").putString("rotation_speed", "0").putBoolean("moving_sun", true).commit();
		WallpaperStart slow = new WallpaperStart();
		assertEquals(40000, slow.planet().rotationPeriod);
		assertTrue(slow.planet().movingSun);
		assertEquals(60000, slow.planet().sunPeriod);
		assertTrue(slow.sun().rotating);
		assertEquals(60000, slow.sun().period);

		WallpaperStart.prefs().edit().putString("rotation_speed", "2").putBoolean("moving_sun", false).commit();
		WallpaperStart fast = new WallpaperStart();
		assertEquals(10000, fast.planet().rotationPeriod);
		assertFalse(fast.planet().movingSun);
		assertFalse(fast.sun().rotating);
	}

	static float[] project(float[] mvp, float x, float y, float z)
	{
		float[] clip = new float[4];
		Matrix.multiplyMV(clip, 0, mvp, 0, new float[]{x, y, z, 1}, 0);
		// The fourth value is the sign of clip w: -1 means the point lies behind the viewer, 1
		// means it is in front.
		return new float[]{clip[0] / clip[3], clip[1] / clip[3], clip[2] / clip[3], Math.signum(clip[3])};
	}

	@Test
	public void cameraFramesThePlanetAndTheSunShowsBehindIt()
	{
		WallpaperStart start = new WallpaperStart();
		PlanetRenderer planet = start.planet();
		float[] viewProjection = new float[16];
		Matrix.multiplyMM(viewProjection, 0, planet.projectionMatrix, 0, planet.viewMatrix, 0);
		// 30 degrees of view on a 1080 x 1920 surface, 3 units from the planet's centre
		float focal = (float) (1 / Math.tan(Math.toRadians(15)));
		// focal is 1 / tan 15 degrees, about 3.732, and clip w is the distance 3, so y = 3.732 *
		// 0.35 / 3, about 0.435; the depth equals the centre's because the point lies in the same
		// plane.
		assertArrayEquals(new float[]{0, focal * 0.35f / 3, project(viewProjection, 0, 0, 0)[2], 1},
				project(viewProjection, 0, 0.35f, 0), 1e-4f);
		// x is further divided by the aspect 1080 / 1920 = 0.5625: 0.435 / 0.5625 is about 0.774.
		assertEquals(focal / (1080f / 1920) * 0.35f / 3, project(viewProjection, 0.35f, 0, 0)[0], 1e-4f);

		// The sun sits behind the viewer until the view turns half around the planet.
		assertEquals(-1, project(start.sun().mvpMatrix, 0, 0, -1)[3], 0);
		// After rotateView(720, 0) and one frame, the sun's point (0, 0, -1) lands at the screen
		// centre, in front of the viewer.
		start.renderer.rotateView(720, 0);
		start.drawFrames(1);
		float[] sun = project(start.sun().mvpMatrix, 0, 0, -1);
		assertArrayEquals(new float[]{0, 0, 1}, new float[]{sun[0], sun[1], sun[3]}, 1e-4f);
		// A depth beyond the planet's centre but under the far plane's 1 puts the sun behind the
		// planet while still drawing it.
		assertTrue(sun[2] > project(viewProjection, 0, 0, 0)[2] && sun[2] < 1);
	}

	@Test
	public void saturnsRingsLieInItsTiltedEquator()
	{
		WallpaperStart.prefs().edit().putString("planet", "5").commit();
		PlanetRenderer saturn = new WallpaperStart().planet();
		float[] expected = new float[16];
		Matrix.setIdentityM(expected, 0);
		Matrix.rotateM(expected, 0, 26.73f, 1, 0, 0);
		Matrix.scaleM(expected, 0, 1.15f, 1.15f, 1.15f);
		Matrix.rotateM(expected, 0, 90, 1, 0, 0);
		// Matrix.rotateM and scaleM multiply on the right, so a vertex is turned 90 degrees about
		// x first, then scaled by 1.15, then tilted 26.73 degrees.
		assertArrayEquals(expected, saturn.modelMatrix, 1e-4f);
	}
}
