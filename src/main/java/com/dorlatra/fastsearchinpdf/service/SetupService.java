/*
 * Builds cover thumbnails for every PDF that the media store lists. For each path whose cover file
 * is not yet in the private "covers" directory, it renders page 0 into a 160x200 bitmap and writes
 * it as a PNG. A static flag makes intents that arrive during a pass do nothing, and an exception
 * ends the pass with an ACTION_SCAN_ABORT broadcast.
 */
package com.dorlatra.fastsearchinpdf.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dorlatra.fastsearchinpdf.model.Constant;
import com.dorlatra.fastsearchinpdf.settings.MyApp;
import com.dorlatra.fastsearchinpdf.utils.MyImageUtil;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDFException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SetupService extends IntentService{
	private static final String TAG = "SetupService";
	/**
	 * Static so isRunning can report it without an instance; set around each pass and cleared in
	 * onDestroy.
	 */
	private static AtomicBoolean sIsRunning = new AtomicBoolean();
	
	private MyImageUtil mMyImageUtil;
	private File mCacheDir;
	
	public static final String ACTION_SCAN_ABORT = "com.dorlatra.tri_music.service.ACTION_SCAN_ABORT";
	public static final String ACTION_SCAN_DONE = "com.dorlatra.tri_music.service.ACTION_SCAN_DONE";
	public final static String BROADCAST_MAIN = "com.dorlatra.tri_music.service.BROADCAST_MAIN";
	
	@Override
	public void onDestroy() {
        sIsRunning.set(false);
		super.onDestroy();
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared image helper from the application object, used here only for its static
        // cover-name method.
        mMyImageUtil = MyApp.getInstance().getMyImageUtil();
        mCacheDir = getDir("covers", MODE_PRIVATE);
    }

    public SetupService() {
		super("SetupService");
	}

	public SetupService(String name) {
		super("SetupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Intents received while a pass is flagged are dropped, not queued for later.
        if(!sIsRunning.get()){
			sIsRunning.set(true);
			try {
				initThumbs();
			} catch (Exception e) {
				e.printStackTrace();
				sendBroadcast(
						new Intent(BROADCAST_MAIN)
						.putExtra(Constant.EXTRA_ACTION, ACTION_SCAN_ABORT));
			}
            // Cleared after both success and failure.
            sIsRunning.set(false);
		}
	}
	
	private void initThumbs(){
        String selection = MediaStore.MediaColumns.MIME_TYPE + " = ?";
        String[] selectionArg = new String[]{"application/pdf"};

        String[] proj = {MediaStore.MediaColumns.DATA};
        Uri baseUri = MediaStore.Files.getContentUri("external");
        // Selects the DATA path column of every external file whose MIME type is exactly
        // application/pdf, unsorted.
        Cursor cursor = getContentResolver().query(
        		baseUri,
        		proj,
        		selection, 
        		selectionArg, 
        		null);
        
        if(cursor == null){
            return;
        }
        try {
            if(cursor.moveToFirst()){
                String path;
                int colIndex;
                do{
                    colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    path = cursor.getString(colIndex);
                    initThumb(path);
                }while(cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
	}

	private void initThumb(String bookPath){
		// The cover file name is derived from the book path, so each book maps to one fixed file
		// under mCacheDir.
		String coverName = MyImageUtil.getBookFilename(bookPath);

		File file = new File(
				mCacheDir,
				coverName
        );

		// Existing covers are never regenerated, which is what makes repeated passes cheap.
		if(!file.exists()){
			cacheData(bookPath, file);
		}else {
            Log.i("initThumb()", "exist");
        }
	}

	/**
	 * Resolves a name inside the app's private files directory.
	 */
	public File getFileInternal(String path){
        return getBaseContext().
                getFileStreamPath(path);
    }

    public static boolean isRunning(){
        return sIsRunning.get();
    }
    
    public Bitmap cacheData(String bookPath, File file)
    {
    	PDFDocument doc=openDocument(bookPath);
        // No cover file is written for an unopenable book, so the next pass tries it again.
        if(doc == null) return null;
        Bitmap bmp = Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888);
        
        // Renders the first page at 160 by 200 into bmp, then releases the document.
        doc.drawPage(0, bmp, 160, 200, 0, 0, 160, 200);
        doc.release();

        //Save bitmap to internal cache
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
        
	    FileOutputStream fos=null;
	    try {
			fos = new FileOutputStream(file);
			fos.write(byteArray);
			Log.i("cacheData book", bookPath+"");
		} catch (Exception e) {
			e.printStackTrace();
			// A partial file would pass the existence check on every later pass.
			file.delete();
		}finally{
			if(fos != null){
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    // The bitmap is returned even if writing the file failed.
	    return bmp;
    }
    
    
    /**
     * Opens with an empty password; any failure is printed and gives null.
     */
    public PDFDocument openDocument(String fileName)
    {
    	PDFDocument doc=null;
        try {
        	doc=new PDFDocument(fileName,"");
        } catch(PlugPDFException.WrongPassword e1)
        {
        	e1.printStackTrace();
        }catch (Exception e1) {
			e1.printStackTrace();
		}
        return doc;
    }
}
