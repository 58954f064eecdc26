/*
 * Lists the device's PDFs from MediaStore's external files table in a cursor-backed ListView,
 * filtered by a title substring kept in mFilter and sorted by title. query builds that cursor and
 * refresh swaps it into the adapter. Each change that succeeds (filter, rename, delete) ends in
 * refresh, so the rows match the index. A tap hands the title and path to MyUtils.openPdf. A long
 * press opens a two-item menu that leads to a rename form or a delete confirmation, and both
 * report through afterChange.
 */
package com.dorlatra.fastsearchinpdf.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.adapter.BookCursorAdapter;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.model.Constant;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;

/**
 * Books page: every PDF of the media index whose title holds the filter text. A tap opens the
 * book at its first page; a long press renames or deletes it.
 */
public class BookMedia extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    // The cursor's columns, in this order: the click handlers read them by index.
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE};

    /**
     * Created in onCreateView; refresh and onDestroyView expect it to exist.
     */
    private BookCursorAdapter mAdapter;
    /**
     * Starts empty, which makes the LIKE pattern "%%" and lists every PDF; it lives on the
     * fragment, so a rebuilt view keeps the last filter.
     */
    private String mFilter = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        mAdapter = new BookCursorAdapter(getActivity(), R.layout.row_book, query(),
                new String[]{MediaStore.Files.FileColumns.TITLE}, new int[]{R.id.title});
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return listView;
    }

    @Override
    public void onDestroyView() {
        // Closes the page's cursor; onCreateView queries anew.
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    private Cursor query() {
        // Both values are bound as arguments rather than joined into the SQL; with filter "uce"
        // the title test is LIKE "%uce%", which matches "Lucene" but not "Gardening".
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? AND "
                + MediaStore.Files.FileColumns.TITLE + " LIKE ?";
        String[] args = {"application/pdf", "%" + mFilter + "%"};
        return getActivity().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                PROJECTION, selection, args, MediaStore.Files.FileColumns.TITLE);
    }

    private void refresh() {
        mAdapter.changeCursor(query());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item the adapter returns is its cursor moved to this row, so columns 1 and 2 are the
        // title and path, in PROJECTION's order.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        MyUtils.openPdf(getActivity(), c.getString(1), c.getString(2), "1");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        // The values are copied out now because the cursor may move or be swapped before a dialog
        // button is pressed.
        final String bookId = c.getString(0);
        final String title = c.getString(1);
        final String data = c.getString(2);
        CharSequence[] items = {getString(R.string.rename), getString(R.string.delete)};
        new AlertDialog.Builder(getActivity()).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which follows the order of items: 0 is Rename, anything else Delete.
                if (which == 0) {
                    showRename(bookId, title, data);
                } else {
                    showDelete(bookId, data);
                }
            }
        }).show();
        return true;
    }

    private void showRename(final String id, String title, final String data) {
        final Activity ctx = getActivity();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_rename, null);
        final EditText titleText = (EditText) view.findViewById(R.id.title);
        final EditText fileNameText = (EditText) view.findViewById(R.id.fileName);
        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        titleText.setText(title);
        // The file name field starts from MyUtils.getFilename of the path, and the checkbox starts
        // from the stored preference, so the form remembers the last choice.
        fileNameText.setText(MyUtils.getFilename(data));
        checkbox.setChecked(MyUtils.getGlobalPrefBoolean(ctx, Constant.CHECKBOX_FILENAME, false));
        new AlertDialog.Builder(ctx).setTitle(R.string.rename).setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox state is stored before renaming, so the next form starts
                        // with it even when the rename fails.
                        MyUtils.putGlobalPrefBoolean(ctx, Constant.CHECKBOX_FILENAME, checkbox.isChecked());
                        afterChange(MySql.renameMedia(ctx, id, titleText.getText().toString(),
                                fileNameText.getText().toString(), data, checkbox.isChecked()), R.string.msg_rename_error);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void showDelete(final String id, final String data) {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(R.string.delete_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        afterChange(MySql.removeMedia(getActivity(), id, data), R.string.msg_delete_error);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Success re-queries, so a new title takes its sorted place or a deleted row disappears;
     * failure leaves the list as it was and shows the given message.
     */
    private void afterChange(boolean isSuccess, int errorId) {
        if (isSuccess) {
            refresh();
        } else {
            MyUtils.showShortMsg(getActivity(), errorId);
        }
    }

    /**
     * Asks for a text and lists only the books whose title holds it; an empty text lists all.
     */
    public void onMenuButtonPressed() {
        final EditText filterText = new EditText(getActivity());
        filterText.setText(mFilter);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.filter).setView(filterText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is kept as typed, so an empty entry brings back the whole list.
                        mFilter = filterText.getText().toString();
                        refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }
}
