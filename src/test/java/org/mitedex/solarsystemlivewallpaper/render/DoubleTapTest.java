/*
 * Tests switching planets by double tap. The stored planet changes at once, the old planet grows
 * or shrinks while the transition runs, and the planet that settles carries the new body's
 * textures, moons, tilt and period. The shadows record texture uploads so the test can name the
 * drawables.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A double tap on the engine switches to the next planet through the animated transition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextureShadows.BindingGLES20.class, TextureShadows.UploadGLUtils.class})
public class DoubleTapTest
{
	/** Two taps 100 ms apart, from the given time on. */
	static void doubleTap(WallpaperStart start, long time)
	{
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		long[] times = {0, 50, 150, 200};
		// i / 2 * 2 gives 0, 0, 2, 2, so each DOWN and its UP share a down time: the taps run from
		// time + 0 to 50 and from time + 150 to 200, both at (300, 300).
		for (int i = 0; i < 4; i++)
			start.engine.onTouchEvent(MotionEvent.obtain(time + times[i / 2 * 2], time + times[i], actions[i], 300, 300, 0));
	}

	/** Draws until the transition ends, at most a few hundred frames. */
	static void settle(WallpaperStart start)
	{
		// The 400-frame bound ends the loop even if the transition never stops, and the assertion
		// below then fails.
		for (int frame = 0; frame < 400 && start.planet().isTransitioning(); frame++)
			start.drawFrames(1);
		assertFalse(start.planet().isTransitioning());
	}

	static float planetScale(WallpaperStart start)
	{
		// The length of the model matrix's first column is its x scale when the rest is rotation
		// and uniform scale; a value above 1 means the planet is drawn larger than at rest.
		return Matrix.length(start.planet().modelMatrix[0], start.planet().modelMatrix[1], start.planet().modelMatrix[2]);
	}

	@Test
	public void doubleTapOnEarthBringsSaturn()
	{
		WallpaperStart start = new WallpaperStart();
		doubleTap(start, 0);
		assertEquals("5", WallpaperStart.prefs().getString("planet", null));
		start.drawFrames(10);
		assertTrue(start.planet().isTransitioning());
		assertEquals(SunDirection.TOWARDS_SUN, start.planet().transitionMode);
		// The old planet grows past the camera.
		assertTrue(planetScale(start) > 1);

		// A second double tap while the transition runs keeps the target at Saturn rather than
		// moving to the planet after it.
		doubleTap(start, 1000);
		assertEquals("5", WallpaperStart.prefs().getString("planet", null));

		settle(start);
		PlanetRenderer saturn = start.planet();
		assertEquals("saturn", SolarSceneTest.textureOf(saturn.textures));
		assertTrue(saturn.hasRings);
		assertEquals("rings_sat", SolarSceneTest.textureOf(saturn.rings.textures));
		assertEquals("titan rhea iapetus_b2", SolarSceneTest.moons(saturn));
		assertEquals(26.73f, saturn.tilt, 0);
		assertEquals(16000, saturn.rotationPeriod);
	}

	@Test
	public void fromSaturnTheNextIsMercuryAwayFromTheSun()
	{
		WallpaperStart.prefs().edit().putString("planet", "5").putBoolean("show_moon", true).commit();
		WallpaperStart start = new WallpaperStart();
		doubleTap(start, 0);
		start.drawFrames(20);
		assertEquals(SunDirection.AWAY_FROM_SUN, start.planet().transitionMode);
		// The old planet shrinks away.
		assertTrue(planetScale(start) < 1);

		settle(start);
		PlanetRenderer mercury = start.planet();
		assertEquals("0", WallpaperStart.prefs().getString("planet", null));
		assertEquals("mercury", SolarSceneTest.textureOf(mercury.textures));
		assertFalse(mercury.hasRings);
		assertFalse(mercury.hasSatellites);
		assertEquals(2.05f, start.sun().scale, 1e-4f);
	}
}
