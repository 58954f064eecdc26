/*
 * Runs a Lucene search over the index kept in the app's private "index" directory and shows the
 * hits grouped by book in an ExpandableListView. init reads the query options and book list from
 * the launching intent and hands search to a single-thread executor, which keeps the index work
 * off the UI thread. search builds a query by type, limits it to chosen book names, collects
 * highlighted fragments and closes the index. createExpandableList then posts the adapter setup
 * back to the UI thread through mHandler. Tapping a result opens that book at the hit's page with
 * the query text.
 */
package com.dorlatra.fastsearchinpdf.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.adapter.ExpListAdapter;
import com.dorlatra.fastsearchinpdf.db.MySql;
import com.dorlatra.fastsearchinpdf.model.Constant;
import com.dorlatra.fastsearchinpdf.model.SearchGroupModel;
import com.dorlatra.fastsearchinpdf.model.SearchItemModel;
import com.dorlatra.fastsearchinpdf.model.SearchParameters;
import com.dorlatra.fastsearchinpdf.settings.MyApp;
import com.dorlatra.fastsearchinpdf.utils.MyImageUtil;
import com.dorlatra.fastsearchinpdf.utils.MyUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SearchActivity";

	private AdRequest mAdRequest;
	private InterstitialAd mBigBanner;
	/**
	 * Static, so the count is shared by every instance in the process. It rises once each time
	 * results are shown while ads are enabled.
	 */
	private static int COUNT_BIG_BANNER = 0;
	
	private File mIndexDir;
	private FSDirectory mFileDir;
	private ExecutorService mExecutor;
	private IndexSearcher mIndexSeracher;
	/**
	 * Comes from the intent. search reads its query, filterBook, type and maxResult fields.
	 */
	private SearchParameters mSearchParameters;
	/**
	 * Book names used as the filter when no single book is chosen.
	 */
	private ArrayList<String> mBookList;
	private String mQueryStr;
	private ExpandableListView mList;
	private RelativeLayout mProgressContainer; 
	private MyImageUtil mImageUtil; 
	private Handler mHandler;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_search, menu);
    	return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		break;
		case R.id.menuCollapseAll:
			collapseAllGroups();
		break;
		default:
			handled = super.onOptionsItemSelected(item);
		break;
		}
		return handled;
	}
	private void collapseAllGroups(){
		 int size = mList.getCount();
		for (int i = 0; i < size; i++) {
			mList.collapseGroup(i);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initBanners();
		
		init();
	}
	@Override
	protected void onDestroy() {
		// Stops the executor from taking new tasks. A search already running still completes.
		mExecutor.shutdown();
		super.onDestroy();
	}
	private void initBanners() {
		if (MyApp.isShowAds(this)) {
			// Look up the AdView as a resource and load a request.
		    AdView adView = (AdView) this.findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
		
	}

	private void initBigBanners() {
		if (MyApp.isShowAds(this)) {
			COUNT_BIG_BANNER++;
			// The counter reaches 1, 2, 3 on successive results, and only the third, sixth and so
			// on satisfy 3 % 3 == 0 and load an interstitial.
			if(COUNT_BIG_BANNER % 3 == 0){
				// Create the interstitial.
				mBigBanner = new InterstitialAd(this);
				mBigBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				
				// Create ad request.
				AdRequest.Builder builder = new AdRequest.Builder(); 
				mAdRequest = builder.build();

				// Begin loading your interstitial.
				mBigBanner.loadAd(mAdRequest);

				// Shows the interstitial as soon as it finishes loading, over the results list.
				mBigBanner.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						mBigBanner.show();
					}
				});
			}

		}

	}    
 	private void init(){
		mImageUtil = MyApp.getInstance().getMyImageUtil();
		// The same directory search opens with FSDirectory. getDir creates it if absent.
		mIndexDir = getDir("index", MODE_PRIVATE);

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

        // With one worker thread, searches run one at a time, in submission order.
        mExecutor = Executors.newSingleThreadExecutor();
		mHandler = new Handler();
		
		Intent i = getIntent();
        mBookList = i.getStringArrayListExtra(Constant.EXTRA_BOOKS_LIST);
        mSearchParameters = (SearchParameters)i.getSerializableExtra(Constant.EXTRA_PARAM);
        
        mProgressContainer 	= (RelativeLayout) findViewById(R.id.progressContainer);
        mList 				= (ExpandableListView) findViewById(R.id.list);

        mList.setGroupIndicator(null);
        mProgressContainer.setOnClickListener(this);
        // The overlay stays visible until the posted Runnable in createExpandableList hides it.
        mProgressContainer.setVisibility(View.VISIBLE);
        
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					search();
					// The query is saved only if search returns without throwing, and that
					// includes the nothing-found path.
					MySql.saveSearchQuery(SearchActivity.this, mSearchParameters.query);
				} catch (Exception e) {
					e.printStackTrace();
					// search closes the index only when it returns normally.
					try {
						// If the failure came before the directory or searcher was opened, these
						// calls throw and the empty catch absorbs that.
						mIndexSeracher.close();
						mFileDir.close();
					} catch (Exception e1) {}
					finish();
				}
				
			}
		});
		
	}
	@SuppressWarnings("deprecation")
	public void search() throws Exception {
		
		mQueryStr = mSearchParameters.query;
		String filterBook = mSearchParameters.filterBook;
		int type = mSearchParameters.type;
		int maxResult = mSearchParameters.maxResult;
        Log.i("mSearchParameters", mSearchParameters.toString());
		
		// Zero is taken as unset and becomes 100 top hits.
		if (maxResult == 0) {
			maxResult = 100;
		}
		ArrayList<SearchGroupModel> group = new ArrayList<SearchGroupModel>();
		// Keyed by book name, with one group per book. group is filled from its values, so group
		// order follows HashMap iteration rather than score.
		HashMap<String, SearchGroupModel>  tmpMap = new HashMap<String, SearchGroupModel>();
		
		mFileDir = FSDirectory.open(mIndexDir);
		mIndexSeracher = new IndexSearcher(mFileDir);
		
		Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
		
		Query query ;
		
		// Query type: 0 sentence, 1 phrase, 2 simple-analyzed, 3 wildcard, 4 fuzzy
		switch (type) {
		case 0:
			// Parses full query syntax against the "contents" field with StandardAnalyzer. A
			// ParseException reaches init's catch, which closes the index and finishes.
			QueryParser parser = new QueryParser(Version.LUCENE_30, "contents", analyzer);
			query = parser.parse(mQueryStr);
		break;
		case 1:
			PhraseQuery queryPhrase = new PhraseQuery();
			// Splits on single spaces and adds each word as a term at the next position, without
			// running the analyzer. For "fast search" the phrase is the terms "fast" then
			// "search", and each must equal an indexed token exactly.
			String[] words = mQueryStr.split(" ");
			for (String word : words) {
				queryPhrase.add( new Term("contents", word) );
			}
			BooleanQuery queryBoolean = new BooleanQuery();
			queryBoolean.add(queryPhrase, BooleanClause.Occur.MUST);
			
			query = queryBoolean;
		break;
		case 2:
			// SimpleAnalyzer splits on non-letters and lowercases, so digits in the query are
			// dropped.
			QueryParser simpleParser = new QueryParser(Version.LUCENE_30, "contents", new SimpleAnalyzer());
			query = simpleParser.parse(mQueryStr);
		break;
		case 3:
			// The whole query string becomes one term pattern, in which * and ? act as wildcards.
			Term wildTerm = new Term("contents", mQueryStr);
			query = new WildcardQuery( wildTerm );
		break;
		case 4:
			Term fuzzyTerm = new Term("contents", mQueryStr);
			query = new FuzzyQuery( fuzzyTerm );
		break;

		default:
			// Any other type value ends in init's catch, which closes the index and finishes the
			// activity.
			throw new IllegalArgumentException();
		}
	  	Filter filter ;
	 	//Filter for the selected book only
		if (filterBook != null) {
			// Keeps only documents whose "name" field equals one of the given terms, either the
			// one chosen book or every name in mBookList.
			filter = new FieldCacheTermsFilter("name", filterBook);
		}else{
			//Filter for all books
			filter = new FieldCacheTermsFilter("name", mBookList.toArray(new String[0]));
		}

		// Returns at most maxResult hits, highest score first.
		TopDocs hits = mIndexSeracher.search(query, filter, maxResult);

		QueryScorer scorer = new QueryScorer(query, "contents");
		Highlighter highlighter = new Highlighter(scorer);
		
        for (int i = 0; i < hits.scoreDocs.length; i++) {
        	
            ScoreDoc scoreDoc = hits.scoreDocs[i];
            Document doc = mIndexSeracher.doc(scoreDoc.doc);
            
            String path = doc.get("path");
            String name = doc.get("name");
            String page = doc.get("page");
            String contents = doc.get("contents");

			// Re-analyzes the stored page text and keeps only the single best-scoring fragment,
			// with query terms marked by the highlighter.
			String hStr = highlighter.getBestFragments(analyzer, "contents", contents, 1)[0];
			SearchItemModel item = new SearchItemModel();
			item.setPage(page);
			item.setContent(hStr);
			
			// Hits from one book land in one group. For example, book A hit on pages 5, 2 and 9
			// gives one group with three items, which sort() orders later.
			if (tmpMap.containsKey(name)) {
				SearchGroupModel sm = tmpMap.get(name);
				sm.addItem(item);
			}else{
				SearchGroupModel sm = new SearchGroupModel();
				sm.setName(name);
				sm.setPath(path);
				sm.addItem(item);
				tmpMap.put(name, sm);
			}
			
		}
        
        for (SearchGroupModel searchGroupModel : tmpMap.values()) {
        	group.add(searchGroupModel);
		}
        try {
			// The normal-path close. init's catch handles closing when an exception escapes.
			mIndexSeracher.close();
	        mFileDir.close();
		} catch (Exception e) {}
        
        // With no hits, a message is shown and the activity finishes without building the list.
        if (group.isEmpty()) {
        	MyUtils.showShortMsg(this, R.string.nothing_found, mHandler);
        	finish();
        	return;
		}
        createExpandableList(group);
	}
	
	private void createExpandableList(final ArrayList<SearchGroupModel> group){
		
		for (SearchGroupModel searchGroupModel : group) {
			// Groups are sorted on the worker thread, before the list is handed to the UI thread.
			searchGroupModel.sort();
		}
		
		// mHandler was created in init on the UI thread, so the adapter and views are touched only
		// there.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// If either view is gone or the user has left, the activity closes rather than
				// building the list.
				if(mList != null && mProgressContainer != null && !isFinishing()){
					final ExpListAdapter adapter = new ExpListAdapter(SearchActivity.this, group, mImageUtil);

			        mList.setAdapter(adapter);
			        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

						@Override
						public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {
							SearchGroupModel groupItem = adapter.getGroup(groupPosition);
							SearchItemModel childItem = adapter.getChild(groupPosition, childPosition);
							
							String bookName = groupItem.getName(); 
							String path		= groupItem.getPath(); 
							String page 	= childItem.getPage();
							
							MyUtils.openPdfSearch(SearchActivity.this, bookName, path, page, mQueryStr);
					        // Returning false lets the list's own click handling continue after
					        // opening the book.
					        return false;
						}
			        });
			        // A single book group is expanded at once, so its pages show without a tap.
			        if (mList.getCount() == 1) {
			        	mList.expandGroup(0);
			        }
					mProgressContainer.setVisibility(View.GONE);
					// Counts this shown result toward the interstitial, only after the list is
					// visible.
					initBigBanners();
				}else{
					finish();
				}
			}
		});
		
	}
	
	


	/**
	 * Registered on the progress overlay. The empty body still makes the overlay take taps while
	 * the search runs.
	 */
	@Override
	public void onClick(View v) {
		
	}
}
