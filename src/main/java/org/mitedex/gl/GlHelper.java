/*
 * Wraps the GLES 2.0 setup the drawing code repeats: direct native-order NIO buffers for vertex
 * data, textures uploaded from drawable resources, and shader programs linked with fixed attribute
 * locations. loadTextures builds on loadTexture, and the two canned programs build on
 * createProgram, which compiles each shader through compileShader and throws on any compile or
 * link failure. Every method except the buffer builders issues GL calls, so it must run on the
 * thread that holds a current GL context, such as a renderer's callbacks.
 */
package org.mitedex.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Buffers, textures and shader programs for the drawers.
 */
public class GlHelper
{
	public static FloatBuffer createFloatBuffer(float[] data)
	{
		// Four bytes per float, so 12 floats take 48 bytes; GL can read a direct buffer in native
		// order as it stands.
		FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end; rewinding to 0 makes glVertexAttribPointer read from
		// the first value instead of past the data.
		buffer.put(data).position(0);
		return buffer;
	}

	public static ShortBuffer createShortBuffer(short[] data)
	{
		ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(data).position(0);
		return buffer;
	}

	public static ByteBuffer createByteBuffer(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
		buffer.put(data).position(0);
		return buffer;
	}

	/**
	 * Decodes the drawable unscaled and uploads it as a new texture; returns its one GL name.
	 */
	public static int[] loadTexture(Context context, int resourceId)
	{
		int[] name = new int[1];
		// GL writes the new name into name[0], and that same array is what the method returns.
		GLES20.glGenTextures(1, name, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name[0]);
		// These parameters apply to the texture bound just above. Filtering is linear with no
		// mipmaps because only level 0 is uploaded; a mipmap minifying filter would leave the
		// texture incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Edge clamping, together with the non-mipmap filters, lets GLES 2.0 sample textures whose
		// sides are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without this the decoder resizes the image for the screen density, and the texture would
		// not have the file's pixel size.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL holds its own copy of the pixels now, so the bitmap's memory can be freed at once.
		bitmap.recycle();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return name;
	}

	/**
	 * One texture per drawable, in the order given.
	 */
	public static int[] loadTextures(Context context, int... resourceIds)
	{
		int[] names = new int[resourceIds.length];
		// Each call yields a one-element array; names[i] belongs to resourceIds[i], and no ids
		// give an empty array.
		for (int i = 0; i < resourceIds.length; i++)
			names[i] = loadTexture(context, resourceIds[i])[0];
		return names;
	}

	/**
	 * Compiles both shaders, binds the attributes to locations 0, 1, ... in the order given and
	 * links. Throws with the GL log when a shader does not compile or the program does not link.
	 */
	public static int createProgram(String vertexShader, String fragmentShader, String[] attributes)
	{
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
		GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		// Locations take effect only if bound before linking: a_Position and a_TexCoordinate in
		// that order get 0 and 1.
		for (int i = 0; i < attributes.length; i++)
			GLES20.glBindAttribLocation(program, i, attributes[i]);
		GLES20.glLinkProgram(program);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0)
			throw new RuntimeException("Program link failed: " + GLES20.glGetProgramInfoLog(program));
		return program;
	}

	/**
	 * Returns the compiled shader's name, or throws with the compile log when the status is zero.
	 */
	private static int compileShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			throw new RuntimeException("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	/**
	 * a_Position and a_TexCoordinate, drawn with u_MVPMatrix and the texture u_Texture.
	 */
	public static int createTexturedProgram()
	{
		return createProgram(
				"uniform mat4 u_MVPMatrix;\n" +
						"attribute vec4 a_Position;\n" +
						"attribute vec2 a_TexCoordinate;\n" +
						"varying vec2 v_TexCoordinate;\n" +
						"void main() {\n" +
						"   v_TexCoordinate = a_TexCoordinate;\n" +
						"   gl_Position = u_MVPMatrix * a_Position;\n" +
						"}",
				"precision mediump float;\n" +
						"uniform sampler2D u_Texture;\n" +
						"varying vec2 v_TexCoordinate;\n" +
						"void main() {\n" +
						"    gl_FragColor = texture2D(u_Texture, v_TexCoordinate);\n" +
						"}",
				new String[]{"a_Position", "a_TexCoordinate"});
	}

	/**
	 * The texture u_Texture lit, as EarthRenderer's shader is, by the direction of u_LightPos alone;
	 * the unlit side keeps 15% of it and its alpha stays.
	 */
	public static int createLitTexturedProgram()
	{
		// Normals are turned by u_MVMatrix with w 0, so translation drops out, and they are
		// normalised again per fragment because interpolation shortens them; u_LightPos is
		// therefore a direction in the same eye space. A facing value of 0.9 gives min(1.05, 1) =
		// 1, full colour; -0.5 clamps to 0, which leaves 0.15. Position, normal and texture
		// coordinate get locations 0, 1 and 2.
		return createProgram(
				"uniform mat4 u_MVPMatrix;\n" +
						"uniform mat4 u_MVMatrix;\n" +
						"attribute vec4 a_Position;\n" +
						"attribute vec3 a_Normal;\n" +
						"attribute vec2 a_TexCoordinate;\n" +
						"varying vec3 v_Normal;\n" +
						"varying vec2 v_TexCoordinate;\n" +
						"void main() {\n" +
						"   v_Normal = vec3(u_MVMatrix * vec4(a_Normal, 0.0));\n" +
						"   v_TexCoordinate = a_TexCoordinate;\n" +
						"   gl_Position = u_MVPMatrix * a_Position;\n" +
						"}",
				"precision mediump float;\n" +
						"uniform sampler2D u_Texture;\n" +
						"uniform vec3 u_LightPos;\n" +
						"varying vec3 v_Normal;\n" +
						"varying vec2 v_TexCoordinate;\n" +
						"void main() {\n" +
						"    float lighting = max(0.0, dot(normalize(u_LightPos), normalize(v_Normal)));\n" +
						"    vec4 color = texture2D(u_Texture, v_TexCoordinate);\n" +
						"    gl_FragColor = vec4(color.rgb * min(lighting + 0.15, 1.0), color.a);\n" +
						"}",
				new String[]{"a_Position", "a_Normal", "a_TexCoordinate"});
	}

	/**
	 * Logs each pending GL error against the operation named.
	 */
	public static void checkGlError(String tag, String op)
	{
		// Each glGetError call returns and clears one recorded error, so looping until GL_NO_ERROR
		// logs all of them and leaves none to confuse a later check.
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
			Log.e(tag, op + ": glError " + error);
	}
}
