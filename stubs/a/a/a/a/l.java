/*
 * Stand-in for the GL wallpaper library's engine, under the obfuscated name its callers use. No
 * registry serves that library, so this is a small replacement of our own: a WallpaperService.Engine
 * that hands the GL work to Android's GLSurfaceView, drawing into the engine's own surface.
 */
package a.a.a.a;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class l extends WallpaperService.Engine
{
	private final EngineSurfaceView view;

	public l(k service)
	{
		service.super();
		view = new EngineSurfaceView(service);
	}

	/**
	 * Draws into the wallpaper's surface rather than a window of its own: GLSurfaceView adds itself
	 * as a callback of getHolder(), so the surface's creation, changes and destruction reach it.
	 */
	private class EngineSurfaceView extends GLSurfaceView
	{
		EngineSurfaceView(k service)
		{
			super(service);
		}

		@Override
		public SurfaceHolder getHolder()
		{
			return getSurfaceHolder();
		}

		/** Ends the GL thread. */
		void end()
		{
			onDetachedFromWindow();
		}
	}

	/** Sets the EGL client version. */
	public void a(int version)
	{
		view.setEGLContextClientVersion(version);
	}

	/** Sets the renderer and starts the GL thread. */
	public void a(GLSurfaceView.Renderer renderer)
	{
		view.setRenderer(renderer);
	}

	/** Sets the render mode. */
	public void b(int renderMode)
	{
		view.setRenderMode(renderMode);
	}

	/** Requests a render. */
	public void a()
	{
		view.requestRender();
	}

	/** Resumes the GL thread. */
	public void b()
	{
		view.onResume();
	}

	/** Pauses the GL thread. */
	public void c()
	{
		view.onPause();
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		super.onVisibilityChanged(visible);
		if (visible)
			b();
		else
			c();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		view.end();
	}
}
