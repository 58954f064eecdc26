package com.dorlatra.fastsearchinpdf.activity;

import android.app.Activity;
import android.app.Fragment;

import com.dorlatra.fastsearchinpdf.R;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends Activity {

    /**
     * Whether books open in ReaderWithControllerActivity rather than an external viewer. Read from
     * the "main_book_reader" preference by MainActivity and changed at once by SettingsActivity.
     */
    public static boolean isOpenBookBuildInReader = true;

    /**
     * Shows the page in R.id.main in place of the one there.
     */
    public void changePage(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
    }
}
