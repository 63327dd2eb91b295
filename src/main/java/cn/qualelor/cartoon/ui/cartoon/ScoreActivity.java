/*
 * Shows the rating page for one book. The header holds the average score, the current user's own
 * rating and comment, and below it sits a paged list of other users' ratings. The book id and
 * display data come from Intent extras. ScoreApi does the loading and reports back through the
 * ScoreView callbacks onCartoonScore, onScoreDetail, onScoreList and onScorePraised. The list can
 * be shown in hot or newest order, and the cursor from each response feeds the next load-more
 * request. Results from the rating and detail screens refresh the header or single list rows, and
 * some are passed on to the caller as result code 3.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ScoreListAdapter;
import cn.qualelor.cartoon.bean.CartoonScoreBean;
import cn.qualelor.cartoon.bean.ScoreDetailBean;
import cn.qualelor.cartoon.bean.ScoreListBean;
import cn.qualelor.cartoon.bean.ScorePraiseBean;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.ScoreApi;
import cn.qualelor.cartoon.view.ScoreView;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.arecyclerview.ARecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 评分页面
 */

public class ScoreActivity extends BaseActivity implements View.OnClickListener, ScoreView, ARecyclerView.OnLoadMoreListener {

    private RelativeLayout backLayout;
    private TextView noScoreText;
    private TextView titleText;
    private ARecyclerView recyclerView;
    private ScoreListAdapter adapter;
    /**
     * Rows shown by the adapter; this list is given to the adapter's constructor, and every later
     * change to it is followed by notifyDataSetChanged.
     */
    private ArrayList<ScoreListBean.ScoreItemDetailBean> scoreItems = new ArrayList<>();
    private ScoreApi presenter;
    private View headerView;
    private RatingBar averageRatingBar;
    private TextView averageScoreText;
    private SimpleDraweeView coverImage;
    private TextView headerTitleText;
    private TextView gradeNumText;
    private LinearLayout alreadyScoreLayout;
    private TextView goScoreText;
    private RatingBar mineRatingBar;
    private LinearLayout commentLayout;
    private TextView mineCommentText;
    private TextView commentTimeText;
    private TextView praiseNumText;
    private ImageView praiseImage;
    private TextView hotSortText;
    private TextView newestSortText;
    /**
     * The user's own rating as delivered by onScoreDetail. It stays null until that arrives, and
     * the praise button sends nothing while it is null.
     */
    private ScoreDetailBean myScoreDetail;
    /**
     * Last header data from onCartoonScore; onActivityResult reads its grade count to show one
     * more rating after the user submits a score.
     */
    private CartoonScoreBean scoreInfo;
    private int bookId;
    private String bookName;
    private String bookUrl;
    private String bookScore;
    private String bookScoreTotalNum;
    /**
     * Set to 1 by the launcher when the user has already rated this book; any other value shows
     * the go-score prompt instead.
     */
    private int alreadyScore;
    /**
     * True while newest order is selected. onLoadMore turns it into order argument 1; hot order is
     * 0.
     */
    private boolean newestSelected;
    /**
     * Cursor for the next load-more request, kept from the last response that returned a nonzero
     * cursor.
     */
    private int cursor;
    private RelativeLayout timeAndPraiseLayout;
    private EventTracker2 eventTracker;
    /**
     * Passed to the adapter and to the rating detail screen; it defaults to 0.
     */
    private int cartoonType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        // The presenter is created before initViews because initViews starts loads through it.
        presenter = new ScoreApi(this, this);
        readIntentExtras();
        initViews();
    }

    /**
     * 获取intent传过来的信息
     */
    private void readIntentExtras() {
        // A missing bookid gives 0, and that value is still sent in every request.
        bookId = getIntent().getIntExtra("bookid", 0);
        bookName = getIntent().getStringExtra("bookname");
        bookUrl = getIntent().getStringExtra("bookurl");
        bookScore = getIntent().getStringExtra("bookscore");
        bookScoreTotalNum = getIntent().getStringExtra("bookScoreTotalNum");
        alreadyScore = getIntent().getIntExtra("alreadyScore", 0);
        cartoonType = getIntent().getIntExtra("cartoontype", 0);
    }

    /**
     * 初始化各个控件
     */
    private void initViews() {
        recyclerView = (ARecyclerView) findViewById(R.id.rcv_score);
        // The header is inflated without a parent and later added with addHeaderView, so its
        // children must be found through headerView rather than the activity.
        headerView = getLayoutInflater().inflate(R.layout.score_header_layout, null);
        noScoreText = (TextView) findViewById(R.id.tv_no_score_list);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("评分");
        eventTracker = new EventTracker2(this);
        //内部各个控件的初始化
        findHeaderViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ScoreListAdapter(this, scoreItems, cartoonType);
        recyclerView.setAdapter(adapter);
        adapter.setBookInfo(bookId, bookName, bookUrl);
        recyclerView.addHeaderView(headerView);
        recyclerView.setOnLoadMoreListener((ARecyclerView.OnLoadMoreListener) this);
        bindClickListeners();
        // The user's own rating is fetched only for someone who has already rated; otherwise the
        // header offers the go-score action.
        if (alreadyScore == 1) {
            alreadyScoreLayout.setVisibility(View.VISIBLE);
            goScoreText.setVisibility(View.GONE);
            presenter.loadScoreDetail(bookId);
        } else {
            alreadyScoreLayout.setVisibility(View.GONE);
            goScoreText.setVisibility(View.VISIBLE);
        }
        // Header data and the first page of the list in hot order are requested one after the
        // other. The arguments after bookId are cursor 0, order 0 and 0, which marks a fresh load
        // rather than an appended one.
        presenter.loadScore(bookId);
        presenter.loadScoreList(bookId, 0, 0, 0);


    }

    /**
     * 设置控件监听
     */
    private void bindClickListeners() {
        goScoreText.setOnClickListener(this);
        praiseImage.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        hotSortText.setOnClickListener(this);
        newestSortText.setOnClickListener(this);
    }

    /**
     * 内部各个控件的初始化
     */
    private void findHeaderViews() {
        averageRatingBar = (RatingBar) headerView.findViewById(R.id.rb_header_cartoon_starbar);
        averageScoreText = (TextView) headerView.findViewById(R.id.tv_header_score);
        coverImage = (SimpleDraweeView) headerView.findViewById(R.id.img_header_cover);
        headerTitleText = (TextView) headerView.findViewById(R.id.tv_score_header_title);
        gradeNumText = (TextView) headerView.findViewById(R.id.tv_score_number);
        alreadyScoreLayout = (LinearLayout) headerView.findViewById(R.id.ll_already_score);
        goScoreText = (TextView) headerView.findViewById(R.id.tv_header_go_score);
        mineRatingBar = (RatingBar) headerView.findViewById(R.id.rb_header_cartoon_starbar_mine);
        commentLayout = (LinearLayout) headerView.findViewById(R.id.ll_already_score_comment);
        mineCommentText = (TextView) headerView.findViewById(R.id.tv_score_header_mine_comment);
        commentTimeText = (TextView) headerView.findViewById(R.id.tv_score_header_time);
        praiseNumText = (TextView) headerView.findViewById(R.id.tv_scrore_header_praise_num);
        praiseImage = (ImageView) headerView.findViewById(R.id.iv_header_praise);
        hotSortText = (TextView) headerView.findViewById(R.id.tv_score_header_hot_sort);
        newestSortText = (TextView) headerView.findViewById(R.id.tv_score_header_newst_sort);
        timeAndPraiseLayout = (RelativeLayout) headerView.findViewById(R.id.rl_time_praise);
        // Tapping the already-scored area opens the rating detail screen through onClick.
        alreadyScoreLayout.setOnClickListener(this);
    }

    /**
     * 加载评分点赞
     *
     * @param bean 评分对象
     */
    @Override
    public void onScorePraised(ScorePraiseBean bean) {
        // The praise state from the response is copied into myScoreDetail so that the next tap
        // sends the new state to praiseScore. A support count of 0 shows the fixed label instead
        // of a number, and type 1 selects the praised icon.
        if (bean != null) {
            if (myScoreDetail != null) {
                myScoreDetail.setIs_parise(bean.getType());
            }
            if (bean.getSupport() == 0) {
                praiseNumText.setText("赞");
            } else {
                praiseNumText.setText(bean.getSupport() + "");
            }
            if (bean.getType() == 1) {
                praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praised);
            } else {
                praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praise);
            }

        }
    }

    /**
     * 加载数据
     *
     * @param bean 漫画评分对象
     */
    @Override
    public void onCartoonScore(CartoonScoreBean bean) {
        if (bean != null) {
            // Stored before formatting, so the grade count stays available to onActivityResult
            // even if a later step throws.
            scoreInfo = bean;
            // Any exception in this block, such as a value that cannot be parsed, silently skips
            // the remaining header updates.
            try {
                //把float值，转换为一位小数，格式为“0.0”
                BigDecimal b = new BigDecimal(bean.getAverage_score());
                // Rounds half up to one decimal: an average of 4.25 becomes 4.3, and 4.0 stays
                // "4.0". The same text feeds both the star bar and the label.
                b = b.setScale(1, BigDecimal.ROUND_HALF_UP);
                averageRatingBar.setRating(Float.parseFloat(b.toString()));
                averageScoreText.setText(b.toString());

                coverImage.setImageURI(Uri.parse(bean.getThumb()));
                headerTitleText.setText(bean.getTitle());
                gradeNumText.setText(bean.getGrade_num());
            } catch (Exception e) {
            }

        }
    }

    /**
     * 获得我的评分
     *
     * @param bean 评分详情
     */
    @Override
    public void onScoreDetail(ScoreDetailBean bean) {
        if (bean != null) {
            myScoreDetail = bean;
            mineRatingBar.setRating(bean.getScore());
            // An empty comment hides both the comment row and the time-and-praise row, leaving
            // only the stars; getContent must not be null here.
            if (bean.getContent().equals("")) {
                commentLayout.setVisibility(View.GONE);
                timeAndPraiseLayout.setVisibility(View.GONE);
            } else {
                commentLayout.setVisibility(View.VISIBLE);
                timeAndPraiseLayout.setVisibility(View.VISIBLE);
                mineCommentText.setText(bean.getContent());
                // add_time is multiplied by 1000L so the milliseconds are computed as a long; if
                // add_time is an int, any value above about 2,147,483 would otherwise overflow.
                commentTimeText.setText(StringUtils.friendlyTime(StringUtils.toDate(bean.getAdd_time() * 1000L)));
                // Support arrives here as a string, so the zero check compares it with "0".
                if (bean.getSupport().equals("0")) {
                    praiseNumText.setText("赞");
                } else {
                    praiseNumText.setText(bean.getSupport());
                }
                if (bean.getIs_parise() == 1) {
                    praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praised);
                } else {
                    praiseImage.setImageResource(R.mipmap.iv_circle_detail_item_praise);
                }
            }
        }
    }

    /**
     * 获取评论列表
     *
     * @param scores 漫画评价列表
     * @param page   页数
     * @param cursor 游标
     */
    @Override
    public void onScoreList(ArrayList<ScoreListBean.ScoreItemDetailBean> scores, int page, int cursor) {
        // Page 0 means a fresh list: old rows are dropped, and the empty-list text shows only when
        // this first page has no rows.
        if (page == 0) {
            scoreItems.clear();
            if (scores == null || scores.size() == 0) {
                noScoreText.setVisibility(View.VISIBLE);
            } else {
                noScoreText.setVisibility(View.GONE);
            }
        }
        // A zero cursor leaves the stored one unchanged. For example, after responses with cursors
        // 20 and then 0, the next load-more still sends 20.
        if (cursor != 0) {
            this.cursor = cursor;
        }
        if (scores != null) {
            scoreItems.addAll(scores);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 加载更多评分列表
     */
    @Override
    public void onLoadMore() {
        // Order flag 1 means newest and 0 means hot, matching the sort clicks; the final argument
        // 1 marks an appended load.
        int orderCursor=0;
        if(newestSelected){
            orderCursor=1;
        }
        presenter.loadScoreList(bookId, cursor, orderCursor, 1);
    }

    /**
     * 这里需要接收评分发表界面传过来的评分对象，并重新加载我的评分
     *
     * @param requestCode 你请求的code
     * @param resultCode  返回的code
     * @param data        返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, never requestCode. Code 1 with data means a new rating was
        // submitted: the header switches to the already-scored state, and the shown rating count
        // rises by one, so a stored grade_num of "12" shows 13.
        if (resultCode == 1) {
            if (data != null) {
                int score = data.getIntExtra("score", 0);
                String content = data.getStringExtra("content");
                goScoreText.setVisibility(View.GONE);
                noScoreText.setVisibility(View.GONE);
                alreadyScoreLayout.setVisibility(View.VISIBLE);
                mineRatingBar.setRating(score);
                if (scoreInfo != null) {
                    int numCount = StringUtils.toInt(scoreInfo.getGrade_num());
                    int gradeNum = numCount + 1;
                    gradeNumText.setText(String.valueOf(gradeNum));
                }

                // When there is a comment, both rows are shown at once and the full detail is
                // fetched to fill the comment, time and praise count.
                if (content == null || content.equals("")) {
                    commentLayout.setVisibility(View.GONE);
                    timeAndPraiseLayout.setVisibility(View.GONE);
                } else {
                    commentLayout.setVisibility(View.VISIBLE);
                    timeAndPraiseLayout.setVisibility(View.VISIBLE);
                    presenter.loadScoreDetail(bookId);
                }
            }
            // Result code 3 is passed back to the launching screen whenever code 1 arrives, even
            // when data is null.
            setResult(3);
        }

        // Code 2 only reloads the user's own rating and then reports 3 to the caller.
        if (resultCode == 2) {
            presenter.loadScoreDetail(bookId);
            setResult(3);
        }
        // Code 10 carries a praise change for list rows. Each row whose cid matches gets the new
        // support count and praise state, and the adapter is refreshed once per match.
        if (resultCode == 10) {
            if (data != null) {
                int type = data.getIntExtra("type", 0);
                int support = data.getIntExtra("support", 0);
                int cid = data.getIntExtra("cid", 0);
                for (ScoreListBean.ScoreItemDetailBean b : scoreItems) {
                    if (b.getCid() == cid) {
                        b.setSupport(support);
                        b.setIs_parise(type);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;

            case R.id.tv_header_go_score:
                // Rating needs a logged-in user with a mobile number on record; otherwise the
                // login or phone-binding screen opens instead. The rating screen starts with
                // request code 100.
                if (!AppContext.getInstance().isUserLogged()) {
                    AppUtils.showLogin(ScoreActivity.this);
                } else {
                    if (TextUtils.isEmpty(AppContext.getInstance().getMobile())) {
                        AppUtils.showBindPhone(this);
                    } else {
                        Intent intent = new Intent(ScoreActivity.this, ScoreSendActivity.class);
                        intent.putExtra("bookid", bookId);
                        startActivityForResult(intent, 100);
                    }
                }
                break;

            case R.id.ll_already_score:
                // Opens the user's own rating detail with request code 101; its results come back
                // through onActivityResult.
                Intent intent = new Intent(ScoreActivity.this, ScoreDetailActivity.class);
                intent.putExtra("bookid", bookId);
                intent.putExtra("bookname", bookName);
                intent.putExtra("userid", AppContext.getInstance().getUserId());
                intent.putExtra("cartoontype", cartoonType);
                startActivityForResult(intent, 101);
                break;

            case R.id.iv_header_praise:
                if (eventTracker != null) {
                    // The event is tracked before the null check, so it is counted even when
                    // myScoreDetail has not loaded.
                    eventTracker.trackEvent("评分_赞", 575);
                }
                if (myScoreDetail != null) {
                    // Sends the current praise state and the comment id; the reply arrives in
                    // onScorePraised, which stores the new state.
                    presenter.praiseScore(myScoreDetail.getIs_parise(), myScoreDetail.getCid());
                }

                break;

            case R.id.tv_score_header_newst_sort:
                // Switching to newest order clears the rows at once and reloads from cursor 0 with
                // order 1 and the fresh-load flag 0.
                newestSelected = true;
                hotSortText.setTextColor(getResources().getColor(R.color.comment_txt_color));
                newestSortText.setTextColor(getResources().getColor(R.color.ks_yellow));
                if(scoreItems!=null)
                    scoreItems.clear();
                adapter.notifyDataSetChanged();
                presenter.loadScoreList(bookId, 0, 1, 0);
                break;

            case R.id.tv_score_header_hot_sort:
                // Same steps as newest order but with order 0; newestSelected is reset so that
                // later load-more calls ask for hot order.
                newestSelected = false;
                hotSortText.setTextColor(getResources().getColor(R.color.ks_yellow));
                newestSortText.setTextColor(getResources().getColor(R.color.comment_txt_color));
                if(scoreItems!=null)
                    scoreItems.clear();
                adapter.notifyDataSetChanged();
                presenter.loadScoreList(bookId, 0, 0, 0);
                break;


        }
    }
}
