/*
 * Shows a circle's contribution ranking as a paged list of ranked users, plus a header row with
 * the current user's own rank when the server sends one. onCreate reads the circle id, builds the
 * list and the detached header, then asks for the first page. Later pages are requested from the
 * list's load-more callback, using the cursor the previous response returned. Each response goes
 * through handleResult, which stores the cursor, shows or removes the header, and either replaces
 * or appends the adapter's rows.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.RankAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ContributeBean;
import cn.qualelor.cartoon.bean.ContributeItemBean;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;

import com.arecyclerview.ARecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.JsonResponseCallback;

public class ContributeRankActivity extends CollapsingToolbarActivity {

    ARecyclerView recyclerView;
    private RankAdapter adapter;
    TextView titleText;
    private SimpleDraweeView avatar;
    private SimpleDraweeView authorImage;
    private TextView circleName;
    private TextView circleContent;
    private TextView ticketCount;
    private View headView;
    private TextView rankNumber;
    private ImageView rankIcon;
    AppContext appContext;
    //分页
    private int endCursor;
    /**
     * Offset sent as the start parameter. It is 0 for the first page and copied from endCursor
     * before each load-more request; nothing here sets it back to 0.
     */
    int start = 0;
    boolean loadingMore = false;//true表示加载更多 false表示下拉刷新
    private TextView rankLabel;
    private View cutLine;
    /**
     * Taken from the circleid extra, with 0 when the extra is absent, and sent as plazaid.
     */
    private int circleId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_contributerank);
        setTitle(getString(R.string.gxrank));
        Intent intent = getIntent();
        circleId = intent.getIntExtra("circleid", 0);
        // Inflated with no parent and not attached here; handleResult adds it as a list header
        // only when a self rank comes back.
        headView = LayoutInflater.from(this).inflate(R.layout.item_chongquanlist_headview,null);
        initRecyclerView();
        bindHeader(headView);
        // loadRank reads appContext to build the userid parameter, so this must run before the
        // first request below.
        appContext = (AppContext) getApplicationContext();
        loadRank(false);
    }

    private void bindHeader(View view) {
        rankNumber = (TextView) view.findViewById(R.id.tv_ranknumber);
        avatar = (SimpleDraweeView) view.findViewById(R.id.iv_cqimage);
        circleName = (TextView)view.findViewById(R.id.tv_cqname);
        circleContent = (TextView) view.findViewById(R.id.tv_cqcontent);
        ticketCount = (TextView)view.findViewById(R.id.tv_chongpiao);
        rankIcon = (ImageView)view.findViewById(R.id.iv_ranknumber);
        cutLine = view.findViewById(R.id.rank_cut_line);
        authorImage = (SimpleDraweeView)view.findViewById(R.id.author_img);
        view.findViewById(R.id.chongquan_line).setVisibility(View.GONE);
    }

    private void initRecyclerView() {

        recyclerView = (ARecyclerView) findViewById(R.id.rv_gx);
        rankLabel = (TextView) findViewById(R.id.tv_rank);
        adapter = new RankAdapter(this);
        recyclerView.init(this).setAdapter(adapter);
        recyclerView.enableLoadMore();
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //加载更多
                if (endCursor != 0){
                    start = endCursor;
                    loadingMore = true;
                    loadRank(true);
                }
            }
        });
    }

    /**
     * refresh is false for the first load and true for load-more pages. It decides whether rows
     * are appended or replaced, and whether a missing self rank removes the header. userid is sent
     * as 0 for a user who is not logged in.
     */
    private void loadRank(final boolean refresh) {
        ((PostFormBuilder)
                HttpClient.post().url(ApiUrls.CONTRIBUTE_RANK))
                .addParam("userid",appContext.isUserLogged()?appContext.getUserId()+"":"0")
                .addParam("map_type","2")
                .addParam("start",start+"")
                .addParam("plazaid",circleId+"")
                .sign(true, null)
                .tag(this).build().execute(new JsonResponseCallback(this,ContributeBean.class) {
            @Override
            public void onResponse(Object response, int id) {
                handleResult((ContributeBean) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                super.onError(call, e, id);
            }

            public void handleResult(ContributeBean response, int id) {
                super.onResponse(response, id);
                if (response != null) {
                    endCursor = response.getEnd();
                    // On the last page load-more is switched off. Its rows and self rank are still
                    // bound, as on any other page.
                    if (endCursor == 0){
                        //最后一页
                        recyclerView.setLoadMoreFreshing(false);
                    }else {
                        recyclerView.setOnLoadFinish(true);
                    }
                    ContributeItemBean item = response.getSelf_rank();
                    endCursor = response.getEnd();
                    // A self rank counts only when it carries a non-zero user id; userid 0 is
                    // handled like no self rank.
                    if (item != null && item.getUserid()!=0) {
                        rankLabel.setVisibility(View.GONE);
                        // The header count check keeps the header from being added a second time
                        // when later pages also carry a self rank.
                        if (recyclerView.getHeaderCount() == 0) {
                            recyclerView.addHeaderView(headView);
                        }
                        bindSelfRank(item);
                    } else {
                        rankLabel.setVisibility(View.VISIBLE);
                        // The header is removed only on the first load; a load-more page without a
                        // self rank leaves an existing header in place.
                        if (recyclerView.getHeaderCount() != 0 && !refresh){
                            recyclerView.removeHeaderView(headView);
                            cutLine.setVisibility(View.GONE);
                        }
                    }
                    ArrayList<ContributeItemBean> rank_users = response.getAll_rank();
                    if (rank_users != null) {
                        // Example: a first load with 20 rows sets the adapter to those 20, and a
                        // load-more page with 20 more appends them for 40.
                        if (refresh) {
                            adapter.appendData(rank_users);
                        } else {
                            adapter.setData(rank_users);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Ranks 1 to 3 show a medal image instead of a number. Other ranks show the number, capped as
     * 99+ from 100 up, so rank 42 reads 42 and rank 150 reads 99+.
     */
    private void bindSelfRank(ContributeItemBean item) {
        int rankNum = item.getRank_id();
        if (rankNum == 1) {
            rankNumber.setVisibility(View.GONE);
            rankIcon.setVisibility(View.VISIBLE);
            rankIcon.setBackgroundResource(R.drawable.iv_fans_1);
        } else if (rankNum == 2) {
            rankNumber.setVisibility(View.GONE);
            rankIcon.setVisibility(View.VISIBLE);
            rankIcon.setBackgroundResource(R.drawable.iv_fans_2);
        } else if (rankNum == 3) {
            rankNumber.setVisibility(View.GONE);
            rankIcon.setVisibility(View.VISIBLE);
            rankIcon.setBackgroundResource(R.drawable.iv_fans_3);
        } else {
            rankNumber.setVisibility(View.VISIBLE);
            if (rankNum >= 100){
                rankNumber.setText("99+");
            }else {
                rankNumber.setText(rankNum+"");
            }
            rankIcon.setVisibility(View.GONE);
        }
        String avatarUrl = item.getHead();
        // Images are set only when a URL is present; otherwise the view keeps what it showed
        // before.
        if (avatarUrl!=null){
            Uri uri = Uri.parse(avatarUrl);
            avatar.setImageURI(uri);
        }
        if (item.getUser_auth_url()!=null){
            authorImage.setImageURI(Uri.parse(item.getUser_auth_url()));
        }
        circleName.setText(item.getNickname());
        // count is the vote gap to the entry just above. 0 shows the first_rank_week text, -1 says
        // the user is not yet on the ranking, and any other value, for example 5, reads as 5 votes
        // behind the one above.
        int diff = item.getCount();
        if (diff == 0){
            circleContent.setText(getResources().getString(R.string.first_rank_week));
        }else if (diff == -1){
            circleContent.setText("尚未进入排行榜");
        }else {
            circleContent.setText("离上一名差"+diff+"票");
        }
        ticketCount.setText(""+item.getUse_ticket());
    }
}
