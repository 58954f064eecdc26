/*
 * Indexes the text of PDF books into a Lucene index kept in the app's private "index" directory.
 * Each ACTION_START_SCAN intent carries a book list. For each readable file the service extracts
 * text page by page, splits it into paragraphs, and adds one Lucene document per non-empty
 * paragraph with name, path, 1-based page and contents fields. Progress goes to an ongoing
 * notification and to BROADCAST_MAIN intents, whose EXTRA_ACTION marks the event as in-progress,
 * abort or done. A static AtomicBoolean marks a running scan: stopScan clears it from any context,
 * and the paragraph loop polls it to cancel. onCreate prepares the notification manager, split
 * pattern and index directory before onHandleIntent's init opens the writer.
 */
package com.dorlatra.fastsearchinpdf.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.activity.MainActivity;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.model.BookModel;
import com.dorlatra.fastsearchinpdf.model.Constant;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDFException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;

public class MyService extends IntentService {

    private static final String TAG = "MyService";
    /**
     * Static so that stopScan and isScanning, which have no service instance, share it with the
     * worker thread; it is cleared when a scan ends, is cancelled, or the service is destroyed.
     */
    private static AtomicBoolean mIsInProccess = new AtomicBoolean();

    public static final String ACTION_START_SCAN = "com.dorlatra.fastsearchinpdf.ACTION_START_SCAN";

    /**
     * Event codes sent as Constant.EXTRA_ACTION on BROADCAST_MAIN intents; abort broadcasts may
     * add a message in EXTRA_PARAM.
     */
    public static final String ACTION_SCAN_ITEM_IN_PROGRESS = "com.dorlatra.fastsearchinpdf.ACTION_SCAN_IN_PROGRESS";
    public static final String ACTION_SCAN_ABORT = "com.dorlatra.fastsearchinpdf.ACTION_SCAN_ABORT";
    public static final String ACTION_SCAN_DONE = "com.dorlatra.fastsearchinpdf.ACTION_SCAN_DONE";
    public static final String ACTION_SCAN_CANCEL = "com.dorlatra.fastsearchinpdf.ACTION_SCAN_CANCEL";

    /**
     * Action of every broadcast this service sends.
     */
    public final static String BROADCAST_MAIN = "com.dorlatra.fastsearchinpdf.BROADCAST_MAIN";

    private Pattern mPattern;
    /**
     * Opened per scan by initWriter and closed by closeWriter, either at the end or on cancel.
     */
    private IndexWriter mWriter;
    private File mIndexDir;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    /**
     * Splits after a period that ends a line and drops Unicode spaces around the newline, e.g.
     * "One.\n  Two. Three" gives "One" and "Two. Three"; the period at each split point is
     * removed.
     */
    private static final String PARAGRAPH_SPLIT_REGEX = "\\.\\p{Z}*\n\\p{Z}*";
    /**
     * One ID for the foreground, progress and completion notifications, so each post replaces the
     * previous one.
     */
    private static int NOTIFY_ID = 123456789;


    public MyService() {
        super("MyService");
    }

    /**
     * The name argument is ignored.
     */
    public MyService(String name) {
        super("MyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Only ACTION_START_SCAN is handled, and only while no scan is flagged as running; any
        // other intent does nothing.
        if(!TextUtils.isEmpty(action) && !mIsInProccess.get() && action.equals(ACTION_START_SCAN)){
            //Опишем что делаем при сканировании книг (индексация)
            init();
            // Set before the writer check so that stopScan can cancel this run and a second start
            // is ignored.
            mIsInProccess.set(true);
            // init could not provide a writer, so nothing is indexed: the notification is removed,
            // an abort is reported and the flag is cleared.
            if(mWriter == null){
                notifyRemove();
                sendBroadcast(new Intent(BROADCAST_MAIN).putExtra(Constant.EXTRA_ACTION, ACTION_SCAN_ABORT));
                mIsInProccess.set(false);
            }else{
                // A missing or empty list skips the loop, but the run still finishes with the
                // normal done path.
                ArrayList<BookModel> list = intent.getParcelableArrayListExtra(Constant.EXTRA_PARAM);

                if(!(list == null || list.isEmpty())){

                    // Counts remaining books and is decremented only after a book that opened,
                    // e.g. with 3 books EXTRA_SIZE reports 3 during the first and 2 during the
                    // second.
                    int size = list.size();
                    BookModel book;
                    String path;
                    String name;
                    File file;
                    Field nameField;
                    Field pathField;
                    boolean isHasText;
                    PDFDocument doc;
                    int totalPage;
                    PointF pageSize;
                    String content;
                    RectF pageMediaBox;
                    String[] arr;
                    int percent;
                    Intent intentSendBack;

                    for (Iterator<BookModel> iterator = list.iterator(); iterator.hasNext(); ) {
                        book = iterator.next();

                        path = book.getData();
                        name = book.getTitle();
                        // Books without a title or path are skipped with no broadcast, as are
                        // missing or unreadable files below.
                        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(path))
                            continue;

                        file = new File(path);
                        if(!(file.exists() && file.canRead()))
                            continue;
                        // null when PlugPDF cannot open the file, for example when it is
                        // password-protected; such books are skipped.
                        doc = openDocument(path);
                        if(doc != null){
                            // One intent is reused for every page of this book, and its extras are
                            // overwritten on each page.
                            intentSendBack = new Intent(BROADCAST_MAIN).putExtra(Constant.EXTRA_ACTION, ACTION_SCAN_ITEM_IN_PROGRESS);
                            // NOT_ANALYZED indexes the name and path as single exact terms; these
                            // same Field objects are added to every paragraph document of the
                            // book.
                            nameField = new Field("name", name, Field.Store.YES, Field.Index.NOT_ANALYZED);
                            pathField = new Field("path", path, Field.Store.YES, Field.Index.NOT_ANALYZED);
                            // Becomes true once any page yields a non-empty paragraph.
                            isHasText = false;

                            totalPage = doc.getPageCount();

                            for (int i = 0; i < totalPage; i++) {
                                pageSize = doc.getPageSize(i);
                                // The extraction rectangle covers the whole page, from the origin
                                // to the page size.
                                pageMediaBox = new RectF(0.0f, 0.0f, pageSize.x, pageSize.y);

                                content = doc.extractText(i, pageMediaBox);

                                // Splitting is done per page, so a paragraph never spans two
                                // pages.
                                arr = mPattern.split(content);
                                for (int j = 0; j < arr.length; j++) {
                                    // abort if the scan was stopped
                                    if(!mIsInProccess.get()){
                                        // Cancel path: release the document, close the writer
                                        // (committed paragraphs stay in the index), broadcast
                                        // abort via stopScan, remove the notification, then send
                                        // done; it returns before stopForeground and notifyDone.
                                        doc.release();
                                        closeWriter();
                                        stopScan(this);
                                        notifyRemove();
                                        sendBroadcast(new Intent(BROADCAST_MAIN).putExtra(Constant.EXTRA_ACTION, ACTION_SCAN_DONE));
                                        return;
                                    }
                                    content = arr[j];
                                    // Empty pieces, such as the first piece when page text starts
                                    // at a split point, add no document.
                                    if(TextUtils.isEmpty(content))
                                        continue;
                                    isHasText = true;
                                    try {
                                        Document paragraphDoc = new Document();
                                        paragraphDoc.add(nameField);
                                        paragraphDoc.add(pathField);
                                        // Pages are stored 1-based: page index 0 is stored as "1".
                                        paragraphDoc.add(new Field(
                                                "page",
                                                String.valueOf(i+1),
                                                Field.Store.YES,
                                                Field.Index.NOT_ANALYZED
                                        ));
                                        // ANALYZED so StandardAnalyzer tokenizes the text for
                                        // full-text queries; the field is also stored so the
                                        // paragraph text can be read back.
                                        paragraphDoc.add(new Field(
                                                "contents",
                                                content,
                                                Field.Store.YES,
                                                Field.Index.ANALYZED
                                        ));

                                        mWriter.addDocument(paragraphDoc);
                                        // Committing after every paragraph makes each one durable
                                        // at once, so a cancelled or interrupted run keeps what it
                                        // has written.
                                        mWriter.commit();
                                    } catch (CorruptIndexException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Progress is reported after each page, computed from page index i
                                // and totalPage.
                                percent = MyUtils.getPercentage(i, totalPage);
                                notify(percent, name);

                                intentSendBack
                                        .putExtra(Constant.EXTRA_NAME, name+"\n")
                                        .putExtra(Constant.EXTRA_SIZE, size)
                                        .putExtra(Constant.EXTRA_PERCENT, percent);
                                sendBroadcast(intentSendBack);
                            }
                            // Only books that yielded text are recorded through MySql; a textless
                            // book gets an abort broadcast with a message, but the loop goes on to
                            // the next book.
                            if(isHasText){
                                MySql.addScanningBook(this, book);
                                Log.i(TAG, "addScanningBook");
                            }else{
                                notifyRemove();
                                sendBroadcast(
                                        new Intent(BROADCAST_MAIN)
                                                .putExtra(Constant.EXTRA_ACTION, ACTION_SCAN_ABORT)
                                                .putExtra(Constant.EXTRA_PARAM, getString(R.string.no_text_in_book)+name));
                            }
                            doc.release();
                            size--;
                        }
                    }
                }
                mIsInProccess.set(false);
                // Detaches the notification from the service first, so that it stays after the
                // service ends.
                stopForeground(true);
                // Turns the builder left by notify into a non-ongoing, auto-cancel completion
                // notice with the default notification sound.
                notifyDone();
                closeWriter();
                sendBroadcast(new Intent(BROADCAST_MAIN)
                        .putExtra(Constant.EXTRA_ACTION, ACTION_SCAN_DONE)
                );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Keeps isScanning from reporting true after the service is gone.
        mIsInProccess.set(false);
        super.onDestroy();
    }

    private void notifyRemove(){
        mNotifyManager.cancel(NOTIFY_ID);
    }

    private void notifyDone() {
        mBuilder.setOngoing(false);
        mBuilder.setContentTitle(getString(R.string.scanning_books));
        mBuilder.setContentText(getString(R.string.scanning_complete));
        // Zero max with indeterminate false removes the progress bar.
        mBuilder.setProgress(0, 0, false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        mNotifyManager.notify(
                NOTIFY_ID,
                mBuilder.build()
        );
    }

    /**
     * Determinate bar out of 100, e.g. progress 40 shows 40% filled.
     */
    private void notify(int progress, String name){
        mBuilder.setContentTitle(name+"");
        mBuilder.setContentText(getString(R.string.scanning_in_progress)+" "+progress +"%");
        mBuilder.setProgress(100, progress, false);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);

        mNotifyManager.notify(
                NOTIFY_ID,
                mBuilder.build());
    }

    /**
     * Writer first, then a fresh notification builder, which replaces any state left by the
     * previous run's notifyDone.
     */
    private void init(){
        initWriter();
        getNotification();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The pattern has no ^ or $, so MULTILINE does not change how it matches.
        mPattern = Pattern.compile(PARAGRAPH_SPLIT_REGEX, Pattern.MULTILINE);
        mIndexDir = getDir("index", MODE_PRIVATE);

        // startForeground needs a notification; getNotification also creates mBuilder, so a
        // builder exists from creation on.
        startForeground(NOTIFY_ID, getNotification());
    }

    /**
     * Builds a new ongoing notification with an indeterminate bar whose tap opens MainActivity as
     * the launcher would, posts it under NOTIFY_ID, and returns it.
     */
    private Notification getNotification(){
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.scanning_books))
                .setContentText(getString(R.string.scanning_in_progress));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);

        Notification n = mBuilder.build();
        mNotifyManager.notify(NOTIFY_ID, n);
        return n;
    }

    /**
     * Appends to the index in mIndexDir, or creates one, with no limit on field length; on any
     * exception mWriter keeps whatever value it held before.
     */
    private void initWriter(){
        try {
            mWriter = new IndexWriter(
                    new SimpleFSDirectory(
                            mIndexDir
                    ),
                    new StandardAnalyzer(Version.LUCENE_30),
                    IndexWriter.MaxFieldLength.UNLIMITED
            );
        } catch (CorruptIndexException e) {
            e.printStackTrace();
        } catch (LockObtainFailedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the flag and broadcasts abort with the stop message; the running loop notices
     * the flag before its next paragraph and does the cleanup.
     */
    public static void stopScan(Context ctx){
        mIsInProccess.set(false);
        ctx.sendBroadcast(
                new Intent(BROADCAST_MAIN)
                        .putExtra(Constant.EXTRA_ACTION, ACTION_SCAN_ABORT)
                        .putExtra(Constant.EXTRA_PARAM, ctx.getResources().getString(R.string.stop_scan))
        );
    }

    /**
     * Closing commits and releases the index lock; a null writer is skipped.
     */
    private void closeWriter(){
        try {
            if(mWriter != null){
                mWriter.close();
            }
        } catch (CorruptIndexException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens with an empty password; any failure, including a wrong password, is printed and gives
     * null.
     */
    public PDFDocument openDocument(String fileName){
        PDFDocument doc = null;
        try {
            doc = new PDFDocument(fileName, "");
        } catch(PlugPDFException.WrongPassword e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    public static boolean isScanning(){
        return mIsInProccess.get();
    }
}
