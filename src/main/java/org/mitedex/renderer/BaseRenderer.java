package org.mitedex.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer with a camera. The camera fills projectionMatrix with the projection and viewMatrix
 * with the view; the drawers hold both arrays.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer
{
	protected Context context;
	protected Camera camera = new Camera();
	protected float[] projectionMatrix = new float[16];
	protected float[] viewMatrix = new float[16];

	public BaseRenderer(Context context)
	{
		this.context = context;
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig)
	{
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
	}

	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
		camera.setAspect((float) width / height);
	}
}
