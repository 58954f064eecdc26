/*
 * Search screen: the user types or speaks a query, picks a search type, a result limit and an
 * optional book, and the query and those choices are passed to SearchActivity. Autocomplete
 * suggestions come from a content provider query on the "name" column. The screen also starts the
 * scan of chosen books by sending them to MyService, and a broadcast receiver shows that service's
 * progress in an overlay. mBooksList is filled from the provider's scanned-books query when the
 * view is built; performSearch reads it and refuses to search while it is empty. The receiver is
 * registered in onCreateView and unregistered in onDestroy.
 */
package com.dorlatra.fastsearchinpdf.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.CursorToStringConverter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.activity.SearchActivity;
import com.dorlatra.fastsearchinpdf.adapter.MultichoiseBookAdapter;
import com.dorlatra.fastsearchinpdf.db.MyProvider;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.model.BookModel;
import com.dorlatra.fastsearchinpdf.model.Constant;
import com.dorlatra.fastsearchinpdf.model.SearchParameters;
import com.dorlatra.fastsearchinpdf.service.MyService;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class SearchFragment extends BaseFragment implements OnClickListener {

    private Spinner mTypeSpinner;
    private ArrayAdapter<String> mAdapterMaxResult;
    private ArrayAdapter<String> mAdapterFilterBooks;


    private Spinner mMaxResultSpinner;
    private ArrayAdapter<String> mAdapterType;

    /**
     * Position chosen in the type spinner; it goes into SearchParameters.type unchanged.
     */
    private int mType;

    private Button mSearchButton;
    private TextView mExpretionText;
    private TextView mStopScan;
    private RelativeLayout mProgressContainer;
    private TextView mProgressText;
    private ProgressBar mProgressBar;
    private TextView mProgressPercentText;
    private String mScaningInProgressStr;
    private String mItemsStr;
    /**
     * Holds the most recent voice-results dialog so its list click handler can dismiss it.
     */
    private AlertDialog mVoiceDialog = null;
    /**
     * Titles of scanned books whose file still exists on disk, rebuilt by initSpinnerFilterBooks;
     * while it is empty, a search opens the add-books dialog instead.
     */
    private ArrayList<String> mBooksList = new ArrayList<String>();
    /**
     * Result limit mapped from the max-result spinner position; it stays 0 until a selection maps
     * to a value.
     */
    private int mMaxResult;
    private Spinner mSpinnerFilterBooks;
    /**
     * Title of the book to restrict the search to, or null for all books.
     */
    private String mFilterBook;
    private AutoCompleteTextView mAutocomplete;
    private ImageButton mVoiceButton;
    /**
     * Matches only broadcasts sent with MyService.BROADCAST_MAIN; the receiver then tells events
     * apart by the EXTRA_ACTION string.
     */
    private IntentFilter mBroadcastFilterUpdate = new IntentFilter(MyService.BROADCAST_MAIN);
    /**
     * Handles the three scan events: done, abort and per-item progress. Any other action is
     * ignored, and nothing happens until onCreateView has set mProgressContainer.
     */
    private BroadcastReceiver mOnResponceRequestUpdate = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(Constant.EXTRA_ACTION);
            if (mProgressContainer != null) {
                if (MyService.ACTION_SCAN_DONE.equals(action)) {
                    mProgressContainer.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.scanning_complete, Toast.LENGTH_SHORT).show();
                    // The application is restarted only when this fragment is the one currently
                    // shown in R.id.main, so the book lists are rebuilt with the new scan data.
                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.main);
                    if (currentFragment instanceof SearchFragment) {
                        MyUtils.restartApplication(getActivity());
                    }
                } else if (MyService.ACTION_SCAN_ABORT.equals(action)) {
                    mProgressContainer.setVisibility(View.GONE);
                    // An abort may carry an error text in EXTRA_PARAM; it is shown under the
                    // generic error only when it is non-empty.
                    String e = intent.getStringExtra(Constant.EXTRA_PARAM);
                    if (TextUtils.isEmpty(e)) {
                        Toast.makeText(context, R.string.scanning_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.scanning_error) + "\n" + e, Toast.LENGTH_SHORT).show();
                    }
                } else if (MyService.ACTION_SCAN_ITEM_IN_PROGRESS.equals(action)) {
                    String name = intent.getStringExtra(Constant.EXTRA_NAME);
                    // Missing extras fall back to 1 percent and a size of 0.
                    int percent = intent.getIntExtra(Constant.EXTRA_PERCENT, 1);
                    int size = intent.getIntExtra(Constant.EXTRA_SIZE, 0);
                    // Both cached strings carry their own spaces, so size 12 and name "a.pdf" give
                    // "12 <items>", a new line, then "<scanning in progress> a.pdf".
                    String progressMessage = size + mItemsStr + "\n" + mScaningInProgressStr + name;
                    mProgressText.setText(progressMessage);
                    mProgressPercentText.setText(percent + "%");
                    mProgressBar.setProgress(percent);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreateView.
        getActivity().unregisterReceiver(mOnResponceRequestUpdate);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        // The progress strings are read once here with padding spaces, so the receiver only
        // concatenates them.
        mScaningInProgressStr = getString(R.string.scanning_in_progress) + " ";
        mItemsStr = " " + getString(R.string.items);
        mProgressContainer = (RelativeLayout) rootView.findViewById(R.id.progressContainer);
        // A scan that is still running when the view is rebuilt shows the overlay again at once;
        // later broadcasts then fill in the text and bar.
        if (MyService.isScanning()) {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
        mProgressText = (TextView) rootView.findViewById(R.id.progressText);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        mProgressPercentText = (TextView) rootView.findViewById(R.id.progressPercentText);
        // The listener makes the overlay clickable, so touches on it are consumed by the empty
        // onClick and do not reach the controls behind it.
        mProgressContainer.setOnClickListener(this);
        getActivity().registerReceiver(mOnResponceRequestUpdate, mBroadcastFilterUpdate);
        // The receiver is registered before init, so progress broadcasts are handled while the
        // rest of the screen is being set up.
        init(rootView);
        return rootView;
    }

    /**
     * Order matters: initSearch finds mSpinnerFilterBooks and sets the search button listener, and
     * initVoiceSearch sets the voice listener. initSpinnerFilterBooks runs last and may replace
     * both listeners when no books are scanned.
     */
    private void init(View rootView) {
        initSearch(rootView);
        initVoiceSearch(rootView);
        initSpinnerType(rootView);
        initSpinnerMaxResult(rootView);
        initSpinnerFilterBooks();
        MyUtils.hideQwuerty(getActivity(), mAutocomplete);
    }

    /**
     * The button launches the platform speech recognizer in free-form mode; the recognized phrases
     * come back through onActivityResult.
     */
    private void initVoiceSearch(View rootView) {
        mVoiceButton = (ImageButton) rootView.findViewById(R.id.voiceButton);
        mVoiceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_search));
                // This request code is matched in onActivityResult.
                startActivityForResult(intent, Constant.REQUEST_VOICE_SEARCH);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the voice request is handled; cancelled recognition and
        // other requests fall through silently.
        if (requestCode == Constant.REQUEST_VOICE_SEARCH && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Each recognized phrase becomes a row in a dialog. Tapping one puts it in the query
            // field and runs performSearch, so the search uses the current spinner values. No
            // phrases gives a "nothing found" toast.
            if (matches != null && matches.size() > 0) {
                final Activity ctx = getActivity();
                AlertDialog.Builder builder = new Builder(ctx);
                ListView listView = new ListView(ctx);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, matches);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String query = (String) parent.getItemAtPosition(position);
                        mAutocomplete.setText(query);
                        performSearch();
                        // The field holds the most recent dialog so this click handler can close
                        // it.
                        mVoiceDialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mVoiceDialog = builder.create();
                // The list is set on the dialog after create and before show, so it replaces the
                // dialog's content area.
                mVoiceDialog.setView(listView);
                mVoiceDialog.show();
                Log.i("REQUEST_VOICE_SEARCH", matches.toString());
            } else {
                Toast.makeText(getActivity(), R.string.nothing_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Init search
     */
    private void initSearch(View rootView) {
        mSearchButton = (Button) rootView.findViewById(R.id.search);
        mExpretionText = (TextView) rootView.findViewById(R.id.expretionText);
        mStopScan = (TextView) rootView.findViewById(R.id.stopScan);
        // Stopping needs confirmation; only the OK button calls MyService.stopScan, and the
        // overlay is hidden later by the abort or done broadcast.
        mStopScan.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                final Activity ctx = getActivity();
                Builder builder = new Builder(ctx);
                builder.setTitle(R.string.stop_scan);
                builder.setMessage(R.string.stop_scan_msg);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyService.stopScan(ctx);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        MyUtils.setShadows(-1, mSearchButton);
        mSearchButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                performSearch();
            }
        });

        mSpinnerFilterBooks = (Spinner) rootView.findViewById(R.id.spinnerFilteBook);
        mAutocomplete = (AutoCompleteTextView) rootView.findViewById(R.id.autocomplete);
        // The adapter starts with no cursor; the filter provider below supplies a new cursor for
        // each piece of typed text.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        mAutocomplete.setAdapter(adapter);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            public Cursor runQuery(CharSequence str) {
                return getCursor(str);
            }
        });
        // Chosen suggestions are turned into text through the "name" column, so picking one puts
        // the name, not the row id, into the field.
        adapter.setCursorToStringConverter(new CursorToStringConverter() {

            public CharSequence convertToString(Cursor cur) {
                return cur.getString(cur.getColumnIndex("name"));
            }
        });
        // The keyboard's search action runs the same search as the button; other actions return
        // false so the default handling still applies.
        mAutocomplete.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isConsumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    isConsumed = true;
                }
                return isConsumed;
            }
        });
    }

    /**
     * Builds a substring match: typing "pdf" becomes the argument "%pdf%", which matches any name
     * containing pdf. The text goes in as a selection argument, not into the SQL string. "_id" is
     * included because SimpleCursorAdapter needs that column.
     */
    public Cursor getCursor(CharSequence str) {
        Activity ctx = getActivity();
        String selection = "name LIKE ? ";
        String[] selectionArgs = {"%" + str + "%"};
        String projection[] = new String[]{"_id", "name"};
        return ctx.getContentResolver().query(MyProvider.SEARCH_URI, projection, selection, selectionArgs, null);
    }

    /**
     * The keyboard is hidden first. With no usable books the add-books dialog opens, whatever the
     * query. With books and a non-empty query, a SearchParameters and the book titles are sent to
     * SearchActivity. An empty query only shows a toast.
     */
    private void performSearch() {
        Activity ctx = getActivity();
        String query = mAutocomplete.getText().toString();
        MyUtils.hideQwuerty(ctx, mAutocomplete);
        if (mBooksList.isEmpty()) {
            showAddScanningBook();
        } else if (!TextUtils.isEmpty(query)) {
            SearchParameters param = new SearchParameters();
            param.type = mType;
            param.filterBook = mFilterBook;
            param.maxResult = mMaxResult;
            param.query = query;
            // mFilterBook may be null here, which stands for all books.
            ctx.startActivity(new Intent(ctx, SearchActivity.class).putExtra(Constant.EXTRA_PARAM, param).putStringArrayListExtra(Constant.EXTRA_BOOKS_LIST, mBooksList));
            ctx.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            Toast.makeText(ctx, R.string.empty_query, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry 0 of the spinner is the "all books" label, so book titles start at position 1. Rows
     * come from the scanned-books query sorted by title. A row is kept only if its "data" path
     * exists as a file, so deleted files are dropped from both the spinner and mBooksList. With a
     * null cursor only the "all books" entry is shown.
     */
    private void initSpinnerFilterBooks() {
        final Activity ctx = getActivity();
        ArrayList<String> data = new ArrayList<String>();
        data.add(getString(R.string.all_book));
        String[] projectionScanningBooks = {"title", "data"};
        mBooksList.clear();
        Cursor cursor = ctx.getContentResolver().query(MyProvider.SCANNING_BOOKS_URI, projectionScanningBooks, null, null, "title");
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                //no book to select
                boolean isFirstStartApp = MyUtils.getGlobalPrefBoolean(getActivity(), Constant.PREF_IS_FIRST_START_APP, true);
                if (isFirstStartApp) {
                    MyUtils.putGlobalPrefBoolean(getActivity(), Constant.PREF_IS_FIRST_START_APP, false);
                    showAddScanningBook();
                }
                // With no scanned books, both the search and voice buttons are rerouted to the
                // add-books dialog. The keyboard search action still goes through performSearch,
                // which checks mBooksList.
                OnClickListener listener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAddScanningBook();
                    }
                };
                mSearchButton.setOnClickListener(listener);
                mVoiceButton.setOnClickListener(listener);
            } else if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("title"));
                    String path = cursor.getString(cursor.getColumnIndex("data"));
                    if (new File(path).exists()) {
                        data.add(name);
                        mBooksList.add(name);
                    }
                } while (cursor.moveToNext());
                // Books exist in the provider but none of their files do; the dialog is skipped
                // while a scan runs, since that scan may add books.
                if (mBooksList.isEmpty() && !MyService.isScanning()) {
                    //no files to select
                    showAddScanningBook();
                }
            }
            cursor.close();
        }
        mAdapterFilterBooks = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, data);
        mAdapterFilterBooks.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFilterBooks.setAdapter(mAdapterFilterBooks);
        mSpinnerFilterBooks.setOnItemSelectedListener(new OnItemSelectedListener() {

            // The spinner reports an initial selection when it is first laid out; this flag
            // ignores that call, so mFilterBook keeps its default of null.
            private boolean isFirstCall = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isFirstCall) {
                    //skip the call made when the listener is set up
                    isFirstCall = false;
                } else {
                    if (position == 0) {
                        //all books
                        mFilterBook = null;
                    } else {
                        mFilterBook = (String) parent.getItemAtPosition(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Lists the books MySql reports as not yet scanned as checkable rows. The Start button sends
     * the chosen ones to MyService with ACTION_START_SCAN and shows the progress overlay.
     */
    private void showAddScanningBook() {
        final Activity ctx = getActivity();
        ArrayList<BookModel> list = MySql.getNotScanningBooks(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_add_scanning_book, null);
        final ListView listView = (ListView) view.findViewById(R.id.list);
        Button selectAll = (Button) view.findViewById(R.id.selectAll);
        Button deselectAll = (Button) view.findViewById(R.id.deselectAll);
        final MultichoiseBookAdapter adapter = new MultichoiseBookAdapter(ctx, list);
        listView.setAdapter(adapter);
        selectAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only child views that currently exist can be ticked directly; every adapter
                // index is also added so that rows off screen count as selected too.
                int count = listView.getChildCount();
                for (int i = 0; i < count; i++) {
                    ((CheckBox) listView.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
                }
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.add(i);
                }
            }
        });
        deselectAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the adapter's selection, then unticks the visible checkboxes.
                adapter.clear();
                int count = listView.getChildCount();
                for (int i = 0; i < count; i++) {
                    ((CheckBox) listView.getChildAt(i).findViewById(R.id.checkbox)).setChecked(false);
                }
            }
        });

        Builder builder = new Builder(ctx);
        builder.setTitle(R.string.scanning_books);
        // The positive button gets no listener here; a real one is set in onShow, because a button
        // built this way always closes the dialog, even with nothing ticked.
        builder.setPositiveButton(R.string.start, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog ad = builder.create();
        ad.setView(view);
        ad.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, so its handler is replaced
                // here. The dialog stays open until at least one book is chosen.
                Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        HashSet<BookModel> listSelected = adapter.getSelectedItems();
                        if (listSelected.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.msg_choose_books, Toast.LENGTH_SHORT).show();
                        } else {
                            // The selected set is copied into an ArrayList because the intent
                            // extra takes a parcelable list. The overlay is shown straight away,
                            // before the first progress broadcast arrives.
                            getActivity().startService(new Intent(getActivity(), MyService.class).setAction(MyService.ACTION_START_SCAN).putParcelableArrayListExtra(Constant.EXTRA_PARAM, new ArrayList<BookModel>(listSelected)));
                            mProgressContainer.setVisibility(View.VISIBLE);
                            ad.dismiss();
                        }
                    }

                    private ArrayList<BookModel> getSelectedItems() {
                        ArrayList<BookModel> listSelected = new ArrayList<BookModel>();
                        int count = listView.getChildCount();
                        for (int i = 0; i < count; i++) {
                            CheckBox checkbox = ((CheckBox) listView.getChildAt(i).findViewById(R.id.checkbox));
                            if (checkbox.isChecked()) {
                                listSelected.add((BookModel) adapter.getItem(i));
                            }
                        }
                        return listSelected;
                    }
                });
            }
        });
        ad.show();
    }

    /**
     * The listener is attached before the saved position is restored, so the restored selection
     * also sets mType and the help text.
     */
    protected void initSpinnerType(View rootView) {
        String[] data = getResources().getStringArray(R.array.search_type);
        mAdapterType = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, data);
        mAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerType);
        mTypeSpinner.setAdapter(mAdapterType);
        mTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MyUtils.putPrefInt(getActivity(), Constant.SPINNER_POSITION_TYPE, position);
                mType = position;
                // Positions 2 and 3 each show a different HTML help text from string resources;
                // every other position hides it.
                if (position == 2) {
                    mExpretionText.setText(Html.fromHtml(getString(R.string.expretion_info)));
                    mExpretionText.setVisibility(View.VISIBLE);
                } else if (position == 3) {
                    mExpretionText.setText(Html.fromHtml(getString(R.string.expretion_info_wildcard)));
                    mExpretionText.setVisibility(View.VISIBLE);
                } else {
                    mExpretionText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int typePosition = MyUtils.getPrefInt(getActivity(), Constant.SPINNER_POSITION_TYPE,0);
        // A saved position outside the current array, for example after the array shrank, falls
        // back to 0.
        if (typePosition < data.length) {
            mTypeSpinner.setSelection(typePosition);
        } else {
            mTypeSpinner.setSelection(0);
        }
    }

    /**
     * As with the type spinner, the listener is attached before the saved position is restored, so
     * mMaxResult is set from that position.
     */
    protected void initSpinnerMaxResult(View rootView) {
        String[] data = getResources().getStringArray(R.array.max_result);
        mAdapterMaxResult = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, data);
        mAdapterMaxResult.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMaxResultSpinner = (Spinner) rootView.findViewById(R.id.spinnerMaxResult);
        mMaxResultSpinner.setAdapter(mAdapterMaxResult);
        mMaxResultSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MyUtils.putPrefInt(getActivity(), Constant.SPINNER_MAX_RESULT, position);
                // Spinner positions map to limits 10, 30, 50, 100, 150, 200, 250, 300, 400 and
                // 500; for example, position 4 gives 150. Positions above 9 leave mMaxResult
                // unchanged.
                switch (position) {
                    case 0:
                        mMaxResult = 10;
                        break;
                    case 1:
                        mMaxResult = 30;
                        break;
                    case 2:
                        mMaxResult = 50;
                        break;
                    case 3:
                        mMaxResult = 100;
                        break;
                    case 4:
                        mMaxResult = 150;
                        break;
                    case 5:
                        mMaxResult = 200;
                        break;
                    case 6:
                        mMaxResult = 250;
                        break;
                    case 7:
                        mMaxResult = 300;
                        break;
                    case 8:
                        mMaxResult = 400;
                        break;
                    case 9:
                        mMaxResult = 500;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With no saved value, position 3 is used, which maps to 100 results.
        int maxResultPosition = MyUtils.getPrefInt(getActivity(), Constant.SPINNER_MAX_RESULT,3);
        if (maxResultPosition < data.length) {
            mMaxResultSpinner.setSelection(maxResultPosition);
        } else {
            mMaxResultSpinner.setSelection(0);
        }
    }

    /**
     * Receives clicks on the progress overlay and does nothing with them.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Public entry point that opens the add-books dialog.
     */
    public void onMenuButtonPressed() {
        showAddScanningBook();
    }
}
