package com.dorlatra.fastsearchinpdf.fragment;

import android.app.Fragment;

/**
 * Base of the pages that MainActivity shows in R.id.main.
 */
public class BaseFragment extends Fragment {
}
