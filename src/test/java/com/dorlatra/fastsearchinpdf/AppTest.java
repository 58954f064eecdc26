/*
 * Robolectric tests that drive the whole app through AppHost over an empty temporary media folder.
 * They cover the launch screen, the options menu and back key handling, and the settings screen.
 * menu rebuilds the options menu the way the framework does, so icon checks see the state for the
 * current page.
 */
package com.dorlatra.fastsearchinpdf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.dorlatra.fastsearchinpdf.activity.BaseActivity;
import com.dorlatra.fastsearchinpdf.fragment.BookMedia;
import com.dorlatra.fastsearchinpdf.fragment.SearchFragment;
import com.dorlatra.fastsearchinpdf.service.SetupService;
import com.dorlatra.fastsearchinpdf.settings.SettingsActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The options menu as the activity makes and prepares it. */
    private static Menu menu(Activity activity) {
        // A fresh menu each time, so icons from an earlier page do not carry over.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static int icon(Menu menu, int index) {
        // The resource id the item's drawable was created from, compared against R.drawable
        // values.
        return shadowOf(menu.getItem(index).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheSearchPageAndAdBannerAndStartsCoversWithTheLicenceRefused() throws Exception {
        AppHost.setupMedia(folder.getRoot());
        Activity activity = AppHost.launch();

        Fragment page = activity.getFragmentManager().findFragmentById(R.id.main);
        assertTrue(page instanceof SearchFragment);
        // A positive height shows the page was laid out, not only attached.
        assertTrue(page.getView().getHeight() > 0);
        View banner = activity.findViewById(R.id.adView);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The first service queued by the launch must be SetupService.
        assertEquals(SetupService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The licence check must be refused, shown by the first log entry under the LicenseEx tag.
        assertEquals("Invalid License", ShadowLog.getLogsForTag("LicenseEx").get(0).msg);
    }

    @Test
    public void menuIconsFollowThePageAndBackTwiceWithinThreeSecondsExits() throws Exception {
        AppHost.setupMedia(folder.getRoot());
        Activity activity = AppHost.launch();
        Menu menu = menu(activity);
        // Index 0 is the page action (scan here, filter on the books page), and a blue icon marks
        // the current page: index 2 for search, index 1 for books.
        assertEquals(R.drawable.ic_scan, icon(menu, 0));
        assertEquals(R.drawable.ic_search_blue, icon(menu, 2));

        shadowOf(activity).clickMenuItem(R.id.menuBooks);
        AppHost.idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main) instanceof BookMedia);
        menu = menu(activity);
        assertEquals(R.drawable.ic_filter, icon(menu, 0));
        assertEquals(R.drawable.ic_books_blue, icon(menu, 1));
        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        AppHost.idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main) instanceof SearchFragment);

        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back exits only on a second press within the window. A press at 0 s shows the toast. A
        // press after idling 3 s counts as a first press again and leaves the activity running. An
        // immediate third press finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSurviveRecreationSwitchTheReaderAtOnceAndShareTheStoreLink() throws Exception {
        // recreate builds the activity a second time, so the checks run on a settings screen
        // restored from saved state.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        Fragment fragment = settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

        // Row 0 is the reader switch: one click must clear both the static flag and the stored
        // main_book_reader value, with no restart.
        list.performItemClick(null, 0, 0);
        assertFalse(BaseActivity.isOpenBookBuildInReader);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("main_book_reader", true));

        // Row 1 shares the app's store link through a chooser that wraps the share intent.
        list.performItemClick(null, 1, 1);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://market.android.com/details?id=com.dorlatra.fastsearchinpdf", share.getStringExtra(Intent.EXTRA_TEXT));

        // The home button in the action bar finishes settings.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
