/*
 * Runs the app's main screen. On creation it starts SetupService, reads the reader preference,
 * shows a SearchFragment, and either loads a banner ad or hides the ad view. The options menu
 * swaps the page in R.id.main between SearchFragment and BookMedia. isSearchMenu tells
 * onPrepareOptionsMenu which icon set to apply after invalidateOptionsMenu. Leaving with back
 * takes two presses within three seconds, and a Handler clears the first press.
 */
package com.dorlatra.fastsearchinpdf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.fragment.BaseFragment;
import com.dorlatra.fastsearchinpdf.fragment.BookMedia;
import com.dorlatra.fastsearchinpdf.fragment.SearchFragment;
import com.dorlatra.fastsearchinpdf.service.MyService;
import com.dorlatra.fastsearchinpdf.service.SetupService;
import com.dorlatra.fastsearchinpdf.settings.MyApp;
import com.dorlatra.fastsearchinpdf.settings.SettingsActivity;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {
	/**
	 * True while the search page is the current one. onPrepareOptionsMenu reads it to choose the
	 * icons, so it must be set before invalidateOptionsMenu runs.
	 */
	private boolean isSearchMenu = true;
	/**
	 * True until the first back press, and set back to true by a delayed Runnable three seconds
	 * later.
	 */
	private boolean isExitFirst = true;
	private Handler mHandler = new Handler();
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		startService(new Intent(this, SetupService.class));

		setContentView(R.layout.activity_main);

		// Stores the "main_book_reader" preference in a field declared by the superclass,
		// defaulting to true when the key was never set.
		isOpenBookBuildInReader = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("main_book_reader", true);

		changePage(new SearchFragment());
		
		if (MyApp.isShowAds(this)) {
			// Look up the AdView as a resource and load a request.
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isSearchMenu) {
			// Items are addressed by position 0 to 2, so the item order in main_menu must match
			// these icon pairs.
			menu.getItem(2).setIcon(R.drawable.ic_search_blue);
			menu.getItem(1).setIcon(R.drawable.ic_books);
			menu.getItem(0).setIcon(R.drawable.ic_scan);
		}else{

			menu.getItem(2).setIcon(R.drawable.ic_search);
			menu.getItem(1).setIcon(R.drawable.ic_books_blue);
			menu.getItem(0).setIcon(R.drawable.ic_filter);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Cleared before the switch, so any case that does not set it, such as menuBooks, home or
		// default, leaves the non-search icon set.
		isSearchMenu = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		break;
		case R.id.menuSearch:
			isSearchMenu = true;
			invalidateOptionsMenu();
			changePage(new SearchFragment());
		break;
		case R.id.menuBooks:
			invalidateOptionsMenu();
			changePage(new BookMedia());
		break;
		case R.id.menuSettings:
			// Recomputed from the fragment now in R.id.main, so the icons still match the shown
			// page when the settings screen returns.
			isSearchMenu = getFragmentManager().findFragmentById(R.id.main) instanceof SearchFragment;
			startActivity(new Intent(this, SettingsActivity.class));
		break;
		case R.id.menuSwitch:
			BaseFragment baseFrag = (BaseFragment) getFragmentManager().findFragmentById(R.id.main);
			
			if (baseFrag instanceof SearchFragment) {
				
				// While MyService reports a scan, the switch action is refused and only a message
				// is shown.
				if(MyService.isScanning()) {
					MyUtils.showShortMsg(this, R.string.please_wait_while_scaning_files);
					isSearchMenu = true;
				}else{
					((SearchFragment) baseFrag).onMenuButtonPressed();
					isSearchMenu = true;
				}
			} else if(baseFrag instanceof BookMedia){
				((BookMedia) baseFrag).onMenuButtonPressed();
				isSearchMenu = false;
			}
			
		break;
		default:
			handled = super.onOptionsItemSelected(item);
		break;
		}

		return handled;
	}
	
	
	@Override
	public void onBackPressed() {
		if (isExitFirst) {
			isExitFirst = false;
			Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
			// After three seconds this re-arms the first-press state, so a later single press
			// shows the toast again.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isExitFirst = true;
				}
			}, TimeUnit.SECONDS.toMillis(3));
		}else {
			// Drops the pending reset, along with any other queued messages, before the activity
			// leaves.
			mHandler.removeCallbacksAndMessages(null);
			super.onBackPressed();
		}
	}
	

}
