/*
 * Shows the user's notices in a pull-to-refresh list that is created in code and added to a
 * placeholder layout. Pulling down resets page to 0, and pulling up continues from the current
 * page. Both gestures call loadNotices, whose MessageListTask callbacks read the isRefresh field
 * at the moment they run to decide whether to replace or append notices and which pull indicator
 * to close. Tapping an item opens a target chosen by the item's status, with the title field
 * carrying the id or URL, and then marks that item in place.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NoticeAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.WorkInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.MessageListTask;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;

import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends BaseActivity {
    private PullToRefreshListView listView;
    /**
     * Created in onCreate before initView so the adapter receives a non-null list. Each change is
     * followed by notifyDataSetChanged or by rebinding a single row.
     */
    private List<WorkInfo> notices;
    private NoticeAdapter adapter;
    private boolean isRefresh;
    /**
     * Page that the next loadNotices requests. It is reset to 0 by pull-down and set to the task's
     * nextPage only when a non-empty page arrives.
     */
    private int page = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        TextView txt = (TextView) this.findViewById(R.id.title_txt);
        txt.setText("通知");


        RelativeLayout back_layout = (RelativeLayout) this.findViewById(R.id.back_layout);
        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        notices=new ArrayList<WorkInfo>();
        initView();

    }

    public void initView() {
        LinearLayout placeHolderLayout = (LinearLayout) this.findViewById(R.id.place_layout_id);
        listView = new PullToRefreshListView(this);
        listView.setLastUpdateTime();
        placeHolderLayout.addView(listView);
        listView.setScrollLoadEnabled(true);

        final ListView mListView = listView.getRefreshableView();

        adapter = new NoticeAdapter(this,notices);
        mListView.setAdapter(adapter);
        listView.doPullRefreshing(true, 0);

        listView.setPullLoadEnabled(true);
        mListView.setCacheColorHint(0);

        int defaultSpace = (int) getResources().getDimension(R.dimen.space_10);
        mListView.setDivider(getResources().getDrawable(R.drawable.item_div_bg));
        int dimen_div = (int) getResources().getDimension(R.dimen.dim2);
        // 10 px of top padding with clipping turned off leaves a gap above the first row, and rows
        // can still scroll through that gap.
        mListView.setPadding(0, 10 ,0, 0);
        mListView.setDividerHeight(dimen_div);
        mListView.setClipToPadding(false);
        mListView.setSelector(R.drawable.sel_background);



        listView.setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                page=0;

                loadNotices();
                isRefresh = true;
            }

            @Override
            public void onPullUpToRefresh(com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                isRefresh = false;
                loadNotices();

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final WorkInfo workInfo = notices.get(position);

                // Status 0 does nothing. Status 1 parses the title as a book id. Status 2 passes
                // the title as the "url" extra. Status 4 passes the title as a novel id string.
                // Status 5 needs a non-null title, which it parses as a work id, and sets
                // show_circle. Integer.parseInt throws NumberFormatException when the title is not
                // numeric. Any other nonzero status opens nothing but still marks the item.
                if(workInfo.getStatus()!=0){
                    if(workInfo.getStatus()==1){
                        // 打开漫画
                        CartoonHelper.openBookDetail(NoticeActivity.this, Integer.parseInt(workInfo.getTitle()), null);
                    }else if(workInfo.getStatus()==2){
                        //打开网页
                        Intent i = new Intent(NoticeActivity.this, AdvertiseWebActivity.class);
                        i.putExtra("url", workInfo.getTitle());
                        AppUtils.startActivity(NoticeActivity.this, AdvertiseWebActivity.class,i);
                    }else if(workInfo.getStatus()==4){
                        // 打开小说内容
                        CartoonHelper.openNovelDetail(NoticeActivity.this, workInfo.getTitle(), null);
                    }else if(workInfo.getStatus()==5 && workInfo.getTitle()!=null){
                        Intent intent = new Intent(NoticeActivity.this, CardDetailActivity.class);
                        intent.putExtra("work_id", Integer.parseInt(workInfo.getTitle()));
                        intent.putExtra("show_circle", true);
                        AppUtils.startActivity(NoticeActivity.this, CardDetailActivity.class, intent);
                    }
                    // The tapped item is marked, then getView rebinds the row's existing view with
                    // the updated item, so only that row is redrawn instead of the whole list.
                    notices.get(position).setPageCount(1);
                    adapter.getView( position, view, mListView); //刷新该条目
                }

            }
        });
    }

    public void loadNotices() {

        AppContext context = AppUtils.getAppContext(this);
        int user = context.getUserId();

        // The callbacks below read isRefresh when they are called, not when the task is created.
        // Whatever value the field holds at that moment decides replace versus append and which
        // indicator is closed.
        MessageListTask task = new MessageListTask(this, user, page ,new MessageListTask.ListCallback() {
            @Override
            public void onLoaded(int nextPage, List<WorkInfo> list) {
                // A null or empty page leaves both notices and page unchanged, even on a refresh.
                // A refresh that returns nothing therefore keeps the old notices. A non-empty
                // refresh clears the list before adding the new page.
                if(list!=null&&list.size()!=0){
                    if(isRefresh)
                        notices.clear();
                    notices.addAll(list);
                    page = nextPage;
                }
                if (isRefresh) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }

                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFinished() {
                // onStart, onFinished and onCancel all close whichever pull indicator matches
                // isRefresh, exactly as onLoaded does.
                if (isRefresh) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onStart() {
                if (isRefresh) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }

            @Override
            public void onCancel() {
                if (isRefresh) {
                    listView.onPullDownRefreshComplete();
                } else {
                    listView.onPullUpRefreshComplete();
                }
            }
        });

        task.start();
    }


}
