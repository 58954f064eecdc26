/*
 * Static helpers that link MediaStore file records with this app's provider tables. The full book
 * list comes from MediaStore PDF records, and the scanned list comes from the provider's book
 * table. getNotScanningBooks subtracts the second from the first. Other helpers delete or rename a
 * file on disk and then update its MediaStore row, save a search string or scanned book, and find
 * a PDF path by title.
 */
package com.dorlatra.fastsearchinpdf.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorlatra.fastsearchinpdf.model.BookModel;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;

public class MySql {

    /**
     * Returns false for a null or empty path, a file that does not exist, or a delete that fails.
     */
    private static boolean deleteFile(String file){

        boolean result = false;

        if(!TextUtils.isEmpty(file)){

            File bookFile = new File(file);
            if(bookFile.exists()){
                result = bookFile.delete();
            }
        }
        return result;
    }



    public static boolean removeMedia(Context ctx, String id, String data) {

        // получаем ссылку на основной носитель внешний накопитель
        Uri mediaUri = MediaStore.Files.getContentUri("external", Long.valueOf(id));

        boolean result = deleteFile(data);

        // The MediaStore row is removed only after the file delete succeeds. The result shows the
        // file delete alone, not how many rows were removed.
        if(result){
            ctx.getContentResolver().delete(mediaUri, null, null);}

        return result;
    }

    public static boolean renameMedia(Context ctx, String id, String newTitle, String newFilename, String data,
                                      boolean isRenameFile){

        // получаем ссылку на основной носитель внешний накопитель
        Uri uri = MediaStore.Files.getContentUri("external", Long.valueOf(id));
        boolean isSuccess;

        // если вносились изменения в имя файла - обновляем имя в файловой системе и ссылку (адрес) файла  в
        // основной базе данных
        if(isRenameFile){
            final String dir = MyUtils.getFileDir(data);
            final String fileFormat = MyUtils.getFileFormat(data);
            File fOld = new File(data);

            String cleanTitle = MyUtils.cleanFilename(newTitle);
            String cleanFilename = MyUtils.cleanFilename(newFilename);

            File fNew = new File(dir + "/" + cleanFilename+"." + fileFormat);

            // On a name clash, for example when dir/Report.pdf exists, the file becomes
            // dir/Report_ followed by the current milliseconds and .pdf. That second name is not
            // checked again.
            if(fNew.exists()){
                fNew = new File(dir + "/" + cleanFilename+"_"+System.currentTimeMillis() + "." + fileFormat);
            }

            // MediaStore gets the cleaned title and new absolute path only if the rename
            // succeeded. Otherwise false is returned and nothing is updated.
            isSuccess = fOld.renameTo(fNew);

            if(isSuccess){
                ContentValues valuesMedia = new ContentValues();
                valuesMedia.put(MediaStore.Files.FileColumns.TITLE, cleanTitle);
                valuesMedia.put(MediaStore.Files.FileColumns.DATA, fNew.getAbsolutePath());
                ctx.getContentResolver().update(uri, valuesMedia, null, null);
            }

            // иначе обновляем имя файла в основной базе данных
        }else{

            // A title-only change stores newTitle as given, without cleaning. It counts as success
            // when at least one row was updated.
            ContentValues valuesMedia = new ContentValues();
            valuesMedia.put(MediaStore.Files.FileColumns.TITLE, newTitle);
            int c = ctx.getContentResolver().update(uri, valuesMedia, null, null);
            if(c > 0){
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        }
        return isSuccess ;
    }


    public static void saveSearchQuery(Context ctx, String query) {
        final Uri uri = MyProvider.SEARCH_URI;
        final ContentResolver resolver = ctx.getContentResolver();
        final ContentValues values = new ContentValues(1);
        // "name" is the search table's unique column, so a repeated query is not stored a second
        // time.
        values.put("name", query);
        resolver.insert(uri, values);
    }


    public static void addScanningBook(Context ctx, BookModel bookModel){
        ContentValues values = new ContentValues();

        // These keys match the book table's columns. Because data is unique, adding the same file
        // again does not create a second row.
        values.put("id", bookModel.getId());
        values.put("title", bookModel.getTitle());
        values.put("data", bookModel.getData());

        ctx.getContentResolver().insert(MyProvider.SCANNING_BOOKS_URI, values);
    }

    public static ArrayList<BookModel> getBookList(Context ctx){

        String[] proj = new String[] {
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED};


        ArrayList<BookModel> list = new ArrayList<BookModel>();

        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
        // Only MediaStore records with the application/pdf MIME type are listed.
        String[] arg = new String[] { "application/pdf" };

        final Cursor c = ctx.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                proj,
                selection,
                arg,
                null);


        // A null cursor or no matching records gives an empty list, and the cursor is closed in
        // both the empty and filled cases.
        if (c != null) {
            if (c.moveToFirst()) {

                String data;
                String title;
                String id;
                do {
                    data = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    title = c.getString(c
                            .getColumnIndex(MediaStore.Files.FileColumns.TITLE));
                    id = c.getString(c.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    BookModel bm = new BookModel();
                    bm.setId(id);
                    bm.setData(data);
                    bm.setTitle(title);
                    list.add(bm);
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }


    public static ArrayList<BookModel> getScanningBookList(Context ctx){


        ArrayList<BookModel> list = new ArrayList<BookModel>();


        final Cursor c = ctx.getContentResolver().query(
                MyProvider.SCANNING_BOOKS_URI,
                null,
                null,
                null,
               null);


        if (c != null) {
            if (c.moveToFirst()) {

                String data;
                String title;
                String id;
                do {
                    // Columns are read by the provider's names. Here id is the stored BookModel
                    // id, not the row's _id.
                    data = c.getString(c.getColumnIndex("data"));
                    title = c.getString(c
                            .getColumnIndex("title"));
                    id = c.getString(c.getColumnIndex("id"));
                    BookModel bm = new BookModel();
                    bm.setId(id);
                    bm.setData(data);
                    bm.setTitle(title);
                    list.add(bm);
                } while (c.moveToNext());
            }
            c.close();
        }
        return list;
    }

    public static String getBookPath(Context ctx, String title){

        String result = null;

        String[] proj = new String[] {
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED};


        // Titles need not be unique. With no sort order, the path of whichever matching record
        // comes first is returned, or null if none matches.
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? AND " + MediaStore.Files.FileColumns.TITLE
                + " = ?";
        String[] arg = new String[] { "application/pdf" , title};

        final Cursor c = ctx.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                proj,
                selection,
                arg,
                null);


        if (c != null) {
            if (c.moveToFirst()) {

                result =  c.getString(c.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            }
            c.close();
        }
        return result ;
    }








    public static ArrayList<BookModel> getNotScanningBooks(Context ctx){

        ArrayList <BookModel> list = getBookList(ctx);
        ArrayList <BookModel> listScanning = getScanningBookList(ctx);
        // removeAll drops each book that BookModel.equals finds in the scanned list, so the result
        // depends on how BookModel defines equality.
        list.removeAll(listScanning);
        return list;
    }


}
