/*
 * Shows a grid of categories next to a search box with autocomplete suggestions, and starts
 * searches from it. A category tap, the search key, a suggestion tap or the pop search button each
 * build a SearchResult.SearchParams and pass it to startSearch, which ignores empty keywords.
 * Every onResume checks the network: it either shows the no-network layout or loads the
 * categories. AutoCompleteHelper reports when suggestions appear, and the grid is hidden while
 * they do. The static fields and their accessors keep search state at class level, shared by all
 * instances for the life of the process.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CategoryAdapter;
import cn.qualelor.cartoon.model.Category;
import cn.qualelor.cartoon.search.SearchOption;
import cn.qualelor.cartoon.sortlist.AutoCompleteHelper;
import cn.qualelor.cartoon.sortlist.AutoCompleteListeners;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.ProposalController;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import java.util.List;

public class SearchCategoryActivity extends BaseActivity{
	
	/**
	 * Class-level state that this class never reads itself; it changes only through the static
	 * setters below.
	 */
	private static int searchType = 0;
	private static int categoryType;
	private static int categoryIndex;
	
	private static String searchKeyword = null;

	private GridView categoryGrid;
	private View noNetLayout = null;
	private CategoryAdapter categoryAdapter = null;
	
	private RelativeLayout backButton = null;
	private ListView searchList = null;
	/**
	 * Grid taps start a search only while this is false.
	 */
	private boolean itemClickLocked = false;
	protected View popSearchButton;
	protected View noDataLayout;
	protected ClearAutoCompleteTextView searchEdit;
	protected SearchOption searchOption;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("SearchCategory");
		setContentView(R.layout.ac_searchcategory);
		backButton = (RelativeLayout) findViewById(R.id.back_btn);
		categoryGrid = (GridView) findViewById(R.id.categoryGridView);
		noNetLayout = findViewById(R.id.no_net_layout);
		searchList =(ListView) findViewById(R.id.search_list);
		
		bindListeners();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The network check runs on each resume, so the view updates and the categories load after
		// the connection returns.
		checkNetwork(true);
	}
	
	/**
	 * When connected, this hides the error view and calls loadCategories, and it does so on every
	 * call, including calls from the suggestion state listener. The return value reports whether a
	 * connection was found.
	 */
	protected boolean checkNetwork(boolean request) {
		boolean networkStatus = true;
		AppContext appContext = AppUtils.getAppContext(this);
		if(appContext.isNetworkConnected()){
			setNetErrorVisible(false);
			loadCategories();	
		}
		else {
			setNetErrorVisible(true);
			networkStatus = false;
		}

		return networkStatus;
	}
	
	/**
	 * When error is true, the grid and suggestion list are hidden and the no-network view is
	 * shown. When it is false, the no-network view is hidden and the grid returns only if the
	 * suggestion list is not visible, so open suggestions are not covered.
	 */
	protected void setNetErrorVisible(boolean error){
		if (error == true) {
			if (categoryGrid.getVisibility() == View.VISIBLE) {
				categoryGrid.setVisibility(View.GONE);
			}			
			
			if (noNetLayout.getVisibility() == View.GONE) {
				noNetLayout.setVisibility(View.VISIBLE);
			}
			
			if (searchList.getVisibility() == View.VISIBLE) {
				searchList.setVisibility(View.GONE);
			}			
			
		} else {
			if (categoryGrid.getVisibility() == View.GONE && searchList.getVisibility() != View.VISIBLE) {
				categoryGrid.setVisibility(View.VISIBLE);
			}			
			if (noNetLayout.getVisibility() == View.VISIBLE) {
				noNetLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The adapter is built only from the first result. Later loads, such as those on each resume,
	 * do not replace the list or the base URL.
	 */
	public void loadCategories() {
		CategoryManager.getInstance().loadCategories(this, 0, 0, new CategoryManager.CategoryCallback() {	
			@Override
			public void onLoaded(List<Category> cList, String url) {
				if(categoryAdapter == null){
					categoryAdapter = new CategoryAdapter(
							SearchCategoryActivity.this, cList); 
					categoryAdapter.setBaseUrl(url);
					categoryGrid.setAdapter(categoryAdapter);
				}
			}
		});
	}
	
	
	protected void bindListeners() {
		backButton.setOnClickListener(AppUtils.backClickListener(this));
		categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!itemClickLocked){
					Category category = (Category) categoryAdapter.getItem(position);
					SearchResult.SearchParams params = new SearchResult.SearchParams();
					// Category searches use the category name as the keyword and also pass its id.
					params.type = SearchOption.TYPE_CATEGORY;
					params.keyword = category.getName();
					params.newSearch = true;
					
					params.categoryId = category.getId();
					startSearch(params, true);
				}
					
			}
		});
		searchEdit = (ClearAutoCompleteTextView) findViewById(R.id.search_edit);
		searchEdit.setText("");	
		searchEdit.setOnClickClearListener(new AutoCompleteListeners.OnClearClickListener() {
			
			@Override
			public boolean onClearClick() {
				return false;
			}
		});
		searchEdit.setOnClickSearchListener(new AutoCompleteListeners.OnSearchClickListener() {			
			@Override
			public boolean onSearchClick(String value) {
				hideKeyboard();
				SearchResult.SearchParams params = new SearchResult.SearchParams();
				params.type = SearchOption.TYPE_KEYWORD;
				params.keyword = value;
				params.newSearch = true;
				startSearch(params, true);
				return true;
			}
		});
		// A threshold of 1 makes the box offer suggestions after the first typed character.
		searchEdit.setThreshold(1);
		AutoCompleteHelper autoHelper = new AutoCompleteHelper(this,
				searchEdit, noDataLayout, searchList, 0);
		
		autoHelper.setOnStateChangeListener(new AutoCompleteHelper.OnStateChangeListener() {			
			@Override
			public void onStateChanged(boolean inSuggesting) {
				// The grid is toggled only while online; offline, the no-network layout set by
				// checkNetwork stays in place.
				if(checkNetwork(false)){
					if(inSuggesting){
						categoryGrid.setVisibility(View.GONE);
					}else{
						categoryGrid.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		autoHelper.setOnProposalClickListener(new ProposalController.OnProposalClickListener() {			
			@Override
			public boolean onProposalClick(String proposalText) {
				hideKeyboard();
				SearchResult.SearchParams params = new SearchResult.SearchParams();
				params.type = SearchOption.TYPE_KEYWORD;
				params.keyword = proposalText;
				params.newSearch = true;
				startSearch(params, true);
				return false;
			}
		});
		
		popSearchButton = findViewById(R.id.pop_search_btn);
		popSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The raw box text is used, so an empty box starts no search, because startSearch
				// skips it.
				String content = searchEdit.getText().toString();
				SearchResult.SearchParams params = new SearchResult.SearchParams();
				params.type = SearchOption.TYPE_KEYWORD;
				params.keyword = content;
				params.newSearch = true;
				startSearch(params, true);
			}
		});
	}
	
	/**
	 * Hides the soft keyboard using the window token of whichever view currently has focus.
	 */
	public void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	/**
	 * An empty keyword does nothing, not even clearing the box. Otherwise the box is optionally
	 * cleared and SearchResult.startSearch is called with false.
	 */
	protected void startSearch(SearchResult.SearchParams params, boolean clear){
		if(!StringUtils.isEmpty(params.keyword)){
			if(clear){
				searchEdit.setText("");	
			}
			SearchResult.startSearch(activity, params, false);
		}
	}
	
	public static int getSearchType()
	{
		return searchType;
	}
	public static void setSearchType(int searchType)
	{
		SearchCategoryActivity.searchType = searchType;
	}
	
	public static int getCategoryType()
	{
		return categoryType;
	}
	public static void setCategoryType(int categoryType)
	{
		SearchCategoryActivity.categoryType = categoryType;
	}
	
	public static void setCategoryIndex(int categoryIndex)
	{
		SearchCategoryActivity.categoryIndex = categoryIndex;
	}
	public static int getCategoryIndex()
	{
		return SearchCategoryActivity.categoryIndex;
	}
	
	public static String getSearchKeyword()
	{
		return searchKeyword;
	}

	/**
	 * A non-null keyword is stored as a new String copy; null clears the stored keyword.
	 */
	public static void setSearchKeyword(String searchKeyword)
	{
		if (searchKeyword != null)
		{
			SearchCategoryActivity.searchKeyword = new String(searchKeyword);
		}
		else
		{
			SearchCategoryActivity.searchKeyword = null;
		}
	}
}
