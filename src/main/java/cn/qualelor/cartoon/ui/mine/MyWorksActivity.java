/*
 * Shows the signed-in user's own posts in a list that can be refreshed by swiping down from the
 * top and extended by loading more at the bottom. Both gestures call loadWorks, which copies
 * isRefresh and loadGeneration into the WorksTask callback. When a page arrives, a refresh
 * replaces the works list and a load-more appends to it, and pageIndex moves to the page the task
 * reports as next. The adapter is built over works, so each change is followed by
 * notifyDataSetChanged. A broadcast receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package cn.qualelor.cartoon.ui.mine;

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
import cn.qualelor.cartoon.adapter.SquareNewstAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.SquareNewstInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.WorksTask;
import cn.qualelor.cartoon.ui.BroadCast;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.RefreshListView;

import com.transferee.transfer.Transferee;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

public class MyWorksActivity extends BaseActivity {
    protected String pageName = "NovelTopicinfoActivity";
    private RefreshListView listView;
    private SquareNewstAdapter adapter;

    private Transferee transferee;
    private boolean isRefresh;
    /**
     * Incremented on every swipe refresh. A task whose captured generation no longer matches drops
     * its page, so a load-more or an older refresh that finishes after a newer refresh cannot
     * append or replace rows.
     */
    private int loadGeneration;

    /**
     * Passed to the adapter when it is built. Every change made here is followed by
     * notifyDataSetChanged so the rows match the data.
     */
    private List<SquareNewstInfo> works=new ArrayList<SquareNewstInfo>();


    /**
     * Page that the next loadWorks requests. It is reset to 0 by refresh and set to the task's
     * nextPage only when a non-empty page arrives.
     */
    private int pageIndex;


    private String workType = ApiUrls.MY_WORKS_TYPE;
    /**
     * Written only by the adapter's PositionListener callback.
     */
    public int selectedPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_my_works);
        setPageName(pageName);

        TextView txt = (TextView) this.findViewById(R.id.title_txt);
        txt.setText("我的帖子");


        RelativeLayout back_layout = (RelativeLayout) this.findViewById(R.id.back_layout);
        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        initImageLoader();

        // Registration happens once, before the views are built, and onDestroy unregisters it.
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the two calls must stay paired.
        registerSquareReceiver();
        initView();
    }





    private SquareReceiver receiver;


    private void registerSquareReceiver() {
        receiver = new SquareReceiver();
        IntentFilter filter = new IntentFilter(SQUARE_ACTION);
        registerReceiver(receiver, filter);
    }


    public static final String SQUARE_ACTION = "cn.qualelor.cartoon.square";
    private SwipeRefreshLayout swipeRefreshLayout;


    public void initView() {

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(R.color.ks_yellow);
        // 将此属性转换为dp
        float swipeDis = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        // The spinner starts 100 px above the top, hidden, and comes to rest 80 dp down. For
        // example, at a display density of 3.0, swipeDis is 80 × 3 = 240 px.
        swipeRefreshLayout.setProgressViewOffset(false, -100, (int)swipeDis);

        listView = (RefreshListView) findViewById(R.id.myWork_pullToRefreshListView);
        adapter = new SquareNewstAdapter(this, works, workType);

        listView.setAdapter(adapter);
        adapter.setListener(new SquareNewstAdapter.PositionListener() {
            @Override
            public void onPositionChanged(int position) {
                selectedPosition = position;
            }
        });

        // A transparent cache colour hint stops the list from painting a solid background behind
        // rows while it scrolls.
        listView.setCacheColorHint(0);

        int defaultSpace = (int) getResources().getDimension(R.dimen.space_10);
        listView.setDivider(null); /*设置分割线*/
        listView.setSelector(R.drawable.sel_background);


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts paging at 0. isRefresh is set before loadWorks(), and each task
                // keeps its own copy of the flag.
                pageIndex = 0;
                loadGeneration++;
                isRefresh = true;
                loadWorks();
            }


        });




        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onLoadingMore() {
                // Load-more keeps the current pageIndex. isRefresh is cleared before the task is
                // created, and each task keeps its own copy of the flag.
                isRefresh = false;
                loadWorks();
            }
        });



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            }
        });

        // The first load runs with isRefresh at its default false and pageIndex 0. The first page
        // is therefore appended, and the footer, not the swipe spinner, is closed when it
        // finishes.
        loadWorks();
    }

    private void initImageLoader() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(30));
        builder.build();
    }


    protected void loadWorks() {
        // When no AppContext is returned, no task is created and no callback fires, so nothing is
        // loaded and any indicator already showing is left as it is.
        AppContext context = AppUtils.getAppContext(this);
        if (context != null) {
            int userId = context.getUserId();
            // The flag and the generation are copied into finals so each callback acts on the mode
            // and refresh cycle that were current when this task was created. Later gestures
            // change the fields but not these copies.
            final boolean refresh = isRefresh;
            final int generation = loadGeneration;
            WorksTask contentTask = new WorksTask(
                    context,
                    userId,
                    userId,
                   WorksTask.TYPE_MINE,
                    pageIndex,
                    new WorksTask.WorksCallback() {

                        @Override
                        public void onFinished() {
                            //收起进度条
                            if (refresh) {
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                listView.hideFooterView();
                            }

                        }

                        @Override
                        public void onStart() {
                            if (refresh) {
                                swipeRefreshLayout.setRefreshing(true);
                            }

                        }

                        @Override
                        public void onCancel() {
                            if (refresh) {
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                listView.hideFooterView();
                            }

                        }

                        @Override
                        public void onLoaded(int total, int nextPage,
                                      ArrayList<SquareNewstInfo> list) {
                            // A stale result returns without touching works. A load-more still
                            // closes its footer. A stale refresh leaves the spinner to the
                            // callbacks of the newer refresh.
                            if (generation != loadGeneration) {
                                if (!refresh) {
                                    listView.hideFooterView();
                                }
                                return;
                            }
                            // A null page changes nothing. An empty refresh clears the list; an
                            // empty load-more keeps pageIndex, so the next load-more asks for the
                            // same page again.
                            if (refresh && list != null) {
                                works.clear();
                            }
                            if (list != null && list.size()!=0) {
                                works.addAll(list);
                                // Example: a refresh at pageIndex 0 gets 10 items and nextPage 1.
                                // The list is replaced by those 10 items and pageIndex becomes 1,
                                // so the next load-more requests page 1.
                                pageIndex=nextPage;

                            }

                            if (refresh) {
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                listView.hideFooterView();
                            }

                            adapter.notifyDataSetChanged();

                        }
                    });
            contentTask.execute();
        }

    }


    // 点赞统计

    private void updatePraiseStats(int position, int commentNum, int shareCount, int praise) {
        // works.get throws IndexOutOfBoundsException when position is outside the current list.
        SquareNewstInfo note = works.get(position);
        // 赞策略
        if (note.getPraise() < praise) {
            note.setPraised(1);
        }
        note.setComment_num(commentNum);
        note.setShare_count(shareCount);
        note.setPraise(praise);

        adapter.notifyDataSetChanged();
    }


    private class SquareReceiver extends BroadCast {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only delegates to BroadCast; nothing here reacts to the intent.
            super.onReceive(context, intent);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //友盟需要的，不要删
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to UMShareAPI so that share flows started from this
        // screen can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    public void removeWork(int id) {

        SquareNewstInfo info=null;
        // A linear scan that stops at the first post with a matching id. If nothing matches, the
        // list stays as it is and the adapter is not notified.
        for (SquareNewstInfo work : works) {
            if (work.getId() == id) {
                info=work;
                break;
            }
        }

        if (info!=null) {
            works.remove(info);
            adapter.notifyDataSetChanged();
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh Transferee instance is fetched on every resume.
        transferee = Transferee.getDefault(MyWorksActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerSquareReceiver in onCreate.
        unregisterReceiver(receiver);
    }
}
