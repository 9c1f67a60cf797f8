/*
 * Wallpaper engine that owns a SolarRenderer and turns one-finger drags into view rotations. The
 * constructor enables touch events, creates the renderer and records the screen size once.
 * onTouchEvent converts each one-finger move into angles relative to that size and passes them to
 * renderer.rotateView, while other events go to a GestureDetector whose listener handles
 * touch-down and double tap. lastX and lastY hold the previous finger position, and -1 means there
 * is none.
 */
package org.mitedex.solarsystemlivewallpaper;

import a.a.a.a.l;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

class SolarEngine extends l
{
	float lastX = -1, lastY = -1;
	SolarRenderer renderer;
	GestureDetector gestureDetector;
	final MyWallpaperService service;
	Context context;
	int screenWidth, screenHeight;

    // 1 while a single finger is dragging, 0 otherwise
    private int touchState;


    public SolarEngine(MyWallpaperService service)
	{
		super(service);
		this.service = service;
		// Without this, onTouchEvent would receive no touches from the wallpaper.
		setTouchEventsEnabled(true);
		renderer = new SolarRenderer(service.getApplicationContext());
		a(
				2);
		a(renderer);
		b(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		context = service.getApplicationContext();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

        // Display.getSize exists from API 13 (HONEYCOMB_MR2); older releases fall back to getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize( size );
            screenWidth = size.x;
            screenHeight = size.y;
        }
        else {
            screenWidth = display.getWidth(); // deprecated
            screenHeight = display.getHeight();  // deprecated
        }
        gestureDetector = new GestureDetector(context, new EngineGestureListener(this, service));
	}


	@Override
	public void b()
	{
		super.b();
		renderer.onSceneResume();
	}


	@Override
	public void c()
	{
		super.c();
		// Saving the planet here lets the renderer's next loadPreferences spot a planet chosen in
		// settings and run a transition instead of a plain update.
		renderer.rememberPlanet();
	}


	@Override
	public void onDestroy()
	{
		renderer = null;
		super.onDestroy();
	}


	@Override
	public void onTouchEvent(MotionEvent evt)
	{
		super.onTouchEvent(evt);
		switch (evt.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				gestureDetector.onTouchEvent(evt);
				break;
			case MotionEvent.ACTION_MOVE:
				if (evt.getPointerCount() == 1)
				{
                    // A touchState of 2 means the last move had two fingers; clearing lastX and
                    // lastY makes the next one-finger move start fresh instead of jumping.
                    if ( touchState == 2 ) {
                        lastX = -1;
                        lastY = -1;
                    }
					float x = evt.getX(0);
					float y = evt.getY(0);

					// With no previous point the origin becomes the current point, so this move
					// rotates by zero.
					if (lastX == -1)
						lastX = x;
					if (lastY == -1)
						lastY = y;

					// Drag distance is taken as a fraction of the screen times 360; for example
					// 540 px down on a 1080 px tall screen gives rotX = 180. rotY, which comes
					// from horizontal motion, is passed first as horizRot.
					float rotX = ((y - lastY) / screenHeight) * 360;
                    float rotY = ((x - lastX) / screenWidth) * 360;
                    renderer.rotateView(rotY, rotX);
					a();

					lastX = x;
					lastY = y;

                    touchState = 1;
                }
                else if ( evt.getPointerCount() != 2 )
                {
                    // With three or more fingers the drag origin is dropped and the state is
                    // reset.
                    lastX = -1;
                    lastY = -1;
                    touchState = 0;
                }
                else
                {
                    touchState = 2;
                }
                gestureDetector.onTouchEvent(evt);
                break;
            // ACTION_OUTSIDE only clears the drag origin and is not passed to the gesture
            // detector.
            case MotionEvent.ACTION_OUTSIDE:
                lastX = -1;
                lastY = -1;
                break;
			default:
				gestureDetector.onTouchEvent(evt);
		}
	}
}
