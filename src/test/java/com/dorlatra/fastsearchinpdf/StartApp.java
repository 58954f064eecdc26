package com.dorlatra.fastsearchinpdf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start, not a test (its name keeps it out of the test run): the media index over the folder
 * given as -Dbooks, the app started from the launcher, the services it starts run, and what the
 * screen then shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.setupMedia(new File(System.getProperty("books")));
        Activity activity = AppHost.launch();
        AppHost.runServices();
        System.out.println(AppHost.screen(activity));
    }
}
