/*
 * Checks the search screens against a real index. setUp makes two books, Lucene with two pages and
 * Gardening with one, launches the app and scans them, keeping the restarted main activity as
 * mMain. The search helper types a query, clicks search and passes the started intent to results,
 * which waits for the results activity's executor before idling the main looper. hits then reads
 * the adapter into a sorted list of "Name[pages]" strings. The tests cover the form's spinners and
 * remembered choices, each search type, the book filter, empty results, opening the reader, voice
 * input and page sorting.
 */
package com.dorlatra.fastsearchinpdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlatra.fastsearchinpdf.activity.SearchActivity;
import com.dorlatra.fastsearchinpdf.adapter.ExpListAdapter;
import com.dorlatra.fastsearchinpdf.model.SearchGroupModel;
import com.dorlatra.fastsearchinpdf.model.SearchItemModel;
import com.dorlatra.fastsearchinpdf.model.SearchParameters;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File mLucene;
    private Activity mMain;

    @Before
    public void setUp() throws Exception {
        mLucene = Pdfs.make(folder.newFile("Lucene.pdf"), "Lucene is a search library.\nIt indexes text.",
                "Searching needs an index.\nThe index is fast.");
        Pdfs.make(folder.newFile("Gardening.pdf"), "Roses need sun.\nRoses grow fast.");
        AppHost.setupMedia(folder.getRoot());
        AppHost.launch();
        mMain = AppHost.scanAll();
    }

    /**
     * Idling after each selection lets the posted selection callback run before the test reads the
     * form.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        AppHost.idle();
    }

    /** Runs the query from the search form and waits for the results screen. */
    private Activity search(String query) throws Exception {
        ((AutoCompleteTextView) mMain.findViewById(R.id.autocomplete)).setText(query);
        mMain.findViewById(R.id.search).performClick();
        return results(shadowOf(mMain).getNextStartedActivity());
    }

    private static Activity results(Intent intent) throws Exception {
        Activity results = AppHost.start(intent);
        ((ExecutorService) ReflectionHelpers.getField(results, "mExecutor")).submit(() -> { }).get();
        AppHost.idle();
        return results;
    }

    /** Each book's name with the pages of its hits. */
    private static String hits(Activity results) {
        // Each group is one book and each item is one hit with its page, so two hits on page 2
        // read as [2, 2].
        ExpListAdapter adapter = (ExpListAdapter) ((ExpandableListView) results.findViewById(R.id.list)).getExpandableListAdapter();
        List<String> books = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            List<String> pages = new ArrayList<String>();
            for (SearchItemModel item : adapter.getGroup(i).getItems()) {
                pages.add(item.getPage());
            }
            books.add(adapter.getGroup(i).getName() + pages);
        }
        // The group strings are sorted, so the result does not depend on the order in which the
        // adapter ranks books.
        java.util.Collections.sort(books);
        return books.toString();
    }

    @Test
    public void formOffersScannedBooksAndRemembersTypeAndMaxResults() throws Exception {
        Spinner books = (Spinner) mMain.findViewById(R.id.spinnerFilteBook);
        // Two scanned books plus one other entry make 3, with Gardening ahead of Lucene at
        // position 1.
        assertEquals(3, books.getCount());
        assertEquals("Gardening", books.getItemAtPosition(1));
        assertEquals(5, ((Spinner) mMain.findViewById(R.id.spinnerType)).getCount());
        assertEquals("100", ((Spinner) mMain.findViewById(R.id.spinnerMaxResult)).getSelectedItem());

        TextView help = (TextView) mMain.findViewById(R.id.expretionText);
        // Type 3 shows the expression help, which mentions "*", and type 1 hides it again. Max
        // results is then set to position 0.
        select(mMain, R.id.spinnerType, 3);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertTrue(help.getText().toString().contains("*"));
        select(mMain, R.id.spinnerType, 1);
        assertEquals(View.GONE, help.getVisibility());
        select(mMain, R.id.spinnerMaxResult, 0);

        // Searching with an empty query shows the empty_query toast and starts no results screen.
        mMain.findViewById(R.id.search).performClick();
        assertEquals(mMain.getString(R.string.empty_query), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mMain).getNextStartedActivity());

        // The relaunched form reads back type 1, and the IME search action passes type 1 and max
        // results 10 in EXTRA_PARAM, so both choices made above persist.
        mMain = AppHost.launch();
        assertEquals(1, ((Spinner) mMain.findViewById(R.id.spinnerType)).getSelectedItemPosition());
        AutoCompleteTextView query = (AutoCompleteTextView) mMain.findViewById(R.id.autocomplete);
        query.setText("index");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchParameters param = (SearchParameters) shadowOf(mMain).getNextStartedActivity().getSerializableExtra("EXTRA_PARAM");
        assertEquals(1, param.type);
        assertEquals(10, param.maxResult);
    }

    @Test
    public void eachSearchTypeFindsItsHitsAndEveryThirdScreenAsksForAnInterstitial() throws Exception {
        // The counter is reset to 0 first. Of the five results screens that follow, only the third
        // has mBigBanner set.
        ReflectionHelpers.setStaticField(SearchActivity.class, "COUNT_BIG_BANNER", 0);
        // Indexed by search type. "index" hits twice on Lucene page 2, "ros*" matches both Roses
        // lines, and the misspelt "rozes" still finds both of them.
        String[][] cases = {
                {"index", "[Lucene[2, 2]]"},
                {"search library", "[Lucene[1]]"},
                {"roses AND sun", "[Gardening[1]]"},
                {"ros*", "[Gardening[1, 1]]"},
                {"rozes", "[Gardening[1, 1]]"}};
        for (int type = 0; type < cases.length; type++) {
            select(mMain, R.id.spinnerType, type);
            Activity results = search(cases[type][0]);
            assertEquals(cases[type][0], cases[type][1], hits(results));
            // Each results screen opens with its first group expanded.
            assertTrue(((ExpandableListView) results.findViewById(R.id.list)).isGroupExpanded(0));
            assertEquals(type == 2, ReflectionHelpers.getField(results, "mBigBanner") != null);
        }

        // Of the five queries searched above, only "index" starts with "ind", and it comes back as
        // the single suggestion.
        SimpleCursorAdapter suggestions = (SimpleCursorAdapter) ((AutoCompleteTextView) mMain.findViewById(R.id.autocomplete)).getAdapter();
        Cursor cursor = suggestions.runQueryOnBackgroundThread("ind");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("index", suggestions.convertToString(cursor));
    }

    @Test
    public void bookFilterLimitsHitsToOneBookAndCollapseAllClosesThem() throws Exception {
        Activity results = search("fast");
        // "fast" appears on Gardening page 1 and Lucene page 2.
        assertEquals("[Gardening[1], Lucene[2]]", hits(results));
        ExpandableListView list = (ExpandableListView) results.findViewById(R.id.list);
        list.expandGroup(1);
        // Collapse-all also closes a group that was expanded by hand.
        shadowOf(results).clickMenuItem(R.id.menuCollapseAll);
        assertFalse(list.isGroupExpanded(1));

        // Filter position 1 is Gardening, so only its hit remains.
        select(mMain, R.id.spinnerFilteBook, 1);
        assertEquals("[Gardening[1]]", hits(search("fast")));
    }

    @Test
    public void nothingFoundClosesTheResults() throws Exception {
        // With no hits, the results screen finishes itself and shows the nothing_found toast.
        Activity results = search("zebra");
        assertTrue(results.isFinishing());
        assertEquals(mMain.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedHitOpensTheReaderAtItsPageWithTheQuery() throws Exception {
        Activity results = search("library");
        ((ExpandableListView) results.findViewById(R.id.list)).performItemClick(null, 1, 0);
        Intent intent = shadowOf(results).getNextStartedActivity();
        assertEquals(ReaderWithControllerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mLucene.getAbsolutePath(), intent.getStringExtra("fileName"));
        assertEquals("1", intent.getStringExtra("page"));
        assertEquals("library", intent.getStringExtra("query"));

        // The reader title is the book name, " - " and the page, and an empty page shows as 1. A
        // directory passed as fileName makes the reader finish with the cannot-open toast.
        assertEquals("Lucene - 2", AppHost.start(intent.putExtra("page", "2")).getTitle().toString());
        assertEquals("Lucene - 1", AppHost.start(intent.putExtra("page", "")).getTitle().toString());
        Activity reader = AppHost.start(intent.putExtra("fileName", folder.getRoot().getPath()));
        assertTrue(reader.isFinishing());
        assertEquals(mMain.getString(R.string.msg_cannot_open_book), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedVoiceAlternativeFillsTheQueryAndSearches() throws Exception {
        mMain.findViewById(R.id.voiceButton).performClick();
        Intent request = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        assertEquals(mMain.getString(R.string.voice_search), request.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // Two recognised alternatives come back and a dialog offers them; tapping position 1,
        // "roses", fills the query box, starts the search and closes the dialog.
        shadowOf(mMain).receiveResult(request, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("zebra", "roses"))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) ((ShadowAlertDialog) shadowOf(dialog)).getView()).performItemClick(null, 1, 1);

        assertEquals("roses", ((TextView) mMain.findViewById(R.id.autocomplete)).getText().toString());
        assertEquals("[Gardening[1, 1]]", hits(results(shadowOf(mMain).getNextStartedActivity())));
        assertFalse(dialog.isShowing());

        // A result with no EXTRA_RESULTS list ends in the nothing_found toast.
        shadowOf(mMain).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(mMain.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupSortOrdersPagesAsNumbers() {
        SearchGroupModel group = new SearchGroupModel();
        // Pages are strings, so sort must compare them as numbers; compared as text, "10" and
        // "100" would come before "2" and "9".
        for (String page : new String[]{"10", "9", "100", "2"}) {
            SearchItemModel item = new SearchItemModel();
            item.setPage(page);
            group.addItem(item);
        }
        group.sort();
        List<String> pages = new ArrayList<String>();
        for (SearchItemModel item : group.getItems()) {
            pages.add(item.getPage());
        }
        assertEquals("[2, 9, 10, 100]", pages.toString());
    }
}
