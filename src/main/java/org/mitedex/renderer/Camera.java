package org.mitedex.renderer;

import android.opengl.Matrix;

/**
 * Fills the arrays it is handed: a perspective projection into the one given to
 * setProjectionMatrix, and the view (eye on +z at the distance, looking at the origin, turned by
 * the accumulated rotation) into the one given to setViewMatrix. Each setter refreshes both.
 */
public class Camera
{
	private float[] projection;
	private float[] view;
	private final float[] rotation = new float[16];
	private float fieldOfView = 45;
	private float distance = 3;
	private float aspect = 1;

	public Camera()
	{
		Matrix.setIdentityM(rotation, 0);
	}

	public void setProjectionMatrix(float[] projection)
	{
		this.projection = projection;
		update();
	}

	public void setViewMatrix(float[] view)
	{
		this.view = view;
		update();
	}

	/** Vertical field of view in degrees. */
	public void setFieldOfView(float fieldOfView)
	{
		this.fieldOfView = fieldOfView;
		update();
	}

	public void setDistance(float distance)
	{
		this.distance = distance;
		update();
	}

	/** Width over height of the surface. */
	public void setAspect(float aspect)
	{
		this.aspect = aspect;
		update();
	}

	/**
	 * Multiplies the view from the left by this delta, so successive deltas add up.
	 */
	public void setRotationMatrix(float[] delta)
	{
		Matrix.multiplyMM(rotation, 0, delta, 0, rotation.clone(), 0);
		update();
	}

	private void update()
	{
		if (projection != null)
			Matrix.perspectiveM(projection, 0, fieldOfView, aspect, 0.1f, 100f);
		if (view != null)
		{
			float[] lookAt = new float[16];
			Matrix.setLookAtM(lookAt, 0, 0, 0, distance, 0, 0, 0, 0, 1, 0);
			Matrix.multiplyMM(view, 0, rotation, 0, lookAt, 0);
		}
	}
}
