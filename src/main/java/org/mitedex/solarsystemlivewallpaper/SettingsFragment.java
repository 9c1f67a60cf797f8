/*
 * Settings screen that keeps each preference's summary text in step with its value and enables or
 * disables the moon and cloud options according to the chosen planet. onCreate loads the
 * preference XML, writes defaults, looks up the six preferences and sets their first titles,
 * summaries and enabled states. While the fragment is resumed it is registered as a
 * shared-preference listener. onSharedPreferenceChanged then refreshes the summary of the changed
 * key and reapplies the planet rules when the planet changes. The planet rules compare the list
 * entry's display label, not its stored value.
 */
package org.mitedex.solarsystemlivewallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    // UI elements
    protected ListPreference planetPref;
    protected ListPreference speedPref;
    protected CheckBoxPreference touchRotatePref;
    protected CheckBoxPreference showMoonPref;
    protected CheckBoxPreference showCloudsPref;
    protected CheckBoxPreference movingSunPref;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Setting the default values if not defined
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

        // The editor is committed only in the branches that force show_clouds to false, so the
        // stored value matches the unchecked box.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // Each key looked up here must exist in R.xml.preferences with the matching preference
        // type, since the results are cast and used directly.
        planetPref = (ListPreference) getPreferenceScreen().findPreference("planet");
        speedPref = (ListPreference) getPreferenceScreen().findPreference("rotation_speed");
        touchRotatePref = (CheckBoxPreference) getPreferenceScreen().findPreference("touch_rotate");
        showMoonPref = (CheckBoxPreference) getPreferenceScreen().findPreference("show_moon");
        showCloudsPref = (CheckBoxPreference) getPreferenceScreen().findPreference("show_clouds");
        movingSunPref = (CheckBoxPreference) getPreferenceScreen().findPreference("moving_sun");

        // getEntry gives the label shown for the stored value, so the branches below depend on the
        // labels in the resource; a planet whose entry reads "Earth" takes the first branch.
        String planetVal = planetPref.getEntry().toString();

        // Earth enables both moons and clouds, Jupiter and Saturn enable moons but force clouds
        // off, Mars keeps clouds but disables moons, and any other label disables both.
        if (planetVal.equals("Earth")) {
            showMoonPref.setTitle("Moon");
            showMoonPref.setEnabled(true);
            showMoonPref.setSummary(showMoonPref.isChecked() ? "Enabled" : "Disabled");
            showCloudsPref.setEnabled(true);
            showCloudsPref.setSummary(showCloudsPref.isChecked() ? "Enabled" : "Disabled");
        } else if (planetVal.equals("Jupiter") || planetVal.equals("Saturn")) {
            showMoonPref.setTitle("Moons");
            showMoonPref.setEnabled(true);
            showMoonPref.setSummary(showMoonPref.isChecked() ? "Enabled" : "Disabled");
            showCloudsPref.setEnabled(false);
            showCloudsPref.setChecked(false);
            showCloudsPref.setSummary("Disabled");
            // Clearing show_clouds in storage as well as on the checkbox keeps the renderer, which
            // reads the stored flag, in agreement with the screen.
            editor.putBoolean("show_clouds", false);
            editor.commit();
        } else {
            showMoonPref.setTitle("Moons");
            showMoonPref.setEnabled(false);
            showMoonPref.setSummary("Disabled");
            if (planetVal.equals("Mars")) {
                showCloudsPref.setEnabled(true);
                showCloudsPref.setSummary(showCloudsPref.isChecked() ? "Enabled" : "Disabled");
            } else {
                showCloudsPref.setEnabled(false);
                showCloudsPref.setChecked(false);
                showCloudsPref.setSummary("Disabled");
                editor.putBoolean("show_clouds", false);
                editor.commit();
            }
        }

        // The remaining summaries are set once here; later edits update them through
        // onSharedPreferenceChanged.
        planetPref.setSummary(planetVal);
        speedPref.setSummary(speedPref.getEntry());
        touchRotatePref.setSummary(touchRotatePref.isChecked() ? "Enabled" : "Disabled");
        movingSunPref.setSummary(movingSunPref.isChecked() ? "Enabled" : "Disabled");


    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so summaries are refreshed only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the changed key and updates only the preference it names; keys not listed
        // here are ignored.
        if (key.equals("planet")) {
            // Applies the same enable rules as onCreate, but sets no cloud summary and writes
            // nothing through an editor.
            String planetVal = planetPref.getEntry().toString();
            planetPref.setSummary(planetVal);
            if (planetVal.equals("Earth")) {
                showMoonPref.setTitle("Moon");
                showMoonPref.setEnabled(true);
                showMoonPref.setSummary(showMoonPref.isChecked() ? "Enabled" : "Disabled");
                showCloudsPref.setEnabled(true);
            } else if (planetVal.equals("Jupiter") || planetVal.equals("Saturn")) {
                showMoonPref.setTitle("Moons");
                showMoonPref.setEnabled(true);
                showMoonPref.setSummary(showMoonPref.isChecked() ? "Enabled" : "Disabled");
                showCloudsPref.setEnabled(false);
                showCloudsPref.setChecked(false);
            } else {
                showMoonPref.setTitle("Moons");
                showMoonPref.setEnabled(false);
                showMoonPref.setSummary("Disabled");

                // Mars is the only planet without moons that keeps the clouds option enabled.
                if (planetVal.equals("Mars"))
                    showCloudsPref.setEnabled(true);
                else {
                    showCloudsPref.setEnabled(false);
                    showCloudsPref.setChecked(false);
                }
            }
        } else if (key.equals("rotation_speed")) {
            speedPref.setSummary(speedPref.getEntry());
        } else if (key.equals("touch_rotate")) {
            touchRotatePref.setSummary(touchRotatePref.isChecked() ? "Enabled" : "Disabled");
        } else if (key.equals("show_moon")) {
            showMoonPref.setSummary(showMoonPref.isChecked() ? "Enabled" : "Disabled");
        } else if (key.equals("show_clouds")) {
            showCloudsPref.setSummary(showCloudsPref.isChecked() ? "Enabled" : "Disabled");
        } else if (key.equals("moving_sun")) {
            movingSunPref.setSummary(movingSunPref.isChecked() ? "Enabled" : "Disabled");
        }
    }
}
