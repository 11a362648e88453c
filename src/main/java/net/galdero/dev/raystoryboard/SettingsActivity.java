/*
 * Builds the settings screen from R.xml.preferences with the framework's preference activity. It
 * then wires one preference, found by its key, so that a click resets the stored image entry
 * method to the unknown value and confirms this with a short toast.
 */
package net.galdero.dev.raystoryboard;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * The preferences MainActivity.updatePerSettings reads from the default shared preferences, and
 * one entry that forgets the remembered image entry method.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The key must be present in R.xml.preferences; if it is not, findPreference returns null
        // and this call throws.
        findPreference("forget_image_entry_method").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Application.setImageEntryMethod(Application.KEY_IMAGE_ENTRY_METHOD_UNKNOWN);
                        Toast.makeText(SettingsActivity.this, R.string.pref_forget_image_entry_done,
                                Toast.LENGTH_SHORT).show();
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
    }
}
