/*
 * Shows a three-tab ranking screen for the novel whose "id" comes from the intent, with one
 * prebuilt page per tab inside a ViewPager. A tab click only moves the pager. The pager's
 * onPageSelected callback then slides the indicator and loads the page if its list is still empty.
 * The first tab is selected and loaded when the window first gains focus. Tab index maps to the
 * request's rank id as 0→0, 1→1 and 2→6, and loadRankPage's callbacks reverse that mapping to find
 * the PageHolder to fill.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.NovelRankAdapter2;
import cn.qualelor.cartoon.request.NovelRankRequest;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.AppUtils;

import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 *小说战力榜页面
 **/
public class NovFightRankActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	 /**
	  * Novel id read from the intent extras; it is passed to every rank request and to each page's
	  * adapter.
	  */
	 private int novelId;
	 private TextView allTab, weekTab, monthTab,titleView;

     private ImageView indicator;
     private static final int PAGE_COUNT = 3;
     /**
      * Tab views indexed by page position, so tabViews[i] and pageHolders[i] always describe the
      * same page.
      */
     private TextView[] tabViews = new TextView[PAGE_COUNT];
     // 当前选中的tab
     private int currentTab = -1;
     private PageAdapter pageAdapter;

    private TouchViewPager viewPager;

    /**
     * One holder per page, created once in initViews and reused by PageAdapter for the whole life
     * of the activity.
     */
    private PageHolder[] pageHolders = new PageHolder[PAGE_COUNT];

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.activity_novel_rank_detail);
	        setPageName("NovelRankDetailActivity");
	        initViews();
	    }

    private void initViews() {
        // Throws if the intent carries no extras; a missing "id" key yields 0.
        novelId = getIntent().getExtras().getInt("id");
        findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackClickListener(this));
        titleView = (TextView) findViewById(R.id.title_txt);
        titleView.setText("战力榜");
        
        viewPager = (TouchViewPager) findViewById(R.id.pager_novel_rank);
        weekTab = (TextView)findViewById(R.id.novel_rank_detail_week);
        tabViews[0] = weekTab;
        weekTab.setOnClickListener(new View.OnClickListener() {
        	  @Override
        	  public void onClick(View v) {
        	      switchPage(0, true);
        	  }
        });
        monthTab = (TextView)findViewById(R.id.novel_rank_detail_month);
        tabViews[1] = monthTab;
        monthTab.setOnClickListener(new View.OnClickListener() {
        	  @Override
        	  public void onClick(View v) {
        	     switchPage(1, true);
        	  }
        });
        allTab = (TextView)findViewById(R.id.novel_rank_detail_all);
        tabViews[2] = allTab;
        allTab.setOnClickListener(new View.OnClickListener() {
        	  @Override
        	  public void onClick(View v) {
        	     switchPage(2, true);
        	  }
        });
        indicator = (ImageView)findViewById(R.id.img_trans_tab_novel_rank);
        // Pages are inflated and wired up front, so PageAdapter only attaches and detaches
        // existing views.
        for (int i = 0; i < PAGE_COUNT; i++) {
            pageHolders[i] = new PageHolder();
            initPage(pageHolders[i], i);
        }
        // The adapter is set after every holder exists, because instantiateItem reads
        // pageHolders[position] directly.
        pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);

        bindListeners();
    }


    //绑定监听器
    private void bindListeners() {
        // With this listener, swipes and programmatic setCurrentItem calls both arrive at
        // onPageSelected.
        viewPager.setOnPageChangeListener(this);

    }
    //重写此方法是为了选中第一个tab 此时的ViewPager中的view都没有被创建, 不好加载数据
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // currentTab stays -1 until the first selectTab, so this runs once; tab widths and
            // positions are only known after layout, which focus guarantees.
            if (currentTab == -1) {
                selectTab(0);
            }
        }
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page changes before the first tab selection are ignored, so nothing loads until layout
        // has run.
        if (currentTab != -1) {
            switchPage(position, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    //tabView框状同步动画
    protected void selectTab(int which) {
        TextView tabView = tabViews[which];
        int selectL = tabView.getLeft();
        // Centers the indicator under the tab: a tab at left 200 and width 100 with a 40-wide
        // indicator gives 200 + 50 - 20 = 230.
        int selectToX = selectL + tabView.getWidth() / 2 - indicator.getWidth() / 2;

        int currFromX = indicator.getLeft();
        // TranslateAnimation deltas are relative to the indicator's layout position; setFillAfter
        // keeps it drawn at the end point after the 100 ms run.
        TranslateAnimation animation = new TranslateAnimation(currFromX, selectToX, 0, 0);
        animation.setDuration(100);
        animation.setFillAfter(true);
        indicator.startAnimation(animation);

        // Set before switchPage, so the onPageSelected callback it triggers passes the currentTab
        // != -1 check and moveIndicator has a last tab to start from.
        currentTab = which;
        // On the first call the pager is already at item 0, so the else branch loads rank 0
        // directly, because setCurrentItem would not fire onPageSelected for the current item.
        if (viewPager.getCurrentItem() != which) {
            // 此次调用会回调onPageSelected方法, 所以在该方法内加载正在显示Page的数据
            switchPage(which, true);
          
        } else {
            // Tab 2 is requested with rank id 6; tabs 0 and 1 use their own index as the rank id.
            if (which==2) {
                loadRankPage(0,6, true);
            }else {
                loadRankPage(0,which, true);
            }

        }
    }

    /**
     * 当用户点击tab或者手指滑动ViewPager的时候切换Page
     *
     * @param which
     * @param isClick 用户点击了tab为true, 滑动ViewPager为false
     */
    private void switchPage(int which, boolean isClick) {

        // A click only changes the pager item; the indicator move and any load happen in the
        // resulting onPageSelected → switchPage(which, false) call. Clicking the tab that is
        // already shown changes nothing.
        if (isClick) {
            viewPager.setCurrentItem(which);

        } else {
            // Data is fetched only the first time a page is shown; after that, pull-down is the
            // way to reload it.
            moveIndicator(which);
            // 之前没有加载过数据, 加载之
            if (pageHolders[which].items.isEmpty()) {
                 if (which==2) {
                     loadRankPage(0,6, true);
                 }else {
                     loadRankPage(0,which, true);
                 }
            }
        }
    }
    /**
     * 初始化ViewPager中每个Page布局中的view
     *
     * @param pageHolder pageHolder包裹了Page布局中的view
     * @param which      Page的角标
     */

    private void initPage(final PageHolder pageHolder, final int which) {
        // Each page is a placeholder layout into which a pull-to-refresh list is added in code.
        pageHolder.pageView = AppUtils.getInflater(this).inflate(R.layout.place_layout, null);
        pageHolder.placeLayout = pageHolder.pageView.findViewById(R.id.place_layout_id);
        pageHolder.refreshView = new PullToRefreshListView(this);
        pageHolder.refreshView.setLastUpdateTime();
        ((LinearLayout) pageHolder.placeLayout).addView(pageHolder.refreshView);
        // Enables the pull-up gesture, which drives the load-more path below.
        pageHolder.refreshView.setScrollLoadEnabled(true);
        ListView listView = pageHolder.refreshView.getRefreshableView();
        // The adapter wraps the holder's own items list, so changing that list and calling
        // notifyDataSetChanged is how pages update.
        pageHolder.adapter = new NovelRankAdapter2(this, pageHolder.items,novelId);
        listView.setAdapter(pageHolder.adapter);
        pageHolder.refreshView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
            	// Pull-down restarts from 0; page 2 uses rank id 6, other pages their index.
            	loadRankPage(0, which == 2 ? 6 : which, true);   //刷新事件
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
            	// An end of 0, including the initial value before any load, means no more data, so
            	// the gesture is closed with a toast and no request is sent.
            	if (pageHolder.end == 0) {
            		pageHolder.refreshView.onPullUpRefreshComplete();
            		AppUtils.showToast(NovFightRankActivity.this, R.string.msg_nomore_fail);
            		return;
            	}
            	// The stored end cursor becomes lastId, and refresh=false makes the result append
            	// instead of replace.
            	loadRankPage(pageHolder.end, which == 2 ? 6 : which, false);//加载更多事件
            }
        });

    }
    /**
     * Per-page state shared by initPage, loadRankPage's callbacks and PageAdapter.
     */
    private class PageHolder {
        public  View pageView;
        public  View placeLayout;
        public  PullToRefreshListView refreshView;
        public  NovelRankAdapter2 adapter;
        /**
         * Cursor for the next load-more. 0 means there is nothing more to load.
         */
        public  int end;
        /**
         * Backing list for the page's adapter; it is cleared on refresh, appended on load-more,
         * and an empty list triggers the first load in switchPage.
         */
        private  ArrayList<NovelDetailInfo> items = new ArrayList<NovelDetailInfo>();

    }

    /**
     * 移动游标
     */
    private void moveIndicator(int which) {
        TextView currTab = tabViews[which];
        // Does nothing before the first selectTab, which leaves the indicator placement to
        // selectTab.
        if (currentTab != -1) {
            TextView lastTab = tabViews[currentTab];
            int lastL = lastTab.getLeft();
            // Start and end points use the same centering formula as selectTab, applied to the
            // previous and the new tab.
            int lastFromX = lastL + lastTab.getWidth() / 2 - indicator.getWidth() / 2;

            int currL = currTab.getLeft();
            int currToX = currL + currTab.getWidth() / 2 - indicator.getWidth() / 2;
            TranslateAnimation animation = new TranslateAnimation(lastFromX, currToX, 0, 0);
            animation.setDuration(100);
            animation.setFillAfter(true);
            indicator.startAnimation(animation);
            // currentTab is only updated inside the guard, so it stays -1 until selectTab sets it.
            currentTab = which;
        }
    }
    /**
     * 获取战力榜接口
     *
     * @param lastId
     * @param rankId
     */
    private void loadRankPage(final int lastId, final int rankId,final boolean refresh) {
    	AppContext context = AppUtils.getAppContext(this);
    	// No request is sent when the app context is unavailable, and the page's refresh gesture
    	// is then not completed.
    	if (null!=context) {
    	   final int userId =context.getUserId();
    	   System.out.println("用户登录id-----"+userId);
	       // lastId is 0 for a fresh load, or the previous response's end cursor for load-more.
	       NovelRankRequest request = new NovelRankRequest(this, userId, novelId,rankId,lastId);
	       request.setCallback(new RequestTask.ResultCallback2() {
	           @Override
	           public void onResult(Object object, Map<String, Object> params, Map<String, File> files) {
	        	  PageHolder pageHolder;
		      	  // Reverses the tab-to-rank mapping: rank 6 goes to page 2, and ranks 0 and 1 go
		      	  // to their own index.
		      	  if (rankId == 6) {
		      		  pageHolder = pageHolders[2];
		      	  }else {
		      		  pageHolder = pageHolders[rankId];
		      	  }
		      	  
		      	  if (refresh) {
		                pageHolder.refreshView.onPullDownRefreshComplete();
		              } else {
		                pageHolder.refreshView.onPullUpRefreshComplete();
		              }
		      	// The response is expected to be a map with an ArrayList under "list" and an
		      	// Integer under "end"; a missing "end" fails at unboxing.
		      	Map data = (Map) object;
		        ArrayList<NovelDetailInfo> list = (ArrayList<NovelDetailInfo>) data.get("list"); 
		        int end = (Integer) data.get("end");  
		        boolean notify = false;
		        // A refresh clears the old rows even when the new list is empty, so the adapter is
		        // notified in that case too.
		        if (refresh) {
		              pageHolder.items.clear();
		              notify = true;
		        }
		        
		        // A null or empty list adds nothing and shows the no-more toast.
		        if (null!=list && list.size()>0) {
		              pageHolder.items.addAll(list);
		              notify = true;
		        }else {
		        	AppUtils.showToast(NovFightRankActivity.this, R.string.msg_nomore_fail);
		        }
		    
		        if (notify) {
		        	  pageHolder.adapter.notifyDataSetChanged();
		        }
		        
		        // A server end of 0 marks the last batch; once stored below, it makes later
		        // pull-ups stop locally.
		        if (end == 0) {
		        	AppUtils.showToast(NovFightRankActivity.this, R.string.msg_nomore_fail);
		        }
		        // The cursor is overwritten by every successful response, including refreshes,
		        // which resets paging.
		        pageHolder.end = end;
		         
	           }
	           @Override
	           public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
	        	  // Errors only close the active gesture; items and the end cursor stay as they
	        	  // were.
	        	  PageHolder pageHolder = pageHolders[rankId == 6 ? 2 : rankId];
	        	  if (refresh) {
	        		  pageHolder.refreshView.onPullDownRefreshComplete();
	        	  } else {
	        		  pageHolder.refreshView.onPullUpRefreshComplete();
	        	  }
	           }
	           @Override
	           public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {

	           }
			@Override
			public void onFinished() {
				
			}
	       });
	       // The request runs asynchronously; results come back through the callbacks above.
	       request.start();
       }
    }


/**
 * Serves the three prebuilt page views rather than creating new ones.
 */
private class PageAdapter extends PagerAdapter {


    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Detaches the view only; the holder keeps it, so instantiateItem can add it again later.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        PageHolder holder = pageHolders[position];
        // The page view itself is returned as the key object, which is what isViewFromObject
        // compares against.
        container.addView(holder.pageView, 0);
        return holder.pageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view.equals(object);
    }
  }
}
