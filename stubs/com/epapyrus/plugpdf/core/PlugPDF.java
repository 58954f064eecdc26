package com.epapyrus.plugpdf.core;

import android.content.Context;

/**
 * Stand-in for the PlugPDF library's licence entry point (the library is not served). Its licence
 * check always refuses: there is no licence server here, and no key is accepted.
 */
public class PlugPDF {

    public static void init(Context context, String licenseKey) {
        throw new PlugPDFException.InvalidLicense();
    }

    public static void enableUncaughtExceptionHandler() {
    }

    public static void setUpdateCheckEnabled(boolean enabled) {
    }
}
