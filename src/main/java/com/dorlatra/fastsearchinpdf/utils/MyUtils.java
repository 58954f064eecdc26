/*
 * Static helpers for the app. They cover time and size formatting, splitting file paths,
 * preference storage, a connectivity check, the soft keyboard, toasts and opening PDF files. To
 * open a book, openPdf and openPdfSearch first try the given path, then look the path up by title
 * through MySql, and show a not-found toast if neither is readable. openBook shows a wait message
 * while MyService is scanning. Otherwise it uses BaseActivity.isOpenBookBuildInReader to choose
 * between ReaderWithControllerActivity and an external viewer.
 */
package com.dorlatra.fastsearchinpdf.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.ReaderWithControllerActivity;
import com.dorlatra.fastsearchinpdf.activity.BaseActivity;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.service.MyService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyUtils {

    /**
     * Float division, then truncation: 1 of 3 gives 0.333 and returns 33. With total 0 the result
     * is NaN or infinity, which casts to 0 when n is 0, Integer.MAX_VALUE when n is positive and
     * Integer.MIN_VALUE when n is negative.
     */
    public static int getPercentage(int n, int total) {
        float proportion = ((float) n) / ((float) total);
        return (int) (proportion * 100);
    }

    /**
     * Starts this package's launch activity with CLEAR_TOP, so activities above it in the task are
     * cleared. The calling activity is not finished here.
     */
    public static void restartApplication(Activity activity) {
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
    }

    /**
     * Empty or null input gives "00:00", and text that already contains a colon is returned
     * unchanged. Otherwise the text is read as seconds: "125" gives 2 minutes and 5 seconds,
     * "2:05". Text that does not parse, such as "abc", is returned as given.
     */
    public static String secondsToString(String time) {
        if (TextUtils.isEmpty(time)) {
            time = "00:00";
        } else if (!time.contains(":")) {
            try {
                int seconds = Integer.valueOf(time);
                time = seconds / 60 + ":";
                seconds = seconds % 60;
                time += (seconds < 10 ? "0" + seconds : seconds);

            } catch (Exception ex) {

            }
        }
        return time;

    }

    /**
     * Minutes are not capped at 60: 65 gives "1:05" and 3700 gives "61:40".
     */
    public static String secondsToString(int seconds) {
        String time = seconds / 60 + ":";
        seconds = seconds % 60;
        time += (seconds < 10 ? "0" + seconds : seconds);
        return time;
    }

    /**
     * Reads only the first two fields: "2:05" gives 125, and "1:02:03" gives 62. Text without a
     * colon throws ArrayIndexOutOfBoundsException, and non-numeric fields throw
     * NumberFormatException.
     */
    public static int stringToSeconds(String time) {
        int sec = 0;
        if (!TextUtils.isEmpty(time)) {
            String[] arr = time.split(":");
            sec = Integer.valueOf(arr[0]) * 60 + Integer.valueOf(arr[1]);
        }

        return sec;
    }

    public static boolean isConnectingToInternet(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true as soon as any network reports CONNECTED. A missing service or a null
        // network list gives false.
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    /**
     * The Global* helpers use the app-wide default preferences. Each put commits synchronously.
     */
    public static void putGlobalPrefString(Context activity, String key,
                                           String value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        prefs.edit().putString(key, value).commit();
    }

    public static String getGlobalPrefString(Context activity, String key,
                                             String valueDefault) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        return prefs.getString(key, valueDefault);
    }

    public static void putGlobalPrefBoolean(Context activity, String key,
                                            boolean value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        prefs.edit().putBoolean(key, value).commit();
    }

    public static boolean getGlobalPrefBoolean(Context activity, String key,
                                               boolean valueDefault) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        return prefs.getBoolean(key, valueDefault);
    }

    public static void putGlobalPrefInt(Context activity, String key,
                                        int value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        prefs.edit().putInt(key, value).commit();
    }

    public static int getGlobalPrefInt(Context activity, String key,
                                       int valueDefault) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        return prefs.getInt(key, valueDefault);
    }

    /**
     * The putPref and getPref helpers use activity.getPreferences, a file private to the calling
     * activity's class. Values stored from one activity are not seen by other activities or by the
     * Global helpers.
     */
    public static void putPrefString(Activity activity, String key,
                                     String value) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }

    public static void putPrefInt(Activity activity, String key, int value) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).commit();
    }

    public static void putPrefBoolean(Activity activity, String key,
                                      boolean value) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).commit();
    }

    public static String getPrefString(Activity activity, String key,
                                       String valueDefault) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        return prefs.getString(key, valueDefault);
    }

    public static int getPrefInt(Activity activity, String key, int valueDefault) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        return prefs.getInt(key, valueDefault);
    }

    public static boolean getPrefBoolean(Activity activity, String key,
                                         boolean valueDefault) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        return prefs.getBoolean(key, valueDefault);
    }

    @TargetApi(11)
    public static void setShadows(int shadows, TextView txt) {
        // Switches the view to a software layer and draws a one-pixel shadow, offset right and
        // down, in the given color.
        txt.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        txt.setShadowLayer(1, 1, 1, shadows);
    }

    /**
     * Formats seconds as mm:ss, or as hh:mm:ss when there is at least one hour. For 3725, hours is
     * 1 and the remainder is 125, giving 2 minutes and 5 seconds, so the result is "01:02:05"; 125
     * gives "02:05". The (int) cast applies to time before the division.
     */
    public static String secondsToString(long time) {
        int hours = (int) time / 3600;
        int remainder = (int) time - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        String hoursStr = "";
        String minuteStr = "";
        String secondStr = "";

        if (hours < 10) {
            hoursStr = "0" + hours;
        } else {
            hoursStr = hours + "";
        }

        // A zero hour count is dropped, so there is no leading "00:".
        if (hoursStr.equals("00")) {
            hoursStr = "";
        } else {
            hoursStr += ":";
        }

        if (mins < 10) {
            minuteStr = "0" + mins;
        } else {
            minuteStr = mins + "";
        }

        if (secs < 10) {
            secondStr = "0" + secs;
        } else {
            secondStr = secs + "";
        }
        String result = hoursStr + minuteStr + ":" + secondStr;
        return result;
    }

    /**
     * "/sdcard/a/book.pdf" gives "book". A dot must follow the last slash, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String getFilename(String filePath) {
        String result = "";
        if (!TextUtils.isEmpty(filePath)) {
            result = filePath.substring(filePath.lastIndexOf("/") + 1,
                    filePath.lastIndexOf("."));
        }
        return result;
    }

    /**
     * "/sdcard/a/book.pdf" gives "/sdcard/a". A path with no slash makes lastIndexOf return -1,
     * and substring throws.
     */
    public static String getFileDir(String filePath) {
        String result = "";
        if (!TextUtils.isEmpty(filePath)) {
            result = filePath.substring(0, filePath.lastIndexOf("/"));
        }
        return result;
    }

    /**
     * "book.pdf" gives "pdf". A name with no dot starts from index 0 and is returned whole.
     */
    public static String getFileFormat(String fileName) {
        String result = "";
        if (!TextUtils.isEmpty(fileName)) {
            result = fileName.substring(fileName.lastIndexOf(".") + 1,
                    fileName.length());
        }
        return result;
    }

    public static String cleanFilename(String fileName) {
        String pattern = "/";
        String replacement = "";
        // The pattern is a regex matching a literal slash, and every slash is removed: "a/b"
        // becomes "ab".
        fileName = fileName.replaceAll(pattern, replacement);
        return fileName;
    }

    public static String getDateNowString(String format) {
        String result = "";

        format = (format == null) ? "yyyy-MM-dd HH:mm:ss" : format;
        SimpleDateFormat formatDate = new SimpleDateFormat(format, Locale.getDefault());
        Date dateNow = new Date();
        result = formatDate.format(dateNow);
        return result;
    }

    public static String getDateString(long time, String format) {
        String result = "";

        // A null format falls back to this pattern, as in getDateNowString.
        SimpleDateFormat formatDate = new SimpleDateFormat(format == null ? "d MMM yyyy" : format, Locale.getDefault());
        // time is in seconds since the epoch and is scaled to milliseconds for Date. The output
        // depends on the default time zone and locale.
        Date dateNow = new Date(1000 * time);
        result = formatDate.format(dateNow);
        return result;
    }

    public static String getFileSizeString(long size) {
        String result = "";
        int unit = 1024;
        // 512 gives "512 B".
        if (size < unit) {
            return size + " B";
        }
        // For 1536, exp is floor(log 1536 / log 1024) = 1, so pre is 'K'. The value is 1536 / 1024
        // = 1.5, giving "1.5 KB". String.format uses the default locale, so the decimal separator
        // can be a comma.
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "";

        result = String.format("%.1f %sB", size/Math.pow(unit, exp), pre);

        return result;
    }

    public static void hideQwuerty(Context ctx, EditText autocomplete) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the window token of the given field.
        imm.hideSoftInputFromWindow(autocomplete.getWindowToken(), 0);
    }

    public static void showQwuerty(Context ctx, EditText autocomplete) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a non-explicit request.
        imm.showSoftInput(autocomplete, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openPdf(Context ctx, String title, String fileName, String page) {
        // Passes an empty search, so the reader opens with no query.
        openPdf(ctx, title, fileName, page, "");
    }

    public static void openPdf(Context ctx, String title, String fileName, String page, String search) {
        if (checkPath(fileName)) {
            openBook(ctx, fileName, page, search);
        } else {
            // The title lookup is used only when the given path is empty, missing or unreadable.
            String filePath = MySql.getBookPath(ctx, title);
            if (checkPath(filePath)) {
                openBook(ctx, filePath, page, search);
            } else {
                Toast.makeText(ctx, R.string.msg_book_not_found, Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Uses the same path-then-title lookup as openPdf, but always opens the built-in reader. It
     * skips both the scan check and the reader setting.
     */
    public static void openPdfSearch(Context ctx, String title, String fileName, String page, String search) {
        if (checkPath(fileName)) {
            openSearchBook(ctx, fileName, page, search);
        } else {
            String filePath = MySql.getBookPath(ctx, title);
            if (checkPath(filePath)) {
                openSearchBook(ctx, filePath, page, search);
            } else {
                Toast.makeText(ctx, R.string.msg_book_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only for a non-empty path to a file that exists and can be read.
     */
    private static boolean checkPath(String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * There is no title fallback here. A missing file and an unreadable file get different
     * messages.
     */
    public static void openPdf(Context ctx, String fileName, String page) {
        if (TextUtils.isEmpty(fileName)) {
            Toast.makeText(ctx, R.string.msg_book_not_found, Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(fileName);
            if (!file.exists()) {
                Toast.makeText(ctx, R.string.msg_book_not_found, Toast.LENGTH_SHORT).show();
            } else if (!file.canRead()) {
                Toast.makeText(ctx, R.string.msg_cannot_open_book, Toast.LENGTH_SHORT).show();
            } else {
                openBook(ctx, fileName, page, "");
            }
        }
    }

    public static boolean isCanLaunchIntent(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                intent, 0);
        // True when at least one activity resolves the intent.
        return list.size() > 0;
    }

    private static void openBook(Context ctx, String fileName, String page,
                                 String search) {
        // While a scan is running, only a toast is shown and nothing opens.
        if (MyService.isScanning()) {
            showShortMsg(ctx, R.string.please_wait_while_scaning_files);
        } else {
            if (BaseActivity.isOpenBookBuildInReader) {
                // The built-in reader gets fileName, page and query as string extras.
                Intent i = new Intent(ctx, ReaderWithControllerActivity.class);
                i.putExtra("fileName", fileName);
                i.putExtra("page", page);
                i.putExtra("query", search);
                ctx.startActivity(i);
            } else {
                File file = new File(fileName);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                // NO_HISTORY keeps the external viewer out of the back stack once the user leaves
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // If no installed app handles application/pdf, the built-in reader is used
                // instead.
                if (isCanLaunchIntent(ctx, intent)) {
                    ctx.startActivity(intent);
                } else {
                    Intent i = new Intent(ctx, ReaderWithControllerActivity.class);
                    i.putExtra("fileName", fileName);
                    i.putExtra("page", page);
                    i.putExtra("query", search);
                    ctx.startActivity(i);
                }

            }
        }
    }

    private static void openSearchBook(Context activity, String fileName, String page, String search) {
        Intent i = new Intent(activity, ReaderWithControllerActivity.class);
        i.putExtra("fileName", fileName);
        i.putExtra("page", page);
        i.putExtra("query", search);
        activity.startActivity(i);

    }

    public static void showShortMsg(Context context, int strId) {
        Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMsg(Context context, int strId) {
        Toast.makeText(context, strId, Toast.LENGTH_LONG).show();
    }

    public static void showShortMsg(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMsg(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_LONG).show();
    }

    /**
     * The toast runs on the handler's thread, so background code can call this with a handler
     * bound to the main looper.
     */
    public static void showShortMsg(final Context ctx,
                                    final int stringId, Handler handler) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(ctx, stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
