package org.mitedex.solarsystemlivewallpaper;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the wallpaper's settings; the wallpaper picker opens it.
 */
public class SettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
