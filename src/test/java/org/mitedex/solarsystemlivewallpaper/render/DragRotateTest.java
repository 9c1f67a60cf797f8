/*
 * Drives the engine with a DOWN followed by MOVE events along x, and compares the planet's view
 * matrix with one built by hand.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A one-finger drag on the engine turns the view the planet and sun are drawn with.
 */
@RunWith(RobolectricTestRunner.class)
public class DragRotateTest
{
	/** The view 3 units out on +z, turned by the given degrees about y. */
	static float[] viewTurned(float degreesAboutY)
	{
		float[] view = new float[16];
		Matrix.setIdentityM(view, 0);
		// Translating and then rotating turns the scene about its own origin before the eye is set
		// 3 units back.
		Matrix.translateM(view, 0, 0, 0, -3);
		Matrix.rotateM(view, 0, degreesAboutY, 0, 1, 0);
		return view;
	}

	static void drag(WallpaperStart start, float... xs)
	{
		// The first x is where the finger goes down; each later x is a MOVE 10 ms after the one
		// before.
		start.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xs[0], 100, 0));
		for (int i = 1; i < xs.length; i++)
			start.engine.onTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, xs[i], 100, 0));
	}

	@Test
	public void dragTurnsTheViewAboutThePlanet()
	{
		WallpaperStart start = new WallpaperStart();
		// An engine that has not enabled touch events keeps FLAG_NOT_TOUCHABLE in its window
		// flags, and this test needs that flag clear.
		int windowFlags = ReflectionHelpers.getField(start.engine, "mWindowFlags");
		assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		float quarter = (int) ReflectionHelpers.getField(start.engine, "screenWidth") / 4f;

		// A quarter of the screen's width is 90 degrees, divided by 4.
		drag(start, 10, 10 + quarter);
		assertArrayEquals(viewTurned(-22.5f), start.planet().viewMatrix, 1e-4f);
		// The second drag starts from a fresh DOWN, so its quarter adds to the first: -22.5 twice
		// is -45.
		drag(start, 10, 10 + quarter);
		assertArrayEquals(viewTurned(-45), start.planet().viewMatrix, 1e-4f);
	}

	@Test
	public void touchRotateOffLeavesTheView()
	{
		WallpaperStart.prefs().edit().putBoolean("touch_rotate", false).commit();
		WallpaperStart start = new WallpaperStart();
		// Moves of 190 and then 100 pixels leave the view as it is built with no turn.
		drag(start, 10, 200, 300);
		assertArrayEquals(viewTurned(0), start.planet().viewMatrix, 1e-4f);
	}

	@Test
	public void aMoveWithNoOriginStartsTheDragThere()
	{
		WallpaperStart start = new WallpaperStart();
		float quarter = (int) ReflectionHelpers.getField(start.engine, "screenWidth") / 4f;
		drag(start, 10);
		// After ACTION_OUTSIDE, the next MOVE turns nothing and becomes the new origin; the MOVE
		// after it, one quarter further, turns the view -22.5 degrees.
		start.engine.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_OUTSIDE, 10, 100, 0));
		start.engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + quarter, 100, 0));
		assertArrayEquals(viewTurned(0), start.planet().viewMatrix, 1e-4f);
		start.engine.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10 + 2 * quarter, 100, 0));
		assertArrayEquals(viewTurned(-22.5f), start.planet().viewMatrix, 1e-4f);
	}
}
