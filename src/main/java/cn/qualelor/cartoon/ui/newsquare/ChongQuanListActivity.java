/*
 * Shows a paged ranking of circles by ticket count in an ARecyclerView with a header view. Paging
 * works through offset and nextStart: each reply's end value becomes nextStart, load-more copies
 * it into offset, and an end of 0 stops further loads. With offset 0 a page replaces the data, and
 * any other offset appends it. When opened with isFromSquare, the header also shows the rank of
 * the circle with id "cid", loaded from a second endpoint. Tapping a circle opens its detail
 * screen with request code 100, and a returned isNewJoin flag is passed back to the caller when
 * leaving by the back button or the back key. The title appears after scrolling past 44.5dp. Rank
 * requests are tagged with this activity and cancelled in onDestroy.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleRankListAdapter;
import cn.qualelor.cartoon.adapter.MyJoinCircleAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ChongQuanBangBean;
import cn.qualelor.cartoon.bean.CircleRankBean;
import cn.qualelor.cartoon.bean.MyJoinCircleBean;
import cn.qualelor.cartoon.bean.SquareRankBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.arecyclerview.ARecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

public class ChongQuanListActivity extends BaseActivity{
    AppContext appContext;
    ARecyclerView rankList;
    CircleRankListAdapter rankAdapter;
    private TextView rankNumberText;
    private ImageView rankImage;
    private SimpleDraweeView coverImage;
    private SimpleDraweeView authorAvatar;
    private TextView circleNameText;
    private TextView contentText;
    private TextView chongPiaoText;
    private TextView ticketText;
    private View headerView;
    private MyJoinCircleAdapter headerAdapter;

    /**
     * offset is the "start" value sent with the rank request; 0 loads the first page and replaces
     * the adapter's data.
     */
    int offset=0,pendingOffset =0;
    int pageSize;
    private List<MyJoinCircleBean> joinedCircles=null;
    private List<CircleRankBean> rankCircles =null;
    private ImageButton backButton;
    private RelativeLayout itemLayout;
    private TextView rankTitleText;
    private View divider;
    /**
     * Decides both whether the header's own-circle item is shown and whether loadSquareRank runs.
     */
    private boolean isFromSquare;
    /**
     * Read from the "cid" extra with a default of 0 and sent as "plazaid".
     */
    private int circleId;

    private TextView ruleText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_chongquanbang);

        appContext = (AppContext)getApplicationContext();
        // Not used for loading; it is only sent back unchanged in the result built by
        // setResultIfChanged.
        needRefresh = getIntent().getBooleanExtra("needRefresh", false);
        isFromSquare = getIntent().getBooleanExtra("isFromSquare",false);
        circleId = getIntent().getIntExtra("cid", 0);
        // Views and the adapter must exist before loadRank, because its reply writes into rankList
        // and rankAdapter; bindHeader also needs isFromSquare, which is read just above.
        initViews();
        joinedCircles = new ArrayList<>();
        rankCircles = new ArrayList<>();
        loadRank();
        if (isFromSquare){
            loadSquareRank();
        }
    }
    /**
     * End cursor from the latest rank reply; 0 means there are no more pages, and load-more then
     * does nothing.
     */
    int nextStart;
    /**
     * Join state from the detail screen's "isJoin" extra, which defaults to 1 when that extra is
     * missing.
     */
    int joinState;
    private View titleLine;
    private TextView titleTxt;
    private void initViews() {
         backButton = (ImageButton) findViewById(R.id.back_img);
         backButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The back button also sets the join result before finishing, the same as the
                 // back key.
                 setResultIfChanged();
                 finish();
             }
         });
         titleLine = findViewById(R.id.title_line);
         titleTxt = (TextView) findViewById(R.id.tv_title);
        rankList = (ARecyclerView)findViewById(R.id.bangListView);
        headerView = AppUtils.getInflater(this).inflate(R.layout.header_item_chongquan_rank,null);
        bindHeader(headerView);

        headerAdapter = new MyJoinCircleAdapter(this, false);
        headerAdapter.setOnCircleClickListener(new MyJoinCircleAdapter.OnCircleClickListener() {
            @Override
            public void onCircleClick(int position, int circleId) {
                // A circle id of 0 is ignored, so no detail screen opens.
                if (circleId != 0) {
                    Intent intent = new Intent(ChongQuanListActivity.this, SquareCircleDetailActivity.class);
                    intent.putExtra("circleId", circleId);
                    startActivityForResult(intent, 100);
                }
            }
        });
        rankAdapter = new CircleRankListAdapter(this, new CircleRankListAdapter.OnCircleItemClickListener() {
            @Override
            public void onItemClick(int position, int circleId) {
                if(circleId != 0) {
                    Intent intent = new Intent(ChongQuanListActivity.this, SquareCircleDetailActivity.class);
                    intent.putExtra("circleId", circleId);
                    startActivityForResult(intent,100);
                }
            }
        });
        rankList.init(this).setAdapter(rankAdapter);
        rankList.addHeaderView(headerView);
        rankList.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener(){//底部上拉加载
            @Override
            public void onLoadMore() {
                // Load-more only moves offset forward when a further page exists; otherwise
                // nothing is requested.
                if (nextStart!=0) {
                    offset = nextStart;
                    loadRank();
                }
            }
        });
        rankList.enableLoadMore();
        rankList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                System.out.println("当前滑动的距离   " + dy);
                // scrollOffset adds up the vertical deltas, so it tracks the distance scrolled
                // since the list was shown; at a density of 3, the 44.5dp threshold is about 133
                // px, and the title shows only beyond it.
                scrollOffset = scrollOffset + dy;
                int titleHeight = (int) DensityUtils.dip2px(mThis, 44.5f);
                if (scrollOffset > titleHeight){
                    titleTxt.setVisibility(View.VISIBLE);
                    titleLine.setVisibility(View.VISIBLE);
                }else{
                    titleTxt.setVisibility(View.GONE);
                    titleLine.setVisibility(View.GONE);
                }
            }
        });
         ruleText = (TextView) findViewById(R.id.tv_rule);
        ruleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChongQuanListActivity.this, AdvertiseWebActivity.class);
                intent.putExtra("url",getString(R.string.guizeurl));
                startActivity(intent);
            }
        });

    }

    private void bindHeader(View headerView){
        itemLayout = (RelativeLayout) headerView.findViewById(R.id.rl_item);
        rankNumberText = (TextView)headerView.findViewById(R.id.tv_ranknumber);
        rankImage = (ImageView)headerView.findViewById(R.id.iv_ranknumber);
        coverImage = (SimpleDraweeView)headerView.findViewById(R.id.iv_cqimage);
        authorAvatar = (SimpleDraweeView)headerView.findViewById(R.id.author_img);
        circleNameText = (TextView)headerView.findViewById(R.id.tv_cqname);
        contentText = (TextView)headerView.findViewById(R.id.tv_cqcontent);
        chongPiaoText = (TextView)headerView.findViewById(R.id.tv_chongpiao);
        ticketText = (TextView)headerView.findViewById(R.id.tv_ticket);
        rankTitleText = (TextView) headerView.findViewById(R.id.tv_title_rank);
        divider = headerView.findViewById(R.id.chongquan_line);
        // The own-rank item and its title appear only when opened from a square; loadSquareRank
        // fills that item.
        if (isFromSquare){
            itemLayout.setVisibility(View.VISIBLE);
            rankTitleText.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
        }else{
            rankTitleText.setVisibility(View.GONE);
            itemLayout.setVisibility(View.GONE);
        }
    }
    private void loadRank(){
        // Requests one rank page starting at offset; the tag(this) lets onDestroy cancel it.
        HttpClient.get()
                .url(ApiUrls.CIRCLE_TICKET_RANK)
                .addParam("userid",""+appContext.getUserId())
                .addParam("map_type", "2")
                .addParam("start",""+offset)
                .tag(this)
                .build()
                .execute(new JsonResponseCallback(this, ChongQuanBangBean.class){
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((ChongQuanBangBean) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                    }

                    public void handleResponse(ChongQuanBangBean object, int id) {
                        super.onResponse(object, id);

                        if(object != null){
                            final List<CircleRankBean> resList = object.getData();
                            nextStart = object.getEnd();
                            // An end of 0 turns load-more refreshing off, and any other end marks
                            // the current load as finished so another can start.
                            if(nextStart == 0)
                                rankList.setLoadMoreFreshing(false);
                            else
                                rankList.setOnLoadFinish(true);
                            if(resList != null && resList.size() != 0){
                                // For example, the first page (offset 0) replaces the data and its
                                // end of 20 becomes nextStart; load-more then sets offset to 20
                                // and this page is appended.
                                if(offset == 0)
                                    rankAdapter.setData(resList);
                                else
                                    rankAdapter.appendData(resList);

                                // The CDN prefix from each non-empty page is handed to the
                                // adapter; an empty page changes only the cursor.
                                rankAdapter.setUrlPrefix(object.getCdn());
                            }
                        }
                    }
                });
    }

    /**
     * 获取当前用户在本广场中的排名、自己所艾特的圈子、距离冲进上一个排名的距离等信息
     */
    private void loadSquareRank(){
        // Fetches the header data for circleId as a signed request; unlike loadRank it sets no
        // tag, so onDestroy does not cancel it.
        HttpClient.get()
                .url(ApiUrls.SQUARE_CIRCLE_RANK)
                .addParam("plazaid",String .valueOf(circleId))
                .sign(true, null)
                .build()
                .execute(new JsonResponseCallback(mThis, SquareRankBean.class) {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((SquareRankBean) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                    }

                    public void handleResponse(SquareRankBean object, int id) {
                        super.onResponse(object, id);
                        if (object != null){
                            showSquareRank(object);
                        }
                    }
                });
    }

    /**
     * 显示自己所艾特的圈子在本广场中排名
     * @param squareRankBean
     */
    public void showSquareRank(SquareRankBean squareRankBean){
        // Ranks 1 to 3 show a medal drawable and hide the number; any other rank, including 0,
        // shows as text.
        int rankId = squareRankBean.getRank_id();
        if (rankId == 1){//第一
            rankNumberText.setVisibility(View.GONE);
            rankImage.setVisibility(View.VISIBLE);
            rankImage.setBackgroundResource(R.drawable.circle_rank_1);
        }else if (rankId == 2){//第二
            rankNumberText.setVisibility(View.GONE);
            rankImage.setVisibility(View.VISIBLE);
            rankImage.setBackgroundResource(R.drawable.circle_rank_2);
        }else if (rankId == 3){//第三
            rankNumberText.setVisibility(View.GONE);
            rankImage.setVisibility(View.VISIBLE);
            rankImage.setBackgroundResource(R.drawable.circle_rank_3);
        }else{
            rankNumberText.setVisibility(View.VISIBLE);
            rankImage.setVisibility(View.GONE);
            rankNumberText.setText(""+rankId);
        }

        if (squareRankBean.getCdn() != null && squareRankBean.getHead_url() != null){
            // The tag set in loadCover marks the cover as loaded, so later calls leave it alone.
            if (coverImage.getTag() == null){
                loadCover(squareRankBean.getCdn(),squareRankBean.getHead_url());//圈子封面
            }
        }

        int chongNumber = squareRankBean.getCount();//距离上一名差距
        contentText.setVisibility(View.VISIBLE);
        // A gap of 0 to the next rank is shown as first place this week; otherwise the message
        // gives the number of tickets still needed.
        if (chongNumber == 0){
            contentText.setText("暂为本周第一");
        }else{
            contentText.setText("超过上一名还需" + chongNumber + "虫票");
        }
        circleNameText.setText(squareRankBean.getCircle_name());
        chongPiaoText.setText(""+squareRankBean.getTicket_num());
    }
    private void loadCover(String prefix,String head){
        String imgUrl = prefix + head;
        // The URL is the CDN prefix joined to the head path, resized to the view's layout width
        // and height.
        Uri uri = Uri.parse(ImageUrlUtils.getResizedUrl(imgUrl, coverImage.getLayoutParams().width, coverImage.getLayoutParams().height));
        coverImage.setImageURI(uri);
        coverImage.setTag(head);
    }
    boolean isNewJoin = false;//标记是否新加入了圈子
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results that carry an "isNewJoin" extra update the join state; the request code
        // is not checked.
        if (resultCode == RESULT_OK && data!= null && data.hasExtra("isNewJoin")) {
            isNewJoin = data.getBooleanExtra("isNewJoin", false);
            joinState = data.getIntExtra("isJoin",1);
        }
    }

    boolean needRefresh =false;
    @Override
    protected void onBackKeyDown() {
        super.onBackKeyDown();
        setResultIfChanged();
    }
    private void setResultIfChanged() {
        // A result is set only after a join change was reported; otherwise nothing is set here and
        // the caller gets the default result.
        if (isNewJoin){
            Intent intent =  new Intent();
            intent.putExtra("isJoin",joinState);
            intent.putExtra("isNewJoin", isNewJoin);
            intent.putExtra("needRefresh", needRefresh);
            setResult(RESULT_OK, intent);
        }
    }
private int scrollOffset;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending rank requests tagged with this activity, so their callbacks do not
        // touch a destroyed screen.
        HttpClient.getInstance().cancelTag(this);
        if (joinedCircles != null){
            joinedCircles.clear();
            joinedCircles = null;
        }
        if (rankCircles != null){
            rankCircles .clear();
            rankCircles = null;
        }
    }
}
