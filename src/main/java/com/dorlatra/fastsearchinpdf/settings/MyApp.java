/*
 * Sets up process-wide services once, when the application starts: the shared cover-image helper,
 * an analytics tracker and the PlugPDF engine. It then exposes the running instance through a
 * static field. Because onCreate assigns that field, getInstance and getMyImageUtil return null
 * until the framework has called it. Failures while setting up the PDF engine are only logged, so
 * startup continues without a working engine.
 */
package com.dorlatra.fastsearchinpdf.settings;

import android.app.Application;
import android.util.Log;

import com.dorlatra.fastsearchinpdf.activity.BaseActivity;
import com.dorlatra.fastsearchinpdf.utils.MyImageUtil;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApp extends Application {

    private MyImageUtil mMyImageUtil;
    private GoogleAnalytics mAnalytics;
    private Tracker mTracker;
    /**
     * Set in onCreate. It is static so that it can be read without a context.
     */
    private static MyApp instance;

    public MyImageUtil getMyImageUtil() {
        return mMyImageUtil;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mMyImageUtil = new MyImageUtil(this);

        instance = this;
        mAnalytics = GoogleAnalytics.getInstance(this);
        // Set dispatch period to 30 minutes
        mAnalytics.setLocalDispatchPeriod(60 * 30);
        mTracker = mAnalytics.newTracker("YOUR_GA_TRACKER_ID");
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);

        try {
            // If init throws, the two calls after it are skipped. Each license exception below is
            // logged under the LicenseEx tag and otherwise ignored.
            PlugPDF.init(getApplicationContext(), "YOUR_PLUGPDF_LICENSE_KEY");
            PlugPDF.enableUncaughtExceptionHandler();
            PlugPDF.setUpdateCheckEnabled(false);
        } catch (PlugPDFException.LicenseWrongProductVersion e) {
            Log.d("LicenseEx", "LicenseWrongProductVersion");
        } catch (PlugPDFException.LicenseTrialTimeOut e) {
            Log.d("LicenseEx", "LicenseTrialTimeOut");
        } catch (PlugPDFException.LicenseUnusableOS e) {
            Log.d("LicenseEx", "LicenseUnusableOS");
        } catch (PlugPDFException.LicenseMismatchAppID e) {
            Log.d("LicenseEx", "LicenseMismatchAppID");
        } catch (PlugPDFException.InvalidLicense e) {
            Log.d("LicenseEx", "Invalid License");
        } catch (Exception ex) {
            // getMessage can be null, so a fixed text is logged in that case.
            Log.d("Exception", ex.getMessage() == null ? "Unknown Error!" : ex.getMessage());
        }
    }

    public static MyApp getInstance() {
        return instance;
    }

    /**
     * Ignores its argument and returns true for every caller.
     */
    public static boolean isShowAds(BaseActivity ctx) {
        return true;
    }
}
