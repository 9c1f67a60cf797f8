package org.mitedex.solarsystemlivewallpaper.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Records which drawable each GL texture name was uploaded from, so tests can tell textures apart.
 */
public class TextureShadows
{
	static final Map<Integer, String> uploads = new HashMap<>();
	static int bound;

	/** The drawable's name, such as "earth", uploaded under this texture name. */
	static String drawable(int texture)
	{
		return uploads.get(texture);
	}

	@Implements(GLES20.class)
	public static class BindingGLES20 extends ShadowGLES20
	{
		@Implementation
		protected static void glBindTexture(int target, int texture)
		{
			bound = texture;
		}
	}

	@Implements(GLUtils.class)
	public static class UploadGLUtils
	{
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
		{
			String description = Shadows.shadowOf(bitmap).getDescription();
			uploads.put(bound, description.substring(description.lastIndexOf('/') + 1));
		}
	}
}
