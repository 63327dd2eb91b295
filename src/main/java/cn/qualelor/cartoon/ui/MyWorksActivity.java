/*
 * Shows the user's own works as a paged list held in one list shared with the adapter. onCreate
 * sets up the title bar, the image loader and a broadcast receiver, then initViews wires the
 * swipe-to-refresh and load-more listeners and starts the first load. Every load goes through
 * loadWorks, whose callback either replaces or appends to the list depending on the refreshing
 * flag captured when the request was made, then stops whichever indicator started it. The row
 * index reported by the adapter is later used by onActivityResult to write returned counts into
 * that item, and broadcasts on SQUARE_ACTION remove an item by id.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.WorksAdapter2;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.loader.WorksLoadTask;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

public class MyWorksActivity extends BaseActivity{

	/**
	 * Action the delete receiver filters on; a broadcast with this action and an int extra
	 * "del_work_id" removes the matching work from the list.
	 */
	public static final String SQUARE_ACTION = "cn.qualelor.cartoon.square";

    protected String pageTag = "NovelTopicinfoActivity";



    private SwipeRefreshLayout refreshLayout;
    private RefreshListView listView;
    /**
     * True when the next load was started by a pull-to-refresh; loadWorks copies it into the
     * callback so the response is handled in the mode the request was made in.
     */
    private boolean refreshing;
     private WorksAdapter2 adapter;
     /**
      * Shared by reference with the adapter, so it is only changed in place (clear, addAll,
      * remove), each time followed by notifyDataSetChanged.
      */
     private List<SquareNewstInfo> works = new ArrayList<SquareNewstInfo>();
     /**
      * Offset sent with the next request; 0 restarts from the top, and after each non-empty load
      * it takes the totalCount the callback reports.
      */
     private int page;
     private String category = ApiUrls2.WORKS_CATEGORY;



     @Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          this.setContentView(R.layout.activity_my_works);
          this.setPageTag(pageTag);
          TextView txt= (TextView)findViewById(R.id.title_txt);
         txt.setText("我的作品");
          RelativeLayout layout=(RelativeLayout)findViewById(R.id.back_layout);
          layout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                     finish();
              }
          });
          this.initImageLoader();
          // Paired with unregisterReceiver in onDestroy, so each created activity registers
          // exactly one receiver.
          this.registerWorkReceiver();
          this.initViews();
    }

    private WorkDeleteReceiver receiver;

    private void registerWorkReceiver(){
        this.receiver = new WorkDeleteReceiver();
        IntentFilter filter = new IntentFilter(SQUARE_ACTION);
        this.registerReceiver(this.receiver, filter);
    }

    private class WorkDeleteReceiver extends BroadCast{
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            // A broadcast without the extra yields 0, so only a work whose id is 0 would be
            // removed.
            int del_work_id = intent.getIntExtra("del_work_id", 0);
            removeWork(del_work_id);
        }
    }

    public void initViews() {
        this.refreshLayout = (SwipeRefreshLayout) this.
                findViewById(R.id.swiperefreshlayout);
        this.refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        this.refreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // The spinner starts hidden at -100 px and comes to rest 80 dp below the top; on a screen
        // with density 2 that is 160 px.
        this.refreshLayout.setProgressViewOffset(false, -100,
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 80, this.getResources().getDisplayMetrics()));

        this.listView = (RefreshListView) this.findViewById(R.id.myWork_pullToRefreshListView);
        this.adapter = new WorksAdapter2(this, this.works,category);
        this.listView.setAdapter(this.adapter);

        // Stores the index of the tapped row; onActivityResult reads it back for request code 3.
        adapter.setOnPositionSelectedListener(new WorksAdapter2.OnPositionSelectedListener() {
            @Override
            public void onPositionSelected(int position) {
                selectedPosition = position;
            }
        });

        this.listView.setCacheColorHint(0);
        int paddingLeft = (int) getResources().getDimension(R.dimen.space_10);
        this.listView.setDivider(null);
        this.listView.setSelector(R.drawable.sel_background);


        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts from page 0. The flag set before the call tells the
                // callback to replace the list rather than append to it.
                MyWorksActivity.this.page = 0;
                refreshing = true;
                loadWorks();

            }
        });
        this.listView.setOnRefreshListener(new RefreshListView.RefreshListener() {

            @Override
            public void onLoadMore() {
                // Load-more keeps the current offset and clears the flag so the next page is
                // appended.
                refreshing = false;
                loadWorks();
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
            }
        });

        // First load runs with page 0 and refreshing false, so the first page is appended to the
        // empty list and the list footer, not the swipe spinner, is completed.
        this.loadWorks();
    }
     private void initImageLoader(){
        // Sets up the global ImageLoader singleton with the default configuration; the display
        // options built below stay in a local variable.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(30));
        com.nostra13.universalimageloader.core.DisplayImageOptions defaultOption = builder.build();

    }

    protected void loadWorks() {
        AppContext theApp = AppUtils.getAppContext(this);

        // Without an app context there is no page size, so no request is made and no indicator is
        // stopped.
        if (theApp == null){
            return;
        }

        int pageSize = theApp.getPageSize();
        // This local shadows the field, so a later pull or scroll that flips the field does not
        // change how this response is handled.
        final boolean refreshing = this.refreshing;
        // Requests the user's works at the current offset; each of the four callbacks ends with
        // stopping the indicator that matches the captured flag.
        WorksLoadTask task = new WorksLoadTask(theApp, pageSize, pageSize, WorksLoadTask.TYPE_MY_WORKS, page, new WorksLoadTask.WorksLoadCallback() {
            @Override
            public void onLoaded(int pageId, int totalCount, ArrayList<SquareNewstInfo> works) {
                // A refresh that returns a page, even an empty one, replaces the list. A null or
                // empty result leaves the page untouched and shows the "no more" toast.
                if(refreshing && works!=null)
                {
                    MyWorksActivity.this.works.clear();
                }
                if(works!=null&&works.size()!=0){

                    MyWorksActivity.this.works.addAll(works);
                    // The next load-more starts from the reported totalCount, not from pageId.
                    page = totalCount;
                }else{
                    AppUtils.showToast(MyWorksActivity.this, R.string.msg_nomore_fail);
                }
                // A refresh stops the swipe spinner; a load-more completes the list footer.
                if(refreshing)
                {
                    refreshLayout.setRefreshing(false);
                }else
                {
                    listView.loadComplete();
                }
                adapter.notifyDataSetChanged();
            }



            @Override
            public void onFailure() {
                if(refreshing)
                {
                    refreshLayout.setRefreshing(false);
                }else
                {
                    listView.loadComplete();
                }
            }

            @Override
            public void onError() {
                if(refreshing)
                {
                    refreshLayout.setRefreshing(false);
                }else
                {
                    listView.loadComplete();
                }
            }

            @Override
            public void onCancel() {
                    if(refreshing)
                {
                    refreshLayout.setRefreshing(false);
                }else
                {
                    listView.loadComplete();
                }
            }

         });
        task.load();
       }

    /**
     * Last row index reported by the adapter; 0 until a row is selected.
     */
    public int selectedPosition;

        @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //umeng callback
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);

        // Only successful results are read, only request code 3 is handled, and each missing count
        // extra defaults to 0.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 3:
                    if(data!=null){
                        int commentCount = data.getIntExtra("comment_count", 0);
                        int shareCount = data.getIntExtra("share_count", 0);
                        int praiseCount = data.getIntExtra("favor_count", 0);

                        updateWorkStats(selectedPosition,commentCount, shareCount, praiseCount);

                    }
                    break;
            }
        }
    }

    private void updateWorkStats(int selectedPosition,int commentCount, int shareCount, int praiseCount) {
        // Requires selectedPosition to still be a valid index into works.
        SquareNewstInfo info = works.get(selectedPosition);

        // Praised is set only when the returned praise count exceeds the stored one: stored 4 and
        // returned 5 sets it to 1, while 5 and 5 leaves the flag unchanged.
        if(info.getPraise() < praiseCount){
            info.setPraised(1);
        }

        info.setComment_num(commentCount);
        info.setShare_count(shareCount);
        info.setPraise(praiseCount);
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search that stops at the first work with the given id; only that one is removed, and
     * an unknown id changes nothing.
     */
    public void removeWork(int id){

        SquareNewstInfo info = null;

        for(SquareNewstInfo iterator : works){
                if(iterator.getId() == id){
                    info = iterator;
                    break;
                }
            }

            if(info != null){
                works.remove(info);
                adapter.notifyDataSetChanged();
            }
       }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        this.unregisterReceiver(this.receiver);
    }
}
