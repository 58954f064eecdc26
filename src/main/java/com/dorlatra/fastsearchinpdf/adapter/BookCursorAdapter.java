/*
 * Binds each row of a cursor over MediaStore file records into a list item. The base
 * SimpleCursorAdapter first fills the views mapped by the from and to arrays, then bindView sets a
 * readable file size and passes the file path to the shared image loader for the row's image. The
 * loader comes from the MyApp singleton, so MyApp must be ready before this adapter is built.
 */
package com.dorlatra.fastsearchinpdf.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.settings.MyApp;
import com.dorlatra.fastsearchinpdf.utils.MyImageUtil;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;

public class BookCursorAdapter extends SimpleCursorAdapter {

    private int row;
    private Context mContext;
    // Объект для создания вью элементов в потоке пользовательского интерфейса
    protected LayoutInflater mInflater;
    private MyImageUtil mImageUtil;

    public BookCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
        super(context, layout, c, from, to, 0);
        row = layout;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageUtil = MyApp.getInstance().getMyImageUtil();
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor){
        // Runs first so the column mappings given to the constructor are applied before the size
        // and image views are set.
        super.bindView(view, context, cursor);


        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView sizeTextView = (TextView) view.findViewById(R.id.size);
        // The cursor must carry the MediaStore DATA and SIZE columns, because the indexes are
        // looked up by those names.
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));

        sizeTextView.setText(MyUtils.getFileSizeString(size));
        mImageUtil.loadImageLocal(path, image);

    }
}
