/*
 * Shows a cartoon book's comments on two pager pages, all comments at index 0 and hot comments at
 * index 1, under two tab headers with a sliding indicator. onCreate reads the intent extras and
 * wires the tabs, but the pager is built only once book info with a thumbnail is at hand, either
 * straight from the intent or fetched by loadBookInfo. initViewPager then requests the hot-comment
 * count for the badge. selectedIndex stays -1 until the first window focus places the indicator,
 * and only after that do tab switches animate it. Activity results go to the share SDK and to both
 * fragments.
 */
package cn.qualelor.cartoon.ui.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.GsonUtils;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;
import com.umeng.socialize.UMShareAPI;
import com.viewpagerindicator.TouchViewPager;

import java.math.BigDecimal;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画的评论相关界面
 *
 */
public class CartoonAllCommentActivity extends BaseActivity
        implements FragmentInteractionListener {


    /**
     * Intent extra key for the book id; when the extra is absent, bookId becomes 0 and is sent as
     * such in both requests.
     */
    public static final String EXTRA_BOOK_ID = "bookid";
    /**
     * Sizes both tab arrays; index 0 is the all-comments tab and index 1 the hot tab, matching the
     * order the fragments are added to the pager.
     */
    private static final int TAB_COUNT = 2;

    private ClearableFragmentAdapter pagerAdapter;
    /**
     * Both fragments are created only when null, so a repeated initViewPager reuses them in a new
     * adapter.
     */
    private CartoonAllCommentFragment commentFragment;
    private HotCommentFragment hotFragment;

    protected CartoonBookDetailInfo bookInfo;
    private TextView[] tabTitleViews = new TextView[TAB_COUNT];
    private View[] tabViews = new View[TAB_COUNT];
    private TextView hotNumTxt;

    /**
     * -1 means the indicator has not been placed yet; highlightTab does nothing until
     * moveIndicator sets a real index.
     */
    private int selectedIndex = -1;

    protected int bookId;
    protected int chapterId;
    protected int type = 0;
    /**
     * Set from the book info's thumbnail, which must be present before the pager is built.
     */
    protected String thumb = "";
    private TouchViewPager viewPager;
    protected String chapterName = "";
    private AppContext appContext;
    protected boolean showCommentBox = false;
    private ImageView tabIndicator;
    private RelativeLayout tabLayout;

    private RelativeLayout rootView;
    /**
     * Holds one listener; each setDestroyListener call replaces it, and it runs from onDestroy.
     */
    private DestroyListener destroyListener;

    public void setDestroyListener(DestroyListener listener) {
        this.destroyListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_man_comment_list_cartoon_read);
        Intent intent = getIntent();
        bookId = intent.getIntExtra(CartoonAllCommentActivity.EXTRA_BOOK_ID, 0);
        chapterName = intent.getStringExtra("chaptername");
        type = intent.getIntExtra("type", 0);
        chapterId = intent.getIntExtra("chapterid", 0);
        showCommentBox = intent.getBooleanExtra("isShowCommentBox", false);
        this.bookInfo = (CartoonBookDetailInfo) intent
                .getSerializableExtra("bookinfo");
        this.appContext = AppContext.getInstance();

        // The flag lives on the shared AppContext, so GIF drawables load only once for the process
        // rather than once per activity.
        if (!appContext.mReady) {
            appContext.loadGifDrawables();
            appContext.mReady = true;
        }
        hotNumTxt = (TextView) findViewById(R.id.hot_comment_num_txt);
        viewPager = (TouchViewPager) findViewById(R.id.pagerSc);
        this.tabLayout = (RelativeLayout) findViewById(R.id.tabLayout);


        TextView titleTxt = (TextView) this.findViewById(R.id.title_txt);
        titleTxt.setText("评论列表");
        titleTxt.setTextColor(getResources().getColor(R.color.update_txt_color));
        RelativeLayout backLayout = (RelativeLayout) this
                .findViewById(R.id.back_layout);

        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.hideSoftKeyboard(CartoonAllCommentActivity.this);
                CartoonAllCommentActivity.this.finish();
            }
        });


        this.tabTitleViews[0] = (TextView) this.findViewById(R.id.comment_txt);
        // Both titles start in the same colour; moveIndicator or highlightTab recolours them once
        // a tab is selected.
        this.tabTitleViews[0].setTextColor(this.getResources().getColor(R.color.to_top_color));

        tabViews[0] = findViewById(R.id.zonghe_layout);
        tabViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0, true);
            }
        });
        this.tabTitleViews[1] = (TextView) this.findViewById(R.id.hot_comment_txt);
        this.tabTitleViews[1].setTextColor(this.getResources().getColor(R.color.to_top_color));

        tabViews[1] = findViewById(R.id.hot_layout);
        tabViews[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1, true);
            }
        });
        tabIndicator = (ImageView) findViewById(R.id.imgTransTab);

            // Three cases: book info with a thumbnail builds the pager now, book info without one
            // fetches details first, and no book info leaves the pager without an adapter.
            if (bookInfo != null) {
                if (bookInfo.getThumb() != null) {
                    thumb = bookInfo.getThumb();
                    initViewPager();
                } else {
                    loadBookInfo();
                }
            }


        rootView = (RelativeLayout) findViewById(R.id.rootview);
        // Treats a height gap over 100 px between the window root and this layout as the soft
        // keyboard being open. For example, a root of 1920 and a layout of 1100 give 820, so the
        // flag becomes true. The flag is static on the fragment class, so every instance sees it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 100) {
                    CartoonAllCommentFragment.setDefaultFlag(true);
                } else {
                    CartoonAllCommentFragment.setDefaultFlag(false);
                }
            }
        });

    }

    /**
     * Fragments are added in tab order, so page positions line up with tabViews and tabTitleViews
     * indices. The hot count is requested last, once the pager exists.
     */
    private void initViewPager() {
        this.pagerAdapter = new ClearableFragmentAdapter(this.getSupportFragmentManager(),
                this);
        if (commentFragment == null) {
            commentFragment = new CartoonAllCommentFragment();
        }
        pagerAdapter.addFragment(commentFragment);
        if (hotFragment == null) {
            hotFragment = new HotCommentFragment();
        }
        pagerAdapter.addFragment(hotFragment);

        viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(new PageChangeListener());
        // Routes the pager's show/hide gesture to whichever fragment is on screen; each fragment
        // uses its own method name for moving its header.
        viewPager.setOnShowHiddenBottomBarListerner(new TouchViewPager.OnShowHiddenBottomBarListerner() {
            @Override
            public void onShowHidden(Boolean isShow) {
                if (viewPager.getCurrentItem() == 0) {
                    if (commentFragment != null) {
                        commentFragment.toggleHeader(isShow);
                    }
                } else if (viewPager.getCurrentItem() == 1) {
                    if (hotFragment != null) {
                        hotFragment.animateHeader(isShow);
                    }
                }

            }
        });

        loadHotNum();
    }

    /**
     * The response is handled in OnDataListener as raw JSON; the success and finish callbacks are
     * left empty. The book, user and chapter ids are sent as params.
     */
    public void loadHotNum() {
        int userId = AppUtils.getAppContext(CartoonAllCommentActivity.this).getUserId();
        HttpRequest2 hotNumRequest = new HttpRequest2(CartoonAllCommentActivity.this, null, new HttpRequest2.SuccessCallback() {
            @Override
            public void onSuccess(Object entity) {
            }
        });

        hotNumRequest.setOnDataListener(new HttpRequest2.OnDataListener() {
            @Override
            public void onData(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("hot_num")) {
                        String hotNum = json.getString("hot_num");
                        // A "hot_num" of "0" or an empty string hides the badge, and a missing key
                        // leaves it as it was. "12345" shows as "1.2万" through formatCount.
                        if (!StringUtils.isEmpty(hotNum) && Integer.parseInt(hotNum) != 0) {
                            hotNumTxt.setVisibility(View.VISIBLE);
                            hotNumTxt.setText(formatCount(Integer.parseInt(hotNum)));
                        } else {
                            hotNumTxt.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        hotNumRequest.setOnFinishListener(new HttpRequest2.OnFinishListener() {
            @Override
            public void onFinish() {
            }
        });

        hotNumRequest.setUrl(ApiUrls.COMMENT_HOT_NUM);
        hotNumRequest.addParam("bookid", bookId);
        hotNumRequest.addParam("userid", userId);
        hotNumRequest.addParam("chapterid", chapterId);
        hotNumRequest.execute();

    }

    /**
     * Shortens a count with 万 above 9999 and 亿 above 99999999, rounding half-up to one decimal.
     */
    private String formatCount(int num) {
        String rsl = "";
        if (num > 99999999) {
            // The float is turned into a BigDecimal via its string form so rounding works on the
            // printed decimal. For example, 150000000 gives 1.5, so the result is "1.5亿".
            float temp = num / 100000000f;
            BigDecimal b = new BigDecimal(String.valueOf(temp));
            rsl = String.valueOf(b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "亿";
        } else if (num > 9999) {
            // For example, 123456 gives 12.3456, which rounds to 12.3 and yields "12.3万". 99999
            // gives 9.9999, which rounds to "10.0万".
            float temp = num / 10000f;
            BigDecimal b = new BigDecimal(String.valueOf(temp));
            rsl = String.valueOf(b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + "万";
        } else {
            rsl = String.valueOf(num);
        }
        return rsl;
    }

    @Override
    public void onFragmentInteraction(Object data) {
    }

    /**
     * With scroll true, setCurrentItem also fires onPageSelected, which calls highlightTab again
     * for the same position. By then selectedIndex already matches, so the repeated animation
     * stays in place.
     */
    private void selectTab(int position, boolean scroll) {
        highlightTab(position);
        if (scroll) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View positions are only known after layout, so the first focus, and only while nothing
        // is selected, centres the indicator under tab 0 and sets selectedIndex.
        if (hasFocus && selectedIndex == -1) {
            moveIndicator(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK gets results first, then each fragment that exists, so share or login
        // flows started inside a fragment can finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        appContext = AppContext.getInstance();
        if (commentFragment != null) {
            this.commentFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (this.hotFragment != null) {
            this.hotFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void moveIndicator(int position) {
        // 指示器居中于当前标签
        View tabView = tabViews[position];
        // Centres the indicator under the tab. For a tab at left 0 and width 300 with a 60-wide
        // indicator, the offset is 0 + 150 - 30 = 120.
        int offset = tabView.getLeft() + tabView.getWidth() / 2 - tabIndicator.getWidth() / 2;

        // The animation starts from the indicator's layout position. fillAfter keeps it drawn at
        // the target, while getLeft keeps returning the layout position.
        int oldOffset = tabIndicator.getLeft();
        TranslateAnimation translateAnimation = new TranslateAnimation(oldOffset, offset, 0, 0);
        translateAnimation.setDuration(100);
        translateAnimation.setFillAfter(true);
        tabIndicator.startAnimation(translateAnimation);
        this.selectedIndex = position;
        int viewPagerIndex = viewPager.getCurrentItem();

        if (position == 0) {
            hotNumTxt.setSelected(false);
            this.tabTitleViews[0].setTextColor(this.getResources().getColor(
                    R.color.update_txt_color));
            this.tabTitleViews[1].setTextColor(this.getResources().getColor(
                    R.color.comment_txt_color));
        } else if (position == 1) {
            hotNumTxt.setSelected(true);
            this.tabTitleViews[0].setTextColor(this.getResources().getColor(
                    R.color.comment_txt_color));
            this.tabTitleViews[1].setTextColor(this.getResources().getColor(
                    R.color.update_txt_color));
        }


    }

    /**
     * Animates the indicator from the previously selected tab's centre to the new one and swaps
     * title colours and the badge's selected state. It is skipped entirely while selectedIndex is
     * -1.
     */
    private void highlightTab(int position) {

        View tabView = tabViews[position];

        if (this.selectedIndex != -1) {
            View oldView = tabViews[this.selectedIndex];
            //计算  偏移值(当前位置-原先位置)
            int oldFrom = oldView.getLeft() + oldView.getWidth() / 2 - tabIndicator.getWidth() / 2;
            int oldTo = tabView.getLeft() + tabView.getWidth() / 2 - tabIndicator.getWidth() / 2;
            TranslateAnimation translateAnimation = new TranslateAnimation(oldFrom, oldTo, 0, 0);
            translateAnimation.setDuration(100);
            translateAnimation.setFillAfter(true);
            tabIndicator.startAnimation(translateAnimation);
            if (position == 0) {
                hotNumTxt.setSelected(false);
                this.tabTitleViews[0]
                        .setTextColor(this.getResources()
                                .getColor(R.color.update_txt_color));
                this.tabTitleViews[1]
                        .setTextColor(this.getResources().getColor(
                                R.color.comment_txt_color));
            } else if (position == 1) {
                hotNumTxt.setSelected(true);
                this.tabTitleViews[0]
                        .setTextColor(this.getResources().getColor(
                                R.color.comment_txt_color));
                this.tabTitleViews[1].setTextColor(this.getResources()
                        .getColor(R.color.update_txt_color));
            }
            this.selectedIndex = position;
        }
    }

    /**
     * Needs a network connection, otherwise it shows a toast and returns. It sends a signed GET
     * for the book details, and errors are ignored.
     */
    private void loadBookInfo() {
        if (!appContext.isNetworkConnected()) {
            AppUtils.showToast(CartoonAllCommentActivity.this, "网络连接失败，请检查网络", 0);
            return;
        }
        String url = ApiUrls.BOOK_DETAIL;
        HttpClient.get().url(url)
                .addParam("bookid", String.valueOf(bookId))
                .addParam("userid", String.valueOf(appContext.getUserId()))
                .sign(true, null).
                build().execute(new ResultCallback2() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(Object response, int i) {
                parseResponse((String) response, i);
            }

            public void parseResponse(String dataStr, int requestId) {
                if (dataStr == null) {
                    return;
                }
                // A null body or an unparsable result ends here, so the pager is never built in
                // those cases.
                BaseBean result = GsonUtils.fromJsonToBean(dataStr, CartoonBookDetailInfo.class);
                if (result == null) {
                    return;
                }
                // Only code 0 counts as success; it stores the book info and thumbnail, then
                // builds the pager.
                if (result.getCode() == 0) {
                    CartoonAllCommentActivity.this.bookInfo = (CartoonBookDetailInfo) result.getData();
                    CartoonAllCommentActivity.this.thumb = bookInfo.getThumb();
                    initViewPager();
                }
            }
        });

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int pos) {
            // Hides the keyboard whenever the page changes, so input from one tab does not stay
            // open over the other.
            AppUtils.hideSoftKeyboard(CartoonAllCommentActivity.this);
            highlightTab(pos);

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public interface DestroyListener {
        void onDestroyed();
    }


    @Override
    protected void onDestroy() {
        // The listener is told after the base class has finished destroying the activity.
        super.onDestroy();

        if (destroyListener != null) {
            destroyListener.onDestroyed();
        }

    }

}
