/*
 * Shows the detail section of a comic book page. It covers the reward and contribution totals with
 * the top givers, an ad banner, up to three recommended books, the author list with follow
 * buttons, an unread announcement, top comments, circle posts and the rating summary. The book
 * arrives serialized in the arguments from newInstance. onCreateView binds the views, then
 * onActivityCreated fills the content and only after that registers click handlers. Each section
 * loads on its own through an HTTP callback or a presenter, and these callbacks store results in
 * fields (adInfo, scoreBean, announcement, comments, bookList) that onClick reads later. Screens
 * opened from here report back through onActivityResult, which refreshes contribution, ad, authors
 * or score.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.AuthorInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonRankingBean;
import cn.qualelor.cartoon.bean.CartoonScoreBean;
import cn.qualelor.cartoon.bean.CircleDetailPostInfo;
import cn.qualelor.cartoon.bean.CoinGiveInfo;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.CoinRankData;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.bean.ZpAnnouncementComicBead;
import cn.qualelor.cartoon.bean.ZpComicCommentsRequerBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.event.StatsReporter;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.BookDataLoader;
import cn.qualelor.cartoon.presenter.CommentListPresenter;
import cn.qualelor.cartoon.presenter.ReactionHelper;
import cn.qualelor.cartoon.presenter.WorkListPresenter;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentDetailActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanCommentListActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.util2.AdJumpUtils;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.AdShowForever;
import cn.qualelor.cartoon.widget.CustomNestedScrollView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.transferee.transfer.Transferee;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;

/**
 * Implements View.OnClickListener so that one onClick can handle every view registered in
 * setClickListeners, switching on the view id; a new clickable view needs both a registration
 * there and a case there.
 */
public class CartoonDetailFragment extends BaseFragment implements View.OnClickListener {

    private AppContext appContext;
    private CartoonBookDetailInfo bookDetail;
    private SimpleDraweeView adImage;
    private RecyclerView rewardRecycler;
    private TextView rewardTitleText;
    private TextView rewardCountText;
    private RecyclerView authorRecycler;
    private LinearLayout rewardLayout;
    private TextView contributionText;
    private LinearLayout totalLayout;
    private TextView totalGiveText;
    private LinearLayout powerLayout;
    private RecyclerView recommendRecycler;
    private TextView changeRecommendText ;
    /**
     * Holds the ad currently shown in the banner, first the cached one from loadAd and then the
     * refreshed one; while it is null, a banner tap opens the page at the default ad address
     * resource instead.
     */
    private AdInfo adInfo;
    /**
     * Holds at most three books, because parseRecommend trims the server list to three;
     * reportVisibility turns these ids into the report string, so the report always matches what
     * the adapter was last given.
     */
    private List<CartoonBookDetailInfo> bookList;
    private int pageNum = 0;
    private SimilarCartoonAdapter recommendAdapter;
    private CoinRankAdapter coinRankAdapter;

    protected PayDialogBean payInfo;
    protected BuyChapterDialog rewardDialog;
    protected PayReadDialog paymentDialog;
    private EventTracker2 eventTracker;
    private FragmentInteractionListener fragmentListener;
    private BookDataLoader announcementLoader;
    private LinearLayout announcementLayout;
    private TextView announcementText ;
    private ImageView announcementClose ;
    /**
     * The first announcement whose pid the api client does not report as read; the layout click
     * and the close button both act on this instance, and it stays null when every announcement
     * was read.
     */
    private ZpAnnouncementComicBead announcement;
    private List<ZpAnnouncementComicBead> announcements;
    private LinearLayout commentsLayout;
    private RecyclerView commentRecycler;
    private CommentListPresenter commentLoader;
    private CommentAdapter6 commentAdapter;
    /**
     * Shared by reference with commentAdapter and indexed by openComment; the comment loader
     * appends into it, so the adapter only needs notifyDataSetChanged afterwards.
     */
    private List<ZpComicCommentsRequerBead> comments;
    private TextView commentCountText;
    private RelativeLayout commentEmptyLayout;
    private TextView commentButton;
    private LinearLayout circleLayout;
    private ArrayList<CircleDetailPostInfo> circlePosts;
    private CircleDetailAdapter2 circleAdapter;
    private RecyclerView circleRecycler;
    private WorkListPresenter circleLoader;
    private TextView moreCommentsText;
    private TextView moreCirclesText;
    private TextView circleButton;
    private RelativeLayout circleEmptyLayout;
    private TextView postCountText;
    public boolean hasMore;
    ArrayList<Integer> pageIndexes;
    protected int savedIndex;
    protected int savedCount;
    protected CartoonBookChapterInfo currentChapter;
    private ArrayList<CartoonBookChapterInfo> loadedChapters = new ArrayList<>();
    protected List<CartoonBookChapterInfo> chapterList = new ArrayList<>();
    private AdShowForever adShowForever;
    private Transferee imageViewer;
    private AuthorAdapter authorAdapter;
    private RelativeLayout scoredLayout;
    private TextView moreScoreText;
    private TextView myScoreText;
    private RelativeLayout unscoredLayout;
    private RatingBar ratingBar;
    private TextView scoreText;
    private TextView scoreCountText;
    private TextView sendScoreText;
    private TextView sendScoreText2;
    /**
     * The last rating payload from showScore; onActivityResult adds one to its grade count after a
     * new rating, and the score-list intent copies its fields.
     */
    private CartoonScoreBean scoreBean;
    private LinearLayout scoreListLayout;
    private CustomNestedScrollView scrollView;
    private StatsReporter reportTracker ;
    private int scrollOffset;
    private double scaleRatio;


    /**
     * Stores the book under "cartoonBookDetailInfo", the key onCreate reads back; since arguments
     * are kept across fragment recreation, the book survives it as well.
     */
    public static CartoonDetailFragment newInstance(CartoonBookDetailInfo bookInfo) {
        CartoonDetailFragment fragment = new CartoonDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("cartoonBookDetailInfo", bookInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public List<CartoonBookDetailInfo> getBookList() {
        return bookList;
    }

    public void setBookList(List<CartoonBookDetailInfo> bookList) {
        this.bookList = bookList;
    }

    /**
     * The host activity must implement FragmentInteractionListener; any other host fails at attach
     * time with a RuntimeException instead of later on.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentInteractionListener) {
            this.fragmentListener = (FragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * When no arguments were set, bookDetail stays null; onCreateView then reads its id directly,
     * so the fragment needs to be built through newInstance.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.getArguments() != null) {
            this.bookDetail = (CartoonBookDetailInfo)this.getArguments().getSerializable("cartoonBookDetailInfo");
        }

    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // announcementLoader takes the book id here, so the fragment must have been created with a
        // non-null book through newInstance.
        View view = inflater.inflate(R.layout.fragment_cartoon_details, null);
        // Built before bindViews, since setupContent later calls loadComicBeads on it and expects
        // it to exist.
        this.announcementLoader = new BookDataLoader(this.bookDetail.getBookid());
        this.bindViews(view);
        return view;
    }

    /**
     * setupContent runs before setClickListeners, and both rely on the view fields that bindViews
     * filled in onCreateView.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setupContent();
        this.setClickListeners();
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Looks up every view field by id and creates the two trackers; all later methods assume these
     * fields are set, so it has to run before setupContent and setClickListeners.
     */
    private void bindViews(View view) {
        this.eventTracker = new EventTracker2(getContext());
        this.reportTracker = new StatsReporter(getActivity());

        this.scrollView = (CustomNestedScrollView)view.findViewById(R.id.srcoll_cartoon_detail);
        this.contributionText = (TextView)view.findViewById(R.id.cartoon_details_power_tv);
        adImage = (SimpleDraweeView) view.findViewById(R.id.cartoon_ad_sdv);
        this.rewardRecycler = (RecyclerView)view.findViewById(R.id.cartoon_details_total_give_ll);
        this.rewardTitleText = (TextView)view.findViewById(R.id.cartoon_details_total_give_tv);
        this.rewardCountText = (TextView)view.findViewById(R.id.cartoon_details_total_give_num_tv);
        this.authorRecycler = (RecyclerView)view.findViewById(R.id.cartoon_author_rv);
        this.totalLayout = (LinearLayout)view.findViewById(R.id.cartoon_details_total_ll);
        this.powerLayout = (LinearLayout)view.findViewById(R.id.cartoon_details_power_ll);
        this.totalGiveText = (TextView)view.findViewById(R.id.cartoon_details_total_tv);
        this.rewardLayout = (LinearLayout)view.findViewById(R.id.ll_dashang);
        this.recommendRecycler = (RecyclerView)view.findViewById(R.id.cartoon_recommend_rv);
        this.changeRecommendText = (TextView)view.findViewById(R.id.tv_change_another);
        this.announcementLayout = (LinearLayout)view.findViewById(R.id.l_announcement);
        this.announcementText = (TextView)view.findViewById(R.id.t_announcement);
        this.announcementClose = (ImageView)view.findViewById(R.id.announcement_cose);
        // Hidden until the announcement loader finds an unread item, so no empty banner shows
        // while it loads.
        announcementLayout.setVisibility(View.GONE);
        commentsLayout = (LinearLayout)view.findViewById(R.id.ll_coments);
        commentCountText = (TextView)view.findViewById(R.id.t_comment_number);
        commentRecycler = (RecyclerView)view.findViewById(R.id.ry_comments);
        commentRecycler.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        commentEmptyLayout = (RelativeLayout)view.findViewById(R.id.tip_layout);
        commentButton = (TextView)view.findViewById(R.id.comment_btn);

        postCountText = (TextView)view.findViewById(R.id.t_post_number);
        moreCommentsText = (TextView)view.findViewById(R.id.t_more);
        circleLayout = (LinearLayout)view.findViewById(R.id.r_circle);
        circleRecycler = (RecyclerView)view.findViewById(R.id.ry_circle);
        // A staggered grid with one vertical column lays the circle posts out as a single list.
        circleRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        moreCirclesText = (TextView)view.findViewById(R.id.t_more3);
        circleEmptyLayout = (RelativeLayout)view.findViewById(R.id.tip_layout3);
        circleButton = (TextView)view.findViewById(R.id.circle_btn);

        scoredLayout = (RelativeLayout)view.findViewById(R.id.rl_has_person_score);
        unscoredLayout = (RelativeLayout)view.findViewById(R.id.rl_no_person_score);
        sendScoreText = (TextView)view.findViewById(R.id.tv_score_to_send);
        sendScoreText2 = (TextView)view.findViewById(R.id.tv_score_to_send2);
        moreScoreText = (TextView)view.findViewById(R.id.tv_score_more);
        ratingBar = (RatingBar)view.findViewById(R.id.cartoon_starbar_sb);
        scoreText = (TextView)view.findViewById(R.id.cartoon_starbar_tv);
        scoreCountText = (TextView)view.findViewById(R.id.tv_score_number);
        scoreListLayout = (LinearLayout)view.findViewById(R.id.ll_to_score_list);
        myScoreText = (TextView)view.findViewById(R.id.tv_myself_score);
        // A default viewer is assigned here; setupContent attaches the circle adapter and starts
        // the circle load only when this field is non-null.
        this.imageViewer = Transferee.getDefault(this.getContext());

        // Every scroll change of the outer scroll view re-checks whether the recommendation list
        // is on screen, and reportVisibility sends a report each time it is.
        this.scrollView.setScrollChangeListener(new CustomNestedScrollView.NestedScrollChangeListener() {
            @Override
            public void onScrollChanged() {
                reportVisibility(recommendRecycler, 0);
            }
        });

    }

    /**
     * Fills all sections in a fixed order. The coin area is set first, then the recommendation
     * grid and ad banner size. If the book is missing only a toast appears; otherwise it hides
     * network-dependent sections when offline, then starts the announcement, comment and circle
     * loads, and ends with the ad, recommendations, authors and score.
     */
    private void setupContent() {
        this.appContext = AppContext.getInstance();
        // Runs before the null-book check, but updateCoinView checks bookDetail itself and does
        // nothing when it is null.
        this.updateCoinView();
        // Three columns match parseRecommend, which passes at most three books to the adapter, so
        // they fill one row.
        recommendRecycler.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        recommendAdapter = new SimilarCartoonAdapter(this.getActivity());
        recommendRecycler.setAdapter(recommendAdapter);
        // With nested scrolling off, drags on the grid scroll the outer CustomNestedScrollView
        // rather than the grid itself.
        recommendRecycler.setNestedScrollingEnabled(false);

        int screenWidth = this.getResources().getDisplayMetrics().widthPixels ;
        // The banner keeps a fixed aspect ratio of width to height of 3.73; on a screen 1080 px
        // wide the height is 1080 / 3.73 = 289.5, which the int cast below truncates to 289 px.
        double ratio = screenWidth / 3.73;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, (int) ratio);
        this.adImage.setLayoutParams(params);

        if(this.bookDetail == null) {
            AppUtils.showToast(this.appContext, "获取漫画信息出错，请重新打开本页面", Toast.LENGTH_SHORT);
        } else {

            // When offline, the comment, circle, author, reward total and power sections are
            // hidden up front; the loaders below still run and may show parts again if they
            // succeed.
            if(!this.appContext.isNetworkConnected()) {
                if(commentsLayout.getVisibility() == View.VISIBLE) {
                    commentsLayout.setVisibility(View.GONE);
                }
                if(circleLayout.getVisibility() == View.VISIBLE) {
                    circleLayout.setVisibility(View.GONE);
                }
                if(authorRecycler.getVisibility() == View.VISIBLE) {
                    authorRecycler.setVisibility(View.GONE);
                }
                if(totalLayout.getVisibility() == View.VISIBLE) {
                    totalLayout.setVisibility(View.GONE);
                }
                if(powerLayout.getVisibility() == View.VISIBLE) {
                    powerLayout.setVisibility(View.GONE);
                }
            }

            // Created once and handed to the adapter, so the adapter and the loader callbacks work
            // on the same list object.
            if(this.comments == null) {
                this.comments = new ArrayList();
            }

            this.commentAdapter = new CommentAdapter6(this.getActivity(), this.comments);
            this.commentRecycler.setAdapter(this.commentAdapter);

            // On success, the loop looks for the first announcement the api client does not report
            // as read. If every announcement is read, the banner stays hidden and the callback
            // returns; otherwise the banner is shown. The title text is replaced only when it is
            // non-empty, so an empty title leaves the layout's default text in place.
            this.announcementLoader.loadComicBeads(this.appContext.getUserId(), new LoadCallback() {
                public void onSuccess(String data) {
                    announcements = announcementLoader.getComicBeads();
                    if(announcements != null && announcements.size() > 0) {
                        Iterator iterator = announcements.iterator();

                        // show the first announcement the user has not closed yet
                        while(iterator.hasNext()) {
                            ZpAnnouncementComicBead bead = (ZpAnnouncementComicBead)iterator.next();
                            if(!appContext.getApiClient().isAnnouncementRead(bead.getPid())) {
                                announcement = bead;
                                break;
                            }
                            announcementLayout.setVisibility(View.GONE);
                        }

                        if(announcement == null) {
                            announcementLayout.setVisibility(View.GONE);
                            return;
                        }

                        if(!TextUtils.isEmpty(announcement.getTitle())) {
                            announcementText.setText(announcement.getTitle());
                        }

                        announcementLayout.setVisibility(View.VISIBLE);

                    }

                }

                public void onFailure(String msg) {
                    announcementLayout.setVisibility(View.GONE);
                }
            });

            // The callback first sets the count badge and empty tip from getCommentNum: for a
            // positive count the badge shows the formatted number and the tip hides, and for zero
            // the reverse happens. It then appends the loaded comments. The list is shown only
            // when the shared list ends up non-empty; every other path, a missing loader included,
            // ends in setCommentsVisible(false).
            this.commentLoader = new CommentListPresenter(this.getActivity(), new LoadCallback() {
                public void onSuccess(String data) {
                    if(commentLoader != null) {
                        int commentNum = commentLoader.getCommentNum();
                        if(commentNum > 0) {
                            if(commentCountText.getVisibility() == View.GONE) {
                                commentCountText.setVisibility(View.VISIBLE);
                            }

                            if(commentEmptyLayout.getVisibility() == View.VISIBLE) {
                                commentEmptyLayout.setVisibility(View.GONE);
                            }

                            commentCountText.setText(AppUtils.formatCount(commentNum));
                        } else {
                            if(commentCountText.getVisibility() == View.VISIBLE) {
                                commentCountText.setVisibility(View.GONE);
                            }

                            if(commentEmptyLayout.getVisibility() == View.GONE) {
                                commentEmptyLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        // Appends to the shared list instead of replacing it, which keeps the
                        // adapter's reference valid.
                        comments.addAll(commentLoader.getComments());
                        if(comments != null && comments.size() > 0) {
                            commentAdapter.notifyDataSetChanged();
                            setCommentsVisible(true);
                            return;
                        }
                    } else {
                        if(commentCountText.getVisibility() == View.VISIBLE) {
                            commentCountText.setVisibility(View.GONE);
                        }

                        if(commentEmptyLayout.getVisibility() == View.GONE) {
                            commentEmptyLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    setCommentsVisible(false);
                }

                public void onFailure(String msg) {
                    setCommentsVisible(false);
                }
            });
            this.commentLoader.loadTopComments(this.bookDetail.getBookid(), this.appContext.getUserId(), 0, 0);
            // The clicked row's adapter position is used as the index into comments, which works
            // because the adapter was built on that same list.
            this.commentAdapter.setOnCommentClickListener(new ItemClickListener() {
                public void onItemClick(View view) {
                    int position = commentRecycler.getChildAdapterPosition(view);
                    openComment(position);
                }

                @Override
                public void onItemLongClick(View view) {

                }
            });
            this.commentAdapter.setOnCommentItemListener(new PositionCallback() {
                public void onPositionClick(int position) {
                    openComment(position);
                }
            });

            // The circle section depends on a non-zero thid; books without one hide the circle
            // layout and never create circleLoader.
            if(this.bookDetail != null && this.bookDetail.getThid() != 0) {
                // On success, the post-count badge is hidden for zero posts and otherwise shows
                // the formatted count. The posts go to the adapter and the list is shown only when
                // the returned list is non-empty; an empty list, a null list or a failure shows
                // the empty tip instead.
                this.circleLoader = new WorkListPresenter(this.getActivity(), new LoadCallback() {
                    public void onSuccess(String data) {
                        if(circleLoader != null) {
                            if(postCountText != null) {
                                if(circleLoader.getWorkNum() == 0) {
                                    if(postCountText.getVisibility() == View.VISIBLE) {
                                        postCountText.setVisibility(View.GONE);
                                    }
                                } else {
                                    if(postCountText.getVisibility() == View.GONE) {
                                        postCountText.setVisibility(View.VISIBLE);
                                    }

                                    postCountText.setText(AppUtils.formatCount(circleLoader.getWorkNum()));
                                }
                            }

                            circlePosts = circleLoader.getWorks();
                            if(circlePosts != null && circlePosts.size() > 0) {
                                circleAdapter.setPosts(circlePosts);
                                setCirclesVisible(true);
                                return;
                            }
                        }

                        setCirclesVisible(false);
                    }

                    public void onFailure(String msg) {
                        setCirclesVisible(false);
                    }
                });
                // The adapter is created only once, so running setupContent again reuses it
                // together with its settings.
                if(this.circleAdapter == null) {
                    this.circleAdapter = new CircleDetailAdapter2(this.getActivity(), 0);
                }

                this.circleAdapter.setLayoutMode(1);
                // The adapter, the viewer and the initial loadWorks call all sit behind this
                // check; with no viewer the circle list gets no adapter and no posts are
                // requested.
                if(this.imageViewer != null) {
                    this.circleAdapter.setTransferee(this.imageViewer);
                    this.circleAdapter.setShowCircleName(true);
                    this.circleRecycler.setAdapter(this.circleAdapter);
                    if(this.circleLoader != null) {
                        this.circleLoader.loadWorks(this.bookDetail.getBookid());
                    }

                }

                // A tap tracks the click and then opens the post detail with its id, list position
                // and a flag to show the circle, using request code 100.
                this.circleAdapter.setOnPostClickListener(new CircleDetailAdapter2.OnPostClickListener() {
                    public void onPostClick(int position, CircleDetailPostInfo post) {
                        if(eventTracker != null) {
                            eventTracker.trackClick("条漫详情->点击任意帖子", 551);
                        }

                        Intent intent = new Intent(getContext(), CardDetailActivity.class);
                        intent.putExtra("work_id", post.getId());
                        intent.putExtra("position", position);
                        intent.putExtra("show_circle", true);
                        startActivityForResult(intent, 100);
                    }
                });
            } else if(circleLayout.getVisibility() == View.VISIBLE) {
                circleLayout.setVisibility(View.GONE);
            }

            // These four loads run independently of one another and of the loaders above; each
            // fills its own section when its response arrives.
            this.loadAd();
            this.loadRecommend(this.bookDetail.getBookid());
            this.loadAuthors();
            this.loadScore();
        }
    }

    /**
     * Sends a GET with the book id and user id. Request errors are ignored, so the rating area
     * keeps its layout defaults. The response is parsed into a BaseBean whose data is cast to
     * CartoonScoreBean and passed to showScore, which returns early on null data.
     */
    private void loadScore() {
        if(bookDetail!=null && appContext!=null){
             HttpClient.get()
                    .url(ApiUrls.CARTOON_SCORE)
                    .addParam("book_id", String.valueOf(bookDetail.getBookid()))
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .build()
                    .execute(new ResultCallback2() {
                        public void onResponse(Object response, int id) {
                            this.handleResponse((String)response, id);
                        }

                        public void onError(Call call, Exception ex, int id) {
                        }

                        public void handleResponse(String response, int id) {
                            BaseBean result = GsonUtils.fromJsonToBean(response, CartoonScoreBean.class);
                            CartoonScoreBean scoreBean = (CartoonScoreBean)result.getData();
                            showScore(scoreBean);
                        }
                    });
        }
    }

    /**
     * A grade count of "0" shows the no-rating layout. Otherwise the summary layout is shown, and
     * is_grade decides between a send-rating button (0) and the user's own star count with a more
     * link (any other value). The average is rounded half-up to one decimal place and feeds both
     * the rating bar and the label.
     */
    private void showScore(CartoonScoreBean scoreBean) {
        if(scoreBean==null) return;
        this.scoreBean = scoreBean;
        if(scoreBean.getGrade_num().equals("0")){
            scoredLayout.setVisibility(View.GONE);
            unscoredLayout.setVisibility(View.VISIBLE);
        }else {
            scoredLayout.setVisibility(View.VISIBLE);
            unscoredLayout.setVisibility(View.GONE);
            if(scoreBean.getIs_grade()==0){
                this.sendScoreText.setVisibility(View.VISIBLE);
                this.moreScoreText.setVisibility(View.GONE);
                this.myScoreText.setVisibility(View.GONE);
                this.myScoreText.setVisibility(View.GONE);
            }else {
                this.sendScoreText.setVisibility(View.GONE);
                this.moreScoreText.setVisibility(View.VISIBLE);
                this.myScoreText.setVisibility(View.VISIBLE);
                this.myScoreText.setText("，已评" + scoreBean.getScore() + "星");
            }
            // Rounds half-up to one decimal: an average of 4.25 becomes 4.3, so the bar gets 4.3f
            // and the label reads "4.3"; 4.24 would give 4.2.
            BigDecimal   b   =   new   BigDecimal(scoreBean.getAverage_score()).setScale(1,   BigDecimal.ROUND_HALF_UP);
            this.ratingBar.setRating(Float.parseFloat(b.toString()));
            this.scoreText.setText(b.toString());
            // The count string from the server is shown as it is, without the formatting used for
            // comment and post counts.
            this.scoreCountText.setText(scoreBean.getGrade_num());
            // The score-list click sends its extras only when scoreBean is set.
            this.scoreBean = scoreBean;
        }
    }

    /**
     * Every view here routes to onClick, which dispatches on the view id; the two send-rating
     * views and the two score-list views share a case each there.
     */
    private void setClickListeners() {
        this.rewardTitleText.setOnClickListener(this);
        this.adImage.setOnClickListener(this);
        this.changeRecommendText.setOnClickListener(this);
        this.rewardLayout.setOnClickListener(this);
        this.announcementClose.setOnClickListener(this);
        this.announcementLayout.setOnClickListener(this);
        this.moreCommentsText.setOnClickListener(this);
        this.moreCirclesText.setOnClickListener(this);
        this.commentButton.setOnClickListener(this);
        this.circleButton.setOnClickListener(this);
        this.rewardCountText.setOnClickListener(this);

        this.sendScoreText.setOnClickListener(this);
        this.moreScoreText.setOnClickListener(this);
        this.sendScoreText2.setOnClickListener(this);
        this.scoreListLayout.setOnClickListener(this);
    }

    /**
     * Does anything only when the fragment is attached and the book is known. When get_coin is 1,
     * it starts the contribution and rank requests and shows the reward area; otherwise that area
     * and the power text are hidden.
     */
    protected void updateCoinView() {
        if(this.getActivity() != null && this.bookDetail != null) {
            if(this.bookDetail.getGet_coin() == 1) {
                this.refreshContribution();
                this.loadCoinRank();

                if(this.totalLayout.getVisibility() == View.GONE) {
                    this.totalLayout.setVisibility(View.VISIBLE);
                }

                if(this.powerLayout.getVisibility() == View.GONE) {
                    this.powerLayout.setVisibility(View.VISIBLE);
                }

                int totalNum = 0;

                // A null or non-numeric total_give_num leaves totalNum at 0, which takes the
                // branch that shows the plain total text instead of the giver count.
                try {
                    totalNum = Integer.parseInt(this.bookDetail.getTotal_give_num());
                } catch (Exception ignored) {
                    ;
                }

                // A positive count such as "12" shows a line with 12 in a highlight color and
                // hides the plain total text; zero or less does the reverse.
                if(totalNum > 0) {
                    if(this.rewardCountText.getVisibility() == View.GONE) {
                        this.rewardCountText.setVisibility(View.VISIBLE);
                    }

                    if(this.totalGiveText.getVisibility() == View.VISIBLE) {
                        this.totalGiveText.setVisibility(View.GONE);
                    }

                    this.rewardCountText.setText(Html.fromHtml("等 <font color=\"#ffc107\">" + this.bookDetail.getTotal_give_num() + "</font> 人进行了打赏"));
                } else {
                    if(this.rewardCountText.getVisibility() == View.VISIBLE) {
                        this.rewardCountText.setVisibility(View.GONE);
                    }

                    if(this.totalGiveText.getVisibility() == View.GONE) {
                        this.totalGiveText.setVisibility(View.VISIBLE);
                    }
                }

                if(this.contributionText.getVisibility() == View.GONE) {
                    this.contributionText.setVisibility(View.VISIBLE);
                }
            } else {
                if(this.totalLayout.getVisibility() == View.VISIBLE) {
                    this.totalLayout.setVisibility(View.GONE);
                }

                if(this.powerLayout.getVisibility() == View.VISIBLE) {
                    this.powerLayout.setVisibility(View.GONE);
                }

                if(this.contributionText.getVisibility() == View.VISIBLE) {
                    this.contributionText.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Shows the cached ad for this slot at once when it has a non-empty thumbnail, then asks
     * AdShowForever for a current ad. The listener replaces the image and adInfo together, so a
     * banner tap always acts on the ad being displayed, and every refresh records one impression.
     */
    protected void loadAd() {
        AdInfo lastAd = this.appContext.getApiClient().getAdInfo(LockType.CARTOON_DETAIL_AD);
        if(lastAd != null) {
            this.adInfo = lastAd;
            if(lastAd.thumb != null && !"".equals(lastAd.thumb)) {
                this.adImage.setImageURI(Uri.parse(lastAd.thumb));
            }
        }
        // Reads bookDetail.getBookid() directly, so this method is only reached from paths where
        // the book is known.
        this.adShowForever = new AdShowForever(this.getActivity(), LockType.CARTOON_DETAIL_AD, bookDetail.getBookid());
        this.adShowForever.getAdInfo();
        this.adShowForever.setAdShowForeverListener(new AdShowForever.AdShowForeverListener() {

            public void refershAdImg(AdInfo adInfo) {
                Uri imageUri = Uri.parse(adInfo.thumb);
                adImage.setImageURI(imageUri);
                CartoonDetailFragment.this.adInfo = adInfo;

                recordAdImpression();
            }
        });
    }

    /**
     * Counts impressions only for ads with non-zero merchant and product ids. It reads the stored
     * count, adds one and writes it back, so a stored 4 becomes 5. The last argument 1 picks a
     * slot separate from the click counter in incrementAdCounter, which passes 2.
     */
    private void recordAdImpression() {
        if (adInfo != null && adInfo.merchant_id != 0 && adInfo.product_id != 0) {
            int count = appContext.getApiClient().getAdCount(adInfo.product_id, adInfo.merchant_id, adInfo.position_id, 1);
            count++;
            appContext.getApiClient().saveAdCount(adInfo.product_id, adInfo.merchant_id, adInfo.position_id, count, 1);
        }
    }

    /**
     * Positions 2, 3 and 4 each send their own event; any other value sends nothing.
     */
    private void trackRepeatPayClick(int position) {
        switch (position) {
            case 2:
                HashMap<String, String> tempMap2 = new HashMap<>();
                tempMap2.put("点击付费章节重复2次", "点击付费章节重复2次");
                EventTracker.trackEvent(appContext, tempMap2, "event_pay_chapter_repeat_2_pv", "event_pay_chapter_repeat_2_uv", 296);
                break;
            case 3:
                HashMap<String, String> tempMap3 = new HashMap<>();
                tempMap3.put("点击付费章节重复3次", "点击付费章节重复3次");
                EventTracker.trackEvent(appContext, tempMap3, "event_pay_chapter_repeat_3_pv", "event_pay_chapter_repeat_3_uv", 297);
                break;
            case 4:
                HashMap<String, String> tempMap4 = new HashMap<>();
                tempMap4.put("点击付费章节重复4次", "点击付费章节重复4次");
                EventTracker.trackEvent(appContext, tempMap4, "event_pay_chapter_repeat_4_pv", "event_pay_chapter_repeat_4_uv", 298);
                break;
        }
    }

    /**
     * Forwards every result to UMShareAPI first. Request code 201 with data refreshes
     * contribution, ad and authors. Result code 1 with data applies a new rating locally without a
     * network call. Result code 3 reloads the score from the server. These checks are independent,
     * so one result can trigger more than one of them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this.appContext).onActivityResult(requestCode, resultCode, data);
        if(requestCode == 201 && data != null) {
            this.refreshContribution();
            this.loadAd();
            this.loadAuthors();
        }

        if(resultCode == 1 && data != null) {
            try {
                // A score of 0 stands for no rating given and changes nothing; any other value
                // switches to the rated layout at once.
                int score = data.getIntExtra("score", 0);
                data.getStringExtra("content");
                if (score != 0) {
                    this.scoredLayout.setVisibility(View.VISIBLE);
                    this.unscoredLayout.setVisibility(View.GONE);
                    this.sendScoreText.setVisibility(View.GONE);
                    this.moreScoreText.setVisibility(View.VISIBLE);
                    this.myScoreText.setVisibility(View.VISIBLE);
                    // Adds the new rating to the stored count, so a grade count of "7" shows 8.
                    // Any exception in this block is caught and printed, and handling moves on to
                    // the result code 3 check.
                    int gradeNum = StringUtils.toInt(this.scoreBean.getGrade_num()) + 1;
                    this.scoreCountText.setText(String.valueOf(gradeNum));
                    this.myScoreText.setText("，已评" + score+ "星");
                    // Marks the cached payload as rated, so a later score-list tap sends
                    // alreadyScore 1.
                    this.scoreBean.setIs_grade(1);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultCode == 3){
            loadScore();
        }

    }

    /**
     * Handles every view registered in setClickListeners by id; ids with no case do nothing.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.t_more3:
                this.openCircle();
                break;
            case R.id.t_more:
                this.openCommentList();
                break;
            case R.id.comment_btn:
                this.openCommentList();
                break;
            // Requests recommendations for the same book again; loadRecommend first shows the
            // cached copy and then replaces it when the response arrives.
            case R.id.tv_change_another:
                if(this.bookDetail != null) {
                    this.loadRecommend(this.bookDetail.getBookid());
                }
                break;
            case R.id.circle_btn:
                this.openCircle();
                break;
            case R.id.l_announcement:
                if(this.announcement != null) {
                    // Passes the announcement's type and value to AdJumpUtils, which decides where
                    // the tap leads; nothing happens while no unread announcement was found.
                    AdJumpUtils.handleAdJump(this.getActivity(), this.announcement.getType(), this.announcement.getValue(), "");
                }
                break;
            case R.id.announcement_cose:
                // Hides the banner even when no announcement is held, and records it through the
                // same api client whose read check chose it in setupContent.
                this.announcementLayout.setVisibility(View.GONE);
                if(this.announcement != null) {
                    this.appContext.getApiClient().markAnnouncementRead(this.announcement, this.appContext.getUserId());
                }
                break;
            // The reward row and the giver-count text both track the same event and open the
            // contribution ranking for this book.
            case R.id.ll_dashang:
                if(this.bookDetail != null) {
                    this.trackContributionClick();
                    Intent rankIntent = new Intent(this.getActivity(), ContributionRankActivity.class);
                    rankIntent.putExtra("id", this.bookDetail.getBookid());
                    startActivity(rankIntent);
                }
                break;
            case R.id.cartoon_details_total_give_num_tv:
                if(this.bookDetail != null) {
                    this.trackContributionClick();
                    Intent giveIntent = new Intent(this.getActivity(), ContributionRankActivity.class);
                    giveIntent.putExtra("id", this.bookDetail.getBookid());
                    startActivity(giveIntent);
                }
                break;
            // Tracks the tap first, then checks three cases. Offline shows a toast. A logged-in
            // user gets the reward screen with the book id, author and a source tag. Anyone else
            // gets the login screen. Both screens slide in from the bottom.
            case R.id.cartoon_details_total_give_tv:
                HashMap rewardMap = new HashMap();
                rewardMap.put("漫画主页_打赏按钮", "漫画主页_打赏按钮");
                EventTracker.trackEvent(this.appContext, rewardMap, "event_cartoon_home_reward_pv", "event_cartoon_home_reward_uv", 208);

                if(!this.appContext.isNetworkConnected()) {
                    Toast.makeText(this.getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                } else if(this.appContext.isUserLogged()) {
                    Intent rewardIntent = new Intent(this.getActivity(), NewPropsRewardActivity.class);
                    rewardIntent.putExtra("bookid", this.bookDetail.getBookid());
                    rewardIntent.putExtra("author", this.bookDetail.getAuthor());
                    rewardIntent.putExtra("from", "CartoonDetailsActivity");
                    AppUtils.openPage(this.getActivity(), NewPropsRewardActivity.class, rewardIntent);
                    this.getActivity().overridePendingTransition(R.anim.mine_push_bottom_in,R.anim.mine_push_bottom_out);
                } else {
                    startActivity(new Intent(this.getActivity(), LoginUI.class));
                    this.getActivity().overridePendingTransition(R.anim.mine_push_bottom_in,R.anim.mine_push_bottom_out);
                }
                break;
            // Both views open the score list with request code 101. Book id and title are added
            // only when the book is known, and the rating extras only once scoreBean was loaded;
            // cartoontype 1 is always sent.
            case R.id.ll_to_score_list:
            case R.id.tv_score_more:
                if (eventTracker != null) {
                    eventTracker.trackPageClick("普漫详情->点击评分列表", 570);
                }
                Intent scoreIntent = new Intent(getActivity(), ScoreActivity.class);
                if (bookDetail != null) {
                    scoreIntent.putExtra("bookid",bookDetail.getBookid());
                    scoreIntent.putExtra("bookname",bookDetail.getTitle());
                }
                if (scoreBean != null) {
                    scoreIntent.putExtra("bookurl", scoreBean.getThumb());
                    scoreIntent.putExtra("bookscore", scoreBean.getAverage_score());
                    scoreIntent.putExtra("bookScoreTotalNum", scoreBean.getGrade_num());
                    scoreIntent.putExtra("alreadyScore", scoreBean.getIs_grade());
                }
                scoreIntent.putExtra("cartoontype", 1);
                startActivityForResult(scoreIntent, 101);
                break;
            // Rating needs a logged-in user with a non-empty mobile number; without a number a
            // bind-phone dialog appears, and without login a login dialog. The send screen uses
            // request code 100, and the result codes 1 and 3 in onActivityResult handle its
            // outcome.
            case R.id.tv_score_to_send:
            case R.id.tv_score_to_send2:
                if (eventTracker != null) {
                    eventTracker.trackPageClick("漫画详情->点击评分", 569);
                }
                if (this.appContext.isUserLogged()) {
                    String isBand = appContext.getMobile();
                    if (TextUtils.isEmpty(isBand)){
                        AppUtils.showBindPhoneDialog(getContext());
                    }else {
                        Intent intentSend = new Intent(getActivity(), ScoreSendActivity.class);
                        if (bookDetail != null) {
                            intentSend.putExtra("bookid", bookDetail.getBookid());
                        }
                        startActivityForResult(intentSend, 100);
                    }
                }else {
                    AppUtils.showLoginDialog(this.getContext());
                }
                break;
            //跳转到广告详情页
            case R.id.cartoon_ad_sdv:
                if(adInfo != null){
                    HashMap tempMap = new HashMap();
                    tempMap.put("点击普通漫画详情页广告事件", "点击普通漫画详情页广告事件_" + adInfo.id+"/"+ adInfo.title);
                    MobclickAgent.onEvent(appContext, "event_ad_ordinarycartoon_detailsview_pv", tempMap);
                    EventTracker.trackEvent(this.appContext, "event_ad_ordinarycartoon_detailsview_pv", 4, tempMap);
                    // One timestamp is used both for the same-day check and as the value saved, so
                    // both agree on which day the view belongs to.
                    Long mLongTime = System.currentTimeMillis();
                    if (isAdViewDue(1, mLongTime, 4)) {
                        appContext.getApiClient().saveAdTime(1, mLongTime, 4, 0, 0);
                        MobclickAgent.onEvent(getActivity(), "event_ad_ordinarycartoon_detailsview_uv", tempMap);
                        EventTracker.trackEvent(this.appContext, "event_ad_ordinarycartoon_detailsview_uv", 1, tempMap);
                    }

                    if (adInfo != null && adInfo.merchant_id != 0 && adInfo.product_id != 0) {
                        incrementAdCounter(adInfo.merchant_id, adInfo.product_id, adInfo.position_id);
                    }

                    int adType = adInfo.type;
                    if (adType == 1) {
                        Intent intent = new Intent(getActivity(), AdvertiseWebActivity.class);
                        intent.putExtra("url", adInfo.value);
                        AppUtils.openPage(getActivity(), AdvertiseWebActivity.class, intent);
                    } else if (adType == 2) {
                        // Types 2, 4 and 5 read the ad value as an integer id, while type 3 passes
                        // it on as a string.
                        CartoonHelper.openBookDetailEntry(getActivity(), Integer.parseInt(adInfo.value), true, null);
                    } else if (adType == 3) {
                        CartoonHelper.openNovelDetail(getActivity(), "" + adInfo.value, null);
                    } else if (adType == 4) {
                        Intent intent = new Intent(getActivity(), TiaomanNewDetailActivity.class);
                        intent.putExtra("bookid", Integer.valueOf(adInfo.value));
                        startActivity(intent);
                    }else if (adType == 5) {
                        Intent intent = new Intent(getActivity(), CardDetailActivity.class);
                        intent.putExtra("work_id", Integer.valueOf(adInfo.value));
                        AppUtils.openPage(getActivity(), CardDetailActivity.class, intent);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), AdvertiseWebActivity.class);
                    intent.putExtra("url", getResources().getString(R.string.ad_address));
                    AppUtils.openPage(getActivity(), AdvertiseWebActivity.class, intent);
                }
                break;
        }

    }

    /**
     * Builds a one-entry map and sends the page-view and unique-view event names together with a
     * numeric id; the two helpers below follow the same pattern.
     */
    private void trackContributionClick() {
        HashMap<String, String> temp = new HashMap<>();
        temp.put("漫画主页_粉丝贡献榜按钮", "漫画主页_粉丝贡献榜按钮");
        EventTracker.trackEvent(appContext, temp, "event_cartoon_home_fans_contribution_pv", "event_cartoon_home_fans_contribution_uv", 212);
    }

    private void trackAuthorHeadClick() {
        HashMap<String, String> temp = new HashMap<>();
        temp.put("点击作者头像", "点击作者头像");
        EventTracker.trackEvent(appContext, temp, "event_author_head_pv", "event_author_head_uv", 516);
    }

    private void trackConcernClick() {
        HashMap<String, String> temp = new HashMap<>();
        temp.put("点击关注作者", "点击关注作者");
        EventTracker.trackEvent(appContext, temp, "event_author_concern_pv", "event_author_concern_uv", 514);
    }

    /**
     * The payment and reward dialogs both report closing through trackPayCloseClick, so closing
     * either one sends the same event; each binding does nothing while its dialog is null.
     */
    private void bindPaymentDialog() {
        if(this.paymentDialog != null) {
            this.paymentDialog.setDismissListener(new PayReadDialog.DismissListener() {
                public void onDismiss() {
                    trackPayCloseClick();
                }
            });
        }

    }

    private void bindRewardDialog() {
        if(this.rewardDialog != null) {
            this.rewardDialog.setOnCoinBuyCancelListener(new BuyChapterDialog.OnCoinBuyCancelListener() {
                public void onCancel() {
                    trackPayCloseClick();
                }
            });
        }

    }

    private void trackPayCloseClick() {
        HashMap<String, String> temp = new HashMap<>();
        temp.put("取消付费弹窗_点x或返回键", "取消付费弹窗_点x或返回键");
        EventTracker.trackEvent(appContext, temp, "event_pay_close_x_pv", "event_pay_close_x_uv", 295);
    }

    /**
     * Requests the user's contribution for this book with fixed book_type 0, start 0 and home 1.
     * Request errors are ignored. On code 0 with data it stores the value in bookDetail and shows
     * it through formatPower, but only while the fragment is still attached, because the text view
     * belongs to this fragment's layout.
     */
    protected void refreshContribution() {
        if(this.appContext != null && this.bookDetail != null) {
            HttpClient.get()
                    .url(ApiUrls.COIN_GIVE_INFO)
                    .addParam("bookid", String.valueOf(this.bookDetail.getBookid()))
                    .addParam("userid", String.valueOf(this.appContext.getUserId()))
                    .addParam("book_type", String.valueOf(0))
                    .addParam("start", String.valueOf(0))
                    .addParam("home", String.valueOf(1))
                    .build()
                    .execute(new ResultCallback2() {
                        public void onResponse(Object response, int id) {
                            this.handleResponse((String)response, id);
                        }

                        public void onError(Call call, Exception ex, int id) {
                        }

                        public void handleResponse(String response, int id) {
                            if(response != null) {
                                BaseBean result = GsonUtils.fromJsonToBean(response, CoinGiveInfo.class);
                                if(result != null && result.getCode() == 0 && result.getData() != null) {
                                    if(getActivity() == null) {
                                        return;
                                    }

                                    if(bookDetail == null) {
                                        return;
                                    }

                                    if(bookDetail == null) {
                                        return;
                                    }

                                    bookDetail.setContribute(((CoinGiveInfo)result.getData()).getContribute());
                                    contributionText.setText("贡献战力" + AppUtils.formatPower(bookDetail.getContribute()));
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Returns the live list, which starts empty, rather than a copy.
     */
    private List<CartoonBookChapterInfo> getChapters() {
        return this.chapterList;
    }

    /**
     * appContext is set in setupContent; this puts it back on resume whenever it is null.
     */
    public void onResume() {
        super.onResume();
        if(this.appContext == null) {
            this.appContext = AppContext.getInstance();
        }
    }

    /**
     * Dismisses only while the dialog is showing and swallows any exception from that call; cancel
     * runs afterwards in every case, as long as the dialog is non-null.
     */
    private void dismissDialog(Dialog dialog) {
        if(dialog != null) {
            try {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
                ;
            }

            dialog.cancel();
        }

    }

    /**
     * Closes both dialogs so they do not outlive the fragment. Clearing eventTracker makes the
     * callbacks that still arrive skip tracking, because they check it for null. The gc call only
     * asks the runtime to collect.
     */
    public void onDestroy() {
        super.onDestroy();
        this.dismissDialog(this.paymentDialog);
        this.dismissDialog(this.rewardDialog);
        this.eventTracker = null;
        this.fragmentListener = null;
        Runtime.getRuntime().gc();

    }

    /**
     * Shows the cached response for this book at once when there is one, then sends a signed
     * request with user id, book id and device id. A non-null response overwrites the cache and is
     * parsed again, so the list ends up showing the fresh data; errors keep the cached view.
     */
    protected void loadRecommend(final int bookid) {

        if(this.appContext != null) {

            String cartoonRecommend = this.appContext.getImageManager().readCache(bookid, 13);
            if(!TextUtils.isEmpty(cartoonRecommend)) {
                this.parseRecommend(cartoonRecommend);
            }

            HttpClient.get().url(ApiUrls.RECOMMEND).addParam("userid", String.valueOf(this.appContext.getUserId())).addParam("bid", String.valueOf(bookid)).addParam("deviceId",this.appContext.getAndroidId()).sign(true,"sm_rec_sign").build().execute(new ResultCallback2() {
                public void onResponse(Object response, int id) {
                    this.handleResponse((String)response, id);
                }

                public void onError(Call call, Exception ex, int id) {
                }

                public void handleResponse(String response, int id) {
                    if(response != null) {

                        appContext.getImageManager().writeCache(bookid, 13, response, -1L);
                        parseRecommend(response);
                    }
                }
            });
        }
    }

    /**
     * Accepts only code 0 with non-null nested data. It copies the first min(size, 3) books, so
     * five books give the first three and two books give both. An empty list returns before
     * setBookList, so the previous books and visibility report stay as they were.
     */
    private void parseRecommend(String response) {
        BaseBean result = GsonUtils.fromJsonToBean(response, CartoonRankingBean.class);
        if(result != null && result.getCode() == 0 && result.getData() != null && ((CartoonRankingBean)result.getData()).getData() != null) {
            List lst = new ArrayList();
            if(((CartoonRankingBean)result.getData()).getData().size() > 0) {
                int size = Math.min(((CartoonRankingBean)result.getData()).getData().size(), 3);

                for(int i = 0; i < size; ++i) {
                    lst.add(((CartoonRankingBean)result.getData()).getData().get(i));
                }

                this.setBookList(lst);
                if(recommendAdapter != null) {
                    recommendAdapter.setBooks(this.getBookList());
                }
            }
        }

    }

    /**
     * Posts a follow request of type "1" for the author's id. On code 0 it calls ReactionHelper
     * with the response, marks the author as followed, refreshes only that adapter row and tracks
     * the action; any other code shows the server message in a toast. Request errors are ignored,
     * so the button keeps its old state.
     */
    private void followAuthor(final AuthorInfo author, final int position) {
        if(this.appContext != null && author != null) {
            final int userId = this.appContext.getUserId();
            HttpClient.post()
                    .url(ApiUrls.FOLLOW_AUTHOR)
                    .addParam("userid", String.valueOf(userId))
                    .addParam("id", String.valueOf(author.getAuthor_id()))
                    .addParam("type", "1")
                    .build()
                    .execute(new ResultCallback2() {
                        public void onResponse(Object response, int id) {
                            this.handleResponse((String)response, id);
                        }

                        public void onError(Call call, Exception ex, int id) {
                        }

                        public void handleResponse(String response, int id) {
                            if(response != null) {
                                BaseBean result = GsonUtils.fromJsonToBean(response, null);
                                if(result != null) {
                                    if(result.getCode() == 0) {
                                        new ReactionHelper().awardScore(response, CartoonDetailFragment.this.getActivity());
                                        new JsonUtils().getJsonStringValue(response, "data");

                                        try {
                                            author.setIs_concern(1);
                                            // The update sits in a try block so that a failure
                                            // here, for example a rebuilt adapter, does not stop
                                            // the tracking call below.
                                            authorAdapter.notifyItemChanged(position);
                                        } catch (Exception ignored) {
                                            ;
                                        }

                                        if(eventTracker != null) {
                                            eventTracker.trackAction("帖子关注", 429);
                                        }
                                    } else {
                                        AppUtils.showToast(appContext, result.getMsg(), Toast.LENGTH_SHORT);
                                    }
                                }

                            }
                        }
                    });
        }
    }


    /**
     * Counts a click under slot 2, apart from the impressions that recordAdImpression counts under
     * slot 1; a stored 2 becomes 3. The api client takes the product id first, while this method
     * receives the merchant id first.
     */
    private void incrementAdCounter(int merchantId, int productId, int positionId) {
        int count = appContext.getApiClient().getAdCount(productId, merchantId, positionId, 2);
        count++;
        appContext.getApiClient().saveAdCount(productId, merchantId, positionId, count, 2);
    }

    /**
     * Returns true when no time was stored (0) or the stored time falls on another day; a view
     * stored earlier today gives false. The bead id and page type, 1 and 4 from the ad click, pick
     * which stored time is compared.
     */
    private boolean isAdViewDue(int beadId, Long mLongTime, int pageType) {
        Long prevTime = appContext.getApiClient().getAdTime(beadId, pageType, 0, 0);

        //当前天与之前存储的时间不同, 统计加1
        if (prevTime != 0 && StringUtils.isSameDay(prevTime, mLongTime)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Mirrors followAuthor with the unfollow URL. On success the row shows as not followed, and no
     * score is awarded.
     */
    private void unfollowAuthor(final AuthorInfo author, final int position) {
        if(this.appContext != null && author != null) {
            HttpClient.post()
                    .url(ApiUrls.UNFOLLOW_AUTHOR)
                    .addParam("userid", String.valueOf(this.appContext.getUserId()))
                    .addParam("id", String.valueOf(author.getAuthor_id()))
                    .addParam("type", "1")
                    .build()
                    .execute(new ResultCallback2() {
                        public void onResponse(Object response, int id) {
                            this.handleResponse((String)response, id);
                        }

                        public void onError(Call call, Exception ex, int id) {
                        }

                        public void handleResponse(String response, int id) {
                            if(response != null) {
                                BaseBean result = GsonUtils.fromJsonToBean(response, null);
                                if(result != null) {
                                    if(result.getCode() == 0) {
                                        author.setIs_concern(0);
                                        authorAdapter.notifyItemChanged(position);
                                    } else {
                                        AppUtils.showToast(appContext, result.getMsg(), Toast.LENGTH_SHORT);
                                    }
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Loads the first page (start 0) of the giver ranking. Up to five non-null entries go into a
     * five-column grid, so eight entries show the first five, and a null among them leaves four. A
     * tap on any avatar opens the full contribution ranking. Without appContext or book it shows
     * an error toast instead of requesting.
     */
    private void loadCoinRank() {
        if(this.appContext != null && this.bookDetail != null) {
            final int start = 0;
            int userId = this.appContext.getUserId();
            HttpRequest2 request = new HttpRequest2(this.appContext, CoinRank.class, new HttpRequest2.SuccessCallback() {
                public void onSuccess(Object data) {
                    if(data != null) {
                        final CoinRank rank = (CoinRank)data;
                        if(rank.rank != null && rank.rank.size() > 0) {
                            List<CoinRankData> items = rank.rank;
                            if(items.size() > 0 && rewardRecycler != null) {
                                try {
                                    // Exceptions while the grid is built are swallowed, leaving
                                    // the list as it was before this response.
                                    int count = Math.min(items.size(), 5);
                                    if(count > 0) {
                                        List coinRanks = new ArrayList();

                                        for(int i = 0; i < count; ++i) {
                                            CoinRankData coinRankData = items.get(i);
                                            if(coinRankData != null) {
                                                coinRanks.add(coinRankData);
                                            }
                                        }
                                        rewardRecycler.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
                                        coinRankAdapter = new CoinRankAdapter(CartoonDetailFragment.this.getActivity(), coinRanks);
                                        rewardRecycler.setAdapter(coinRankAdapter);
                                        rewardRecycler.setNestedScrollingEnabled(false);
                                        coinRankAdapter.setHeadClickListener(new CoinRankAdapter.HeadClickListener() {
                                            public void onHeadClick(int position) {
                                                trackContributionClick();
                                                Intent intent = new Intent(getActivity(), ContributionRankActivity.class);
                                                intent.putExtra("id", bookDetail.getBookid());
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                } catch (Exception ignored) {
                                    ;
                                }

                            }
                        }
                    }
                }
            });
            request.setUrl(ApiUrls.COIN_RANK);
            request.addParam("book_id", Integer.valueOf(this.bookDetail.getBookid()));
            request.addParam("userid", Integer.valueOf(userId));
            request.addParam("start", Integer.valueOf(start));
            request.execute();
        } else {
            AppUtils.showToast(this.appContext, "出错啦，请关闭当前页面重新进入", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Runs only when online. A signed GET returns the book's authors. One author gets a
     * single-column grid with the wide item layout, more than one a two-column grid with the
     * compact layout. Request errors and empty lists leave the section empty.
     */
    private void loadAuthors() {
        if(this.appContext != null && this.appContext.isNetworkConnected()) {
            HttpClient.get().url(ApiUrls.BOOK_AUTHORS).addParam("userid", String.valueOf(this.appContext.getUserId())).addParam("bookid", String.valueOf(this.bookDetail.getBookid())).sign(true, "").build().execute(new ResultCallback2() {
                public void onResponse(Object response, int id) {
                    this.handleResponse((String)response, id);
                }

                public void onError(Call call, Exception ex, int id) {
                }

                public void handleResponse(String response, int id) {
                    if(response != null) {
                        BaseBean result = GsonUtils.fromJsonToBaseBean(response, AuthorInfo.class);
                        if(result != null && result.getCode() == 0) {
                            List lst = (List)result.getData();
                            if(lst != null && lst.size() > 0) {
                                StaggeredGridLayoutManager layoutManager;
                                // Each response builds a new adapter, so earlier follow states are
                                // replaced by what the server just returned.
                                if(authorAdapter != null) {
                                    authorAdapter = null;
                                }

                                if(lst.size() == 1) {
                                    layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                                    authorAdapter = new AuthorAdapter(getContext(), lst, R.layout.item_author);
                                } else {
                                    layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                    authorAdapter = new AuthorAdapter(getContext(), lst, R.layout.item_author_2);
                                }

                                authorRecycler.setLayoutManager(layoutManager);
                                authorRecycler.setAdapter(authorAdapter);
                                authorAdapter.setAuthorClickListener(new AuthorAdapter.AuthorClickListener() {
                                    // A tap toggles the follow state: is_concern 1 unfollows, any
                                    // other value tracks and follows. A user who is not logged in
                                    // is sent to the login screen instead.
                                    public void onFollowClick(AuthorInfo author, int position) {
                                        if(appContext.isUserLogged()) {
                                            if(author.getIs_concern() == 1) {
                                                unfollowAuthor(author, position);
                                            } else {
                                                trackConcernClick();
                                                followAuthor(author, position);
                                            }
                                        } else {
                                            startActivity(new Intent(getActivity(), LoginUI.class));
                                            getActivity().overridePendingTransition(R.anim.mine_push_bottom_in,R.anim.mine_push_bottom_out);
                                        }

                                    }

                                    public void onAuthorClick(AuthorInfo author) {
                                        if(!TextUtils.isEmpty(author.getAuthor_id())) {
                                            trackAuthorHeadClick();
                                            // A non-numeric author id leaves targetId at 0, and
                                            // the profile page still opens with that value; an
                                            // empty id skips the tap entirely.
                                            int targetId = 0;

                                            try {
                                                targetId = Integer.parseInt(author.getAuthor_id());
                                            } catch (Exception ignored) {
                                                ;
                                            }

                                            Intent intent = new Intent(getActivity(), PersonalNewHomeActivity.class);
                                            intent.putExtra("targetid", targetId);
                                            AppUtils.openPage(getActivity(), PersonalNewHomeActivity.class, intent);
                                        }

                                    }
                                });
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Showing changes the three views only when the list is not yet visible; hiding always resets
     * all three. The comment button therefore appears only together with the list.
     */
    private void setCommentsVisible(boolean visible) {
        if(visible) {
            if(this.commentRecycler.getVisibility() != View.VISIBLE) {
                this.commentRecycler.setVisibility(View.VISIBLE);
                this.commentEmptyLayout.setVisibility(View.GONE);
                this.commentButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.commentRecycler.setVisibility(View.GONE);
            this.commentEmptyLayout.setVisibility(View.VISIBLE);
            this.commentButton.setVisibility(View.GONE);
        }

    }

    /**
     * The position indexes the shared comments list. mes_id is sent as the comment id when
     * positive, otherwise the comment's own id. The current total comment count and the book
     * thumbnail and CDN go along with it, using request code 12.
     */
    private void openComment(int position) {
        if(this.eventTracker != null) {
            this.eventTracker.trackClick("普漫详情->点击评论", 548);
        }

        ZpComicCommentsRequerBead comment = this.comments.get(position);
        Intent intent = new Intent(this.getActivity(), TiaomanCommentDetailActivity.class);
        if(comment.getMes_id() > 0) {
            intent.putExtra("commentid", comment.getMes_id());
        } else {
            intent.putExtra("commentid", comment.getId());
        }

        intent.putExtra("bookid", comment.getBookid());
        intent.putExtra("chapterid", comment.getChapterid());
        intent.putExtra("pagetype", 0);
        intent.putExtra("chapter_name", comment.getFrom());
        intent.putExtra("chapter_comment_num", this.commentLoader.getCommentNum());
        intent.putExtra("thumb", this.bookDetail.getThumb());
        intent.putExtra("cdn", this.bookDetail.getCdn());
        intent.putExtra("cartoontype", 0);
        this.startActivityForResult(intent, 12);
    }

    /**
     * Sorts chapters by page number in descending order: for pages 3 and 7, compare(3, 7) returns
     * 7 - 3 = 4, so page 7 goes first.
     */
    class ChapterPageComparator implements Comparator<Object> {

        public int compare(Object lhs, Object rhs) {
            return ((CartoonBookChapterInfo)rhs).getPage() - ((CartoonBookChapterInfo)lhs).getPage();
        }
    }


    /**
     * Follows the same rules as setCommentsVisible, applied to the circle list, empty tip and
     * button.
     */
    private void setCirclesVisible(boolean visible) {
        if(visible) {
            if(this.circleRecycler.getVisibility() != View.VISIBLE) {
                this.circleRecycler.setVisibility(View.VISIBLE);
                this.circleEmptyLayout.setVisibility(View.GONE);
                this.circleButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.circleRecycler.setVisibility(View.GONE);
            this.circleEmptyLayout.setVisibility(View.VISIBLE);
            this.circleButton.setVisibility(View.GONE);
        }

    }

    /**
     * bindViews assigns the default viewer, so a value set before that is overwritten;
     * setupContent gives the circle adapter whichever viewer is held at that point.
     */
    public void setImageViewer(Transferee imageViewer) {
        this.imageViewer = imageViewer;
    }

    /**
     * Opens the circle by the book's thid with pagetype 2; the more link and the circle button
     * both come here.
     */
    private void openCircle() {
        Intent intent = new Intent(this.getContext(), SquareCircleDetailActivity.class);
        intent.putExtra("circleId", this.bookDetail.getThid());
        intent.putExtra("pagetype", 2);
        this.startActivity(intent);
    }

    /**
     * Opens the full comment list with pagetype 1; the book id is read before the null check that
     * guards the thumbnail and title.
     */
    private void openCommentList() {
        if(this.eventTracker != null) {
            this.eventTracker.trackClick("普漫详情->点击更多评论", 549);
        }

        Intent intent = new Intent(this.getActivity(), TiaomanCommentListActivity.class);
        intent.putExtra("bookid", this.bookDetail.getBookid());
        if(this.bookDetail != null) {
            intent.putExtra("thumb", this.bookDetail.getThumb());
            intent.putExtra("bookname", this.bookDetail.getTitle());
        }
        intent.putExtra("pagetype", 1);
        AppUtils.openPage(this.getActivity(), TiaomanCommentListActivity.class, intent);
    }

    /**
     * Joins the book ids into a bracketed, comma-separated string: ids 5, 9 and 12 give
     * "[5,9,12]", an empty list gives "[]", and a null list gives null, which the caller skips.
     */
    private StringBuffer buildIdList(List<CartoonBookDetailInfo> bookList) {
        StringBuffer bookIds = null;
        if (bookList != null) {
            bookIds = new StringBuffer("[");
            for (int i = 0; i < bookList.size(); i++) {
                bookIds.append(bookList.get(i).getBookid());
                if (i != (bookList.size() - 1)) {
                    bookIds.append(",");
                }
            }
            bookIds.append("]");
        }
        return bookIds;
    }

    /**
     * getLocalVisibleRect fills the rect again and returns whether any part of the list is on
     * screen, so the hit-rect values are replaced before they are read. When it is visible, the
     * ids of the current recommendations are reported; currentIndex appears only in the log lines.
     */
    private void reportVisibility(RecyclerView parentView, int currentIndex) {

        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        if(parentView.getLocalVisibleRect(rect)) {
            System.out.println("--------------------------------type 可见  -- " + currentIndex);
            parentView.getChildCount();
            StringBuffer bookIds = buildIdList(getBookList());
            if (bookIds != null) {
                // Sends the id string with two fixed tag strings; since the scroll listener calls
                // this on every change, each scroll with the list in view sends another report.
                reportTracker.report(0, bookIds.toString(), "tlzp", "xiangqing");
            }

        }else {
            System.out.println("--------------------------------type--" + currentIndex+"   -- bu可见");
        }

    }
}
