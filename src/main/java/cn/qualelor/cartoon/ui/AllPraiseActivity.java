/*
 * Shows the users who praised one work, chosen by the "works_id" extra, in a pull-to-refresh list;
 * each row opens that user's PersonalHomeActivity. loadPraises sends works_id, the current user id
 * and the start cursor to PRAISE_LIST through JsonRequest and parses the reply as a JsonBaseBean
 * holding a list of WorkPraise. Pull-down resets start to 0, so the next non-empty reply replaces
 * the list. Pull-up keeps start, so the reply is appended, and start then moves to the bean's end
 * value. A first refresh is started at the end of onCreate.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.WorkPraise;
import cn.qualelor.cartoon.http.JsonRequest;
import cn.qualelor.cartoon.http.JsonRequest.AdLoadCallback;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.qcbean.JsonBaseBean;
import cn.qualelor.cartoon.common.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AllPraiseActivity extends BaseActivity {

    protected View container;
    protected PullToRefreshListView refreshList;
    /**
     * Paging cursor; 0 means the first page, and it also tells loadPraises to clear the old rows.
     */
    protected int start;
    private int worksId;
    private PraiseAdapter adapter;
    private ListView listView;
    private List<WorkPraise> praiseList;

    /**
     * Reads the activity's praiseList directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class PraiseAdapter extends BaseAdapter {

        public class PraiseViewHolder {
            public SimpleDraweeView avatarView;
            public TextView nameText;
        }

        @Override
        public int getCount() {
            return praiseList.size();
        }

        @Override
        public Object getItem(int position) {
            return praiseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PraiseViewHolder holder;
            // New rows are inflated and their child views cached in a holder; recycled rows get
            // the holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_praise_person, null);
                holder = new PraiseViewHolder();
                holder.avatarView = (SimpleDraweeView) convertView
                        .findViewById(R.id.iv_praise_header);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.tv_praise_name);

                convertView.setTag(holder);
            } else {
                holder = (PraiseViewHolder) convertView.getTag();
            }
            final WorkPraise praise = praiseList.get(position);
            holder.avatarView.setImageURI(Uri.parse(praise.getHead()));
            holder.nameText.setText(praise.getNickname());
            holder.avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            // Listeners are set on every bind, so a recycled row opens the user of its current
            // item; the row and the avatar both pass that praiser's user id as "targetid".
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            PersonalHomeActivity.class);
                    intent.putExtra("targetid", praise.getUserid());
                    AppUtils.startActivity(context, PersonalHomeActivity.class, intent);

                }
            });

            holder.avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            PersonalHomeActivity.class);
                    intent.putExtra("targetid", praise.getUserid());
                    AppUtils.startActivity(context, PersonalHomeActivity.class, intent);
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AllPraiseActivity");
        setContentView(R.layout.activity_praise_all);
        Intent intent = this.getIntent();
        // Defaults to 0 when the extra is missing.
        worksId = intent.getIntExtra("works_id", 0);
        findViewById(R.id.back_layout).setOnClickListener(
                AppUtils.getBackListener(this));
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText(getResources().getString(R.string.square_praised_title));
        container = findViewById(R.id.place_layout_id);

        refreshList = new PullToRefreshListView(this);
        refreshList.setLastUpdateTime();

        ((LinearLayout) container).addView(refreshList);
        refreshList.setScrollLoadEnabled(true);
        refreshList
                .setOnRefreshListener(new com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                        // Makes the next non-empty reply replace the list instead of adding to it.
                        start = 0;
                        loadPraises();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            com.lee.pullrefresh.ui.PullToRefreshBase<ListView> refreshView) {
                        loadPraises();
                    }
                });
        listView = (ListView) refreshList.getRefreshableView();
        Drawable dividerDraw = getResources().getDrawable(
                R.drawable.under_line);
        listView.setDivider(dividerDraw);
        adapter = new PraiseAdapter();
        // Must exist before setAdapter on the next line, because getCount reads praiseList once
        // the ListView is attached.
        praiseList = new ArrayList<WorkPraise>();
        listView.setAdapter(adapter);
        refreshList.doPullRefreshing(true, 0);
    }

    protected void loadPraises() {
        int userid = AppUtils.getAppContext(context).getUserId();
        // A Gson TypeToken keeps the generic type, so the reply is parsed as
        // JsonBaseBean<List<WorkPraise>> and not as raw maps.
        Type type = new TypeToken<JsonBaseBean<List<WorkPraise>>>() {
        }.getType();
        JsonRequest request = new JsonRequest(context, type,
                new AdLoadCallback() {

                    @Override
                    public void onLoaded(Object result) {
                        // Stays true for a null result or a null or empty data list, and then the
                        // no-more-data toast is shown.
                        boolean isEmpty = true;
                        if (result != null) {
                            @SuppressWarnings("unchecked")
                            JsonBaseBean<List<WorkPraise>> bean = (JsonBaseBean<List<WorkPraise>>) result;
                            List<WorkPraise> data = bean.getData();
                            if (data != null && data.size() > 0) {
                                // Old rows are dropped only once new data has arrived. For
                                // example, a pull-down sets start to 0, a reply with 20 items and
                                // end 20 replaces the list and sets start to 20, and the next
                                // pull-up sends 20 and appends.
                                if (start == 0) {
                                    praiseList.clear();
                                }
                                praiseList.addAll(data);
                                adapter.notifyDataSetChanged();
                                start = bean.getEnd();
                                isEmpty = false;
                            }
                        }
                        if (isEmpty) {
                            Toast.makeText(context, "没有更多数据", 0).show();
                        }
                        // Both completion calls are made because this callback does not know which
                        // gesture started the load.
                        if (refreshList != null) {
                            refreshList.onPullDownRefreshComplete();
                            refreshList.onPullUpRefreshComplete();
                        }
                    }
                });
        request.setUrl(ApiUrls2.PRAISE_LIST);
        request.addParam("works_id", worksId);
        request.addParam("userid", userid);
        // The value is read when the request is built, so it is whatever the last reply or reset
        // left.
        request.addParam("start", start);
        request.send();
    }
}
