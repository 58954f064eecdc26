/*
 * Opens the PDF named by the "fileName" extra, draws one page into a bitmap the size of that page
 * and shows it as the whole screen. The title is the file name and the page number. A book that
 * cannot be opened gives a short message and closes the activity.
 */
package com.dorlatra.fastsearchinpdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.widget.ImageView;

import com.dorlatra.fastsearchinpdf.utils.MyUtils;
import com.epapyrus.plugpdf.core.PDFDocument;

/**
 * The built-in reader: shows the page "page" (1-based, as text) of the book "fileName". A missing
 * or blank page opens the first.
 */
public class ReaderWithControllerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileName = getIntent().getStringExtra("fileName");
        PDFDocument doc;
        try {
            doc = new PDFDocument(fileName, "");
        } catch (Exception e) {
            MyUtils.showShortMsg(this, R.string.msg_cannot_open_book);
            finish();
            return;
        }
        int page;
        try {
            // parseInt throws NumberFormatException for a null or blank extra as well as for other
            // text, so each of those falls back to page 1.
            page = Integer.parseInt(getIntent().getStringExtra("page"));
        } catch (NumberFormatException e) {
            page = 1;
        }
        // The document counts pages from 0, so page "3" reads index 2.
        PointF size = doc.getPageSize(page - 1);
        Bitmap bmp = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
        doc.drawPage(page - 1, bmp, bmp.getWidth(), bmp.getHeight(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // The document is released once the page is drawn; the bitmap keeps the image.
        doc.release();
        ImageView image = new ImageView(this);
        image.setImageBitmap(bmp);
        setContentView(image);
        setTitle(MyUtils.getFilename(fileName) + " - " + page);
    }
}
