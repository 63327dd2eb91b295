/*
 * Shows one comic chapter as a vertical strip of images and handles what happens around it:
 * loading pages, buying locked chapters, comment counts, switching chapters, saving read progress
 * and collecting the book. Launch helpers pack intent extras, and onCreate unpacks them through
 * loadExtras before building the loader and the adapter. ImagePageLoader callbacks feed
 * loadImages, which adds images to bookImages without duplicates. For a locked chapter, loadImages
 * hands off to checkPayment, which either buys the chapter directly (requestPayIdent then
 * confirmBuyChapter) or opens a buy or recharge dialog; a successful purchase reloads the chapter
 * through loadChapterPage. The full reader also fetches the book's chapter list, and chapterIndex,
 * switchChapter and saveReadState all depend on that list.
 */
package cn.qualelor.cartoon.tiaoman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.Comment;
import cn.qualelor.cartoon.bean.AdInfo;
import cn.qualelor.cartoon.bean.BookImageInfo;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.ChangeGoodsBean;
import cn.qualelor.cartoon.bean.ConfirmBuyChapterBean;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.bean.PayDialogBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.dialog.BuyDialog;
import cn.qualelor.cartoon.dialog.CoinDialog;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.imagepages.BrightnessHelper;
import cn.qualelor.cartoon.imagepages.ImagePageLoader;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.request.ShareUrlRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.pay.PayLauncher;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;
import cn.qualelor.cartoon.widget.ShareDialog;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.presenter.ChapterLoader;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import okhttp3.Call;
import com.umeng.socialize.ShareAction;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scroll-driven screen whose state is spread across its fields: chapterId changes as the loader
 * reports pages or the reader switches chapters, and bookImages is the list shared with the
 * adapter.
 */
public class TiaomanReadActivity extends BaseActivity {

    /**
     * Custom RecyclerView whose scrolling is turned off while a locked chapter's purchase prompt
     * is pending.
     */
    TiaomanRecyclerView recyclerView;

    TiaomanDetailAdapter adapter;

    /**
     * Loads a chapter's images from local storage or the network and reports back through the
     * callback set in setupImageLoader.
     */
    ImagePageLoader imageLoader;

    LinearLayoutManager layoutManager;

    /**
     * Created lazily in showCoinDialog and shared with the HttpRequest3 purchase calls.
     */
    private RequestQueue requestQueue;

    /**
     * Image base passed to the adapter; loadExtras falls back to ApiUrls.DEFAULT_IMAGES when the
     * intent has none.
     */
    String images;

    protected com.nostra13.universalimageloader.core.DisplayImageOptions imageDownloader;
    protected String bookName;

    protected String bookThumb;

    protected boolean isFromDown;

    /**
     * The only page index that loadImages appends to bookImages; any other index leaves the list
     * untouched.
     */
    private static final int LOAD_PAGE = 0;

    /**
     * Backing list of the adapter; rows for the footer follow these images, so its size is also
     * the footer's position.
     */
    private List<BookImageInfo> bookImages = new ArrayList<BookImageInfo>();

    private String chapterName;

    private BuyDialog buyDialog;

    private CoinDialog coinDialog;

    /**
     * Latest lock data from onPayRequired; the dialogs read it, and its price goes into the
     * purchase entry.
     */
    private PayDialogBean payData;

    private AppContext appContext;

    /**
     * Last bitmap the adapter reported as loaded.
     */
    private Bitmap bitmap = null;
    LoadingAnimDialog loadingDialog = null;

    private boolean isLastChapter = false;

    /**
     * Initial page number handed to the adapter.
     */
    protected int pageIndex = 1;

    private RelativeLayout backLayout;

    private TextView titleText;

    private RelativeLayout titleLayout;

    private View titleLine;

    /**
     * Forwarded only to the comment page.
     */
    private String cdn;

    DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Stay -1 until loadExtras runs; chapterId then follows whatever chapter the loader or the
     * chapter switcher last set.
     */
    int bookId = -1, chapterId = -1;
    int chapterPos = -1;

    private boolean isPaying;

    /**
     * Single-entry list describing the chapter being bought; it is rebuilt before each purchase
     * and sent as JSON by confirmBuyChapter.
     */
    private ArrayList<CartoonBookChapterInfo> buyChapters;

    /**
     * Display text for the chapter's comment count: empty until fetched, capped at "99+".
     */
    private String commentCount = "";

    /**
     * 0 gives a black title bar with white text; any other value gives a white bar with a divider
     * line.
     */
    private int cartoonType;

    /**
     * launchReader/start 打开的完整阅读器: 显示尾部(上一话/下一话、评论、打赏、收藏), 并取目录以换话。
     * 评论页打开的单话阅读(launch/openChapter)没有尾部。
     */
    private boolean fullReader;

    /** 本书目录(正序), 取到之前为 null */
    private ArrayList<CartoonBookChapterInfo> chapters;

    /**
     * Kept as a field because its callback reads the parsed list back through getChapters.
     */
    private ChapterLoader chapterLoader;

    /**
     * Called from onDestroy after the activity has been destroyed.
     */
    private ReaderCloseListener destroyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_read);
        // Keeps the screen on while the user reads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        imageDownloader = AppContext.getDisplayOptions(this);
        // Registers the activity in the app's activity stack.
        ActivityStack.getInstance().addActivity(this);

        appContext = AppUtils.getAppContext(this);
        // Called for its side effect of setting up the shared brightness helper with the app
        // context.
        BrightnessHelper.getInstance(appContext);
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        titleText = (TextView) this.findViewById(R.id.title_txt);
        backLayout = (RelativeLayout) this.findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TiaomanReadActivity.this.finish();
            }
        });
        titleLine = findViewById(R.id.title_line);

        // Fills metrics with the current display size.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        recyclerView = (TiaomanRecyclerView) findViewById(R.id.tiaomanRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Created before loadExtras, so isFromDown still holds its default here; setupReader and
        // loadChapterPage set the from-download flag explicitly later.
        loadingDialog = new LoadingAnimDialog(this, true, isFromDown);
        loadingDialog.setMyCallBacklistener(new LoadingAnimDialog.MyCallBacklistener() {
            @Override
            public void finish() {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
        // Must run before setupReader, which reads bookId, chapterId, cartoonType and fullReader
        // from these extras.
        loadExtras();
        buyChapters = new ArrayList<>();
        titleText.setText(chapterName);
        // The image loader has to exist before setupReader, which starts the first load through
        // it.
        setupImageLoader();
        setupReader();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // Hides the title bar as soon as the user scrolls; topOutAnim is assigned in
            // setupReader, which has already run by this point.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skips a restart while the hide animation is still running, but lets it run again
                // after it has ended.
                if (titleLayout.getVisibility() == View.VISIBLE
                        && (titleLayout.getAnimation() != topOutAnim || topOutAnim.hasEnded())) {
                    titleLayout.startAnimation(topOutAnim);
                }
            }
        });
    }

    /**
     * Missing int extras read as 0. Entries opened through open() carry no images, cdn or
     * cartoontype, so those fields come out as DEFAULT_IMAGES, null and 0.
     */
    private void loadExtras() {
        Bundle bundle = getIntent().getExtras();
        this.bookId = bundle.getInt("id");
        this.chapterId = bundle.getInt("cid");
        this.chapterPos = bundle.getInt("cpos");
        this.bookName = bundle.getString("bookname");
        this.bookThumb = bundle.getString("bookthumb");
        this.chapterName = bundle.getString("chaptername");
        this.isFromDown = bundle.getBoolean("isfromdown", false);
        this.isLastChapter = bundle.getBoolean("isLastChapter", false);
        this.images = bundle.getString("images", ApiUrls.DEFAULT_IMAGES);
        this.cartoonType = bundle.getInt("cartoontype", 0);
        this.cdn = bundle.getString("cdn");
        this.fullReader = bundle.getBoolean("reader", false);
    }

    /**
     * Styles the title bar, builds the adapter with its action callbacks, and starts loading the
     * first chapter.
     */
    private void setupReader() {
        if (cartoonType == 0) {
            titleLayout.setBackgroundResource(R.color.black);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.white));
            if (titleLine.getVisibility() == View.VISIBLE) {
                titleLine.setVisibility(View.GONE);
            }
        } else {
            titleText.setTextColor(ContextCompat.getColor(this, R.color.update_txt_color));
            titleLayout.setBackgroundResource(R.color.white);
            if (titleLine.getVisibility() == View.GONE) {
                titleLine.setVisibility(View.VISIBLE);
            }
        }
        // The adapter shares bookImages by reference, so later changes to the list only need a
        // notify call.
        adapter = new TiaomanDetailAdapter(this, bookImages, images, pageIndex, isLastChapter, bookId, new TiaomanDetailAdapter.DetailActionListener() {
            @Override
            public void onLoadMore() {
            }

            @Override
            public void onImageLoaded(String url, View view, Bitmap bitmap) {
                TiaomanReadActivity.this.bitmap = bitmap;
            }

            @Override
            public void onChapterLoaded() {
            }

            // A tap on the strip toggles the title bar; visibility itself is switched in
            // animListener.
            @Override
            public void onCoverClick() {
                if (titleLayout.getVisibility() == View.GONE) {
                    titleLayout.startAnimation(topInAnim);
                } else {
                    titleLayout.startAnimation(topOutAnim);
                }
            }

            @Override
            public void onPrevChapter() {
                switchChapter(-1);
            }

            @Override
            public void onNextChapter() {
                switchChapter(1);
            }

            @Override
            public void onShare() {
                ShareDialog shareDialog = new ShareDialog(TiaomanReadActivity.this, new ShareAction(TiaomanReadActivity.this));
                shareDialog.setUmengContent(ShareContentFactory.create(bookId, 0, chapterId, bookThumb, bookName,
                        chapterName, TiaomanReadActivity.this));
                shareDialog.show();
            }

            @Override
            public void onCollect() {
                toggleCollect();
            }

            @Override
            public void onDiscuss() {
                openCommentPage();
            }

            // Guests are sent to login instead of the reward screen.
            @Override
            public void onReward() {
                if (appContext.isUserLogged()) {
                    Intent reward = new Intent(TiaomanReadActivity.this, NewPropsRewardActivity.class);
                    reward.putExtra("bookid", bookId);
                    reward.putExtra("from", "TiaomanReadActivity");
                    startActivity(reward);
                } else {
                    startActivity(new Intent(TiaomanReadActivity.this, LoginUI.class));
                }
            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onAllComments() {
                openCommentPage();
            }

            @Override
            public void onChapterSelected(Comment comment) {

            }

            @Override
            public void onScoreSuccess() {

            }

            @Override
            public void onBack() {

            }

            @Override
            public void onAdClick(AdInfo adInfo) {

            }

            @Override
            public void onStatusChanged(int currentPosition) {
            }

            @Override
            public void onPageSelected(int currentPosition) {
            }
        });
        // The footer (chapter navigation, comments, reward, collect) is shown only in full-reader
        // mode.
        adapter.setFooterHidden(!fullReader);
        this.recyclerView.setAdapter(adapter);
        if (fullReader) {
            adapter.setBookName(bookName);
            adapter.setChapterId(chapterId);
            adapter.setFavorite(CollectManager.isBookCollected(appContext, bookId, appContext.getUserId()));
            // Chapter navigation and the "finished" state stay unavailable until this list
            // arrives.
            loadChapterList();
        }

        // A non-zero status other than DOWN_LOADING is read as a finished download, so images come
        // from local storage. Otherwise the network is used when it is connected. When it is
        // offline, local files are read only while a download is in progress. With no network and
        // status 0, nothing is loaded.
        int downloadStatus = CartoonHelper.getDownloadStatusText(bookId, chapterId, this);
        if (downloadStatus != 0 && downloadStatus != R.string.DOWN_LOADING) {
            // chapterPos is used only for this first load; loadChapterPage passes 0 instead.
            imageLoader.loadChapterImages(bookId, chapterId, chapterPos, 0, true, false);
            loadingDialog.setIsfromdown(true);
        } else {
            if (appContext.isNetworkConnected()) {
                imageLoader.startLoad(bookId, chapterId, chapterPos, 0, true, false);
                loadingDialog.setIsfromdown(false);
            } else if (!appContext.isNetworkConnected() && downloadStatus == R.string.DOWN_LOADING) {
                imageLoader.loadChapterImages(bookId, chapterId, chapterPos, 0, true, false);
            }
        }
        // Both animations share one listener, which tells them apart by identity.
        topInAnim = AnimationUtils.loadAnimation(appContext, R.anim.tiaoman_top_in);
        topInAnim.setAnimationListener(animListener);

        topOutAnim = AnimationUtils.loadAnimation(appContext, R.anim.tiaoman_top_out);
        topOutAnim.setAnimationListener(animListener);

    }

    private Animation topInAnim;
    private Animation topOutAnim;

    /**
     * Visibility is set at the start of the show animation so the bar is visible while it slides
     * in, and at the end of the hide animation so it stays on screen until the slide-out finishes.
     */
    private Animation.AnimationListener animListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == topInAnim) {
                titleLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == topOutAnim) {
                titleLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Connects loader results to the list: open pages go straight in, and locked pages go in
     * together with a purchase check.
     */
    private void setupImageLoader() {
        this.imageLoader = new ImagePageLoader(this.appContext);
        imageLoader.setListener(new ImagePageLoader.LoadCallback() {
            @Override
            public void onLoaded(ImagePageLoader loader, JSONObject data, List<BookImageInfo> images,
                                 int pindex, boolean autoBuy) {

                // The loader may have moved to another chapter than the one requested, so the
                // field follows it before progress is saved.
                chapterId = loader.getChapterId();
                loadImages(false, images, null, pindex, autoBuy);
                if (fullReader) {
                    saveReadState();
                }

            }

            @Override
            public void onNoData(ImagePageLoader loader) {
                bookImages.clear();
                if (TiaomanReadActivity.this.adapter != null) {
                    adapter.setEmptyState(true);
                }
                adapter.notifyDataSetChanged();
            }

            // maxcount is passed to loadImages as the page index, so the lock-page images are
            // added only when it equals LOAD_PAGE, while the purchase check runs either way.
            @Override
            public void onPayRequired(PayDialogBean pd, int pindex, int maxcount, boolean autoBuy, boolean
                    finished) {
                payData = pd;
                List<BookImageInfo> images = pd.getLock_data().getData();

                // Image URLs in the lock data arrive AES-encoded and are decoded in place before
                // display.
                EncryptMD5CustomAES ese = new EncryptMD5CustomAES();
                for (BookImageInfo b : images) {
                    // The chapter id follows the carid of the images, so the id of the last image
                    // wins.
                    if (b.getCarid() != chapterId) {
                        chapterId = b.getCarid();
                    }
                    b.setImage(ese.decode(b.getImage(), "AES_KEY_16_CHARS"));
                }
                loadImages(true, images, pd, maxcount, autoBuy);
                // Refreshes the comment count that the purchase dialogs display.
                loadCommentCount();
            }
        });
    }

    /**
     * pageLocked stops scrolling so the reader cannot scroll past the purchase prompt; an unlocked
     * load turns scrolling back on.
     */
    private void loadImages(boolean pageLocked, List<BookImageInfo> images, PayDialogBean payDatas, int
            pindex, boolean autoBuy) {

        if (pageLocked) {
            if (recyclerView != null) {
                recyclerView.setNoScroll(true);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setNoScroll(false);
            }
        }


        switch (pindex) {
            case LOAD_PAGE:
                // Adds images whose id is not already listed, keeping their order. Example: with
                // ids [1,2] present and [2,3] arriving, only 3 is added, giving [1,2,3].
                int imageCount = images.size();
                for (int i = 0; i < imageCount; i++) {
                    BookImageInfo image = images.get(i);
                    boolean newimg = true;

                    for (BookImageInfo bi : bookImages) {
                        if (bi.getId() == image.getId()) {
                            newimg = false;
                            break;
                        }
                    }
                    if (newimg)
                        bookImages.add(image);
                }
                adapter.notifyDataSetChanged();
                break;
        }

        // The purchase check runs only after the list is updated, so the locked preview is on
        // screen behind the dialog.
        if (pageLocked)
            checkPayment(payDatas, autoBuy);

    }

    /**
     * Decides between an automatic purchase, the buy dialog and the recharge dialog by comparing
     * the balance with the price.
     */
    private void checkPayment(PayDialogBean pd, boolean autoBuy) {

        int price = pd.getPrice();
        // The balance counts both regular and limited coins.
        int coin = pd.getCoin() + pd.getLimit_coin();

        // With a discount sale, the effective price is price times discount_sale. Example: price
        // 60 and discount_sale 0.8 give 48, so a balance of 50 can pay.
        if (pd.getDiscount_sale() > 0) {

            double discountPrice = pd.getDiscount_sale();

            if (coin >= price * discountPrice) {
                // is_auto 0 asks the user through the buy dialog; any other value buys at once and
                // passes that value on as the auto flag.
                if (pd.getIs_auto() == 0) {
                    showBuyDialog(coin, discountPrice, autoBuy);
                } else {
                    requestPayIdent(pd.getIs_auto());
                }
            } else if (appContext.isUserLogged()) {
                showCoinDialog(coin, autoBuy, discountPrice);
            } else {
                showBuyDialog(coin, discountPrice, autoBuy);
            }
        } else {

            // Without a sale the full price is compared, and getDiscount is only passed on for the
            // dialog to display.
            double discountPrice = pd.getDiscount();
            if (coin >= price) {
                if (pd.getIs_auto() == 0) {
                    showBuyDialog(coin, discountPrice, autoBuy);
                } else {
                    requestPayIdent(pd.getIs_auto());
                }
            } else if (appContext.isUserLogged()) {
                showCoinDialog(coin, autoBuy, discountPrice);
            } else {
                showBuyDialog(coin, discountPrice, autoBuy);
            }
        }
    }

    /**
     * The dialog and its listeners are created once and reused; later calls only refresh the
     * values it shows.
     */
    private void showBuyDialog(final int coin, final double discountPrice, final boolean autoBuy) {
        if (buyDialog == null) {
            buyDialog = new BuyDialog(this);
            buyDialog.setBuyDialogListener(new BuyDialog.BuyDialogListener() {
                @Override
                public void onCommentClick() {
                    isPaying = false;
                    openCommentPage();

                }

                // Closing the prompt leaves the reader, because the chapter cannot be read without
                // unlocking it.
                @Override
                public void onClose() {
                    buyDialog.dismiss();
                    TiaomanReadActivity.this.finish();

                }


                @Override
                public void onUnlockSuccess(ArrayList<Integer> id) {
                    // Posts an event with code 7, the same one confirmBuyChapter posts after a
                    // purchase, then reloads the first page so the now-unlocked images replace the
                    // preview.
                    EventBusMessage<String> eventmessage = new EventBusMessage<String>();
                    eventmessage.setCode(7);
                    EventBus.getDefault().post(eventmessage);
                    int chapterId = id.get(0);
                    Toast.makeText(TiaomanReadActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                    loadChapterPage(LOAD_PAGE);
                }
            });

            buyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back on a purchase dialog also closes the reader; returning false lets the
                    // dialog handle the key as usual.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        buyDialog.dismiss();
                        TiaomanReadActivity.this.finish();
                        return false;
                    } else {
                        return false; // 默认返回 false
                    }
                }
            });

        }
        // Shows the dialog 200 ms later if the activity is not finishing by then; any exception
        // while showing it ends the reader with an error toast.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (!TiaomanReadActivity.this.isFinishing()) {
                        buyDialog.show();
                        buyDialog.setPayInfo("" + coin, discountPrice, payData);
                        buyDialog.setCommentCount(commentCount);
                    }
                } catch (Exception e) {
                    AppUtils.showToast(TiaomanReadActivity.this,
                            "当前页面发生错误，请重试", Toast.LENGTH_SHORT);
                    TiaomanReadActivity.this.finish();
                    return;
                }
            }
        }, 200);

    }

    /**
     * Creates the recharge dialog once, records the chapter being bought, then fetches the list of
     * coin packages and shows the dialog with it.
     */
    private void showCoinDialog(final int coin, final boolean autoBuy, final double discountPrice) {
        if (coinDialog == null) {
            coinDialog = new CoinDialog(this);
            coinDialog.setCoinDialogListener(new CoinDialog.CoinDialogListener() {
                @Override
                public void onPay(String goodsId, int payType) {
                    // Payment needs a logged-in user; onResume reloads the chapter when the user
                    // comes back with this dialog still open.
                    if (appContext.isUserLogged()) {
                        PayLauncher payLauncher = new PayLauncher();
                        payLauncher.startPay(TiaomanReadActivity.this,
                                appContext.getChannel(), "" + goodsId,
                                payType, 100);
                    } else {
                        startActivity(new Intent(TiaomanReadActivity.this, LoginUI.class));
                    }
                }

                @Override
                public void onCommentClick() {
                    isPaying = false;
                    openCommentPage();

                }

                @Override
                public void onClose() {
                    coinDialog.dismiss();
                    TiaomanReadActivity.this.finish();

                }
            });

            coinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        coinDialog.dismiss();
                        TiaomanReadActivity.this.finish();

                        return false;
                    } else {
                        return false; // 默认返回 false
                    }
                }
            });
        }
        // Resets the single purchase entry to the current chapter at the price from payData.
        buyChapters.clear();
        CartoonBookChapterInfo c = new CartoonBookChapterInfo();
        c.setBid(bookId);
        c.setCid(chapterId);
        c.setPrice(payData.getPrice());
        c.setName(chapterName);
        buyChapters.add(c);
        HashMap<String, Object> p = new HashMap<>();

        p.put("userid", appContext.getUserId());
        p.put("ui", 0);
        p.put("ui_id", 0);

        if (requestQueue == null) {
            requestQueue = new RequestQueue(this);
        }

        final RequestBuilder builder = new RequestBuilder(this);
        builder.setParams(p);

        builder.setUrl(ApiUrls.CHANGE_GOODS_LIST);
        // Response handling happens in parseResponse, which parses the body with Gson into the
        // package list; the other callbacks do nothing.
        final RequestCallback callback = new RequestCallback() {
            @Override
            public void onFinish(boolean b, RequestError requestError) {
            }

            @Override
            protected HttpResponse parseResponse(String s, HttpResponse httpResponse) throws Exception {

                Type baseType = new TypeToken<BaseBean<ChangeGoodsBean>>() {
                }.getType();
                Gson gson = new Gson();
                BaseBean<ChangeGoodsBean> baseBean = gson.fromJson(s, baseType);
                ChangeGoodsBean ccoin = baseBean.getData();


                // A null package list means the dialog is never shown.
                final ArrayList data = ccoin.getData();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if (data != null && !TiaomanReadActivity.this.isFinishing()) {
                                coinDialog.show();
                                coinDialog.setPayList(data);
                                coinDialog.bindData("" + coin, buyChapters, payData, discountPrice);
                                if (!TextUtils.isEmpty(commentCount)) {
                                    coinDialog.setCommentCount(commentCount);
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.showToast(TiaomanReadActivity.this,
                                    "当前页面发生错误，请重试", Toast.LENGTH_SHORT);
                            TiaomanReadActivity.this.finish();
                            return;
                        }
                    }
                }, 200);
                // Returns null because the dialog is already scheduled and nothing is handed to
                // onSuccess.
                return null;
            }

            @Override
            public void onStart(RequestError requestError) {

            }

            @Override
            public void onFailure(HttpResponse httpResponse, RequestError requestError) {

            }


            @Override
            public void onError(HttpResponse httpResponse, RequestError requestError) {

            }

            @Override
            public void onSuccess(Object o, RequestError requestError) {

            }


        };
        requestQueue.add(builder, callback);

    }

    /**
     * First step of an automatic purchase: sends the user id AES-encoded, gets a payment ident
     * back, and passes it to confirmBuyChapter.
     */
    private void requestPayIdent(final int autoBuy) {
        // Offline, it shows a toast only, and the chapter stays locked.
        if (!appContext.isNetworkConnected()) {
            Toast.makeText(this, "网络连接失败，请检查网络设置",
                    Toast.LENGTH_SHORT).show();
        } else {
            buyChapters.clear();

            CartoonBookChapterInfo c = new CartoonBookChapterInfo();
            c.setBid(bookId);
            c.setCid(chapterId);
            c.setPrice(payData.getPrice());
            c.setName(chapterName);
            buyChapters.add(c);
            SecrtInfo secrt = new SecrtInfo(appContext.getUserId());
            Gson gson = new Gson();
            String jsonStr = gson.toJson(secrt);
            final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
            String encSecrt = aes.encode(jsonStr, "AES_KEY_16_CHARS");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ident_type", 0);
            params.put("en_secrt", encSecrt);
            params.put("userid", appContext.getUserId());
            params.put("ui", 0);
            params.put("ui_id", 0);
            // The signature is computed over the parameters already in the map, so it has to be
            // added last.
            params.put("sign", QuickAsy.getSign(params));

            HttpRequest3 request = new HttpRequest3(this.requestQueue, this,
                    ApiUrls.PAY_IDENT, 2, params,
                    new TypeToken<BaseBean<Payinfo>>() {
                    }.getType(), false, new HttpRequest3.ApiCallback() {

                @Override
                public void onError(RequestError error) {

                }

                @Override
                public void onSuccess(Object response, String msg, int page, int totalPage, int
                        dataCount) {
                    Payinfo info = (Payinfo) response;
                    // The returned ident is AES-encoded like the request and is decoded before it
                    // is sent back.
                    String payIdent = aes.decode(info.getPay_ident(), "AES_KEY_16_CHARS");
                    confirmBuyChapter(payIdent, autoBuy);

                }

                @Override
                public void onFailure(HttpResponse response) {

                }
            });
            request.setCacheMode(1);
            request.execute();

        }

    }

    /**
     * Second step of an automatic purchase: sends the encoded ident and the buyChapters list as
     * JSON to confirm the purchase.
     */
    private void confirmBuyChapter(String payIdent, int autoBuy) {
        PayIdent pi = new PayIdent(payIdent);
        Gson gson = new Gson();
        String piJson = gson.toJson(pi);
        EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
        String encIdentJson = aes.encode(piJson, "AES_KEY_16_CHARS");
        String buyChaptersJson = gson.toJson(buyChapters);
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("ident_type", 0);
        p.put("en_secrt", encIdentJson);
        p.put("userid", appContext.getUserId());
        p.put("cid", buyChaptersJson);
        p.put("auto", autoBuy);
        p.put("ui", 0);
        p.put("ui_id", 0);
        // Signed like requestPayIdent, with an extra action name, and again after all other
        // parameters are in place.
        p.put("sign", QuickAsy.getSign(p, "confirm_buy_chapter"));
        HttpRequest3 request = new HttpRequest3(requestQueue, this, ApiUrls.CONFIRM_BUY_CHAPTER,
                2, p,
                new TypeToken<BaseBean<ConfirmBuyChapterBean>>() {
                }.getType(), false, new HttpRequest3.ApiCallback() {

            @Override
            public void onError(RequestError error) {

            }

            @Override
            public void onSuccess(Object response, String msg, int page, int totalPage, int
                    dataCount) {

                // Same code 7 event as a dialog unlock, followed by a reload of the first page.
                EventBusMessage<String> message = new EventBusMessage<String>();
                message.setCode(7);
                EventBus.getDefault().post(message);
                ConfirmBuyChapterBean b = (ConfirmBuyChapterBean) response;
                b.getCid();
                loadChapterPage(LOAD_PAGE);
            }

            @Override
            public void onFailure(HttpResponse response) {
                if (response != null) {
                    // A response with code 23 also reloads the page; every failure with a response
                    // is logged.
                    if (response.getCode() == 23) {
                        loadChapterPage(LOAD_PAGE);
                    }
                    Log.e("error", response.getCode() + response.getMessage());
                }
            }
        });
        request.setCacheMode(1);
        request.execute();

    }

    /**
     * Fetches a share URL first, then opens the single-chapter reader with it as the image base,
     * or with DEFAULT_IMAGES if the fetch fails. A null or empty book name becomes "". The
     * parameters are copied into finals for the anonymous callback.
     */
    public static void openChapter(int bookId, int chapterId, int chapterPos,
                                   boolean isLastChapter, final Context context, String bookName,
                                   String bookThumb, String chapterName, String author, boolean isFromDown, int
                                           cartoonType, String cdn) {

        final String cBookName;
        if (bookName != null && !bookName.isEmpty()) {
            cBookName = new String(bookName);
        } else {
            cBookName = "";
        }

        final int cBookId = bookId;
        final int cChapterId = chapterId;
        final int cChapterPos = chapterPos;
        final boolean cIsLastChapter = isLastChapter;
        final String cBookThumb = bookThumb;
        final String cChapterName = chapterName;
        final String cAuthor = author;
        final boolean isDown = isFromDown;

        new ShareUrlRequest(context, 0, new ShareUrlRequest.UrlCallback() {
            @Override
            public void onUrlReceived(String url) {
                launch(cBookId, cChapterId, cChapterPos, cIsLastChapter, context, url, cBookName,
                        cBookThumb, cChapterName, cAuthor, isDown, cartoonType, cdn);

            }

            @Override
            public void onUrlError(String defaultUrl) {
                launch(cBookId, cChapterId, cChapterPos, cIsLastChapter, context, ApiUrls.DEFAULT_IMAGES, cBookName,
                        cBookThumb, cChapterName, cAuthor, isDown, cartoonType, cdn);
            }
        }).start();

    }

    /**
     * Asks the server for this chapter's comment count and shows it on whichever purchase dialog
     * is open.
     */
    private void loadCommentCount() {

        int userid = AppUtils.getAppContext(this).getUserId();
        HttpRequest2 requester = new HttpRequest2(this, null,
                new HttpRequest2.SuccessCallback() {

                    @Override
                    public void onSuccess(Object data) {

                        String result = (String) data;
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.has("data")) {
                                JSONObject dataJson = json.getJSONObject("data");
                                if (dataJson.has("comment_num")) {
                                    String commentCountTemp = dataJson.getString
                                            ("comment_num");
                                    // An empty value leaves the previous count in place.
                                    if (TextUtils.isEmpty(commentCountTemp))
                                        return;

                                    // Counts of 0 or less leave the previous text. Above 99 the
                                    // text is capped. Example: "150" becomes "99+", while "42" is
                                    // kept as is.
                                    if (Integer.parseInt(commentCountTemp) > 0) {
                                        if (Integer.parseInt(commentCountTemp) > 99) {
                                            commentCountTemp = "99+";
                                        }
                                        commentCount = commentCountTemp;
                                        // Only one dialog is updated; the buy dialog is checked
                                        // first.
                                        if (buyDialog != null && buyDialog.isShowing()) {
                                            buyDialog.setCommentCount(commentCount);
                                        } else if (coinDialog != null && coinDialog.isShowing()) {
                                            coinDialog.setCommentCount(commentCount);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
        requester.setErrorCallback(new HttpRequest2.ErrorCallback() {
            @Override
            public void onError(HttpResponse response) {
            }
        });
        requester.setUrl(ApiUrls.CHAPTER_COMMENT_NUM);
        requester.addParam("userid", userid);
        requester.addParam("bookid", bookId);
        requester.addParam("chapterid", chapterId);
        requester.execute();

    }

    /**
     * 根据章节页 位置加载分页的图片数据
     */
    protected boolean loadChapterPage(int pindex) {


        // Uses the same source choice as setupReader, but always from position 0 and for the given
        // page index. The from-download flag is cleared in every case that is not a finished
        // download. Always returns false.
        int downloadStatus = CartoonHelper.getDownloadStatusText(bookId, chapterId, this);
        if (downloadStatus != 0 && downloadStatus != R.string.DOWN_LOADING) {
            imageLoader.loadChapterImages(bookId, chapterId, 0, pindex, true, false);
            loadingDialog.setIsfromdown(true);
        } else {
            if (appContext.isNetworkConnected()) {
                imageLoader.startLoad(bookId, chapterId, 0, pindex, true, false);
            } else if (!appContext.isNetworkConnected() && downloadStatus == R.string.DOWN_LOADING) {
                imageLoader.loadChapterImages(bookId, chapterId, 0, pindex, true, false);
            }
            loadingDialog.setIsfromdown(false);
        }


        return false;
    }

    /**
     * Opens the chapter's comment page with request code 12.
     */
    private void openCommentPage() {

        Intent intent = new Intent(this, TiaomanCommentActivity.class);

        intent.putExtra("bookid", this.bookId);
        intent.putExtra("bookname", this.bookName);
        intent.putExtra("chapterid", this.chapterId);
        intent.putExtra("isFromChapter", true);
        if (chapterName != null) {
            intent.putExtra("chapter_name",
                    this.chapterName);
        }
        // Falls back to 0 when the count text is not a number. Example: "99+" and "" both give 0.
        int commentNum = 0;
        try {
            commentNum = Integer.parseInt(commentCount);
        } catch (Exception e) {

        }

        intent.putExtra("chapter_comment_num", commentNum);

        intent.putExtra("thumb", bookThumb);
        intent.putExtra("cdn", cdn);
        startActivityForResult(intent, 12);
    }


    /**
     * Opens the single-chapter reader with request code 10. No "reader" extra is set, so the
     * footer stays hidden and no chapter list is fetched. The context is cast to Activity, so it
     * must be one.
     */
    public static void launch(int bookId, int chapterId, int chapterPos,
                              boolean isLastChapter, Context context, String images, String bookName,
                              String bookThumb, String chapterName, String author,
                              boolean isFromDown, int cartoonType, String cdn) {

        Intent it = new Intent(context, TiaomanReadActivity.class);
        it.putExtra("id", bookId);
        it.putExtra("cpos", chapterPos);
        it.putExtra("cid", chapterId);
        it.putExtra("isLastChapter", isLastChapter);
        it.putExtra("images", images);
        it.putExtra("bookname", bookName);
        it.putExtra("bookthumb", bookThumb);
        if (author != null) {
            it.putExtra("author", author);
        }
        it.putExtra("isfromdown", isFromDown);
        it.putExtra("cartoontype", cartoonType);
        it.putExtra("cdn", cdn);
        it.putExtra("chaptername", chapterName);
        ((Activity) context).startActivityForResult(it, 10);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the comment count each time the screen returns to the foreground.
        loadCommentCount();
        appContext = AppContext.getInstance();
        // Coming back logged in with a purchase dialog still open (for example after login or
        // payment) closes the dialog and reloads, so the lock is checked again with the new
        // balance. The recharge dialog is checked first.
        if (appContext.isUserLogged()) {
            if (coinDialog != null && coinDialog.isShowing()) {
                dismissDialog(coinDialog);
                loadChapterPage(LOAD_PAGE);
            } else if (buyDialog != null && buyDialog.isShowing()) {
                dismissDialog(buyDialog);
                loadChapterPage(LOAD_PAGE);
            }
        }
    }

    /**
     * A failure in dismiss is swallowed, and cancel is still called afterwards.
     */
    private void dismissDialog(Dialog dialog) {

        if (dialog != null) {

            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {

            }

            dialog.cancel();

        }

    }


    /**
     * 阅读条漫: 详情、目录、历史记录和条漫列表打开的完整阅读器。isLastChapter 是最后一话时尾部显示完结样式,
     * 目录取到后按本话在目录中的位置重算。context 不是 Activity 时另起任务。
     */
    public static void launchReader(int bookId, int chapterId, int chapterPos, boolean isLastChapter,
                                    Context context, String bookName, String bookThumb, String author,
                                    boolean isFromDown) {
        open(bookId, chapterId, chapterPos, isLastChapter, context, bookName, bookThumb, null, author, isFromDown);
    }

    /**
     * 下载管理里读已下载的章节, 标题先用传入的章节名。
     */
    public static void start(int bookId, int chapterId, int chapterPos, boolean isLastChapter,
                             Context context, String bookName, String chapterName, String author,
                             boolean isFromDown) {
        open(bookId, chapterId, chapterPos, isLastChapter, context, bookName, null, chapterName, author, isFromDown);
    }

    /**
     * Shared by launchReader and start: sets "reader" to true for full-reader mode, and passes
     * null where either caller has no value (thumb or chapter name).
     */
    private static void open(int bookId, int chapterId, int chapterPos, boolean isLastChapter, Context context,
                             String bookName, String bookThumb, String chapterName, String author,
                             boolean isFromDown) {
        Intent it = new Intent(context, TiaomanReadActivity.class);
        it.putExtra("id", bookId);
        it.putExtra("cpos", chapterPos);
        it.putExtra("cid", chapterId);
        it.putExtra("isLastChapter", isLastChapter);
        it.putExtra("bookname", bookName);
        it.putExtra("bookthumb", bookThumb);
        it.putExtra("chaptername", chapterName);
        if (author != null) {
            it.putExtra("author", author);
        }
        it.putExtra("isfromdown", isFromDown);
        it.putExtra("reader", true);
        if (!(context instanceof Activity)) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(it);
    }

    /**
     * 取本书目录(先缓存后网络), 用来换话、显示本话标题和判断是否最后一话。
     */
    private void loadChapterList() {
        // On failure chapters stays null, so switchChapter keeps showing the "fetching" toast and
        // saveReadState records a total of 0.
        chapterLoader = new ChapterLoader(this, null, new LoadCallback() {
            @Override
            public void onSuccess(String result) {
                chapters = chapterLoader.getChapters();
                showChapterState();
            }

            @Override
            public void onFailure(String message) {
            }
        }, bookId);
        // The true argument is passed straight to loadChapters.
        chapterLoader.loadChapters(true);
    }

    /** 本话在目录中的下标, 目录未到或不在目录中时为 -1 */
    private int chapterIndex() {
        // Linear scan that returns the first chapter whose cid matches.
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).getCid() == chapterId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Does nothing when the current chapter is not in the list. Otherwise it sets the title and
     * marks the footer as finished when this is the last entry. Example: with 12 chapters, index
     * 11 counts as finished.
     */
    private void showChapterState() {
        int index = chapterIndex();
        if (index < 0) {
            return;
        }
        chapterName = chapters.get(index).getName();
        titleText.setText(chapterName);
        adapter.setFinished(index == chapters.size() - 1);
        adapter.setChapterId(chapterId);
        adapter.notifyDataSetChanged();
    }

    /**
     * 换到目录里相邻的一话: step 为 1 是下一话, -1 是上一话。锁定的章节照常走解锁流程。
     */
    private void switchChapter(int step) {
        // A -1 here means the list has not arrived yet or does not contain this chapter.
        int index = chapterIndex();
        if (index < 0) {
            Toast.makeText(this, "正在获取章节信息", Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: at index 0 with step -1, the target is -1, so the "first chapter" toast is
        // shown and the chapter does not change.
        if (index + step < 0 || index + step >= chapters.size()) {
            Toast.makeText(this, step > 0 ? "已经是最新一话了" : "已经是第一话了", Toast.LENGTH_SHORT).show();
            return;
        }
        chapterId = chapters.get(index + step).getCid();
        // The list is cleared before the reload; otherwise the new chapter's images would be added
        // after the old ones.
        bookImages.clear();
        showChapterState();
        layoutManager.scrollToPosition(0);
        // A locked target chapter goes through onPayRequired and the purchase flow like any first
        // load.
        loadChapterPage(LOAD_PAGE);
    }

    /**
     * 记下读到的章节: 本地阅读进度(详情页的"续看"、历史记录), 登录用户同时记到服务器。
     */
    private void saveReadState() {
        // Stores a 1-based position; with no list, index -1 gives position 0 and the total is 0.
        // Example: the third chapter in a list of 20 is saved as 3 of 20.
        int index = chapterIndex();
        ReadStateHelper.saveBookProgress(appContext, appContext.getUserId(), bookId, chapterId, index + 1,
                bookName, bookThumb, 1, chapterName, false, 0, chapters == null ? 0 : chapters.size());
        if (appContext.isUserLogged()) {
            // Logged-in users also get a signed history post; its result and errors are ignored.
            HttpClient.post().url(ApiUrls.READ_HISTORY)
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .addParam("bid", String.valueOf(bookId))
                    .addParam("cid", String.valueOf(chapterId))
                    .sign(true, "history").build().execute(new ResultCallback2() {
                @Override
                public void onResponse(Object response, int id) {
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                }
            });
        }
    }

    /**
     * 尾部的收藏: 登录用户先存服务器, 成功后存本地; 游客只存本地。
     */
    private void toggleCollect() {
        // Removing: the server removal has no callback, and the local copy is deleted and the
        // footer updated right away, whatever the server returns.
        final int userId = appContext.getUserId();
        if (CollectManager.isBookCollected(appContext, bookId, userId)) {
            if (appContext.isUserLogged()) {
                CollectManager.removeCollect(appContext, bookId, userId, null);
            }
            CollectManager.deleteLocalCollect(appContext, bookId, userId, true);
            adapter.setFavorite(false);
        } else {
            final CollectBook book = new CollectBook();
            book.setBid(bookId);
            book.setTitle(bookName);
            book.setThumb(bookThumb);
            book.setViewType(1);
            book.setUserId(userId);
            // Adding as a logged-in user waits for the server; the local save and footer update
            // happen in the success callback, and the early return skips the immediate refresh
            // below.
            if (appContext.isUserLogged()) {
                CollectManager.addCollect(this, book, userId, new CollectManager.CollectAddTask.AddCallback() {
                    @Override
                    public void onAddSuccess(int bookId, int userId) {
                        CollectManager.saveLocalCollect(appContext, book, userId);
                        adapter.setFavorite(true);
                        adapter.notifyItemChanged(bookImages.size());
                    }

                    @Override
                    public void onAddFailure(int bookId, int userId) {
                    }
                });
                return;
            }
            // Guests save locally with user id 0, and the footer shows whether that save
            // succeeded.
            adapter.setFavorite(CollectManager.addLocalCollect(appContext, book, 0, true));
        }
        // bookImages.size() is the first position after the image rows, where the footer row sits.
        adapter.notifyItemChanged(bookImages.size());
    }

    /** 关闭阅读器时要释放的东西(评论里的动图) */
    public interface ReaderCloseListener {
        /**
         * Called once from onDestroy.
         */
        void onClose();
    }

    public void setDestroyListener(ReaderCloseListener listener) {
        destroyListener = listener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and only if a listener has been set.
        if (destroyListener != null) {
            destroyListener.onClose();
        }
    }

}
