/*
 * Puts book cover images into ImageViews through Picasso. The fallback is a drop-shadow bitmap
 * decoded once, in the constructor. Local covers are PNG files in the app-private covers
 * directory, named from a hash of the book path. loadImageLocal loads that file when it exists and
 * is readable, and otherwise sets the fallback bitmap directly.
 */
package com.dorlatra.fastsearchinpdf.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorlatra.fastsearchinpdf.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MyImageUtil {

    /**
     * Shared by all instances; each constructor call sets its fields again before decoding.
     */
    public static BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    private Context mContext;
    private Bitmap mDefaultBitmap;
    private BitmapDrawable mDefaultDrawable = null;
    private File mCacheDir;

    public MyImageUtil(Context applicationContext) {
        sBitmapOptionsCache.inPreferredConfig = Bitmap.Config.ARGB_8888;
        sBitmapOptionsCache.inDither = false;

        mContext = applicationContext;
        mDefaultBitmap = BitmapFactory.decodeResource(
                applicationContext.getResources(),
                R.drawable.drop_shadow_image,
                sBitmapOptionsCache);
        mDefaultDrawable = new BitmapDrawable(
                applicationContext.getResources(),
                mDefaultBitmap);

        // getDir creates the covers directory if it is absent and returns it.
        mCacheDir = applicationContext.getDir("covers", Context.MODE_PRIVATE);
    }

    public void loadImage(String artworkUrl, ImageView image) {
        // A null or empty URL loads nothing, leaving the view's current image in place.
        if (!TextUtils.isEmpty(artworkUrl)) {
            Picasso.with(mContext)
                    .load(artworkUrl)
                    .error(mDefaultDrawable)
                    .into(image);

        }
    }

    public void loadImageLocal(String bookPath, ImageView image) {
        String file = getBookFilename(bookPath);

        File fileImage = getFileCovers(file);
        if (fileImage.exists() && fileImage.canRead()) {
            loadImage("file:///" + fileImage.getAbsolutePath(), image);
        } else {
            image.setImageBitmap(mDefaultBitmap);
        }
    }

    /**
     * The same path always gives the same name. The hash can be negative, as in book_-42.png, and
     * two paths with equal hashCode share one file.
     */
    public static String getBookFilename(String file) {
        int hash = file.hashCode();
        return "book_" + hash + ".png";
    }


    public File getFileCovers(String file) {
        return new File(mCacheDir, file);
    }
}
