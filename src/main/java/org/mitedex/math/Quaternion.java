package org.mitedex.math;

/**
 * A rotation as a unit quaternion.
 */
public class Quaternion
{
	final float w, x, y, z;

	/**
	 * The rotation by angle radians about the axis (x, y, z), which is taken as a unit vector.
	 */
	public Quaternion(float x, float y, float z, float angle)
	{
		float sin = (float) Math.sin(angle / 2);
		this.w = (float) Math.cos(angle / 2);
		this.x = x * sin;
		this.y = y * sin;
		this.z = z * sin;
	}

	private Quaternion(float w, float x, float y, float z, boolean components)
	{
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * this * other: the rotation that applies other first, then this.
	 */
	public Quaternion multiply(Quaternion other)
	{
		return new Quaternion(
				w * other.w - x * other.x - y * other.y - z * other.z,
				w * other.x + x * other.w + y * other.z - z * other.y,
				w * other.y - x * other.z + y * other.w + z * other.x,
				w * other.z + x * other.y - y * other.x + z * other.w,
				true);
	}

	/**
	 * The rotation as a column-major 4x4 matrix, as android.opengl.Matrix takes it.
	 */
	public float[] toMatrix()
	{
		return new float[]{
				1 - 2 * (y * y + z * z), 2 * (x * y + w * z), 2 * (x * z - w * y), 0,
				2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x), 0,
				2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y), 0,
				0, 0, 0, 1};
	}
}
