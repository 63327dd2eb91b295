/*
 * Shows the detail page of a vertical comic as a ListView: a header with book facts, score,
 * labels, description, reward and contribution widgets and an author grid; up to four chapter
 * rows; and a footer that opens the full chapter screen. onActivityCreated builds the views and
 * binds the passed book detail. It then attaches to the shared download queue and requests authors
 * and chapters; chapters are drawn from a local cache first and redrawn when the network reply
 * arrives through a Handler. Tapping a chapter asks the server for it via checkChapterLock and
 * opens the reader. The purchase helpers (handlePayment, the two dialogs, fetchPayIdent then
 * confirmBuyChapter) share chapterIndex, chapterNumber, currentChapter and selectedChapters, so
 * these must describe the tapped row before any of them runs.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.AuthorAdapter;
import cn.qualelor.cartoon.adapter.CoinRankAdapter;
import cn.qualelor.cartoon.adapter.StripManDetailAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.api2.DownloadGroup;
import cn.qualelor.cartoon.api2.DownloadTask;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.bean.AuthorInfo;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.BookLabel;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.CoinGiveInfo;
import cn.qualelor.cartoon.bean.CoinRank;
import cn.qualelor.cartoon.bean.CoinRankData;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.LockChapterBean;
import cn.qualelor.cartoon.bean.PayBean;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.CacheManager;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.dialog.BuyChapterDialog;
import cn.qualelor.cartoon.dialog.PayReadDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.qcbean.CartoonChapterObj;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.request.ItemStatusRequest;
import cn.qualelor.cartoon.request.ScoreTask;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.cartoon.ContributionRankActivity;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.util.PublishCooldown;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.CartoonDetailsDialog;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * Acts as its own click listener for the sort label, reward button, description text and
 * reward-count row; onClick routes them by view id.
 */
public class TiaomanDetailFragment2 extends BaseFragment implements View.OnClickListener {
    private AppContext appContext;
    private LinearLayout contributionLayout;
    private LinearLayout rewardLayout;
    private ImageButton fansButton;
    private TextView noRewardView;
    ListView chapterListView;
    private LoadingDialog loadingDialog;
    private CacheManager cache;
    private CoinRankAdapter contributionAdapter;
    private AuthorAdapter authorAdapter;
    private TextView rewardButton;
    private TextView sortView;
    private TextView authorNameView;
    private TextView popularityView;
    private TextView clickCountView;
    private TextView descriptionView;
    private RatingBar ratingBar;
    private TextView starView;
    private TextView updateTimeView;
    private TextView updateTypeView;
    private TextView labelView1, labelView2, labelView3;
    private View paddingLine;
    private TextView contributionPowerView;
    private RelativeLayout rewardContainer;
    private TextView rewardCountView;
    /**
     * Host activity, captured in onAttach; attaching fails with a RuntimeException when the host
     * does not implement this interface.
     */
    private FragmentInteractionListener fragmentListener;
    private RecyclerView contributionRecyclerView;
    private StripManDetailAdapter chapterAdapter;
    /**
     * Book whose data every request uses; loadChapterList treats -1 as invalid and only shows an
     * error toast.
     */
    private int bookId;
    /**
     * Latest chapter list from the cache or the server; showChapterList reverses this same list in
     * place, so anyone holding the reference sees the reversed order afterwards.
     */
    private ArrayList<CartoonBookChapterInfo> chapterList;
    /**
     * Set to true by openReader and forwarded to TiaomanChapterActivity by the footer click.
     */
    private boolean isToRead;
    /**
     * CDN base taken from the network chapter reply only; the cached path sets the adapter
     * thumbnail base but not this field.
     */
    private String cdnUrl;
    private String description;
    /**
     * Checked by Handler message 1; the row is focused only while this is true, and the flag is
     * cleared after one use.
     */
    private boolean needsFocus;
    /**
     * Read by openReader when it decides whether to remove the host activity from ActivityStack.
     */
    private boolean reachedEnd;
    /**
     * The rows the adapter draws; the adapter was given this exact list, so it is cleared and
     * refilled rather than replaced, and the sort toggle reverses it in place.
     */
    private List<CartoonBookChapterInfo> displayChapters = new ArrayList<CartoonBookChapterInfo>();
    private CartoonBookDetailInfo bookDetail;
    private RecyclerView authorRecyclerView;
    /**
     * Incremented once on a cache hit and once in onAfter of the chapter-list request.
     */
    private int loadCount = 0;
    private LinearLayout limitLayout;
    private TextView limitDetailsView;

    /**
     * Keeps its own copy of the book's labels so onClick can put them back into bookDetail before
     * opening the details screen. A null detail or empty label list leaves labels null.
     */
    public TiaomanDetailFragment2(int bookId, CartoonBookDetailInfo cartoonBookDetailInfo, TiaomanNewDetailActivity tiaomanNewDetailActivity) {
        this.bookId = bookId;
        bookDetail = cartoonBookDetailInfo;
        if (bookDetail != null && bookDetail.getLabel() != null && bookDetail.getLabel().size() > 0) {
            labels = new ArrayList<BookLabel>(bookDetail.getLabel());
        }
    }

    /**
     * Leaves bookId at 0 and bookDetail null; bindBookDetail then binds nothing, but
     * showChapterList writes into bookDetail when chapters arrive.
     */
    public TiaomanDetailFragment2() {

    }

    /**
     * Fails fast during attach so later code can rely on the host implementing
     * FragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            fragmentListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout_* attributes on the root element of
        // tiaoman_content_fragment are ignored.
        rootView = inflater.inflate(R.layout.tiaoman_content_fragment, null);
        cache = CacheManager.getInstance(getActivity());
        return rootView;
    }

    /**
     * setupViews runs before super.onActivityCreated, after onCreateView has stored rootView and
     * created the CacheManager.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        setupViews(rootView);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Order matters: chapterListView must be found before initHeaderViews adds the header and
     * footer, which happens before setAdapter as older ListView versions require; initDownload
     * must run before the chapter list is drawn because updateChapterStatus reads downloadTask.
     */
    private void setupViews(View rootView) {
        appContext = AppContext.getInstance();
        chapterListView = rootView.findViewById(R.id.chapter_listview);
        initHeaderViews();

        chapterAdapter = new StripManDetailAdapter(getActivity(), bookId, displayChapters);
        // The click handler below acts only while the adapter state is 1; state 0 ignores taps.
        chapterAdapter.setState(1);
        chapterListView.setAdapter(chapterAdapter);

        chapterAdapter.setItemClickListener(new StripManDetailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position indexes displayChapters; the chapter number passed on is counted from
                // the end, e.g. with 4 rows shown, position 0 gives 4 and position 3 gives 1.
                int index;

                HashMap<String, String> map = new HashMap<>();
                map.put("条漫主页_章节按钮", "条漫主页_章节按钮");
                // The analytics event is recorded for every tap, before the state and throttle
                // checks.
                AppConstants.reportPageClick(getContext());
                EventTracker.trackEvent(TiaomanDetailFragment2.this.getActivity(), map, "event_verticalcomic_home_chapter_pv", "event_verticalcomic_home_chapter_uv", 231);

                // networkChecker is configured with a 2000 ms interval in setupViews; the tap goes
                // on only when tryProceed returns true. It is assigned after this listener is
                // registered, which works because taps arrive later.
                if (chapterAdapter.getState() != 0 && networkChecker.tryProceed(getActivity())) {
                    if (chapterAdapter.getState() == 1) {

                        // Offline, the reader opens only for rows whose isNotSelect() is true;
                        // other rows show the network-failure toast and stop.
                        if (!appContext.isNetworkConnected()) {
                            if (displayChapters.get(position).isNotSelect()) {
                                int total = displayChapters.size();
                                index = total - position;
                                openReader(bookId, displayChapters.get(position).getCid(), index);
                            } else {
                                AppUtils.showToast(TiaomanDetailFragment2.this.getActivity(), "网络连接失败，请检查网络设置", 2000);
                            }
                            return;
                        }
                        int total = displayChapters.size();
                        index = total - position;
                        // Stored for the asynchronous unlock and purchase callbacks, which read
                        // chapterIndex and chapterNumber when their replies arrive rather than
                        // when the request was sent.
                        chapterIndex = position;
                        chapterNumber = index;
                        CartoonBookChapterInfo current = displayChapters.get(chapterIndex);
                        checkChapterLock(current, index);
                    }

                }
            }
        });

        networkChecker = new PublishCooldown();
        networkChecker.setIntervalMillis(2000L);

        // Kept only so onDestroy can cancel and stop it.
        fileLoader = new RequestQueue(appContext);

        loadingDialog = new LoadingDialog(getActivity());

        // Of all the download events only completion and removal matter here: both recompute the
        // per-row download marks and redraw the list.
        downloadListener = new CartoonDownloadData.DownloadTaskListener() {
            @Override
            public void onItemProgress(int index, int position, long totalSize, DownloadTask task, int progress) {
            }

            @Override
            public void onItemRefreshed(int index, int position, DownloadGroup group, DownloadTask task, ImagePageLoader loader) {
            }

            @Override
            public void onDefaultItemChanged(int index, DownloadTask task) {
            }

            @Override
            public void onItemCompleted(int index, int position, DownloadGroup group, DownloadTask task, int imageCount) {
                updateChapterStatus();
                refreshAdapter();
            }

            @Override
            public void onWaitingChanged(DownloadTask task, int size) {
            }

            @Override
            public void onItemRemoved(int index, int position, DownloadGroup group, DownloadTask task, boolean isLast, int reason) {
                updateChapterStatus();
                refreshAdapter();
            }

            @Override
            public void onItemQueued(int index, int position, DownloadGroup group, DownloadTask task) {
            }

            @Override
            public void onItemAdded(int index, int position, CartoonBookChapterInfo chapterInfo, ImagePageLoader loaderInfo, DownloadTask downloadTask) {
            }

        };
        // bindBookDetail runs after the download listener exists and before initDownload registers
        // it; the three loads then start requests whose replies update the header and list later.
        bindBookDetail();

        initDownload();
        loadAuthors();
        loadChapterList();
    }

    /**
     * Snapshot of the labels taken in the constructor, restored into bookDetail when the
     * description is tapped.
     */
    private List<BookLabel> labels = null;

    /**
     * Inflates the list header and footer with a null parent and caches every header view that
     * bindBookDetail and the loaders write to.
     */
    private void initHeaderViews() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.tiaoman_detail_middle, null);
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.more_chapter_layout, null);

        authorNameView = headerView.findViewById(R.id.author_name);
        popularityView = headerView.findViewById(R.id.strip_pop);
        clickCountView = headerView.findViewById(R.id.click_num);
        descriptionView = headerView.findViewById(R.id.tv_des);
        fansButton = headerView.findViewById(R.id.ibtn_fans);
        rewardLayout = headerView.findViewById(R.id.ll_dashang_number);
        noRewardView = headerView.findViewById(R.id.tv_no_dashang);
        contributionRecyclerView = headerView.findViewById(R.id.rv_contribution_top);
        authorRecyclerView = headerView.findViewById(R.id.cartoon_author_rv);
        contributionRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        contributionPowerView = headerView.findViewById(R.id.tv_contribution_power_count);
        rewardCountView = headerView.findViewById(R.id.tv_dashang_number);
        rewardContainer = headerView.findViewById(R.id.rl_dashang_layout);
        contributionLayout = headerView.findViewById(R.id.ll_contribution_power_count);
        paddingLine = headerView.findViewById(R.id.padding_line);
        rewardButton = headerView.findViewById(R.id.ds_btn);
        sortView = headerView.findViewById(R.id.sort_txt);

        ratingBar = headerView.findViewById(R.id.ratingbar);
        starView = headerView.findViewById(R.id.star_txt);
        updateTimeView = headerView.findViewById(R.id.tv_gx_time);
        updateTypeView = headerView.findViewById(R.id.tv_gx_type);
        labelView1 = headerView.findViewById(R.id.tv_label_1);
        labelView2 = headerView.findViewById(R.id.tv_label_2);
        labelView3 = headerView.findViewById(R.id.tv_label_3);
        limitLayout = headerView.findViewById(R.id.limit_ll);
        limitDetailsView = headerView.findViewById(R.id.limit_details_tv);

        // These three plus rewardLayout go to this fragment's onClick, which switches on their
        // ids.
        rewardButton.setOnClickListener(this);
        sortView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);

        // Header is adapter position 0, which is why Handler message 1 selects position 1 to reach
        // the first chapter row.
        chapterListView.addHeaderView(headerView);
        chapterListView.addFooterView(footerView);

        rewardLayout.setOnClickListener(this);

        // Footer tap opens the full chapter screen with the book id, detail object, current
        // isToRead flag and CDN base.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TiaomanDetailFragment2.this.getActivity(), TiaomanChapterActivity.class);
                intent.putExtra("bookid", bookId);
                intent.putExtra("cartoonbookdetailinfo", bookDetail);
                intent.putExtra("isToRead", isToRead);
                intent.putExtra("cdn", cdnUrl);
                startActivity(intent);

            }
        });


    }

    /**
     * Scratch list for the first four chapters picked by showChapterList; it is cleared on every
     * redraw.
     */
    ArrayList<CartoonBookChapterInfo> visibleChapters = new ArrayList<CartoonBookChapterInfo>();

    /**
     * Permission value from the network chapter reply, handed to the adapter through
     * setUserPermission.
     */
    int lockType;

    /**
     * Requests one chapter from the server for the signed-in user, then opens the reader. A null
     * chapter sends nothing. The request queue is created lazily here and in showPayDialog.
     */
    private void checkChapterLock(CartoonBookChapterInfo chapter, int chapterNumber1) {
        if (chapter != null) {
            if (requestManager == null) {
                requestManager = new RequestQueue(appContext);
            }
            int userId = appContext.getUserId();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userid", userId);
            params.put("cid", chapter.getCid());
            params.put("ui", mPageName);
            params.put("ui_id", 0);
            // The signature is computed over the other parameters under the "get_chapter_240" name
            // and only then added, so the sign value is not part of its own input.
            String sign = QuickAsy.getSign(params, "get_chapter_240");
            params.put("sign", sign);
            RequestBuilder builder = new RequestBuilder(getActivity());
            builder.setParams(params);
            builder.setUrl(ApiUrls.GET_CHAPTER_URL);
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onStart(com.netlib.http.core.RequestError error) {
                }

                // Wraps the raw reply text in a fresh HttpResponse with code 0, so onSuccess
                // receives the body string and parses it itself.
                @Override
                protected HttpResponse parseResponse(String responseStr, HttpResponse response) throws Exception {
                    HttpResponse httpResponse = new HttpResponse();

                    response.setBody(response.getBody());
                    httpResponse.setData(responseStr);
                    httpResponse.setCode(0);
                    return httpResponse;
                }

                @Override
                public void onSuccess(Object data, com.netlib.http.core.RequestError error) {
                    String dataString = null;
                    try {
                        // The reply's "data" field holds a JSON string that Gson then reads as a
                        // LockChapterBean.
                        dataString = new JSONObject(data.toString()).getString("data");

                        Gson gson = new Gson();
                        LockChapterBean result = gson.fromJson(dataString, new TypeToken<LockChapterBean>() {
                        }.getType());
                        ArrayList<BookImageInfo> chapterImages = result.getData();

                        // When is_reduce is 1 the row at chapterIndex is marked UNLOCKED and
                        // redrawn, and a toast is shown before the reader opens.
                        if (result.getIs_reduce() == 1) {
                            displayChapters.get(chapterIndex).setLock_type(LockType.UNLOCKED);
                            chapterAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), "解锁成功", Toast.LENGTH_SHORT).show();
                        }
                        if (chapterImages == null || chapterImages.size() == 0) {
                            openReader(bookId, chapter.getCid(), chapterNumber1);
                        } else {
                            openReader(bookId, chapter.getCid(), chapterNumber1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(HttpResponse response, com.netlib.http.core.RequestError error) {
                    // Failures are logged only; the reader is not opened.
                    Log.e("error", response.getCode() + response.getMessage());
                }

                @Override
                public void onError(HttpResponse response, com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onFinish(boolean success, com.netlib.http.core.RequestError error) {
                }
            };

            requestManager.add(builder, callback);
        }
    }

    /**
     * Purchase state read by handlePayment, both dialogs and onResume; none of these methods
     * assigns it, so it must be set before they run.
     */
    CartoonBookChapterInfo currentChapter;
    private int chapterNumber;
    private int chapterPrice;
    PayDialogBean payDialogBean;
    private int userCoins;
    private double discount;

    /**
     * Chooses between confirming and recharging. With a discount sale the needed coins are
     * chapterPrice * discount, e.g. price 100 and discount 0.8 need 80, so 85 coins pass;
     * otherwise the full price is needed. Enough coins with is_auto 0 show the lock dialog; any
     * other is_auto buys directly through fetchPayIdent; too few coins show the recharge dialog.
     */
    private void handlePayment(PayDialogBean payDialogBean) {

        if (payDialogBean.getDiscount_sale() > 0) {
            if (userCoins >= (chapterPrice * discount)) {
                if (payDialogBean.getIs_auto() == 0) {
                    showLockDialog();
                } else {
                    fetchPayIdent(payDialogBean.getIs_auto());
                }
            } else {
                showPayDialog();
            }
        } else {
            if (userCoins >= chapterPrice) {
                if (payDialogBean.getIs_auto() == 0) {
                    showLockDialog();
                } else {
                    fetchPayIdent(payDialogBean.getIs_auto());
                }
            } else {
                showPayDialog();
            }

        }

    }

    /**
     * Shared request queue; created lazily, stopped and nulled in onDestroy, and passed as is to
     * HttpRequest3 by the purchase calls.
     */
    RequestQueue requestManager;
    BuyChapterDialog chapterPayDialog;

    /**
     * Shows the recharge dialog for the current chapter. The dialog is built once and rebound with
     * fresh coins, chapter and discount on every call. A signed-in user sees it only after the
     * goods list loads; a guest sees it at once, without a list.
     */
    private void showPayDialog() {
        if (chapterPayDialog == null) {
            chapterPayDialog = new BuyChapterDialog(getActivity(), new BuyChapterDialog.OnCoinBuyListener() {
                @Override
                public void onBuy(String iapGoodsId, int payChannel) {
                    // Buying needs a login: signed-in users get the dialog dismissed and the
                    // purchase handed to PayLauncher with the goods id and channel; guests go to
                    // LoginUI and the dialog stays up.
                    if (appContext.isUserLogged()) {
                        chapterPayDialog.dismiss();
                        //点击充值
                        new PayLauncher().startPay(getActivity(), appContext.getChannel(), "" + iapGoodsId, payChannel, 100);
                    } else {
                        Intent loginIntent = new Intent(getActivity(), LoginUI.class);
                        startActivity(loginIntent);
                    }

                }

                @Override
                public void onCancel() {

                }
            });
        }
        // Every purchase path sends exactly one chapter, the current one.
        selectedChapters.clear();
        selectedChapters.add(currentChapter);
        //更新对话框内容
        chapterPayDialog.bindData(bookDetail.getTitle(), "" + userCoins, currentChapter.getName(), selectedChapters, payDialogBean, discount);

        if (appContext.isUserLogged()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("userid", appContext.getUserId());
            params.put("ui", 0);
            params.put("ui_id", 0);
            if (requestManager == null) {
                requestManager = new RequestQueue(appContext);
            }
            RequestBuilder builder = new RequestBuilder(getActivity());
            builder.setParams(params);
            builder.setUrl(ApiUrls.GOODS_LIST_URL);
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onStart(com.netlib.http.core.RequestError error) {
                }

                // The goods list is applied and the dialog shown here in parseResponse; returning
                // null leaves onSuccess with nothing, and the dialog stays hidden when the list is
                // null.
                @Override
                protected HttpResponse parseResponse(String responseStr, HttpResponse response) throws Exception {
                    Gson gson = new Gson();
                    BaseBean<ChangeGoodsBean> bean = gson.fromJson(responseStr, new TypeToken<BaseBean<ChangeGoodsBean>>() {
                    }.getType());
                    ArrayList<PayBean> payList = bean.getData().getData();

                    if (payList != null) {
                        chapterPayDialog.setPayList(payList);
                        chapterPayDialog.show();
                    }
                    return null;
                }

                @Override
                public void onSuccess(Object data, com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onFailure(HttpResponse response, com.netlib.http.core.RequestError error) {
                }

                @Override
                public void onError(HttpResponse response, com.netlib.http.core.RequestError error) {

                }

                @Override
                public void onFinish(boolean success, com.netlib.http.core.RequestError error) {
                }
            };

            requestManager.add(builder, callback);
        } else {
            chapterPayDialog.show();
        }

    }

    /**
     * Chapters sent to the dialogs and to confirmBuyChapter; rebuilt as a one-item list before
     * each use.
     */
    ArrayList<CartoonBookChapterInfo> selectedChapters = new ArrayList<CartoonBookChapterInfo>();


    /**
     * Last step of a direct purchase: encrypts the pay ident from fetchPayIdent, sends the
     * selected chapter ids as a JSON array such as [1234] with the auto flag, and on success marks
     * the tapped row unlocked and opens the reader.
     */
    private void confirmBuyChapter(String pay_ident, int is_auto) {
        final PayIdent ident = new PayIdent(pay_ident);
        Gson gson = new Gson();
        String payIdent = gson.toJson(ident);
        EncryptMD5CustomAES crypto = new EncryptMD5CustomAES();
        String data = crypto.encode(payIdent, "YOUR_AES_KEY");

        // The field is reused and refilled here so the error callback below can still read the ids
        // that were sent.
        if (cidList == null) {
            cidList = new ArrayList<>();
        } else {
            cidList.clear();
        }


        for (int i = 0; i < selectedChapters.size(); i++) {
            cidList.add(selectedChapters.get(i).getCid());
        }
        String cid = gson.toJson(cidList);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt", data);
        params.put("userid", appContext.getUserId());
        params.put("cid", cid);
        params.put("auto", is_auto);
        params.put("ui", 0);
        params.put("ui_id", 0);
        // Signed under "confirm_buy_chapter" before the sign itself is added, as in
        // checkChapterLock.
        String theSign = QuickAsy.getSign(params, "confirm_buy_chapter");
        params.put("sign", theSign);
        HttpRequest3 request = new HttpRequest3(requestManager, appContext, ApiUrls.CONFIRM_BUY_URL, 2, params, new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
        }.getType(), false, new HttpRequest3.ApiCallback() {
            @Override
            public void onStart(com.netlib.http.core.RequestError error) {
            }

            @Override
            public void onSuccess(Object data, String rawData, int id, int status, int errorCode) {


                ConfirmBuyChapterBean bean = (ConfirmBuyChapterBean) data;
                // This local shadows the cidList field: it holds the ids returned by the server,
                // and the reader opens at the first of them.
                final ArrayList<Integer> cidList = bean.getCid();
                displayChapters.get(chapterIndex).setLock_type(LockType.UNLOCKED);
                chapterAdapter.notifyDataSetChanged();
                openReader(bookId, cidList.get(0), chapterNumber);
            }

            @Override
            public void onError(HttpResponse response) {
                if (response != null) {
                    // Error code 23 is handled like a success, but with the ids from the cidList
                    // field that was sent; every error, 23 included, is then logged.
                    if (response.getCode() == 23) {
                        displayChapters.get(chapterIndex).setLock_type(LockType.UNLOCKED);
                        chapterAdapter.notifyDataSetChanged();
                        if (cidList != null && cidList.size() > 0) {
                            openReader(bookId, cidList.get(0), chapterNumber);
                        }
                    }
                    Log.e("error", response.getCode() + response.getMessage());
                }
            }

        });

        request.setMode(1);
        request.execute();

    }

    /**
     * First step of a direct purchase: offline it only toasts; otherwise it encrypts the user id,
     * asks the server for a pay ident, decrypts the reply and passes it with is_auto to
     * confirmBuyChapter. Errors are ignored, so the chain simply stops.
     */
    private void fetchPayIdent(int is_auto) {
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }
        selectedChapters.clear();
        selectedChapters.add(currentChapter);

        SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
        Gson gson = new Gson();

        final String uInfo = gson.toJson(secrtInfo);

        final EncryptMD5CustomAES crypto = new EncryptMD5CustomAES();
        final String data = crypto.encode(uInfo, "YOUR_AES_KEY");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ident_type", 0);
        params.put("en_secrt", data);
        params.put("userid", appContext.getUserId());
        params.put("ui", 0);
        params.put("ui_id", 0);

        // Unlike the other signed calls here, this one uses the getSign overload without a method
        // name.
        params.put("sign", QuickAsy.getSign(params));
        HttpRequest3 request = new HttpRequest3(requestManager, appContext, ApiUrls.PAY_INFO_URL, 2, params, new TypeToken<BaseBean<Payinfo>>() {
        }.getType(), false, new HttpRequest3.ApiCallback() {
            @Override
            public void onStart(com.netlib.http.core.RequestError error) {
            }

            @Override
            public void onSuccess(Object data, String rawData, int id, int status, int errorCode) {

                Payinfo payinfo = (Payinfo) data;
                String payIdent = payinfo.getPay_ident();

                String pay_ident = crypto.decode(payIdent, "YOUR_AES_KEY");

                confirmBuyChapter(pay_ident, is_auto);

            }

            @Override
            public void onError(HttpResponse response) {

            }

        });

        request.setMode(1);
        request.execute();

    }

    /**
     * Confirm-and-unlock dialog, built once on first use and reused afterwards.
     */
    PayReadDialog lockDialog;
    /**
     * Chapter ids sent by the latest confirmBuyChapter call, read again by its error-23 branch.
     */
    ArrayList<Integer> cidList;

    /**
     * Shows the confirm dialog for the current chapter. The dialog is built only when the fragment
     * is attached to an activity, then rebound with title, coins, discount and chapter each time.
     * Its onBought reports the bought ids; the first one is opened after the row is marked
     * unlocked.
     */
    private void showLockDialog() {

        if (lockDialog == null) {
            if (getActivity() != null) {
                lockDialog = new PayReadDialog(getActivity(), new PayReadDialog.BuyChapterListener() {
                    @Override
                    public void onBought(ArrayList<Integer> cids) {
                        final int cid = cids.get(0);
                        Toast.makeText(getActivity(), "解锁成功", Toast.LENGTH_SHORT).show();
                        displayChapters.get(chapterIndex).setLock_type(LockType.UNLOCKED);
                        chapterAdapter.notifyDataSetChanged();
                        openReader(bookId, cid, chapterNumber);
                    }
                });
            }
        }
        selectedChapters.clear();
        selectedChapters.add(currentChapter);

        lockDialog.bindData(bookDetail.getTitle(), "" + userCoins, discount, currentChapter.getName(), selectedChapters, payDialogBean);
        lockDialog.show();

    }

    /**
     * Marks that reading began and launches the reader with a direction flag: desc is true only
     * when position is 0 and the sort label reads "正序"; every other case gives false. In the
     * second case, when position is the last displayed index, the label reads "倒序" and reachedEnd
     * is set, the host activity is first removed from ActivityStack.
     */
    protected void openReader(int bookId, int cid, int position) {
        boolean desc = true;
        this.isToRead = true;
        if (position == 0 && sortView.getText().toString().equals("正序")) {
            desc = true;
        } else {
            if (position == displayChapters.size() - 1 && sortView.getText().toString().equals("倒序") && reachedEnd) {
                ActivityStack.getInstance().remove(getActivity());
            }
            desc = false;
        }
        TiaomanReadActivity.launchReader(bookId, cid, position, desc, getActivity(), bookDetail.getTitle(), bookDetail.getThumb(), null, false);
    }

    /**
     * Copies the book detail into the header; a null detail leaves the header untouched.
     */
    private void bindBookDetail() {
        if (bookDetail != null) {
            if (bookDetail.getAuthor() != null) {
                authorNameView.setText(bookDetail.getAuthor());
            }

            // The limit row appears only when sale_des has text and is hidden otherwise.
            if (!TextUtils.isEmpty(bookDetail.getSale_des())) {
                if (limitLayout.getVisibility() == View.GONE) {
                    limitLayout.setVisibility(View.VISIBLE);
                }
                limitDetailsView.setText(bookDetail.getSale_des());
            } else {
                if (limitLayout.getVisibility() == View.VISIBLE) {
                    limitLayout.setVisibility(View.GONE);
                }
            }

            authorNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TiaomanDetailFragment2.this.getActivity(), PersonalNewHomeActivity.class);
                    intent.putExtra("targetid", bookDetail.getAuthor_userid());
                    startActivity(intent);
                }
            });

            popularityView.setText("人气：" + AppUtils.formatCount(bookDetail.getHit()));
            clickCountView.setText("点击：" + AppUtils.formatCount(bookDetail.getHit_num()));

            rewardCountView.setText(bookDetail.getTotal_give_num());
            // A reward total that does not parse counts as 0 here, since toInt falls back to 0,
            // and hides the reward widgets. The get_coin check further down sets their visibility
            // again.
            if (StringUtils.toInt(bookDetail.getTotal_give_num(), 0) == 0) {
                rewardContainer.setVisibility(View.GONE);
                contributionLayout.setVisibility(View.GONE);
                paddingLine.setVisibility(View.GONE);
            }

            SpannableString spankString = new SpannableString("" + bookDetail.getScoreStr());
            TextAppearanceSpan textAppearanceSpan1 = new TextAppearanceSpan(getActivity(), R.style.scoreTextstyle1);
            // Styles the first two characters of the score with one style and the third with
            // another, e.g. "8.5" gives "8." and "5"; the string needs at least three characters.
            spankString.setSpan(textAppearanceSpan1, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextAppearanceSpan textAppearanceSpan2 = new TextAppearanceSpan(getActivity(), R.style.scoreTextstyle2);
            spankString.setSpan(textAppearanceSpan2, 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            List<BookLabel> labelInfos = bookDetail.getLabel();
            if (labelInfos != null) {
                bindLabels(labelInfos);
            }
            // The same score string drives both the RatingBar value and the star text, so it must
            // parse as a float.
            ratingBar.setRating(Float.parseFloat(bookDetail.getScoreStr()));
            starView.setText(bookDetail.getScoreStr());

            Bitmap bitmap = BitmapFactory.decodeResource(
                    getActivity().getResources(),
                    R.drawable.icon_select_square_already);
            ImageSpan img = new ImageSpan(getContext(), bitmap);
            SpannableString spannable = new SpannableString("icon");
            spannable.setSpan(img, 0, 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            // Kept in a field because the layout listener rebuilds the shortened text from this
            // full description.
            description = bookDetail.getDecription();

            descriptionView.setText(description);
            // Shortens an ellipsized description once it has been laid out: when the last of at
            // least two lines is ellipsized, the text is cut six characters before that line's
            // visible end and "...>" is appended. For a visible end of 58 that keeps 52 characters
            // plus the suffix. The again flag makes this happen once; the listener itself stays
            // registered.
            descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean again = true;

                @Override
                public void onGlobalLayout() {
                    if (again) {
                        Layout l = descriptionView.getLayout();
                        if (l != null) {
                            int lines = l.getLineCount();
                            System.out.println("当前行数是" + l.getLineCount());
                            System.out.println("被省略的字符数量是" + l.getEllipsisCount(lines - 1));
                            System.out.println("被省略的字符起始位置是" + l.getEllipsisStart(lines - 1));
                            System.out.println("最后一个可见字符的偏移是" + l.getLineVisibleEnd(lines - 1));

                            if (lines >= 2) {
                                if (l.getEllipsisCount(lines - 1) != 0) {
                                    String text = description;
                                    String s = text.substring(0, l.getLineVisibleEnd(lines - 1) - 6).concat("...>");
                                    descriptionView.setText(s);
                                    again = false;
                                }
                            }
                        }
                    }
                }
            });
            // Update time is stored in seconds and converted to milliseconds for formatting.
            updateTimeView.setText(StringUtils.formatTimestamp(bookDetail.getUpdatetime() * 1000L));
            updateTypeView.setText(bookDetail.getGx_TypeText());
            String authorPicUrl = bookDetail.getAuthor_head();
            Uri authorPicUri = Uri.parse(authorPicUrl == null ? "" : authorPicUrl);
            // get_coin 1 shows every reward and contribution widget and fetches the ranking and
            // the contribution power; any other value hides them all.
            if (bookDetail.getGet_coin() == 1) {
                rewardButton.setVisibility(View.VISIBLE);
                rewardContainer.setVisibility(View.VISIBLE);
                contributionLayout.setVisibility(View.VISIBLE);
                contributionPowerView.setVisibility(View.VISIBLE);
                paddingLine.setVisibility(View.VISIBLE);
                loadContributionRank();
                loadContributionPower();
            } else {
                rewardButton.setVisibility(View.GONE);
                rewardContainer.setVisibility(View.GONE);
                contributionLayout.setVisibility(View.GONE);
                contributionPowerView.setVisibility(View.GONE);
                paddingLine.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fills at most three label views: one or two labels fill that many, three or more fill all
     * three with the first three, and views without a label keep their layout text.
     */
    private void bindLabels(List<BookLabel> labels) {
        switch (labels.size()) {
            case 0:
                break;
            case 1:
                labelView1.setText(labels.get(0).getmLabelName());
                break;
            case 2:
                labelView1.setText(labels.get(0).getmLabelName());
                labelView2.setText(labels.get(1).getmLabelName());
                break;
            case 3:
                labelView1.setText(labels.get(0).getmLabelName());
                labelView2.setText(labels.get(1).getmLabelName());
                labelView3.setText(labels.get(2).getmLabelName());
                break;
            default:
                labelView1.setText(labels.get(0).getmLabelName());
                labelView2.setText(labels.get(1).getmLabelName());
                labelView3.setText(labels.get(2).getmLabelName());
                break;
        }
    }

    /**
     * Fetches the coin ranking for the book. A non-empty rank shows the grid of up to topRankCount
     * entries in a five-column layout, skipping null entries so fewer may appear. An empty rank
     * shows the no-reward text instead; null data changes nothing.
     */
    private void loadContributionRank() {
        int userId = AppUtils.getAppContext(getContext()).getUserId();
        HttpRequest2 httpRequest2 = new HttpRequest2(getContext(), CoinRank.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    CoinRank coinRank = (CoinRank) data;
                    if (coinRank.rank != null && coinRank.rank.size() > 0) {
                        // 成功得到贡献榜
                        if (contributionRecyclerView != null) {
                            contributionRecyclerView.setVisibility(View.VISIBLE);
                            rewardLayout.setVisibility(View.VISIBLE);
                            fansButton.setVisibility(View.GONE);
                            noRewardView.setVisibility(View.GONE);
                            // Any exception while building the grid is swallowed, leaving the
                            // views visible but unfilled.
                            try {
                                int count = Math.min(topRankCount, coinRank.rank.size());
                                if (count > 0) {
                                    List<CoinRankData> rankdatas = new ArrayList<CoinRankData>();
                                    for (int i = 0; i < count; i++) {
                                        CoinRankData rankdata = coinRank.rank.get(i);
                                        if (rankdata == null) {
                                            continue;
                                        }
                                        rankdatas.add(rankdata);
                                    }
                                    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
                                    contributionRecyclerView.setLayoutManager(staggeredGridLayoutManager);
                                    contributionAdapter = new CoinRankAdapter(getActivity(), rankdatas);
                                    contributionRecyclerView.setAdapter(contributionAdapter);
                                    contributionRecyclerView.setNestedScrollingEnabled(false);
                                    contributionAdapter.setHeadClickListener(new CoinRankAdapter.HeadClickListener() {
                                        // Tapping any contributor records an analytics event and
                                        // opens the full contribution ranking for this book.
                                        @Override
                                        public void onHeadClick(int position) {
                                            HashMap<String, String> map = new HashMap<>();
                                            map.put("条漫主页_粉丝贡献榜按钮", "条漫主页_粉丝贡献榜按钮");
                                            EventTracker.trackEvent(getActivity().getApplicationContext(), map, "event_verticalcomic_home_fans_contribution_pv", "event_verticalcomic_home_fans_contribution_uv", 232);
                                            Intent intent = new Intent(getActivity(), ContributionRankActivity.class);
                                            intent.putExtra("id", bookId);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        // 贡献榜无任何记录
                        contributionRecyclerView.setVisibility(View.GONE);
                        rewardLayout.setVisibility(View.GONE);
                        fansButton.setVisibility(View.GONE);
                        noRewardView.setVisibility(View.VISIBLE);

                    }
                }
            }
        });

        httpRequest2.setUrl(ApiUrls.COIN_RANK_URL);
        httpRequest2.addParam("book_id", bookId);
        httpRequest2.addParam("userid", userId);
        httpRequest2.addParam("start", 0);
        httpRequest2.execute();

    }

    /**
     * Fetches the contribution power total for the book and shows it formatted next to its label;
     * null data leaves the view as it was.
     */
    private void loadContributionPower() {
        int userId = AppUtils.getAppContext(getActivity()).getUserId();
        HttpRequest2 httpRequest2 = new HttpRequest2(getActivity(), CoinGiveInfo.class, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    CoinGiveInfo coinGiveInfo = (CoinGiveInfo) data;
                    contributionPowerView.setVisibility(View.VISIBLE);
                    contributionPowerView.setText("贡献战力" + CartoonHelper.formatCount(coinGiveInfo.getContribute()));
                }
            }
        });

        httpRequest2.setUrl(ApiUrls.COIN_GIVE_URL);
        httpRequest2.addParam("bookid", bookId);
        httpRequest2.addParam("userid", userId);
        httpRequest2.addParam("book_type", 0);
        httpRequest2.addParam("start", 0);
        httpRequest2.addParam("home", 1);
        httpRequest2.execute();

    }

    /**
     * Serialises chapter redraws: what 0 draws chapterList when it is set, what 1 focuses the list
     * on its first chapter row when needsFocus is set. A no-argument Handler uses the looper of
     * the thread that created the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (chapterList != null) {
                        showChapterList(chapterList);
                    }
                    break;
                case 1:
                    if (chapterAdapter != null && needsFocus) {
                        if (chapterListView != null) {
                            chapterListView.requestFocus();
                            chapterListView.setSelection(1);
                        }
                        needsFocus = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads chapters in two stages: a cached list, when present, is drawn at once through the
     * Handler; then a signed request fetches fresh data, re-caches it and redraws. Only the
     * network stage sets cdnUrl and lockType, notifies the listener and loads read history.
     */
    private void loadChapterList() {
        if (bookId == -1) {
            AppUtils.showToastRes(getActivity(), R.string.CartoonBookId_Error);
            return;
        }
        // The value 2 selects the cache slot here and again in saveCache below, so both must
        // match.
        String jsonString = appContext.getImageManager().getCachedChapterJson(bookId, 2);
        Gson gson = new Gson();
        if (!TextUtils.isEmpty(jsonString)) {
            CartoonChapterObj chapterObj = gson.fromJson(jsonString, CartoonChapterObj.class);
            if (chapterObj != null) {
                chapterAdapter.setThumbBaseUrl(chapterObj.getCdn());
                loadCount++;
                chapterList = chapterObj.getData();
                handler.sendEmptyMessage(0);
            }
        }
        int uId = appContext.getUserId();
        HashMap params = new HashMap<>();
        params.put("id", "" + bookId);
        params.put("userid", "" + uId);
        params.put("view_type", "1");
        HttpClient.get().url(ApiUrls.CHAPTER_LIST_URL).params(params).sign(true, "get_chapter_list240").build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object object, int statusCode) {
                String response = (String) object;
                handleResponse(response, statusCode);
            }

            @Override
            public void onError(Call call, Exception e, int statusCode) {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                }
            }

            public void handleResponse(String result, int statusCode) {
                Gson gson = new Gson();
                try {
                    BaseBean<CartoonChapterObj> bean = gson.fromJson(result, new TypeToken<BaseBean<CartoonChapterObj>>() {
                    }.getType());
                    // The parsed data is written back to the image-manager cache before the null
                    // check, with a lifetime argument of 120.
                    CartoonChapterObj chapters = bean.getData();
                    cn.qualelor.cartoon.api.CacheManager imageManager = appContext.getImageManager();
                    String json = gson.toJson(chapters);
                    imageManager.saveCache(bookId, 2, json, 120L);
                    if (chapters != null) {
                        cdnUrl = chapters.getCdn();
                        chapterAdapter.setThumbBaseUrl(chapters.getCdn());
                        lockType = chapters.getLock_type();
                        chapterList = chapters.getData();

                        // The listener gets the list before the Handler reverses it, but it shares
                        // the same list object, so it later sees the reversed order.
                        if (chapterListListener != null) {
                            chapterListListener.onChapterListLoaded(chapterList);
                        }
                        loadReadHistory();
                        if (chapterList != null) {
                            // Message 0 is queued before 1 so the rows exist before the list is
                            // focused; the raw reply is also cached for 3600 under a key built
                            // from the book id.
                            handler.sendEmptyMessage(0);
                            handler.sendEmptyMessage(1);
                            cache.putString("saveTiaomanCatalogue" + bookId, result, 3600);

                        }

                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                loadCount++;
            }
        });


    }

    private PublishCooldown networkChecker;

    /**
     * Only the network stage of loadChapterList calls this listener, so it must be set before that
     * reply arrives to be notified.
     */
    public void setChapterListListener(ChapterListListener chapterListListener) {
        this.chapterListListener = chapterListListener;
    }

    private ChapterListListener chapterListListener;


    /**
     * Redraws rows so download and lock marks are current. When a signed-in user comes back while
     * a purchase dialog is still showing, such as after the login or payment screens started from
     * it, the dialog is closed and the current chapter's lock is checked again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
        if (appContext.isUserLogged()) {
            if (chapterPayDialog != null && chapterPayDialog.isShowing()) {
                chapterPayDialog.dismiss();
                checkChapterLock(currentChapter, chapterNumber);
            } else if (lockDialog != null && lockDialog.isShowing()) {
                lockDialog.dismiss();
                checkChapterLock(currentChapter, chapterNumber);
            }
        }

    }

    /**
     * Caps the contributors shown in the header, matching the five-column grid in
     * loadContributionRank.
     */
    protected int topRankCount = 5;

    /**
     * Pushes the list into bookDetail and onto EventBus, reverses it in place, then shows its
     * first four entries, or all of them when there are four or fewer, e.g. 10 chapters show the
     * last four of the server order. Needs a non-null bookDetail.
     */
    private void showChapterList(ArrayList<CartoonBookChapterInfo> chapterList) {
        bookDetail.setChapterList(chapterList);
        EventBus.getDefault().post(chapterList);

        Collections.reverse(chapterList);
        displayChapters.clear();

        visibleChapters.clear();
        if (chapterList.size() > 4) {
            for (int i = 0; i < 4; i++) {
                visibleChapters.add(chapterList.get(i));
            }
        } else {
            visibleChapters.addAll(chapterList);
        }
        displayChapters.addAll(visibleChapters);

        updateChapterStatus();
        chapterAdapter.setUserPermission(lockType);
        chapterAdapter.notifyDataSetChanged();

    }

    /**
     * Marks each displayed row 2 when the download data holds its cid, else 0; only the displayed
     * rows are checked, and downloadTask must already exist.
     */
    public void updateChapterStatus() {

        for (int index = 0, len = displayChapters.size(); index < len; ++index) {
            CartoonBookChapterInfo info = displayChapters.get(index);
            int cid = info.getCid();
            if (downloadTask.containsDownloadItem(cid)) {
                info.setSelect(2);
            } else {
                info.setSelect(0);
            }
        }

    }

    private RequestQueue fileLoader;

    /**
     * Shared download queue singleton from which this book's download data is taken.
     */
    protected DownCartoonWaitQueue downloadManager;

    protected CartoonDownloadData downloadTask;
    private CartoonDownloadData.DownloadTaskListener downloadListener;

    /**
     * Attaches this fragment to the download data for bookId, creating it when absent; onDestroy
     * clears the listener again.
     */
    private void initDownload() {
        downloadManager = DownCartoonWaitQueue.getInstance();
        downloadTask = downloadManager.getOrCreateDownData(bookId, null);
        downloadTask.setTaskListener(downloadListener);
    }


    public void refreshAdapter() {
        if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row position in displayChapters of the last tapped chapter, read by every unlock callback;
     * the sort toggle reorders that list, so it refers to the order at tap time.
     */
    int chapterIndex = 0;

    /**
     * Exceptions from isShowing or dismiss are ignored so that cancel still runs on the dialog.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            dialog.cancel();
        }
    }

    /**
     * Stops and drops the request queue so a later lazy creation makes a new one, closes both
     * purchase dialogs, cancels the file queue, and detaches from the shared download data so it
     * no longer calls into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (requestManager != null) {
            requestManager.stop();
            requestManager = null;
        }
        dismissDialog(chapterPayDialog);
        dismissDialog(lockDialog);
        if (fileLoader != null) {
            fileLoader.cancelAll();
            fileLoader.stop();
            fileLoader = null;
        }
        if (downloadTask != null) {
            downloadTask.clearListener();
        }
        if (downloadListener != null) {
            downloadListener = null;
        }
    }


    /**
     * Receives the chapter list from the network stage of loadChapterList.
     */
    public interface ChapterListListener {
        public void onChapterListLoaded(ArrayList<CartoonBookChapterInfo> chapters);
    }


    /**
     * Records the reward event even when offline, then needs a connection; signed-in users open
     * the reward screen with book id, author and source, sliding up from the bottom, while guests
     * go to LoginUI.
     */
    private void onRewardClick() {
        HashMap<String, String> map = new HashMap<>();
        map.put("条漫主页_打赏按钮", "条漫主页_打赏按钮");
        EventTracker.trackEvent(getActivity(), map, "event_verticalcomic_home_reward_pv", "event_verticalcomic_home_reward_uv", 230);
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
            return;
        }
        if (appContext.isUserLogged()) {
            Intent rewardIntent = new Intent(getActivity(), NewPropsRewardActivity.class);
            rewardIntent.putExtra("bookid", bookId);
            if (bookDetail != null) {
                rewardIntent.putExtra("author", bookDetail.getAuthor());
            }
            rewardIntent.putExtra("from", "TiaomanNewDetailActivity");
            AppUtils.startActivityChecked(getActivity(), NewPropsRewardActivity.class, rewardIntent);
            getActivity().overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
        } else {
            Intent intentCan = new Intent(getActivity(), LoginUI.class);

            startActivity(intentCan);
        }


    }

    /**
     * Follows an author; an id that fails to parse stays 0. The row is updated only when the id in
     * the result matches the author's parsed id, which sets is_concern to 1 and redraws that
     * position.
     */
    private void followAuthor(AuthorInfo authorInfo, int position) {
        AppContext appContext = AppUtils.getAppContext(getActivity());
        if (appContext != null) {
            int userId = appContext.getUserId();
            int caId = 0;
            if (authorInfo != null) {
                try {
                    caId = Integer.parseInt(authorInfo.getAuthor_id());
                } catch (Exception e) {
                }
            }
            ScoreTask scoreTask = new ScoreTask(getActivity(), userId, caId, 1);
            scoreTask.setCallback(new RequestTask.ResultCallback2() {

                @Override
                public void onResponse(RequestError state, Map<String, Object> map,
                                       Map<String, File> files) {
                }

                @Override
                public void onResult(Object etc, Map<String, Object> map,
                                     Map<String, File> files) {
                    Map<String, Object> ids = (Map<String, Object>) etc;
                    int id = (Integer) ids.get("id");
                    int suid = 0;
                    try {
                        suid = Integer.parseInt(authorInfo.getAuthor_id());
                    } catch (Exception e) {
                    }
                    if (id == suid) {
                        authorInfo.setIs_concern(1);
                        authorAdapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onError(ApiException error, Map<String, Object> map,
                                    Map<String, File> mFiles) {

                }

            });
            scoreTask.start();

        }
    }

    /**
     * Mirror of followAuthor using the fragment's appContext field: a matching id in the result
     * sets is_concern to 0 and redraws the row.
     */
    private void unfollowAuthor(AuthorInfo authorInfo, int position) {
        if (appContext != null) {
            int userId = appContext.getUserId();
            int caId = 0;
            if (authorInfo != null) {
                try {
                    caId = Integer.parseInt(authorInfo.getAuthor_id());
                } catch (Exception e) {
                }
            }
            ItemStatusRequest itemStatusRequest = new ItemStatusRequest(getActivity(), userId, caId, 1);
            itemStatusRequest.setCallback(new RequestTask.ResultCallback2() {
                @Override
                public void onResult(Object etc, Map<String, Object> map, Map<String, File> mFiles) {
                    Map<String, Object> ids = (Map<String, Object>) etc;
                    int id = (Integer) ids.get("id");
                    int suid = 0;
                    try {
                        suid = Integer.parseInt(authorInfo.getAuthor_id());
                    } catch (Exception e) {
                    }
                    if (id == suid) {
                        authorInfo.setIs_concern(0);
                        authorAdapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onResponse(RequestError state, Map<String, Object> map, Map<String, File> mFiles) {
                }

                @Override
                public void onError(ApiException error, Map<String, Object> map, Map<String, File> mFiles) {
                }

                @Override
                public void onFinished() {

                }
            });
            itemStatusRequest.start();
        }
    }


    /**
     * Sort toggle: the label flips between "倒序" and "正序", the icon is swapped and displayChapters
     * is reversed in place; a label with any other text does nothing. setBounds is needed because
     * setCompoundDrawables draws with the drawable's existing bounds.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_txt:
                if (sortView.getText().equals("倒序")) {
                    sortView.setText("正序");
                    Drawable drawable = getActivity().getResources().getDrawable(R.drawable.strip_chapter_sort_positive);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    sortView.setCompoundDrawables(null, null, drawable, null);
                    Collections.reverse(displayChapters);
                    chapterAdapter.notifyDataSetChanged();
                } else if (sortView.getText().equals("正序")) {
                    sortView.setText("倒序");
                    Drawable drawable = getActivity().getResources().getDrawable(R.drawable.strip_chapter_sort_inverted);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    sortView.setCompoundDrawables(null, null, drawable, null);
                    Collections.reverse(displayChapters);
                    chapterAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.ds_btn:
                onRewardClick();
                break;
            case R.id.tv_des:
                Intent intent = new Intent(getActivity(), CartoonDetailsDialog.class);
                // Restores the constructor's label copy before bookDetail is passed to the details
                // screen.
                if (labels != null && labels.size() > 0) {
                    bookDetail.setLabel(labels);
                }
                intent.putExtra("CartoonBookDetailInfo", bookDetail);
                intent.putExtra("fromtype", 1);
                startActivity(intent);
                break;
            case R.id.ll_dashang_number:
                if (bookDetail != null) {
                    Intent rankIntent = new Intent(getActivity(), ContributionRankActivity.class);
                    // Uses the book id from bookDetail, not the bookId field, and does nothing
                    // when the detail is null.
                    rankIntent.putExtra("id", bookDetail.getBookid());
                    startActivity(rankIntent);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Syncs the server's reading position for this book into local progress. Skipped when offline,
     * when the book is missing or has an id of 0 or less, or when no user is signed in.
     */
    private void loadReadHistory() {
        if (!appContext.isNetworkConnected()) {
            return;
        }
        if (bookDetail == null || bookDetail.getBookid() <= 0) {
            return;
        }

        if (appContext.getUserId() <= 0) {
            return;
        }
        if (appContext.getUserId() <= 0) {
            return;
        }

        HttpClient.post().url(ApiUrls.READ_HISTORY_URL)
                .addParam("userid",
                        String.valueOf(appContext.getUserId()))
                .addParam("bid", String.valueOf(bookDetail.getBookid())).sign(true, "history").build().execute(new ResultCallback2() {
            @Override
            public void onResponse(Object object, int statusCode) {
                String response = (String) object;
                handleResponse(response, statusCode);
            }

            @Override
            public void onError(Call call, Exception e, int statusCode) {

            }

            public void handleResponse(String data, int statusCode) {
                if (data != null) {
                    BaseBean<CartoonBookReadStateInfo> readStateInfoBaseBean = GsonUtils.fromJsonToBean(data, CartoonBookReadStateInfo.class);
                    if (readStateInfoBaseBean != null && readStateInfoBaseBean.getCode() == 0 && readStateInfoBaseBean.getData() != null
                            && ((CartoonBookReadStateInfo) readStateInfoBaseBean.getData()).getCid() > 0) {
                        // The chapter number is counted from the end of bookDetail's list, e.g. 20
                        // chapters with a match at index 5 give 15; with no match the number stays
                        // -1 and the name empty.
                        int cIndex = -1;
                        String cName = "";
                        if (((CartoonBookReadStateInfo) readStateInfoBaseBean.getData()).getCid() > 0) {
                            if (bookDetail.getChapterList() != null && bookDetail.getChapterList().size() > 0) {

                                int size = bookDetail.getChapterList().size();
                                for (int i = 0; i < size; i++) {
                                    if (bookDetail.getChapterList().get(i).getCid() == readStateInfoBaseBean.getData().getCid()) {
                                        cIndex = size - i;
                                        cName = bookDetail.getChapterList().get(i).getName();

                                    }
                                }
                            }
                        }
                        CartoonBookReadStateInfo readState = appContext.getApiClient().getReadState(appContext.getUserId(), bookDetail.getBookid());

                        // The locally saved page is reused only when user, book and chapter all
                        // match the server's record; otherwise reading restarts at page 0.
                        int pageIndex = 0;
                        if (readState != null && readState.getUserId() == appContext.getUserId() && bookDetail.getBookid() == readState.getBid() && readState.getCid() == readStateInfoBaseBean.getData().getCid()) {
                            pageIndex = readState.getChapterpage();
                        }
                        ReadStateHelper.saveBookProgress(appContext, appContext.getUserId(), bookDetail.getBookid(), readStateInfoBaseBean.getData().getCid(), cIndex, bookDetail.getTitle(),
                                bookDetail.getThumb(), 1, cName, false, pageIndex, bookDetail.getChapterList() == null ? 0 : bookDetail.getChapterList().size());
                        chapterAdapter.notifyDataSetChanged();
                        // After saving, the list is redrawn and code 3 is posted on EventBus.
                        EventBusMessage<String> eventBusMessage = new EventBusMessage();
                        eventBusMessage.setCode(3);
                        EventBus.getDefault().post(eventBusMessage
                        );
                    }
                }
            }
        });
    }

    /**
     * Loads the book's authors when online. One author gets a single-column grid with item_author
     * and more get two columns with item_author_2; an empty or failed reply leaves the grid as it
     * was.
     */
    private void loadAuthors() {
        if (appContext != null && appContext.isNetworkConnected()) {
            HttpClient.get().url(ApiUrls.AUTHOR_LIST_URL).addParam("userid",
                    String.valueOf(appContext.getUserId())).addParam("bookid", String.valueOf(bookId)).sign(true, "").build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object object, int statusCode) {
                    String response = (String) object;
                    handleResponse(response, statusCode);
                }

                @Override
                public void onError(Call call, Exception e, int statusCode) {

                }

                public void handleResponse(String data, int statusCode) {
                    if (data != null) {
                        BaseBean<List<AuthorInfo>> baseBean = (BaseBean) GsonUtils.fromJsonToBaseBean(data, AuthorInfo.class);
                        if (baseBean != null && baseBean.getCode() == 0) {
                            List<AuthorInfo> authorInfoList = baseBean.getData();
                            if (authorInfoList != null && authorInfoList.size() > 0) {
                                StaggeredGridLayoutManager authorStaggeredGridLayoutManager;
                                if (authorInfoList.size() == 1) {
                                    authorStaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                                    authorAdapter = new AuthorAdapter(getContext(), authorInfoList, R.layout.item_author);
                                } else {
                                    authorStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                    authorAdapter = new AuthorAdapter(getContext(), authorInfoList, R.layout.item_author_2);
                                }
                                authorRecyclerView.setLayoutManager(authorStaggeredGridLayoutManager);
                                authorRecyclerView.setAdapter(authorAdapter);
                                authorAdapter.setAuthorClickListener(new AuthorAdapter.AuthorClickListener() {
                                    @Override
                                    public void onFollowClick(AuthorInfo authorInfo, int position) {
                                        // Follow taps need a login: is_concern 1 unfollows, any
                                        // other value follows, and guests are sent to LoginUI.
                                        if (appContext.isUserLogged()) {
                                            if (authorInfo.getIs_concern() == 1) {
                                                //取消关注
                                                unfollowAuthor(authorInfo, position);
                                            } else {

                                                followAuthor(authorInfo, position);
                                            }
                                        } else {
                                            //去登陆
                                            Intent intentCan = new Intent(getActivity(), LoginUI.class);
                                            startActivity(intentCan);
                                            getActivity().overridePendingTransition(R.anim.mine_push_bottom_in, R.anim.mine_push_bottom_out);
                                        }
                                    }

                                    @Override
                                    public void onAuthorClick(AuthorInfo authorInfo) {
                                        // An author with no id is ignored; an id that does not
                                        // parse opens the profile with target 0.
                                        if (!TextUtils.isEmpty(authorInfo.getAuthor_id())) {
                                            int targetid = 0;
                                            try {
                                                targetid = Integer.parseInt(authorInfo.getAuthor_id());
                                            } catch (Exception e) {
                                            }
                                            Intent intent = new Intent(getActivity(), PersonalNewHomeActivity.class);
                                            intent.putExtra("targetid", targetid);
                                            AppUtils.startActivityChecked(getActivity(), PersonalNewHomeActivity.class, intent);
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


}
