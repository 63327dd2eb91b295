/*
 * Search entry screen that shows a grid of categories plus a keyword box with suggestions. On each
 * resume, checkNetwork either hides the grid and suggestion list behind a no-network view or loads
 * categories. The category adapter is created only from the first loaded data. A search starts
 * from any of four places: a category tap (tag search with the category id), the box's search
 * action, a chosen suggestion, or the pop-up search button. Each of these ends in startSearch,
 * which skips empty keywords. When the suggestion list expands, the grid is hidden, and it comes
 * back when the list collapses. Static search settings with getters and setters are shared
 * process-wide.
 */
package cn.qualelor.cartoon.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SearchCategoryAdapter;
import cn.qualelor.cartoon.api2.BaseResourceMapper;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.SearchBar;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.sortlist.SearchAutoCompleteHelper;
import cn.qualelor.cartoon.sortlist.SearchEditListeners;
import cn.qualelor.cartoon.sortlist.SearchSuggestHelper;
import cn.qualelor.cartoon.ui.collect.CollectDataManager;

import java.util.List;

public class SearchCategoryActivity extends BaseActivity{

	private RelativeLayout backButton;
	private GridView categoryGrid;
	private View noNetLayout = null;
  private SearchCategoryAdapter categoryAdapter = null;
  private ListView searchList;
	
	protected SearchBar searchSource;
  protected ClearAutoCompleteTextView searchEdit;
  protected View popSearchButton;
  protected View emptyView;
  
	/**
	 * Static, so these values are shared by every instance and outlive the activity; they change
	 * only through the setters below.
	 */
	private static int categoryId;
  private static int searchType = 0;
  private static String keyword;
  private static int sortType;

	/**
	 * While true, taps on category cells are ignored.
	 */
	private boolean clickLocked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    setPageName("SearchCategory");
		setContentView(R.layout.ac_searchcategory);
		backButton = (RelativeLayout) findViewById(R.id.back_btn);
		categoryGrid = (GridView) findViewById(R.id.categoryGridView);
		noNetLayout = findViewById(R.id.no_net_layout);
		searchList= (ListView)findViewById(R.id.search_list);
		initViews();
	}
	
	@Override
  protected void onResume()
	{
    super.onResume();
    // Runs on every resume, so coming back with the network restored reloads categories and hides
    // the no-network view.
    checkNetwork(true);
	}
	
	/**
	 * Besides reporting connectivity, a connected result also starts loadCategories, and that
	 * includes calls from onExpand.
	 */
	protected boolean checkNetwork(boolean notify)
  {
    // Returns false only when offline. The notify flag does not change what this method does.
    boolean connected = true;
    if (AppUtils.getInstance(this).isNetworkConnected()) {
      toggleNoNetView(false);
      loadCategories();
    } else {
      toggleNoNetView(true);
      connected = false;
    }
    return connected;
  }
	
	protected void toggleNoNetView(boolean isShowNoNetView)
  {
    if (isShowNoNetView) {
      if (categoryGrid.getVisibility() == View.VISIBLE) {
    	  categoryGrid.setVisibility(View.GONE);
      }
      if (noNetLayout.getVisibility() == View.GONE) {
        noNetLayout.setVisibility(View.VISIBLE);
      }
      if(searchList.getVisibility()==View.VISIBLE){
        searchList.setVisibility(View.GONE);
      }
    } else {
      // The grid is restored only when the suggestion list is not visible, so returning online
      // while suggestions are open keeps the grid hidden.
      if (categoryGrid.getVisibility() == View.GONE && searchList.getVisibility()!=View.VISIBLE) {
    	  categoryGrid.setVisibility(View.VISIBLE);
      }
      if (noNetLayout.getVisibility() == View.VISIBLE) {
        noNetLayout.setVisibility(View.GONE);
      }
    }
  }
	
	public void loadCategories() {
		CollectDataManager.getInstance().loadData(this, 0, 0,
				new CollectDataManager.DataCallback() {
					@Override
					public void onDataLoaded(List<BaseResourceMapper> data, String imgBaseUrl) {
            // Only the first callback builds the adapter; later loads from resumes or onExpand
            // leave the existing adapter and its data unchanged.
            if (categoryAdapter == null) {
              categoryAdapter  = new SearchCategoryAdapter(SearchCategoryActivity.this, data);
              categoryAdapter.setImageBaseUrl(imgBaseUrl);
              categoryGrid.setAdapter(categoryAdapter);
            }
          }
				});
	}
	protected void initViews()
  {
    	backButton.setOnClickListener(AppUtils.getBackClickListener(this));
    	categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (SearchCategoryActivity.this.clickLocked) return;
	        BaseResourceMapper category = (BaseResourceMapper) SearchCategoryActivity.this.categoryAdapter.getItem(position);
	        final SearchResult.SearchParams searchParams = new SearchResult.SearchParams();
	        // Category taps search in tag mode, using the category name as keyword and its id as
	        // category; typed text and suggestions use the default mode instead.
	        searchParams.type = SearchBar.MODE_TAG;
	        searchParams.keyword = category.getName();
	        searchParams.clicked = true;
	        searchParams.category = category.getId();
	        
	        SearchCategoryActivity.this.startSearch(searchParams, true);
				}
    	});
      
      searchEdit  = (ClearAutoCompleteTextView)findViewById(R.id.search_edit);
      searchEdit.setText("");
      
      searchEdit.setOnClickClearListener(new SearchEditListeners.OnClearListener() {
        @Override
        public boolean onClear() {
          return false;
        }
      });
      
      searchEdit.setOnClickSearchListener(new SearchEditListeners.OnSearchListener() {
        @Override
        public boolean onSearch(String keyword) {
        	hideKeyboard();
          final SearchResult.SearchParams searchParams = new SearchResult.SearchParams();
          searchParams.type = SearchBar.MODE_DEFAULT;
          searchParams.keyword= keyword;
          searchParams.clicked = true;
          startSearch(searchParams, true);
          return true;
        }
      });
      searchEdit.setThreshold(1);
      
      // The helper shows suggestions in searchList and reports expand and collapse through the
      // listener below.
      SearchAutoCompleteHelper searchAutoCompleteHelper = new SearchAutoCompleteHelper(this, searchEdit,
              null, searchList, 0);
      searchAutoCompleteHelper.setExpandListener(new SearchAutoCompleteHelper.ExpandListener(){
				@Override
				public void onExpand(boolean isExpanded) {
          // This check also reloads categories when online. When offline, toggleNoNetView has
          // already hidden the grid, so visibility is left alone.
          if (SearchCategoryActivity.this.checkNetwork(false)) {
        	  if (isExpanded) {
        		  SearchCategoryActivity.this.categoryGrid.setVisibility(View.GONE);
        	  } else {
        		  SearchCategoryActivity.this.categoryGrid.setVisibility(View.VISIBLE);
        	  }
          }
				}
      });
      searchAutoCompleteHelper.setSuggestSelectListener(new SearchSuggestHelper.SuggestSelectListener()
      {
          @Override
          public boolean onSuggestSelected(String keyword)
          {
        	  // Keyboard is hidden before launching, as with the box's search action; the pop-up
        	  // button path does not do this.
        	  hideKeyboard();
              final SearchResult.SearchParams searchParams = new SearchResult.SearchParams();
              searchParams.type = SearchBar.MODE_DEFAULT;
              searchParams.keyword = keyword;
              searchParams.clicked = true;
              startSearch(searchParams, true);
              return false;
          }
      });
      
      popSearchButton = findViewById(R.id.pop_search_btn);
      popSearchButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
          	// Reads the box text directly; blank text is dropped by startSearch.
          	String keyword = searchEdit.getText().toString();
              final SearchResult.SearchParams searchParams = new SearchResult.SearchParams();
              searchParams.type = SearchBar.MODE_DEFAULT;
              searchParams.keyword = keyword;
              searchParams.clicked = true;
              SearchCategoryActivity.this.startSearch(searchParams, true);
          }
      });	
  }
	
	
	public void hideKeyboard(){
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     
		  manager.hideSoftInputFromWindow(SearchCategoryActivity.this.getCurrentFocus()     
		      .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);     
	}
  protected void startSearch(SearchResult.SearchParams searchParams, boolean replace) {
    // Empty keywords launch nothing and leave the box text as is; with replace set, the box is
    // cleared before launching.
    if (!StringUtils.isEmpty(searchParams.keyword)) {
      if (replace) searchEdit.setText("");
      SearchResult.launch(mThis, searchParams, false);
    }
  }
  
  public static int getSearchType() {
    return SearchCategoryActivity.searchType;
  }

  public static void setSearchType(int searchType) {
    SearchCategoryActivity.searchType = searchType;
  }

  public static int getCategoryId() {
    return SearchCategoryActivity.categoryId;
  }

  public static void setCategoryId(int categoryId) {
    SearchCategoryActivity.categoryId = categoryId;
  }

  public static void setSortType(int sortType) {
    SearchCategoryActivity.sortType = sortType;
  }

  public static int getSortType() {
    return SearchCategoryActivity.sortType;
  }
  
  public static String getKeyword() {
    return SearchCategoryActivity.keyword;
  }

  public static void setKeyword(String keyword) {
    if (keyword != null) {
      // Stores a new String object holding the same characters; null is stored as null.
      SearchCategoryActivity.keyword =  new String(keyword);
    } else {
      SearchCategoryActivity.keyword = null;
    }
  }
}
