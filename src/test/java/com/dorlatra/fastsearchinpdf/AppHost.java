package com.dorlatra.fastsearchinpdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the start and the tests: the media index, the launcher, the services and
 * the screen.
 */
public class AppHost {

    /** Puts the media index stand-in over the folder in Robolectric's place. */
    public static MediaStoreProvider setupMedia(File folder) {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        media.addFolder(folder);
        return media;
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that the intent names, as the system does. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the next service the app started and hands it its intent; null when there is none. */
    public static IntentService startNextService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** Waits until the service has handled every intent it was given. */
    public static void finish(IntentService service) {
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        idle();
    }

    /** Runs every service that the app started, each to its end. */
    public static void runServices() throws Exception {
        IntentService service;
        while ((service = startNextService()) != null) {
            finish(service);
        }
    }

    /** Chooses every book of the open add-books dialog and presses Start. */
    public static void chooseAllBooks() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.selectAll).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Chooses every book of the open add-books dialog, runs the scan to its end and starts the
     * activity that the app then restarts with.
     */
    public static Activity scanAll() throws Exception {
        chooseAllBooks();
        runServices();
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The texts of the activity's visible views and, after them, of the dialog that is open. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), text);
            }
        }
    }
}
