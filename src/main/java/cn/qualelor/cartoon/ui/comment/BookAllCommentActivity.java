/*
 * Shows a three-tab comment screen for one book: a general comment list, a hot comment list and an
 * author page, switched by tapping tab headers or swiping a pager. onCreate copies the book id,
 * type, chapter id and book info from the launching intent into static fields, which the static
 * FragmentFactory reads whenever the pager asks for a page; onResume writes this instance's own
 * copies back, so the screen in front decides what new fragments receive. A sliding indicator
 * image and header colors follow the selected tab. The hot count comes from an HTTP request, and
 * the author count comes from the intent.
 */
package cn.qualelor.cartoon.ui.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.novel.NovelAuthorFragment;

import com.umeng.socialize.UMShareAPI;
import com.viewpagerindicator.TouchViewPager;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画评论列表
 */
public class BookAllCommentActivity extends BaseActivity{
    /**
     * onCreate reads this key first as an int extra and, if that yields 0, as a numeric string
     * extra.
     */
    public static final String BOOK_ID_EXTRA = "bookid";
    /**
     * bookId, type, chapterId, bookInfo and commentFragment are static because the static
     * FragmentFactory reads them. Each onCreate and onResume overwrites them, so the instance of
     * this screen in front decides what every fragment built after that receives.
     */
    protected static int bookId;
    /**
     * Set only when the int extra was missing or 0. It then holds the string form of the id, or
     * null when that is absent too.
     */
    protected String bookIdText;
    /**
     * 0 selects the comic path (cartoonBookInfo and the comic count URL); any other value selects
     * the novel path.
     */
    private static int type = 0;
    private static CartoonBookDetailInfo cartoonBookInfo;
    private static NovelDetailInfo novelBookInfo;
    private static int chapterId;
    public static Object bookInfo;
    private static BookCommentListFragment commentFragment;
    /**
     * Per-instance copies of the statics, saved once intent parsing is done and written back in
     * onResume.
     */
    private int ownBookId;
    private int ownType;
    private int ownChapterId;
    private Object ownBookInfo;
    private BookCommentListFragment ownCommentFragment;

    /**
     * Indexed by tab position 0..2, which matches the pager page positions.
     */
    private TextView[] tabTexts = new TextView[3];
    private View[] tabLayouts = new View[3];
    private ImageView transTabImage;
    private RelativeLayout tabLayout;
    private static final int TAB_COUNT = 3;
    private TouchViewPager viewPager;
    private CommentPagerAdapter pagerAdapter;
    /**
     * -1 means no tab has been highlighted yet. animateTabTo does nothing while it stays -1, and
     * onWindowFocusChanged uses it to run the first highlight once.
     */
    private int currentTab = -1;
    private RelativeLayout rootView;
    /**
     * 2 opens the screen on the author tab; every other value leaves tab 0.
     */
    private int pageType;
    private int authorNum;//作者评论总数
    private TextView authorNumText;
    private TextView hotNumText;//热点评论总数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip_man_comment);
        Intent intent = getIntent();
        // getIntExtra returns the default 0 when the extra is absent or not an int, so 0 triggers
        // the string fallback below.
        bookId = intent.getIntExtra(BOOK_ID_EXTRA, 0);
        //兼容bookid的两种传值方式
        if (bookId==0) {
            bookIdText = intent.getStringExtra(BOOK_ID_EXTRA);
            if (bookIdText!=null) {
                // A non-numeric string makes parseInt throw NumberFormatException here.
                bookId = Integer.parseInt(bookIdText);
            }
        }
        type = intent.getIntExtra("type", 0);
        chapterId = intent.getIntExtra("chapterid", 0);
        pageType = intent.getIntExtra("pagetype", 0);
        authorNum = intent.getIntExtra("authorNum", 0);
        cartoonBookInfo = (CartoonBookDetailInfo)intent.getSerializableExtra("bookinfo");
        novelBookInfo = (NovelDetailInfo)intent.getSerializableExtra("novelbookinfo");
        // bookInfo is typed Object so that the factory can pass either kind of detail info to the
        // tab-0 fragment.
        if(type==0){
            bookInfo = cartoonBookInfo;
        } else {
            bookInfo = novelBookInfo;
        }

        ownBookId = bookId;
        ownType = type;
        ownChapterId = chapterId;
        ownBookInfo = bookInfo;
        // Clearing the shared tab-0 fragment makes the factory build a new one from this screen's
        // values instead of reusing another instance's.
        commentFragment = null;
        pagerAdapter = new CommentPagerAdapter(getSupportFragmentManager());
        hotNumText = (TextView)findViewById(R.id.hot_comment_num_txt);
        authorNumText = (TextView)findViewById(R.id.author_comment_num_txt);
        // The author badge is shown only for a positive count; 0 or a missing extra hides it.
        if(authorNum>0){
            authorNumText.setVisibility(View.VISIBLE);
            authorNumText.setText(String.valueOf(authorNum));
        } else {
            authorNumText.setVisibility(View.GONE);
        }
        viewPager = (TouchViewPager)findViewById(R.id.pagerSc);
        tabLayout = (RelativeLayout)findViewById(R.id.tabLayout);

        TextView titleTxt= (TextView) findViewById(R.id.title_txt);
        titleTxt.setText("评论列表");
        titleTxt.setTextColor(getResources().getColor(R.color.update_txt_color));

        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideSoftKeyboard( BookAllCommentActivity.this);
                finish();
            }
        });
        TextView commentTxt = (TextView) findViewById(R.id.comment_txt);
        commentTxt.setTextColor(getResources().getColor(R.color.to_top_color));
        tabTexts[0] = commentTxt;
        RelativeLayout zonghe = (RelativeLayout)findViewById(R.id.zonghe_layout);
        tabLayouts[0] = zonghe;
        zonghe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTab(0, true);
            }
        });
        TextView hotCommentTxt = (TextView) findViewById(R.id.hot_comment_txt);
        hotCommentTxt.setTextColor(getResources().getColor(R.color.to_top_color));
        tabTexts[1] = hotCommentTxt;
        RelativeLayout hotcomment = (RelativeLayout)findViewById(R.id.hot_layout);
        tabLayouts[1] = hotcomment;
        hotcomment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTab(1, true);
            }
        });
        TextView authorcomment = (TextView) findViewById(R.id.author_comment_txt);
        authorcomment.setTextColor(getResources().getColor(R.color.to_top_color));
        tabTexts[2] = authorcomment;
        RelativeLayout authorLayout = (RelativeLayout)findViewById(R.id.author_layout);
        tabLayouts[2] = authorLayout;
        authorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectTab(2, true);
            }
        });
        transTabImage = (ImageView)findViewById(R.id.imgTransTab);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        rootView = (RelativeLayout) findViewById(R.id.rootview);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: window root height 1920 and content height 1100 give 820, which is
                // above 100, so the tab-0 list gets true. When the heights are equal the
                // difference is 0 and it gets false.
                int heightDiff = rootView.getRootView().getHeight()-rootView.getHeight();
                if(heightDiff>100){
                    if(commentFragment!=null){
                        commentFragment.updateShareLayout(true);
                    }
                }else {
                    if(commentFragment!=null){
                        commentFragment.updateShareLayout(false);
                    }
                }
            }
        });
        // currentTab is still -1 here, so animateTabTo and the resulting onPageSelected only move
        // the pager. The header colors and indicator for tab 2 are set later in
        // onWindowFocusChanged.
        if(pageType==2)
            selectTab(2, true);
        if(type==0){
            loadCommentNum();
        } else {
            loadNovelCommentNum();
        }
    }

    /**
     * Requests the comic hot-comment count with bookid, userid and chapterid. Only the raw-data
     * listener acts; the success and finish callbacks are empty. The "hot_num" field fills
     * hotNumText, and a response without that field leaves the badge unchanged.
     */
    public void loadCommentNum() {
        int uid;
        AppUtils appUtils = AppUtils.getInstance(this);
        uid = appUtils.getUserId();
        HttpRequest2 request = new HttpRequest2(this, null,new HttpRequest2.SuccessCallback() {

            @Override
            public void onSuccess(Object data) {

            }
        });
        request.setOnDataListener(new HttpRequest2.OnDataListener() {

            @Override
            public void onData(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if(json.has("hot_num")){
                        String hotNum = json.getString("hot_num");
                        // An empty string or "0" hides the badge. Only JSONException is caught, so
                        // parseInt on a non-numeric value throws out of onData.
                        if(StringUtils.isEmpty(hotNum)||Integer.parseInt(hotNum)==0){
                            hotNumText.setVisibility(View.GONE);
                        } else {
                            hotNumText.setVisibility(View.VISIBLE);
                            // Example: "12345" is shown as "1.2万".
                            hotNumText.setText(formatCount(Integer.parseInt(hotNum)));
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        request.setOnFinishListener(new HttpRequest2.OnFinishListener() {

            @Override
            public void onFinish() {


            }
        });
        request.setUrl(ApiUrls.comicHotCommentNumUrl);
        request.addParam("bookid",bookId);
        request.addParam("userid", uid);
        request.addParam("chapterid", chapterId);
        request.execute();
    }

    /**
     * Does the same as loadCommentNum for novels: it uses the novel count URL and sends no
     * chapterid.
     */
    public void loadNovelCommentNum(){
        String url = ApiEndpoints.hotCommentNumUrl;
        int uid;
        AppUtils appUtils = AppUtils.getInstance(this);
        uid = appUtils.getUserId();
        HttpRequest2 request = new HttpRequest2(this, null,new HttpRequest2.SuccessCallback() {

            @Override
            public void onSuccess(Object data) {

            }
        });
        request.setOnDataListener(new HttpRequest2.OnDataListener() {

            @Override
            public void onData(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if(json.has("hot_num")){
                        String hotNum = json.getString("hot_num");
                        if(StringUtils.isEmpty(hotNum)||Integer.parseInt(hotNum)==0){
                            hotNumText.setVisibility(View.GONE);
                        } else {
                            hotNumText.setVisibility(View.VISIBLE);
                            hotNumText.setText(formatCount(Integer.parseInt(hotNum)));
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        request.setOnFinishListener(new HttpRequest2.OnFinishListener() {

            @Override
            public void onFinish() {


            }
        });
        request.setUrl(url);
        request.addParam("bookid",bookId);
        request.addParam("userid", uid);
        request.execute();
    }

    /**
     * Counts above 99,999,999 are divided by 100,000,000 with the suffix 亿, and counts above 9,999
     * are divided by 10,000 with 万. The result is rounded half-up to one decimal through a
     * BigDecimal built from the float's string, so the rounding sees the printed digits. Examples:
     * 12345 → 1.2345 → "1.2万"; 99999 → 9.9999 → "10.0万"; 250000000 → "2.5亿"; 500 → "500".
     */
    private String formatCount(int count){
        String num;
        if (count>99999999){
            String value = String.valueOf((float)count/100000000);
            float rounded = new BigDecimal(value).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
            num = String.valueOf(rounded)+"亿";
        } else if(count>9999){
            String value = String.valueOf((float)count/10000);
            float rounded = new BigDecimal(value).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
            num = String.valueOf(rounded)+"万";
        } else {
            num = String.valueOf(count);
        }
        return num;
    }
    /**
     * Updates the header first and then the pager. The page change fires onPageSelected, which
     * runs animateTabTo again with the same index, so the second animation starts and ends at the
     * same spot.
     */
    private void selectTab(int currentTab, boolean smoothScroll) {
        animateTabTo(currentTab);
        if (smoothScroll) {
            viewPager.setCurrentItem(currentTab);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Runs only until a tab has been highlighted. Once the window has focus the views are laid
    	// out, so the getLeft and getWidth values used for the indicator are real sizes, not
    	// zeros.
    	if(hasFocus&&currentTab==-1){
    		if(pageType==2){
        		highlightTab(2);
        	}else {
        		highlightTab(0);
        	}
    	}

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the Umeng share API so that activities it started can report back.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unlike animateTabTo, this works even when currentTab is -1 and starts the slide from the
     * image's own left edge. Setting currentTab here is what enables animateTabTo afterwards.
     */
    protected void highlightTab(int index) {
		View newTab = tabLayouts[index];
		// Centers the indicator under the tab. Example: tab left 360, tab width 360, image width
		// 120 gives 360 + 180 − 60 = 480.
		int newX = newTab.getLeft() + newTab.getWidth()/2 - transTabImage.getWidth()/2;
        int oldX = transTabImage.getLeft();
        TranslateAnimation translate = new TranslateAnimation(
        		oldX, newX, 0, 0);
        translate.setDuration(100);
        translate.setFillAfter(true);
        transTabImage.startAnimation(translate);
        currentTab = index;
        viewPager.getCurrentItem();
        // Tab 0 grays both badges, tab 1 turns the hot badge blue, and tab 2 (the else branch)
        // turns the author badge blue. The selected tab's title uses update_txt_color.
        // animateTabTo repeats this scheme, so change both together.
        if(index ==0){
            hotNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            hotNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
            authorNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            authorNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
            tabTexts[0].setTextColor(getResources().getColor(R.color.update_txt_color));
            tabTexts[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
            tabTexts[2].setTextColor(getResources().getColor(R.color.comment_txt_color));
        }  else if(index==1){
            tabTexts[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
            tabTexts[1].setTextColor(getResources().getColor(R.color.update_txt_color));
            tabTexts[2].setTextColor(getResources().getColor(R.color.comment_txt_color));

            hotNumText.setBackgroundResource(R.drawable.comment_num_bg_blue);
            hotNumText.setTextColor(getResources().getColor(R.color.novel_tab_blue));
            authorNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            authorNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
        }else {
            tabTexts[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
            tabTexts[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
            tabTexts[2].setTextColor(getResources().getColor(R.color.update_txt_color));

            authorNumText.setBackgroundResource(R.drawable.comment_num_bg_blue);
            authorNumText.setTextColor(getResources().getColor(R.color.novel_tab_blue));
            hotNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
            hotNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
        }

	}

    /**
     * Slides the indicator from the old tab's center to the new tab's center and recolors the
     * headers. Nothing happens while currentTab is -1.
     */
    private void animateTabTo(int index) {
        View newTab = tabLayouts[index];
        if(currentTab!=-1){
            View oldTab = tabLayouts[currentTab];
            int oldX = oldTab.getLeft() + oldTab.getWidth()/2 - transTabImage.getWidth()/2;
            int newX = newTab.getLeft() + newTab.getWidth()/2 - transTabImage.getWidth()/2;
            TranslateAnimation translate = new TranslateAnimation(
                    oldX, newX, 0, 0);
            translate.setDuration(100);
            // A TranslateAnimation does not move the view's layout position, so fill-after keeps
            // the image drawn at the end point. The next slide still computes its start from the
            // old tab, not from the image.
            translate.setFillAfter(true);
            transTabImage.startAnimation(translate);
            if(index ==0){
                hotNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
                hotNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
                authorNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
                authorNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));

                tabTexts[0].setTextColor(getResources().getColor(R.color.update_txt_color));
                tabTexts[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
                tabTexts[2].setTextColor(getResources().getColor(R.color.comment_txt_color));
            }  else if(index==1){
                tabTexts[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
                tabTexts[1].setTextColor(getResources().getColor(R.color.update_txt_color));
                tabTexts[2].setTextColor(getResources().getColor(R.color.comment_txt_color));

                hotNumText.setBackgroundResource(R.drawable.comment_num_bg_blue);
                hotNumText.setTextColor(getResources().getColor(R.color.novel_tab_blue));
                authorNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
                authorNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
            }else {
                tabTexts[0].setTextColor(getResources().getColor(R.color.comment_txt_color));
                tabTexts[1].setTextColor(getResources().getColor(R.color.comment_txt_color));
                tabTexts[2].setTextColor(getResources().getColor(R.color.update_txt_color));

                authorNumText.setBackgroundResource(R.drawable.comment_num_bg_blue);
                authorNumText.setTextColor(getResources().getColor(R.color.novel_tab_blue));
                hotNumText.setBackgroundResource(R.drawable.comment_num_gray_bg);
                hotNumText.setTextColor(getResources().getColor(R.color.comment_txt_color));
            }
            currentTab = index;
        }
    }


    /**
     * FragmentPagerAdapter calls getItem only when its fragment manager has no fragment for a
     * position. instantiateItem runs every time a page is attached, so capturing the fragment
     * there also catches fragments the manager restored.
     */
    private class CommentPagerAdapter extends FragmentPagerAdapter {

        public CommentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentFactory.createFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // Only page 0 is captured, because the layout listener talks only to that list. The
            // cast relies on the factory returning a BookCommentListFragment for position 0.
            if (position == 0) {
                ownCommentFragment = (BookCommentListFragment) item;
                commentFragment = ownCommentFragment;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Keeps pager positions within 0..2, the only positions the factory handles. Any other
            // position would return null.
            return TAB_COUNT;
        }

    }

    private static class FragmentFactory {
        public static Fragment createFragment(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    // The tab-0 fragment is cached statically so the layout listener can reach the
                    // instance the pager shows. It is rebuilt only after onCreate or onDestroy clears it.
                    if(commentFragment==null)
                    commentFragment = BookCommentListFragment.newInstance(type,bookId,bookInfo,chapterId);
                    fragment = commentFragment;
                    break;
                case 1:
                    // Pages 1 and 2 are built fresh on every getItem call, from the statics as
                    // they stand at that moment.
                    fragment = BookCommentListFragment2.newInstance(bookId, type, chapterId);
                    break;
                case 2:
                    fragment = new NovelAuthorFragment(bookId);
                    break;
            }
            return fragment;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Hides the soft keyboard on every page change, then moves the header to match.
            AppUtils.hideSoftKeyboard( BookAllCommentActivity.this);
            animateTabTo(position);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another instance of this screen opened on top overwrites the statics in its own
        // onCreate. Restoring them here keeps later factory calls and the layout listener working
        // with this screen's book.
        bookId = ownBookId;
        type = ownType;
        chapterId = ownChapterId;
        bookInfo = ownBookInfo;
        commentFragment = ownCommentFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static is cleared only if it still points at this screen's fragment, so destroying a
        // background instance does not drop the fragment of the one in front.
        if(commentFragment==ownCommentFragment)
        commentFragment = null;
    }


}
