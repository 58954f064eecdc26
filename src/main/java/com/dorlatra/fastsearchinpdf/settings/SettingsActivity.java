/*
 * Shows the app's settings screen. The activity installs a fragment that inflates R.xml.settings
 * and wires two of its entries. Toggling the reader checkbox writes the static
 * BaseActivity.isOpenBookBuildInReader flag. MyUtils.openBook reads that flag to choose between
 * the built-in reader and an external PDF viewer. The share entry opens a chooser with a store
 * link built from this package's name, and the action bar's up arrow closes the activity.
 */
package com.dorlatra.fastsearchinpdf.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.activity.BaseActivity;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Static, so that the system can create it again when the screen is recreated.
     */
    public static class SettingsFragment extends PreferenceFragment {

        protected static final String TAG = "MySettings";

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // Assumes the settings XML has a checkbox with this key. findPreference returns null
            // for an unknown key, and the next line would then throw.
            CheckBoxPreference settings_books = (CheckBoxPreference) findPreference("main_book_reader");
            settings_books.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the framework save the new checked state. The static
                    // flag is changed only here, in memory, on each toggle.
                    boolean result = (Boolean) newValue;
                    BaseActivity.isOpenBookBuildInReader = result;
                    return true;
                }
            });

            Preference share_app = findPreference("share_app");
            share_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_share_app_summary));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id="
                            + getActivity().getApplicationContext().getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.settings_share_app)));
                    // Returning false reports the click as unhandled, after the chooser has
                    // already been started.
                    return false;
                }
            });
        }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        super.onCreate(savedInstanceState);
        // Uses replace rather than add, so a fragment restored after recreation is swapped for
        // this new one instead of being stacked under it.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow only finishes this activity, returning to whatever screen opened
                // it.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
