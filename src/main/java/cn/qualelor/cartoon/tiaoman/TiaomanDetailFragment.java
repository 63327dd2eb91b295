/*
 * Builds the details tab for a vertical-scroll comic: score, labels, authors, reward and
 * contribution ranking, an activity announcement, top comments, posts from a linked circle and
 * similar works, and sends taps to other screens. The host must call setBookInfo, and
 * setTransferee if circle posts are wanted, before the view is created, because the view is
 * inflated and filled only once. Data arrive through loader LoadCallback and HttpClient
 * ResultCallback2 callbacks. Each callback stores results in shared fields (authors, comments,
 * circlePosts, announcement, scoreBean) and then switches section visibility. Results coming back
 * from other screens update the score block, and scrolling sends exposure reports for the
 * similar-works list.
 */
package cn.qualelor.cartoon.tiaoman;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AuthorAdapter;
import cn.qualelor.cartoon.adapter.CircleDetailAdapter2;
import cn.qualelor.cartoon.adapter.CoinRankAdapter;
import cn.qualelor.cartoon.adapter.CommentAdapter6;
import cn.qualelor.cartoon.adapter.SimilarCartoonAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.AuthorInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonScoreBean;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.CoinGiveInfo;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.ZpAnnouncementComicBead;
import cn.qualelor.cartoon.bean.ZpComicCommentsRequerBead;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.WorkListPresenter;
import cn.qualelor.cartoon.presenter.CommentListPresenter;
import cn.qualelor.cartoon.presenter.BookLoader;
import cn.qualelor.cartoon.presenter.BookDataLoader;
import cn.qualelor.cartoon.stats.StatsReporter;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.util2.AdJumpUtils;
import cn.qualelor.cartoon.util2.DeepLinkHandler;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.ui.cartoon.ContributionRankActivity;
import cn.qualelor.cartoon.ui.cartoon.ScoreActivity;
import cn.qualelor.cartoon.ui.cartoon.ScoreSendActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.widget.CartoonDetailsDialog;
import cn.qualelor.cartoon.widget.CustomNestedScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Fragment that shows a comic's detail sections; it is also the single click listener for every
 * clickable view that initViews registers.
 */
public class TiaomanDetailFragment extends BaseFragment implements View.OnClickListener {

    private TextView commentButton;
    private TextView moreText3;
    private RatingBar ratingBar;
    private TextView starText;
    private TextView label1Text;
    private TextView label2Text;
    private TextView label3Text;
    private TextView authorNameText;
    private TextView popularityText;
    private TextView clickNumText;
    private TextView descriptionText;
    private RelativeLayout rewardLayout;
    private TextView moreText;
    private TextView circleButton;
    private TextView batchText;
    private TextView rewardButton;
    private TextView postCountText;
    private TextView commentCountText;
    private ImageButton fansButton;
    private TextView noRewardText;
    private TextView rewardNumberText;
    private RecyclerView commentsList;
    private RecyclerView contributionRankList;
    private RecyclerView authorList;
    private RecyclerView circleList;
    private RecyclerView similarWorksList;
    private TextView contributionPowerText;
    private LinearLayout contributionPowerLayout;
    private LinearLayout circleLayout;

    private CircleDetailAdapter2 circlePostAdapter;
    private SimilarCartoonAdapter similarWorksAdapter;
    private CommentAdapter6 commentAdapter;
    private AuthorAdapter authorAdapter;
    private CoinRankAdapter contributionAdapter;
    private LinearLayout rewardNumberLayout;
    private TextView myScoreText;
    private LinearLayout scoreListLayout;
    private TextView scoreCountText;
    private TextView averageScoreText;
    private RatingBar averageRatingBar;
    private TextView sendScoreText2;
    private TextView moreScoreText;
    private TextView sendScoreText;
    private RelativeLayout noScoreLayout;
    private RelativeLayout hasScoreLayout;
    private LinearLayout commentsLayout;
    private RelativeLayout tipLayout3;
    private RelativeLayout tipLayout;
    private AppContext appContext;
    private EventTracker2 eventLogger;
    private StatsReporter exposureTracker;
    private WorkListPresenter circleLoader;
    private CommentListPresenter commentLoader;
    private View paddingLine;
    /**
     * Set only by setBookInfo; initData, loadScore and loadContribution skip their book-dependent
     * work while it is null.
     */
    private CartoonBookDetailInfo bookDetail = null;
    /**
     * Copy of the book's labels, taken in setBookInfo only when the list is non-empty;
     * openBookDetail writes it back into bookDetail.
     */
    private ArrayList<BookLabel> labels;
    private View rootView;
    private String description;
    /**
     * Filled from bookLoader after the author load succeeds; follow callbacks index into it by
     * adapter position, so it must stay the same list the adapter was built with.
     */
    private List<AuthorInfo> authors = null;
    /**
     * Posts of the linked circle as returned by circleLoader; cleared and dropped in onDestroy.
     */
    private ArrayList<CircleDetailPostInfo> circlePosts = null;
    /**
     * The same list instance is handed to commentAdapter, so the comment callback clears and
     * refills it in place instead of replacing it, and then notifies the adapter.
     */
    private List<ZpComicCommentsRequerBead> comments = null;
    private com.transferee.transfer.Transferee transferee;
    private BookLoader similarWorksLoader;
    /**
     * Holds the results of its own requests; callbacks read them back with getCoinRank, getAuthors
     * and getComicBeads after onSuccess.
     */
    private BookDataLoader bookLoader;
    private CustomNestedScrollView scrollView;
    /**
     * Stays 0 until setBookInfo; the loaders and every outgoing intent use the value as it is when
     * they run.
     */
    private int bookId = 0;
    private ImageView announcementClose;
    /**
     * Full announcement list from the last load; only the first entry the user has not closed is
     * shown.
     */
    private List<ZpAnnouncementComicBead> announcements;
    /**
     * The announcement on display, or null when there is none; the announcement click and close
     * handlers do nothing with it while it is null.
     */
    private ZpAnnouncementComicBead announcement;
    private LinearLayout announcementLayout;
    private TextView announcementText;
    /**
     * Last score response; onActivityResult counts a new rating up from its grade_num and marks it
     * as rated.
     */
    private CartoonScoreBean scoreBean;
    /**
     * Upper bound on contribution ranking entries; with 8 entries only the first 5 are kept, and
     * the five-column grid fits them in one row.
     */
    private int maxRankCount = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated tree is cached, so a second onCreateView call returns the same view and
        // does not reload any data; all loading happens on first creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.tiao_man_new_details, null);

            // Created with bookId as it is now, so setBookInfo has to run before the view is first
            // created.
            bookLoader = new BookDataLoader(bookId);
            appContext = AppUtils.getAppContext(getActivity());
            // Both trackers are created here, before initViews registers the scroll listener that
            // uses exposureTracker.
            eventLogger = new EventTracker2(getContext());
            exposureTracker = new StatsReporter(getContext());

            // initViews must come first: initData writes to the views it finds and uses the
            // commentAdapter it creates. The two HTTP loads after it run independently of each
            // other.
            initViews();
            initData();
            loadContribution();
            loadScore();
        }

        return rootView;
    }

    /**
     * Finds every view, sets up the three fixed lists and their adapters, and registers this
     * fragment as the click listener. Reads bookDetail only to hide the circle section.
     */
    private void initViews() {
        scrollView = (CustomNestedScrollView) rootView.findViewById(R.id.scroll_tiaoman_detail);
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.tip_layout);
        circleLayout = (LinearLayout) rootView.findViewById(R.id.r_circle);
        LinearLayout introductionLayout = (LinearLayout) rootView.findViewById(R.id.l_introduction);
        announcementLayout = (LinearLayout) rootView.findViewById(R.id.l_announcement);
        commentsLayout = (LinearLayout) rootView.findViewById(R.id.l_comments);

        announcementText = (TextView) rootView.findViewById(R.id.t_announcement);
        announcementClose = (ImageView) rootView.findViewById(R.id.announcement_cose);
        // Stays hidden until the announcement load finds an entry the user has not closed.
        announcementLayout.setVisibility(View.GONE);

        tipLayout3 = (RelativeLayout) rootView.findViewById(R.id.tip_layout3);
        moreText = (TextView) rootView.findViewById(R.id.t_more);
        moreText3 = (TextView) rootView.findViewById(R.id.t_more3);
        circleButton = (TextView) rootView.findViewById(R.id.circle_btn);

        batchText = (TextView) rootView.findViewById(R.id.t_batch);
        commentCountText = (TextView) rootView.findViewById(R.id.t_comment_number);
        commentButton = (TextView) rootView.findViewById(R.id.comment_btn);
        postCountText = (TextView) rootView.findViewById(R.id.t_post_number);


        authorNameText = (TextView) rootView.findViewById(R.id.author_name);
        popularityText = (TextView) rootView.findViewById(R.id.strip_pop);
        clickNumText = (TextView) rootView.findViewById(R.id.click_num);
        descriptionText = (TextView) rootView.findViewById(R.id.tv_des);
        fansButton = (ImageButton) rootView.findViewById(R.id.ibtn_fans);
        rewardNumberLayout = (LinearLayout) rootView.findViewById(R.id.ll_dashang_number);
        noRewardText = (TextView) rootView.findViewById(R.id.tv_no_dashang);
        contributionRankList = (RecyclerView) rootView.findViewById(R.id.rv_contribution_top);
        authorList = (RecyclerView) rootView.findViewById(R.id.cartoon_author_rv);
        contributionPowerText = (TextView) rootView.findViewById(R.id.tv_contribution_power_count);
        rewardNumberText = (TextView) rootView.findViewById(R.id.tv_dashang_number);
        rewardLayout = (RelativeLayout) rootView.findViewById(R.id.rl_dashang_layout);
        contributionPowerLayout = (LinearLayout) rootView.findViewById(R.id.ll_contribution_power_count);
        paddingLine = rootView.findViewById(R.id.padding_line);
        rewardButton = (TextView) rootView.findViewById(R.id.ds_btn);

        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingbar);
        starText = (TextView) rootView.findViewById(R.id.star_txt);
        label1Text = (TextView) rootView.findViewById(R.id.tv_label_1);
        label2Text = (TextView) rootView.findViewById(R.id.tv_label_2);
        label3Text = (TextView) rootView.findViewById(R.id.tv_label_3);

        hasScoreLayout = (RelativeLayout) rootView.findViewById(R.id.rl_has_person_score);
        noScoreLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_person_score);
        sendScoreText = (TextView) rootView.findViewById(R.id.tv_score_to_send);
        sendScoreText2 = (TextView) rootView.findViewById(R.id.tv_score_to_send2);
        moreScoreText = (TextView) rootView.findViewById(R.id.tv_score_more);
        averageRatingBar = (RatingBar) rootView.findViewById(R.id.cartoon_starbar_sb);
        averageScoreText = (TextView) rootView.findViewById(R.id.cartoon_starbar_tv);
        scoreCountText = (TextView) rootView.findViewById(R.id.tv_score_number);
        scoreListLayout = (LinearLayout) rootView.findViewById(R.id.ll_to_score_list);
        myScoreText = (TextView) rootView.findViewById(R.id.tv_myself_score);

        commentsList = (RecyclerView) rootView.findViewById(R.id.ry_comments);
        commentsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Keeps an existing list so the adapter and the comment callback share one instance.
        if (comments == null)
            comments = new ArrayList<>();
        commentAdapter = new CommentAdapter6(getActivity(), comments);
        commentsList.setAdapter(commentAdapter);

        circleList = (RecyclerView) rootView.findViewById(R.id.ry_circle);
        // A one-column staggered grid, which lays the circle posts out as a single vertical list.
        circleList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        similarWorksList = (RecyclerView) rootView.findViewById(R.id.ry_similar_works);
        // Three columns of similar works. Nested scrolling is switched off so the outer scroll
        // view handles all scrolling.
        similarWorksList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        similarWorksAdapter = new SimilarCartoonAdapter(getActivity());
        similarWorksList.setAdapter(similarWorksAdapter);
        similarWorksList.setNestedScrollingEnabled(false);

        // 如果未关联圈子，隐藏圈子列表
        if (bookDetail == null || bookDetail.getThid() == 0) {
            // A book with thid 0, or no book at all, has no linked circle; initData skips loading
            // posts under the same condition.
            circleLayout.setVisibility(View.GONE);
        }

        // 相似作品换一批
        batchText.setOnClickListener(this);
        // 去评论
        commentButton.setOnClickListener(this);
        // 去圈子
        moreText3.setOnClickListener(this);
        // 更多评论
        moreText.setOnClickListener(this);
        // 去圈子
        circleButton.setOnClickListener(this);


        announcementClose.setOnClickListener(this);
        announcementLayout.setOnClickListener(this);

        // 打赏
        rewardButton.setOnClickListener(this);
        descriptionText.setOnClickListener(this);

        // 贡献榜,打赏数
        rewardNumberText.setOnClickListener(this);

        rewardButton.setOnClickListener(this);

        introductionLayout.setOnClickListener(this);

        //去评分
        sendScoreText.setOnClickListener(this);

        //查看更多评分
        moreScoreText.setOnClickListener(this);

        //无评分，去评分
        sendScoreText2.setOnClickListener(this);

        //评分列表
        scoreListLayout.setOnClickListener(this);

        // Each scroll change of the outer view checks whether the similar-works list is visible
        // and, if it is, reports the current batch again, so one visit can send many reports.
        scrollView.setScrollChangeListener(new CustomNestedScrollView.NestedScrollChangeListener() {
            @Override
            public void onScrollChanged() {
                reportExposure(similarWorksList, 0);
            }
        });
    }

    /**
     * Must be called before the view is first created, since initViews and initData read these
     * fields only once. With a null or empty label list the labels field keeps its earlier value.
     */
    public void setBookInfo(int bookId, CartoonBookDetailInfo bookDetail) {
        this.bookId = bookId;
        this.bookDetail = bookDetail;
        if (bookDetail != null && bookDetail.getLabel() != null && bookDetail.getLabel().size() > 0) {
            labels = new ArrayList<>(bookDetail.getLabel());
        }
    }

    /**
     * Used only at the time initData runs: without it the circle adapter is never attached and the
     * posts are never requested.
     */
    public void setTransferee(com.transferee.transfer.Transferee transferee) {
        this.transferee = transferee;
    }

    /**
     * GET BOOK_SCORE_INFO with the book id and the current user id. Nothing is sent until both
     * bookDetail and appContext exist. Network errors are ignored and leave the score block as the
     * layout shows it.
     */
    private void loadScore() {
        if (bookDetail != null && appContext != null)
            HttpClient.get().url(ApiUrls.BOOK_SCORE_INFO)
                    .addParam("book_id", String.valueOf(bookDetail.getBookid()))
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .build().execute(new ResultCallback2() {

                @Override
                public void onResponse(Object response, int id) {
                    // The callback receives the body as an Object, and this code treats it as the
                    // raw JSON string.
                    handleResponse((String) response, id);
                }

                @Override
                public void onError(Call call, Exception e, int id) {

                }

                public void handleResponse(String response, int id) {

                    // Only code 0 reaches showScore; any other code leaves the layout untouched.
                    BaseBean<CartoonScoreBean> baseBean = GsonUtils.fromJsonToBean(response, CartoonScoreBean.class);
                    if (baseBean.getCode() == 0) {
                        CartoonScoreBean contribute = baseBean.getData();
                        showScore(contribute);
                    }
                }
            });

    }

    /**
     * grade_num is the rating count as a string, and "0" selects the empty layout. is_grade 0
     * means the current user has not rated, so the send button is shown instead of their score.
     * scoreBean is stored for every score that comes back, so a first rating can update it.
     */
    private void showScore(CartoonScoreBean score) {
        if (score != null) {
            scoreBean = score;
            // The count is compared as a string, so only exactly "0" selects the empty layout.
            if (score.getGrade_num().equals("0")) {
                hasScoreLayout.setVisibility(View.GONE);
                noScoreLayout.setVisibility(View.VISIBLE);
            } else {
                hasScoreLayout.setVisibility(View.VISIBLE);
                noScoreLayout.setVisibility(View.GONE);

                // When the user has not rated, the send button replaces both the "more" link and
                // the user's own score text.
                if (score.getIs_grade() == 0) {
                    sendScoreText.setVisibility(View.VISIBLE);
                    moreScoreText.setVisibility(View.GONE);
                    myScoreText.setVisibility(View.GONE);
                    myScoreText.setVisibility(View.GONE);
                } else {
                    sendScoreText.setVisibility(View.GONE);
                    moreScoreText.setVisibility(View.VISIBLE);
                    myScoreText.setVisibility(View.VISIBLE);
                    // Appended after the count, e.g. a rating of 4 shows ",已评4星".
                    myScoreText.setText(",已评" + score.getScore() + "星");
                }

                try {
                    // Rounded half-up to one decimal so the bar and the text show the same value,
                    // e.g. 4.26 becomes 4.3. A value that cannot be parsed is caught, leaving the
                    // bar and text as they were; the count below is still set.
                    BigDecimal b = new BigDecimal(score.getAverage_score()).setScale(1, BigDecimal.ROUND_HALF_UP);
                    averageRatingBar.setRating(Float.parseFloat(b.toString()));
                    averageScoreText.setText(b.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The count string goes out unformatted, as it came from the server.
                scoreCountText.setText(score.getGrade_num());
            }
        }
    }


    /**
     * Fills the book header from bookDetail and starts every asynchronous load for this page: coin
     * rank, authors, announcements, comments, circle posts and similar works. The announcement,
     * comment and similar-works loads run even when bookDetail is null.
     */
    private void initData() {
        if (bookDetail != null) {

            if (bookDetail.getAuthor() != null)
                authorNameText.setText(bookDetail.getAuthor());
            // Both counts go through AppUtils.formatNumber before being prefixed with their
            // labels.
            popularityText.setText("人气：" + AppUtils.formatNumber(bookDetail.getHit()));
            clickNumText.setText("点击：" + AppUtils.formatNumber(bookDetail.getHit_num()));
            rewardNumberText.setText(bookDetail.getTotal_give_num());
            // Kept in a field because the layout listener cuts its shortened text from this
            // untouched string, not from the TextView.
            description = bookDetail.getDecription();

            descriptionText.setText(description);
            // After layout, if the text spans at least two lines and the last line is ellipsized,
            // the text is replaced by a cut-down copy that ends in "...>". The flag goes false
            // only after that replacement, so layouts with no ellipsis keep checking. The listener
            // stays registered, but once the flag is false it does nothing.
            descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        private boolean firstLayout = true;

                        @Override
                        public void onGlobalLayout() {
                            // getLayout is null before the first measure pass, so the check waits
                            // for a layout that has one.
                            if (firstLayout) {
                                Layout l = descriptionText.getLayout();
                                if (l != null) {
                                    int line = l.getLineCount();
                                    // 获取当前行数
                                    System.out.println("当前行数是" + l.getLineCount());

                                    // 获取被省略的字符数目
                                    System.out.println("被省略的字符数量是"
                                            + l.getEllipsisCount(line - 1));
                                    // 获取被省略的字符的起始位置
                                    System.out.println("被省略的字符起始位置是"
                                            + l.getEllipsisStart(line - 1));
                                    // 最后一个可见字符的偏移位置
                                    System.out.println("最后一个可见字符的偏移是"
                                            + l.getLineVisibleEnd(line - 1));
                                    // Only the last line is checked for an ellipsis, through index
                                    // line - 1.
                                    if (line >= 2) {
                                        // 当被省略的字符数目不为0,即有被省略的字符时 我们可以截取省略号前面的字符串
                                        if (l.getEllipsisCount(line - 1) != 0) {

                                            // Cuts six characters before the last visible offset
                                            // to make room for the marker, e.g. a visible end of
                                            // 120 keeps characters 0 to 113 and then adds "...>".
                                            String text = description
                                                    .substring(
                                                            0,
                                                            l.getLineVisibleEnd(line - 1) - 6)
                                                    .concat("...>");
                                            descriptionText.setText(text);
                                            // Set only after replacing, so the shortened text,
                                            // which has no ellipsis of its own, is not shortened
                                            // again on later layouts.
                                            firstLayout = false;
                                        }
                                    }
                                }
                            }
                        }
                    });

            // The score string has to parse as a float; the same string is shown next to the bar.
            ratingBar.setRating(Float.parseFloat(bookDetail.getScoreStr()));
            starText.setText(bookDetail.getScoreStr());

            // This local shadows the labels field, so the header always shows the book's own list.
            List<BookLabel> labels = bookDetail.getLabel();

            if (labels != null) {
                showLabels(labels);
            }
            // get_coin 1 turns on the reward button, the reward block and the contribution line
            // and then loads the rank. Any other value hides them all.
            if (bookDetail.getGet_coin() == 1) {
                rewardButton.setVisibility(View.VISIBLE);
                rewardLayout.setVisibility(View.VISIBLE);
                contributionPowerLayout.setVisibility(View.VISIBLE);
                contributionPowerText.setVisibility(View.VISIBLE);
                paddingLine.setVisibility(View.VISIBLE);
                // 获取贡献榜数据
                bookLoader.loadCoinRank(appContext.getUserId(), new LoadCallback() {
                    @Override
                    public void onSuccess(String code) {
                        // On success the rank is read back from the loader; a failed load hides
                        // the fans button, the no-reward text and the whole reward and
                        // contribution block.
                        CoinRank coinRank = bookLoader.getCoinRank();
                        showContributionRank(coinRank);
                    }

                    @Override
                    public void onFailure(String error) {
                        fansButton.setVisibility(View.GONE);
                        noRewardText.setVisibility(View.GONE);
                        rewardNumberLayout.setVisibility(View.GONE);
                        rewardLayout.setVisibility(View.GONE);
                        contributionPowerLayout.setVisibility(View.GONE);
                    }
                });
            } else {
                rewardButton.setVisibility(View.GONE);
                rewardLayout.setVisibility(View.GONE);
                contributionPowerLayout.setVisibility(View.GONE);
                contributionPowerText.setVisibility(View.GONE);
                paddingLine.setVisibility(View.GONE);
            }


            // 获取作者列表
            bookLoader.loadAuthors(appContext.getUserId(), new LoadCallback() {

                // Authors are stored first so that the follow callbacks in initAuthors can index
                // into the list.
                @Override
                public void onSuccess(String code) {
                    authors = bookLoader.getAuthors();
                    initAuthors();
                }

                @Override
                public void onFailure(String error) {
                }
            });
        }

        //活动公告
        bookLoader.loadComicBeads(appContext.getUserId(), new LoadCallback() {

            // Stops at the first announcement whose pid the user has not closed. If every one is
            // closed, announcement stays null and the layout stays hidden. An empty or null list
            // leaves the layout in its initial hidden state.
            @Override
            public void onSuccess(String code) {
                announcements = bookLoader.getComicBeads();

                if (announcements != null && announcements.size() > 0) {
                    for (ZpAnnouncementComicBead bead : announcements) {
                        if (!appContext.getApiClient().isAnnouncementClosed(bead.getPid())) {
                            announcement = bead;
                            break;
                        } else {
                            announcementLayout.setVisibility(View.GONE);
                        }
                    }
                    if (announcement == null) {
                        announcementLayout.setVisibility(View.GONE);
                        return;
                    }
                    // A missing title keeps whatever text the layout already has, but the bar is
                    // still shown.
                    if (!TextUtils.isEmpty(announcement.getTitle())) {
                        announcementText.setText(announcement.getTitle());
                    }
                    announcementLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String error) {
                announcementLayout.setVisibility(View.GONE);
            }
        });

        // 获取评论列表
        commentLoader = new CommentListPresenter(getActivity(), new LoadCallback() {
            // Success always shows the comment section; the list itself is shown only when at
            // least one comment came back, and otherwise the empty tip is shown.
            @Override
            public void onSuccess(String code) {

                if (commentsLayout.getVisibility() != View.VISIBLE) {
                    commentsLayout.setVisibility(View.VISIBLE);
                }

                if (commentLoader != null) {
                    // A count of 0 hides the number with INVISIBLE, which keeps its space in the
                    // row.
                    if (commentLoader.getCommentNum() > 0) {
                        commentCountText.setVisibility(View.VISIBLE);
                        commentCountText.setText("" + commentLoader.getCommentNum());
                    } else {
                        commentCountText.setVisibility(View.INVISIBLE);
                    }

                    // comments is null only after onDestroy, so a reply that comes in after
                    // destroy fills nothing and falls through to the empty state.
                    if (comments != null) {
                        if (comments.size() > 0) {
                            comments.clear();
                        }
                        comments.addAll(commentLoader.getComments());

                        if (comments.size() > 0) {
                            commentAdapter.notifyDataSetChanged();
                            showCommentList(true);
                            return;
                        }
                    }
                }
                showCommentList(false);
            }

            @Override
            public void onFailure(String error) {
                // Only a failure with a non-empty message hides the whole section; with an empty
                // message the section stays and shows the empty tip.
                if (!TextUtils.isEmpty(error) && commentsLayout.getVisibility() != View.GONE) {
                    commentsLayout.setVisibility(View.GONE);
                }
                commentCountText.setVisibility(View.INVISIBLE);
                showCommentList(false);
            }
        });
        // Requests the top comments for this book and user; the results come back through the
        // callback above.
        commentLoader.loadTopComments(bookId, appContext.getUserId(), 0, 0);

        // Two routes open a comment: a tap on the whole item, resolved to a position through the
        // RecyclerView, and a position reported by the adapter itself.
        commentAdapter.setOnCommentClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view) {
                int position = commentsList.getChildAdapterPosition(view);
                openCommentDetail(position);
            }

            @Override
            public void onItemLongClick(View view) {
            }
        });

        commentAdapter.setOnCommentItemListener(new PositionCallback() {

            @Override
            public void onPositionClick(int position) {
                openCommentDetail(position);
            }
        });

        // 已关联圈子时加载圈子帖子
        if (bookDetail != null && bookDetail.getThid() != 0) {
            // 获取圈子帖子列表
            circleLoader = new WorkListPresenter(getActivity(), new LoadCallback() {

                @Override
                public void onSuccess(String code) {

                    // The post count is shown only when it is above 0, and a non-empty post list
                    // replaces the adapter's data and shows the list. A null or empty list, or a
                    // failure, falls back to the empty tip and hides the circle button.
                    if (circleLoader != null) {

                        if (postCountText != null) {

                            if (circleLoader.getWorkNum() > 0) {

                                if (postCountText.getVisibility() != View.VISIBLE) {
                                    postCountText.setVisibility(View.VISIBLE);
                                }

                                postCountText.setText("" + circleLoader.getWorkNum());
                            } else {
                                postCountText.setVisibility(View.INVISIBLE);
                            }
                        }
                        circlePosts = circleLoader.getWorks();

                        if (circlePosts != null && circlePosts.size() > 0) {
                            circlePostAdapter.setPosts(circlePosts);
                            showCircleList(true);
                            return;
                        }
                    }
                    showCircleList(false);
                }

                @Override
                public void onFailure(String error) {

                    // A failed load hides the whole circle section, not just the list.
                    if (circleLayout != null) {
                        circleLayout.setVisibility(View.GONE);
                    }
                    showCircleList(false);
                }
            });

            // The adapter is assigned here, after the presenter but before loadWorks, so it exists
            // by the time any callback can run.
            circlePostAdapter = new CircleDetailAdapter2(getActivity(), 0);
            circlePostAdapter.setLayoutMode(1);

            // Without a transferee the adapter is never attached and no posts are requested, so
            // the list stays empty.
            if (transferee != null) {
                circlePostAdapter.setTransferee(transferee);
                circlePostAdapter.setShowCircleName(true);
                circleList.setAdapter(circlePostAdapter);

                if (circleLoader != null)
                    circleLoader.loadWorks(bookId);
            }


            circlePostAdapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
                @Override
                public void onPostClick(int position, CircleDetailPostInfo info) {
                    if (eventLogger != null) {
                        eventLogger.logEvent("条漫详情->点击任意帖子", 551);
                    }
                    // Request code 100 is also used for rating; onActivityResult looks only at
                    // resultCode, so a detail screen returning 1 or 3 also affects the score
                    // block.
                    Intent intent = new Intent(getContext(), CardDetailActivity.class);
                    intent.putExtra("work_id", info.getId());
                    intent.putExtra("position", position);
                    intent.putExtra("show_circle", true);
                    startActivityForResult(intent, 100);
                }
            });
        }

        // 获取相似作品列表
        similarWorksLoader = new BookLoader(getActivity(), new LoadCallback() {
            @Override
            public void onSuccess(String code) {

                // Only a non-empty result replaces the shown works; an empty or failed batch
                // leaves the previous one on screen.
                if (similarWorksAdapter != null && similarWorksLoader.getBooks() != null && similarWorksLoader.getBooks().size() > 0) {
                    similarWorksAdapter.setBooks(similarWorksLoader.getBooks());
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });

        // First batch; the "换一批" button calls fetchRecord again for another batch.
        similarWorksLoader.fetchRecord(bookId);

    }


    /**
     * Opens the detail of one comment; reached from both comment click routes.
     */
    private void openCommentDetail(int position) {
        // A position past the end is ignored, e.g. with 3 comments position 3 returns here because
        // 2 < 3.
        if (comments == null || comments.size() - 1 < position) return;

        ZpComicCommentsRequerBead zpComicCommentsRequerBead = comments.get(position);
        Intent intent = new Intent(getActivity(), TiaomanCommentDetailActivity.class);
        // A positive mes_id is sent as the comment id; otherwise the record's own id is used.
        if (zpComicCommentsRequerBead.getMes_id() > 0) {
            intent.putExtra("commentid", zpComicCommentsRequerBead.getMes_id());
        } else {
            intent.putExtra("commentid", zpComicCommentsRequerBead.getId());
        }
        intent.putExtra("bookid", zpComicCommentsRequerBead
                .getBookid());
        intent.putExtra("bookname", bookDetail.getTitle());
        intent.putExtra("chapterid", zpComicCommentsRequerBead.getChapterid());
        intent.putExtra("pagetype", 0);
        intent.putExtra("chapter_name", zpComicCommentsRequerBead.getFrom());
        intent.putExtra("chapter_comment_num", commentLoader.getCommentNum());
        intent.putExtra("thumb",
                bookDetail.getThumb());
        intent.putExtra("cdn", bookDetail.getCdn());
        intent.putExtra("cartoontype", 1);
        startActivityForResult(intent,
                12);
    }

    /**
     * Switches the circle section between its list, with the "go to circle" button, and the empty
     * tip; the checks skip setVisibility calls that would change nothing.
     */
    private void showCircleList(boolean is) {
        if (is) {
            if (circleList.getVisibility() != View.VISIBLE) {
                circleList.setVisibility(View.VISIBLE);
            }

            if (tipLayout3.getVisibility() != View.GONE) {
                tipLayout3.setVisibility(View.GONE);
            }
            if (circleButton.getVisibility() != View.VISIBLE) {
                circleButton.setVisibility(View.VISIBLE);
            }
        } else {
            circleList.setVisibility(View.GONE);
            tipLayout3.setVisibility(View.VISIBLE);
            circleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the comment section between its list, with the comment button, and the empty tip.
     */
    private void showCommentList(boolean is) {
        if (is) {
            // The tip and button are updated only when the list was not visible before, so a
            // second call with true changes nothing.
            if (commentsList.getVisibility() != View.VISIBLE) {
                commentsList.setVisibility(View.VISIBLE);
                tipLayout.setVisibility(View.GONE);
                commentButton.setVisibility(View.VISIBLE);
            }
        } else {
            commentsList.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the contribution ranking, or the no-reward text when there are no entries. The list is
     * trimmed to maxRankCount entries, and a new adapter and layout manager are created on every
     * call.
     */
    private void showContributionRank(CoinRank rank) {

        // A null rank, a null list or an empty list all take the no-reward path and leave
        // rewardLayout as it is.
        if (rank == null || rank.rank == null || rank.rank.size() <= 0) {
            contributionRankList.setVisibility(View.GONE);
            rewardNumberLayout.setVisibility(View.GONE);
            fansButton.setVisibility(View.GONE);
            noRewardText.setVisibility(View.VISIBLE);
            return;
        }

        if (rewardLayout.getVisibility() != View.VISIBLE) {
            rewardLayout.setVisibility(View.VISIBLE);
        }

        if (contributionRankList == null) {
            return;
        }

        contributionRankList.setVisibility(View.VISIBLE);
        rewardNumberLayout.setVisibility(View.VISIBLE);
        fansButton.setVisibility(View.GONE);
        noRewardText.setVisibility(View.GONE);


        try {
            // len is at least 1 here, since the empty case returned above; e.g. 7 entries become
            // subList(0, 5) and 3 entries stay as they are.
            int len = Math.min(maxRankCount, rank.rank.size());
            if (len > 0) {
                // The trimmed subList view is stored back into rank.rank, so the adapter and the
                // rank object share the same five entries.
                if (len < rank.rank.size())
                    rank.rank = rank.rank.subList(0, len);
                contributionRankList.setLayoutManager(
                        new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
                contributionAdapter = new CoinRankAdapter(getActivity(), rank.rank);
                contributionRankList.setAdapter(contributionAdapter);
                contributionRankList.setNestedScrollingEnabled(false);
                contributionAdapter.setHeadClickListener(new CoinRankAdapter.HeadClickListener() {
                    @Override
                    public void onHeadClick(int position) {
                        openContributionRank();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One author gets a single column with item_author; two or more get two columns with
     * item_author_2. Nothing is set up when the list is null or empty.
     */
    private void initAuthors() {
        if (authors != null && authors.size() > 0) {
            StaggeredGridLayoutManager mStaggeredGridLayoutManager;
            if (authors.size() == 1) {
                mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                authorAdapter = new AuthorAdapter(getContext(), authors, R.layout.item_author);
            } else {
                mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                authorAdapter = new AuthorAdapter(getContext(), authors, R.layout.item_author_2);
            }
            authorList.setLayoutManager(mStaggeredGridLayoutManager);
            authorList.setAdapter(authorAdapter);
            authorAdapter.setAuthorClickListener(new AuthorAdapter.AuthorClickListener() {
                @Override
                public void onFollowClick(AuthorInfo authorInfo, int position) {
                    // Following needs a logged-in user; otherwise the login screen opens with the
                    // bottom slide animation.
                    if (appContext.isUserLogged()) {
                        // An author with is_concern 1 goes through votePraise and is set to 0 on
                        // success; any other value goes through cancelPraise and is set to 1. The
                        // row is then redrawn.
                        if (authorInfo.getIs_concern() == 1) {
                            bookLoader.votePraise(appContext.getUserId(), getActivity(), authorInfo.getAuthor_id(), position, new PositionCallback() {
                                @Override
                                public void onPositionClick(int position) {
                                    // The position comes back from the loader and indexes both the
                                    // authors list and the adapter, which share one list.
                                    authors.get(position).setIs_concern(0);
                                    authorAdapter.notifyItemChanged(position);
                                }
                            });
                        } else {
                            bookLoader.cancelPraise(appContext.getUserId(), getActivity(), authorInfo.getAuthor_id(), position, new PositionCallback() {
                                @Override
                                public void onPositionClick(int position) {
                                    authors.get(position).setIs_concern(1);
                                    authorAdapter.notifyItemChanged(position);
                                }
                            });
                        }
                    } else {
                        startActivity(new Intent(getActivity(), LoginUI.class));
                        getActivity().overridePendingTransition(R.anim.mine_push_bottom_in,
                                R.anim.mine_push_bottom_out);
                    }
                }

                @Override
                public void onAuthorClick(AuthorInfo info) {
                    // An empty author id does nothing. An id that does not parse as an int is
                    // caught, and the profile opens with targetid 0.
                    if (!TextUtils.isEmpty(info.getAuthor_id())) {
                        int userId = 0;
                        try {
                            userId = Integer.parseInt(info.getAuthor_id());
                        } catch (Exception e1) {
                        }
                        Intent intent = new Intent(getActivity(), PersonalNewHomeActivity.class);
                        intent.putExtra("targetid", userId);
                        AppUtils.startActivity(getActivity(), PersonalNewHomeActivity.class, intent);
                    }
                }
            });
        }
    }

    /**
     * Fills up to three label slots from the front of the list; slots with no label keep the text
     * from the layout.
     */
    private void showLabels(List<BookLabel> labels) {
        switch (labels.size()) {
            case 0:
                return;
            case 1:
                label1Text.setText(labels.get(0).getmLabelName());
                break;
            case 2:
                label1Text.setText(labels.get(0).getmLabelName());
                label2Text.setText(labels.get(1).getmLabelName());
                break;
            case 3:
                label1Text.setText(labels.get(0).getmLabelName());
                label2Text.setText(labels.get(1).getmLabelName());
                label3Text.setText(labels.get(2).getmLabelName());
                break;
            // More than three labels show only the first three.
            default:
                label1Text.setText(labels.get(0).getmLabelName());
                label2Text.setText(labels.get(1).getmLabelName());
                label3Text.setText(labels.get(2).getmLabelName());
                break;
        }
    }

    /**
     * Dispatches every registered click by view id; ids with no case do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.circle_btn: //去圈子
                openCircleDetail();
                break;

            case R.id.comment_btn: //去评论
                openCommentList();
                break;
            case R.id.l_announcement: //点击活动公告
                // Only a non-null announcement is passed on, and its type and value select the
                // destination through AdJumpUtils.
                DeepLinkHandler handler = new DeepLinkHandler();
                if (announcement != null)
                    AdJumpUtils.handleAdJump(getActivity(), announcement.getType(), announcement.getValue(), "");
                break;
            case R.id.announcement_cose: //活动公告关闭
                // Hidden at once; the pid is then recorded through the same API client that the
                // announcement load asks with isAnnouncementClosed, so that entry is skipped on
                // later loads.
                announcementLayout.setVisibility(View.GONE);
                if (announcement != null)
                    appContext.getApiClient().saveClosedAnnouncement(announcement, appContext.getUserId());
                break;
            case R.id.ll_to_score_list: //点击评分列表
            case R.id.tv_score_more: //查看更多评分
                if (eventLogger!=null)
                    eventLogger.logClickEvent("普漫详情->点击评分列表", 570);
                // Book extras are added only when bookDetail is set, and score extras only after a
                // score response has arrived.
                Intent intent = new Intent(getActivity(), ScoreActivity.class);
                if (bookDetail != null) {
                    intent.putExtra("bookid", bookId);
                    intent.putExtra("bookname", bookDetail.getTitle());
                }
                if (scoreBean != null){
                    intent.putExtra("bookurl", scoreBean.getThumb());
                    intent.putExtra("bookscore", scoreBean.getAverage_score());
                    intent.putExtra("bookScoreTotalNum", scoreBean.getGrade_num());
                    intent.putExtra("alreadyScore", scoreBean.getIs_grade());
                }
                // onActivityResult does not check request code 101; it acts on the returned
                // resultCode.
                startActivityForResult(intent, 101);
                break;
            case R.id.tv_score_to_send: //去评分
            case R.id.tv_score_to_send2: //去评分
                if (eventLogger!=null)
                    eventLogger.logClickEvent("漫画详情->点击评分", 569);
                // Rating needs a logged-in user with a nickname; otherwise the user is sent to
                // login or to nickname setup instead.
                if (appContext.isUserLogged()) { // 判断用户是否登录过
                    String mNickName = appContext.getNickname();
                    if (TextUtils.isEmpty(mNickName)) { // 判断是否设置昵称
                        AppUtils.toSetNickName(getContext());
                    } else {
                        Intent scoreIntent = new Intent(getActivity(), ScoreSendActivity.class);
                        scoreIntent.putExtra("bookid",bookId);
                        startActivityForResult(scoreIntent, 100);
                    }
                } else {
                    AppUtils.toLogin(getContext());
                }
                break;
            case R.id.t_more: // 点击了评论区的 "更多"
                openCommentList();
                break;
            case R.id.t_more3: // 点击了圈子区的 "更多"
                openCircleDetail();
                break;
            case R.id.ds_btn: // 打赏
                openRewardPage();
                break;
            case R.id.l_introduction: // 点击了简介部分
                openBookDetail();
                break;
            case R.id.tv_des: // 点击了简介部分
                openBookDetail();
                break;
            case R.id.tv_dashang_number: // 打赏数
                openContributionRank();
                break;
            case R.id.t_batch:// 相似作品换一批
                // Loads another batch of similar works; the list changes only if the new batch is
                // non-empty.
                similarWorksLoader.fetchRecord(bookId);
                break;
        }
    }

    /**
     * 查看详情
     */
    private void openBookDetail() {
        Intent intent = new Intent(getActivity(), CartoonDetailsDialog.class);
        // Puts the label copy taken in setBookInfo back into bookDetail before it is sent as an
        // extra.
        if (labels != null && labels.size() > 0)
            bookDetail.setLabel(labels);
        // The whole detail object goes to the dialog together with fromtype 1.
        intent.putExtra("CartoonBookDetailInfo", bookDetail);
        intent.putExtra("fromtype", 1);
        startActivity(intent);
    }


    /**
     * Logs the fans contribution event with its page-view and unique-visitor keys, then opens the
     * ranking for this book id.
     */
    private void openContributionRank() {
        HashMap<String, String> map = new HashMap<>();
        map.put("条漫主页_粉丝贡献榜按钮", "条漫主页_粉丝贡献榜按钮");
        EventTracker.onEvent(getActivity().getApplicationContext(),
                map,
                "event_verticalcomic_home_fans_contribution_pv",
                "event_verticalcomic_home_fans_contribution_uv",
                232);

        Intent intent = new Intent(getActivity(), ContributionRankActivity.class);
        intent.putExtra("id", bookId);
        startActivity(intent);
    }

    /**
     * Logs the reward event, then checks the network before login: offline shows a toast, a
     * logged-out user gets the login screen, and only a logged-in user reaches the reward page.
     */
    private void openRewardPage() {
        HashMap<String, String> map = new HashMap<>();
        map.put("条漫主页_打赏按钮", "条漫主页_打赏按钮");
        EventTracker.onEvent(getActivity().getApplicationContext(),
                map,
                "event_verticalcomic_home_reward_pv",
                "event_verticalcomic_home_reward_uv",
                230);
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
        } else if (appContext.isUserLogged()) {
            Intent intent = new Intent(getActivity(), NewPropsRewardActivity.class);
            intent.putExtra("bookid", bookId);
            if (bookDetail != null)
                intent.putExtra("author", bookDetail.getAuthor());
            intent.putExtra("from", "TiaomanNewDetailActivity");
            AppUtils.startActivity(getActivity(), NewPropsRewardActivity.class, intent);
            getActivity().overridePendingTransition(R.anim.mine_push_bottom_in,
                    R.anim.mine_push_bottom_out);
        } else {
            startActivity(new Intent(getActivity(), LoginUI.class));
        }
    }

    /**
     * 点击圈子
     */
    private void openCircleDetail() {
        if (eventLogger!=null)
            eventLogger.logEvent("条漫详情->点击进入圈子", 552);
        // The circle id comes from the book's thid; this is reached from the circle button and the
        // circle "more" link.
        Intent intent = new Intent(getContext(), SquareCircleDetailActivity.class);
        intent.putExtra("circleId", bookDetail.getThid());
        intent.putExtra("pagetype", 2);
        startActivity(intent);
    }

    /**
     * 打开条漫评论列表
     */
    private void openCommentList() {
        // Always sends the book id and cartoontype 1; the thumb, page type and title are added
        // only when bookDetail is set.
        Intent intent = new Intent(getActivity(), TiaomanCommentListActivity.class);
        intent.putExtra("bookid", bookId);
        if (bookDetail != null) {
            intent.putExtra("thumb", bookDetail.getThumb());
            intent.putExtra("pagetype", 1);
            intent.putExtra("bookname",
                    bookDetail.getTitle());
        }
        intent.putExtra("cartoontype", 1);
        AppUtils.startActivity(getActivity(), TiaomanCommentListActivity.class, intent);
    }

    /**
     * GET COIN_GIVE_INFO for this book and user with fixed book_type 0, start 0 and home 1, then
     * shows the returned contribution total. Does nothing until appContext and bookDetail both
     * exist.
     */
    protected void loadContribution() {
        if (appContext == null || bookDetail == null) {
            return;
        }
        HttpClient.get().url(ApiUrls.COIN_GIVE_INFO)
                .addParam("bookid", String.valueOf(bookDetail.getBookid()))
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .addParam("book_type", String.valueOf(0))
                .addParam("start", String.valueOf(0))
                .addParam("home", String.valueOf(1))
                .build().execute(new ResultCallback2() {

            @Override
            public void onResponse(Object response, int id) {
                handleResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            public void handleResponse(String response, int id) {
                // Returns silently on a null body, a failed parse, a non-zero code or missing
                // data; network errors are ignored as well.
                if (response == null) return;
                BaseBean<CoinGiveInfo> baseBean = GsonUtils.fromJsonToBean(response, CoinGiveInfo.class);
                if (baseBean == null || baseBean.getCode() != 0 || baseBean.getData() == null) {
                    return;
                }

                // Skips the update once the fragment is no longer attached to an activity.
                if (getActivity() == null || bookDetail == null || bookDetail == null) {
                    return;
                }

                // The value is written back into bookDetail before it is formatted, so later uses
                // of bookDetail see the same total.
                bookDetail.setContribute(baseBean.getData().getContribute());
                contributionPowerText.setText("贡献战力" + AppUtils.formatNumber(bookDetail.getContribute()));
            }
        });
    }

    /**
     * Acts on resultCode alone, whatever the request code: 1 applies a rating locally, 3 reloads
     * the score from the server.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 carries the new rating in the score extra; a score of 0 means nothing was rated
        // and leaves the block unchanged.
        if (resultCode == 1) {
            try {
                int readScore = data.getIntExtra("score", 0);
                String scoreContent = data.getStringExtra("content");
                if (readScore == 0) return;

                hasScoreLayout.setVisibility(View.VISIBLE);
                noScoreLayout.setVisibility(View.GONE);
                sendScoreText.setVisibility(View.GONE);
                moreScoreText.setVisibility(View.VISIBLE);
                myScoreText.setVisibility(View.VISIBLE);
                myScoreText.setText("，已评" + readScore + "星");

                // The count is increased locally instead of reloaded, e.g. a grade_num of "12"
                // shows 13. Any exception, such as no score response yet, is caught after the
                // views have switched.
                scoreBean.setIs_grade(1);
                int total = StringUtils.toInt(scoreBean.getGrade_num());
                scoreCountText.setText(String.valueOf(total + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Result 3 asks the server again through loadScore, which replaces scoreBean.
        if (resultCode == 3) {
            loadScore();
        }
    }


    /**
     * Releases the post and comment lists. Because commentAdapter shares the comments list, it
     * sees the list as empty afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set to null so that late loader callbacks, which check for null, do not refill the
        // lists.
        if (circlePosts != null) {
            circlePosts.clear();
            circlePosts = null;
        }

        if (comments != null) {
            comments.clear();
            comments = null;
        }
    }

    /**
     * When any part of the given list is on screen, reports the ids of the current similar-works
     * batch. The type argument only appears in the log output.
     */
    private void reportExposure(RecyclerView recyclerView, int type) {
        // getLocalVisibleRect overwrites the hit rect with the list's own visible area and returns
        // false when none of the list is on screen.
        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        if (recyclerView.getLocalVisibleRect(rect)) {
            System.out.println("--------------------------------type 可见  -- " + type);
            int h = recyclerView.getChildCount();
            // Stays null until the loader has a book list, in which case nothing is reported.
            StringBuffer builder = null;
            if (similarWorksLoader != null && similarWorksLoader.getBooks() != null)
                builder = buildBookIdList(similarWorksLoader.getBooks());
            if (builder != null)
                exposureTracker.report(0, builder.toString(), "tlzp", "xiangqing");
        } else {
            System.out.println("--------------------------------type--" + type + "   -- bu可见");
        }
    }

    /**
     * Joins the book ids into a bracketed, comma-separated list, e.g. ids 12, 34 and 56 give
     * "[12,34,56]". An empty list gives "[]" and a null list returns null.
     */
    private StringBuffer buildBookIdList(List<CartoonBookDetailInfo> books) {
        StringBuffer buffer = null;
        if (books != null) {
            buffer = new StringBuffer();
            buffer.append("[");
            // The comma is skipped after the last index only, so there is no trailing separator.
            for (int j = 0; j < books.size(); j++) {
                buffer.append(books.get(j).getBookid());
                if (j != books.size() - 1) {
                    buffer.append(",");
                }
            }
            buffer.append("]");
        }
        return buffer;
    }
}
