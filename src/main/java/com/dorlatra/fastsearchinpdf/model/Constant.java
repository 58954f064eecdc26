/*
 * Declares shared string and integer constants. MyService uses the EXTRA_ keys as extra names:
 * EXTRA_PARAM for its input book list, EXTRA_ACTION for the event code, and the other EXTRA_ keys
 * for the data in its broadcasts.
 */
package com.dorlatra.fastsearchinpdf.model;

public class Constant {

    /**
     * EXTRA_PERCENT, EXTRA_SIZE and EXTRA_NAME carry per-page progress in MyService's in-progress
     * broadcasts.
     */
    public final static String EXTRA_PERCENT = "EXTRA_PERCENT";
    public final static String EXTRA_SIZE = "EXTRA_SIZE";
    public final static String EXTRA_NAME = "EXTRA_NAME";

    public final static String EXTRA_PARAM = "EXTRA_PARAM";
    public final static String EXTRA_BOOKS_LIST = "EXTRA_BOOKS_LIST";
    public final static String EXTRA_ID = "EXTRA_ID";
    public final static String EXTRA_ACTION = "EXTRA_ACTION";

    public static final String CHECKBOX_FILENAME = "CHECKBOX_FILENAME";
    public static final String SPINNER_MAX_RESULT = "SPINNER_MAX_RESULT";
    public static final String SPINNER_POSITION_TYPE = "SPINNER_POSITION_TYPE";
    public static final int REQUEST_VOICE_SEARCH = 10;

    public final static String PREF_IS_FIRST_START_APP = "PREF_IS_FIRST_START_APP";
}
