package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import org.mitedex.gl.GlHelper;

/**
 * A textured cube about the camera, one texture a face, drawn behind everything: the view's
 * translation is dropped and depth is not written.
 */
public class Skybox
{
	/** Faces in the order front (-z), right (+x), back (+z), left (-x), top (+y), bottom (-y). */
	private static final float[] CORNERS = {
			-1, 1, -1, -1, -1, -1, 1, -1, -1, 1, 1, -1,
			1, 1, -1, 1, -1, -1, 1, -1, 1, 1, 1, 1,
			1, 1, 1, 1, -1, 1, -1, -1, 1, -1, 1, 1,
			-1, 1, 1, -1, -1, 1, -1, -1, -1, -1, 1, -1,
			-1, 1, 1, -1, 1, -1, 1, 1, -1, 1, 1, 1,
			-1, -1, -1, -1, -1, 1, 1, -1, 1, 1, -1, -1};

	private final int[] textures;
	private final int program, positionHandle, texCoordHandle, mvpHandle, textureHandle;
	private final FloatBuffer vertices, texCoords;
	private final float[] rotationOnly = new float[16];
	private final float[] mvpMatrix = new float[16];
	private float[] projectionMatrix;
	private float[] viewMatrix;

	/**
	 * @param textures the six faces' textures, in the order of CORNERS
	 */
	public Skybox(int[] textures)
	{
		this.textures = textures;
		program = GlHelper.createTexturedProgram();
		positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		mvpHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		vertices = GlHelper.createFloatBuffer(CORNERS);
		float[] faceUv = {0, 0, 0, 1, 1, 1, 1, 0};
		float[] uv = new float[6 * 8];
		for (int face = 0; face < 6; face++)
			System.arraycopy(faceUv, 0, uv, face * 8, 8);
		texCoords = GlHelper.createFloatBuffer(uv);
	}

	/** The projection, as the camera fills it. */
	public void setProjectionMatrix(float[] matrix)
	{
		projectionMatrix = matrix;
	}

	/** The view, as the camera fills it. */
	public void setViewMatrix(float[] matrix)
	{
		viewMatrix = matrix;
	}

	public void draw()
	{
		GLES20.glUseProgram(program);
		GLES20.glDepthMask(false);

		System.arraycopy(viewMatrix, 0, rotationOnly, 0, 16);
		rotationOnly[12] = rotationOnly[13] = rotationOnly[14] = 0;
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, rotationOnly, 0);
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertices);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoords);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(textureHandle, 0);
		for (int face = 0; face < 6; face++)
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[face]);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, face * 4, 4);
		}

		GLES20.glDepthMask(true);
		GLES20.glUseProgram(0);
	}
}
