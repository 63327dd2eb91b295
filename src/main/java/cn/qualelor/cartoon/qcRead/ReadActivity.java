/*
 * Shows a novel chapter by chapter in a swipeable pager. It reads each chapter's files from a
 * cache or download directory, downloads them when absent, and splices neighbouring chapters onto
 * one running page list held by the ReadManager. onCreate picks the start chapter from the shared
 * chapter list. loadChapter and openChapter then choose between parsing local files, starting a
 * download, or inserting a one-page placeholder. loadChapterContent paginates on a worker thread
 * and posts a Message whose what code (1 to 8) tells the handler on the UI thread how to merge the
 * new pages; which code is sent depends on the firstLoad, loadingPrev, loadingNext, needPrevMerge,
 * needNextMerge, chapterSwitching and jumping flags and the prevPages, currentPages and nextPages
 * buffers, so callers set those before calling loadChapter. Taps, drags, volume keys and menu
 * buttons drive page turns, chapter jumps, bookmarks, night mode, font size, brightness and
 * sharing.
 */
package cn.qualelor.cartoon.qcRead;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.bean.GetScoreInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.BitmapSaver;
import cn.qualelor.cartoon.common.BrightnessUtils;
import cn.qualelor.cartoon.common.FileUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookFlagBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.qcbean.NovelDetailInfo;
import cn.qualelor.cartoon.qcbean.PageBean;
import cn.qualelor.cartoon.qcbean.ParagraphBean;
import cn.qualelor.cartoon.qcdownload.ChapterDownloader;
import cn.qualelor.cartoon.qcdownload.DownloadManager2;
import cn.qualelor.cartoon.qcdownload.DownloadQueue;
import cn.qualelor.cartoon.qcdownload.DownloadTask;
import cn.qualelor.cartoon.task.BookReadTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.comment.BookAllCommentActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.novel.NovelFinishRecommendActivity;
import cn.qualelor.cartoon.ui.pay.NewPropsRewardActivity;
import cn.qualelor.cartoon.umeng.ShareContent;
import cn.qualelor.cartoon.umeng.ShareContentFactory;
import cn.qualelor.cartoon.util.TouchDragDetector;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.ShareDialog;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.viewpagerindicator.TouchViewPager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读小说页面
 *
 */
public class ReadActivity extends BaseActivity implements OnClickListener,
        ReadPageAdapter.PageLoadListener {
    /**
     * Passed to setPageName in initViews.
     */
    String pageName = "ReadActivity";
    /**
     * True until the first chapter has been paginated. While it is set, loadChapterContent takes
     * its first-load branch (message 2) and clears the flag there. onNewIntent sets it again for a
     * reload, and loadChapterForPage clears it so a page jump never takes that branch.
     */
    boolean firstLoad = true;// 判断是不是第一次加载
    /**
     * Set when a font-size change starts and cleared by message 5. A second size-button press is
     * ignored while the first repagination is still running.
     */
    boolean fontChanging = false;// 判断是不是在设置字体大小
    /**
     * Pages of the chapter opened first, or of the chapter just jumped to. Assembly joins
     * prevPages, currentPages and nextPages in that order into the ReadManager's page list.
     */
    ArrayList<PageBean> currentPages = new ArrayList<>();
    /**
     * Pages of the chapter before currentPages, filled by the first-load chain or by the jump
     * branch. Once assembled, its size is the pager position of the first page of currentPages.
     */
    ArrayList<PageBean> prevPages = new ArrayList<>();
    /**
     * Pages that follow currentPages, filled by the next-chapter step of the first-load chain or
     * by the jump branch of loadChapterContent.
     */
    ArrayList<PageBean> nextPages = new ArrayList<>();
    /**
     * Set while a previous chapter is being loaded. Together with needPrevMerge it decides between
     * buffering into prevPages (message 1) and prepending directly (message 6).
     */
    boolean loadingPrev = false;// 是不是加载上一章
    /**
     * Set while a following chapter is being loaded. With needNextMerge it decides between
     * buffering into nextPages (leading to message 4) and appending directly (message 7).
     */
    boolean loadingNext = false;// 是不是加载下一章
    /**
     * True while the previous chapter still has to be buffered for the initial three-chapter
     * assembly. loadChapterContent clears it when it consumes it, and page-turn loads set it false
     * so the chapter is prepended at once. If it stays true because the book opened at chapter 0,
     * the assembly joins only current and next pages.
     */
    boolean needPrevMerge = true;// 需不需要合并上章
    /**
     * Plays the same role as needPrevMerge for the following chapter: true buffers into nextPages
     * for assembly, false appends at once through message 7.
     */
    boolean needNextMerge = true;// 需不需要合并下章
    /**
     * Set when a bookmark is attempted without a login, just before the login screen opens.
     */
    boolean pendingLogin = false;
    /**
     * Marks a neighbour load started by reading across a chapter edge (page turn or swipe preload)
     * rather than by a jump. Message 6 then keeps the same page on screen after the prepend, and
     * message 7 appends without moving the pager. openChapter's placeholder branch repositions
     * only when this flag is false.
     */
    boolean chapterSwitching = false;// 章节切换
    /**
     * Index of the shown page in the ReadManager's page list. onPageSelected, prevPage, nextPage
     * and seekToProgress keep it equal to the pager's current item.
     */
    int currentPageIndex = 0;// 当前页
    /**
     * Page index, inside its own chapter, of the page shown when a previous-chapter preload
     * begins. Message 6 adds the prepended chapter's page count to it so the same page stays on
     * screen.
     */
    int restorePageIndex = 0;// 保存页数
    /**
     * Bookmark paragraph number passed in the intent as text. On first load it is parsed with
     * Integer.parseInt to find the page holding that paragraph; onNewIntent clears it.
     */
    String markIndex = null;// 书签
    /**
     * Starts true and is cleared once pages are shown, by messages 2, 4, 6, 7 and 8 or by the
     * openChapter placeholder branch. While it is true, the bookmark, chapter, font and volume-key
     * actions and the edge-drag jumps do nothing.
     */
    boolean isLoading = true;// 是不是正在加载
    /**
     * Asks message 6 to land on the last page of the prepended chapter instead of its first page.
     * jumpToPrevChapter sets it and message 6 clears it.
     */
    boolean jumpToLastPage = false;// 加载上一章后跳到它的最后一页
    /**
     * Taken from the static LockType.chapters on create and on a reload. The chapter number stored
     * on each page indexes this list, and its last index marks the final chapter.
     */
    ArrayList<ChapterInfo> chapterList;// 章节列表
    AppContext appContext;
    /**
     * Set from the get_coin value in the queryCoinState response, where 1 enables it. It decides
     * whether the reward button reappears when the menus are hidden.
     */
    boolean rewardEnabled = false; // 是不是打赏

    /**
     * Order matters here. requestWindowFeature must come before setContentView, and pageAdapter
     * must exist before initViews because initViews calls setNight on it. initDownload must run
     * before the first loadChapter because openChapter may hand the chapter to chapterDownloader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 设置全屏
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window myWindow = this.getWindow();
        myWindow.setFlags(flag, flag);
        appContext = (AppContext) getApplicationContext();
        // The ReadManager comes from getInstance. Its page list is what the adapter shows and what
        // every page index in this class refers to.
        reader = ReadManager.getInstance(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen size feeds the adapter's page layout and the tap zones in the touch listener
        // below.
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        setContentView(R.layout.ac_read);
        pageAdapter = new ReadPageAdapter(this, screenWidth, screenHeight, this);
        initViews();
        viewPager.setAdapter(pageAdapter);
        Intent intent = getIntent();
        // The chapterinfo extra must be present: its cid picks the start chapter further down, and
        // a missing extra makes getCid throw.
        ChapterInfo chapterInfo = (ChapterInfo) intent
                .getSerializableExtra("chapterinfo");
        chapterList = LockType.chapters;
        bookName = intent.getStringExtra("bookName");
        bookThumb = intent.getStringExtra("bookThumb");
        // Defaults to 0 when the extra is missing. The id goes into downloads, reports and every
        // screen opened from the menu.
        bookId = intent.getIntExtra("bookid", 0);
        collected = intent.getBooleanExtra("collected", false);
        if (intent.hasExtra("mindex"))
            markIndex = intent.getStringExtra("mindex");
        // Sets the bookmark icon for the start page only; later page changes take the icon from
        // each page's own flag.
        boolean isFlagged = intent.getBooleanExtra("isflag", false);
        // 设置书签
        if (isFlagged) {
            flagButton.setImageResource(R.drawable.iv_bookflaged);
        } else {
            flagButton.setImageResource(R.drawable.iv_bookflag);
        }
        titleView.setText(bookName);
        // Every selected page updates the bookmark icon, progress bar, chapter percentage and read
        // history. It may also start a neighbour-chapter preload, and it closes open menus.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
                PageBean page = reader.getPages().get(position);
                if (page.isFlag()) {
                    flagButton.setImageResource(R.drawable.iv_bookflaged);
                } else {
                    flagButton.setImageResource(R.drawable.iv_bookflag);
                }
                updateProgressBar(page);
                // The last page of a chapter reads 100%. Other pages show index*100/pagecount in
                // integer maths: page index 3 of 10 gives 30%, and the first page gives 0%.
                if (page.getIndex() == page.getPagecount() - 1) {
                    chapterNameView.setText(page.getChapterName() + "  " + 100
                            + "%");
                } else {
                    chapterNameView.setText(page.getChapterName() + "  "
                            + (page.getIndex() * 100) / page.getPagecount()
                            + "%");
                }
                saveReadHistory(page);
                // Reading forward: when the pager reaches the third page from the end (item 17 of
                // 20), the following chapter is preloaded. Both merge flags are false so
                // loadChapterContent posts message 7, and chapterSwitching makes message 7 append
                // without moving. scrollDirection stays Move_None until the first drag, so tap
                // turns alone do not start this preload.
                if (scrollDirection == ScrollDirection.Move_Left) {
                    if (viewPager.getCurrentItem() == viewPager.getAdapter()
                            .getCount() - 3) {
                        // chapterAdded turns true only when a placeholder page is inserted
                        // (openChapter's offline branch or message 8), and nothing in this class
                        // resets it, so this preload is skipped from then on.
                        if (chapterAdded == false) {
                            int chap = reader.getPages().get(currentPageIndex)
                                    .getChapterNumber();
                            // 还有下一章
                            if (chap < chapterList.size() - 1) {
                                loadingNext = true;
                                chapterSwitching = true;
                                needPrevMerge = false;
                                needNextMerge = false;
                                loadChapter(chap + 1, false, false);
                            }
                        }
                    }
                } else if (scrollDirection == ScrollDirection.Move_Right) {
                    // Reading backward: at item 2 the previous chapter is preloaded and prepended
                    // by message 6, which uses restorePageIndex to keep this page in view.
                    // pageAdded gates it the way chapterAdded gates the forward case.
                    if (viewPager.getCurrentItem() == 2) {
                        if (pageAdded == false) {
                            int chap = reader.getPages().get(currentPageIndex)
                                    .getChapterNumber();
                            // Example: if item 2 is page index 2 of its chapter and the prepended
                            // chapter has 12 pages, message 6 moves the pager to item 14, which is
                            // the same page.
                            restorePageIndex = reader.getPages()
                                    .get(currentPageIndex).getIndex();
                            // 还有上一章
                            if (chap > 0) {
                                chapterSwitching = true;
                                loadingPrev = true;
                                needNextMerge = false;
                                needPrevMerge = false;
                                jumpToLastPage = false;
                                loadChapter(chap - 1, true, false);
                            }
                        }
                    }
                }
                // Selecting any page closes the open menus; the reward button comes back only when
                // rewardEnabled is set.
                if (topLayout.getVisibility() == View.VISIBLE) {
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                    if (rewardEnabled) {
                        rewardButton.setVisibility(View.VISIBLE);
                    } else {
                        rewardButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Drag callback. Direction 2 is recorded as Move_Left and 3 as Move_Right, and dragging
        // past either end of the page list starts a chapter jump.
        viewPager
                .setOnScorllImageListener(new TouchViewPager.OnScrollImageListener() {

                    @Override
                    public void onScrollImage(TouchDragDetector listener) {
                        // Only single-finger drags are considered.
                        if (listener.isDragging() && !listener.hasMultiplePointers()) {
                            if (listener.getDirection() == 2) {
                                scrollDirection = ScrollDirection.Move_Left;
                                // 最后一页
                                if (viewPager.getCurrentItem() == viewPager
                                        .getAdapter().getCount() - 1) {
                                    //最后一章，没有更多了
                                    if (reader.getPages().get(currentPageIndex)
                                            .getChapterNumber() == chapterList.size() - 1) {
                                        // 没章节了弹出看完推荐
                                        Toast.makeText(ReadActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
                                        openFinishRecommend();
                                    }
                                    // 下一章
                                    if (!isLoading) {
                                        loadingDialog.show();
                                        isLoading = true;
                                        jumpToNextChapter(currentPageIndex);
                                        hideMenu();
                                    }
                                }
                            } else if (listener.getDirection() == 3) {
                                scrollDirection = ScrollDirection.Move_Right;
                                // Dragging backward on the first page: the chapter number falls
                                // back to 0 on an empty list. Chapter 0 gets a toast; otherwise
                                // jumpToPrevChapter prepends the previous chapter and lands on its
                                // last page.
                                if (viewPager.getCurrentItem() == 0) {
                                    int chapterNumber = (reader.getPages() == null
                                            || reader.getPages().size() == 0) ? 0
                                            : reader.getPages()
                                            .get(currentPageIndex)
                                            .getChapterNumber();
                                    if (chapterNumber == 0) {
                                        Toast.makeText(ReadActivity.this, "已经是第一章", Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (!isLoading) {
                                            loadingDialog.show();
                                            isLoading = true;
                                            jumpToPrevChapter(currentPageIndex);
                                            hideMenu();
                                        }
                                    }

                                }
                            }
                        }
                    }
                });
        // Keeps two pages built on each side of the current one.
        viewPager.setOffscreenPageLimit(2);
        // A touch counts as a tap when the finger moves less than 50 px horizontally between down
        // and up. The left 30% of the width goes back a page, and the 30%–60% band toggles the
        // menus when the tap also lies between 11/32 and 21/32 of the height. Taps anywhere else
        // go forward.
        viewPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.abs(event.getX() - downX) < 50) {
                    // 单击事件
                    if (event.getX() > 0 && event.getX() < screenWidth * 0.3) {
                        // 上一页
                        prevPage();
                    } else if (event.getX() >= screenWidth * 0.3
                            && event.getX() <= screenWidth * 0.6) {
                        // Example on a 1080x1920 screen: x below 324 goes back, x from 324 to 648
                        // with y from 660 to 1260 toggles the menus, and x above 648 goes forward.
                        // A tap at x 500, y 200 does nothing.
                        if (event.getY() >= screenHeight * 11 / 32
                                && event.getY() <= screenHeight * 21 / 32) {
                            if (topLayout.getVisibility() == View.VISIBLE) {
                                topLayout.setVisibility(View.GONE);
                                bottomLayout.setVisibility(View.GONE);
                                if (settingLayout.getVisibility() == View.VISIBLE)
                                    settingLayout.setVisibility(View.GONE);
                                rewardButton.setVisibility(View.GONE);
                            } else {
                                topLayout.setVisibility(View.VISIBLE);
                                bottomLayout.setVisibility(View.VISIBLE);
                                if (rewardEnabled) {
                                    rewardButton.setVisibility(View.VISIBLE);
                                } else {
                                    rewardButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        // 下一页
                        nextPage();
                    }
                }
                // Returning false leaves the event to the pager, so swipes still work after a tap
                // is handled here.
                return false;
            }
        });
        // The loading screen stays up until a handler case or openChapter's placeholder branch
        // hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        // 查询第一次打开的章节的位置，给chapterPosition赋值
        int position = findChapterIndex(chapterInfo.getCid());
        if (position != -1) {
            chapterPosition = position;
        } else {
            chapterPosition = 0;
        }
        initDownload(bookId);
        // Created before loading starts, since the handler cases and openChapter dismiss it.
        loadingDialog = new LoadingDialog(this, true);
        // 默认下一章
        loadChapter(chapterPosition, false, true);
        // 上报人气统计
        reportHeat(bookId);
        // 上报阅读进度
        reportReadProgress();
        // 查询打赏权限
        queryCoinState(ReadActivity.this);
        new BookReadTask(appContext, bookId, 0, 1).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 查询打赏开关
     */
    private void queryCoinState(Context context) {
        // Reuses the activity's RequestQueue, creating it on first use; reportHeat and
        // reportReadProgress share the same queue.
        if (httpClient == null) {
            httpClient = new RequestQueue(context);
        }
        // Sent as a GET (setPost(false)) with the user id, book id and two zero ui fields.
        HashMap<String, Object> params = new HashMap<>();
        params.put("userid", appContext.getUserId());
        params.put("bookid", bookId);
        params.put("ui", 0);
        params.put("ui_id", 0);
        RequestBuilder requestBuilder = new RequestBuilder(
                context);
        requestBuilder.setPost(false);
        requestBuilder.setUrl(ApiEndpoints.bookGiveUrl);
        requestBuilder.setParams(params);
        // All handling sits in parseResponse. It reads the data string, parses get_coin as an
        // integer and sets rewardEnabled to whether it equals 1. A missing key or non-numeric
        // value throws out of parseResponse and leaves rewardEnabled unchanged; the other
        // callbacks are empty.
        RequestCallback callback = new RequestCallback() {

            @Override
            protected HttpResponse parseResponse(String response,
                                      HttpResponse httpResponse) throws Exception {
                System.out.println("ss---" + response);
                JSONObject jobject = new JSONObject(response);
                String datastr = jobject.getString("data");
                if (datastr != null) {
                    JSONObject dataobject = new JSONObject(datastr);
                    String get_coin = dataobject.getString("get_coin");
                    if (get_coin != null) {
                        int coin = Integer.parseInt(get_coin);
                        if (coin == 1) {
                            rewardEnabled = true;
                        } else {
                            rewardEnabled = false;
                        }
                    }
                }
                return null;
            }

            @Override
            public void onStart(RequestError arg0) {
            }

            @Override
            public void onSuccess(Object arg0, RequestError arg1) {
            }

            @Override
            public void onFailure(HttpResponse arg0, RequestError arg1) {
            }

            @Override
            public void onError(HttpResponse arg0, RequestError arg1) {
            }

            @Override
            public void onFinish(boolean arg0, RequestError arg1) {
            }
        };
        httpClient.add(requestBuilder, callback);
        // In onCreate this is the last of the three requests put on the shared queue, after
        // reportHeat and reportReadProgress, and this is the only place that calls start.
        httpClient.start();
    }

    /**
     * Goes back one page. On the first page of the list it prepends the previous chapter instead,
     * flagged as chapterSwitching so message 6 keeps the current page on screen. On chapter 0 it
     * shows a toast.
     */
    private void prevPage() {
        if (currentPageIndex > 0) {
            currentPageIndex -= 1;
            viewPager.setCurrentItem(currentPageIndex);
        } else if (currentPageIndex == 0) {
            if (reader.getPages().get(currentPageIndex).getChapterNumber() > 0) {
                // 当前的章节数
                int chapter = reader.getPages().get(currentPageIndex)
                        .getChapterNumber();
                restorePageIndex = reader.getPages().get(currentPageIndex)
                        .getIndex();
                // 判断是不是第一章
                if (chapter > 0) {
                    chapterSwitching = true;
                    loadingPrev = true;
                    needNextMerge = false;
                    needPrevMerge = false;
                    jumpToLastPage = false;
                    loadChapter(chapter - 1, true, false);
                }
            } else {
                Toast.makeText(ReadActivity.this, "已经是第一章", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Goes forward one page. On the last page of the list it appends the following chapter through
     * message 7 without moving, so the next tap or volume press steps into it. On the final
     * chapter it shows a toast and opens the finish recommendation.
     */
    private void nextPage() {
        if (currentPageIndex < reader.getPages().size() - 1) {
            currentPageIndex += 1;
            viewPager.setCurrentItem(currentPageIndex);
        } else {
            if (reader.getPages().get(currentPageIndex).getChapterNumber() < chapterList
                    .size() - 1) {
                // The chapter number here is read from the adapter's own page list rather than
                // from the ReadManager's.
                int chap = pageAdapter.pages.get(currentPageIndex)
                        .getChapterNumber();
                // 还有下一章
                if (chap < chapterList.size() - 1) {
                    loadingNext = true;
                    chapterSwitching = true;
                    needPrevMerge = false;
                    needNextMerge = false;
                    loadChapter(chap + 1, false, false);
                }
            }else {
                Toast.makeText(ReadActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
                openFinishRecommend();
            }

        }
    }

    /**
     * 保存阅读记录
     */
    private void saveReadHistory(PageBean page) {
        // Placeholder pages (type 2) are skipped. A record is added only when none exists for this
        // user, book and chapter, so a chapter is stored once however many of its pages are
        // viewed.
        if (page.getType() != 2)
            if (appContext.getApiClient().findReadHistory(appContext.getUserId(),
                    page.getBid(), page.getCid()) == null)
                appContext.getApiClient().addReadHistory(appContext.getUserId(),
                        page.getBid(), page.getCid());
    }

    /**
     * 更新章节名字和阅读完成的比例
     */
    private void updateChapterTitle(PageBean page) {
        // Unlike onPageSelected there is no 100% case: the last page of a 10-page chapter (index
        // 9) shows 90%.
        chapterNameView.setText(page.getChapterName() + "  " + page.getIndex()
                * 100 / page.getPagecount() + "%");
    }

    /**
     * 完结推荐
     */
    private void openFinishRecommend(){
        // Passes the book id, name, cover and collected flag received in the launch intent.
        Intent intent = new Intent(this, NovelFinishRecommendActivity.class);
        intent.putExtra("bookid", bookId);
        intent.putExtra("name", bookName);
        intent.putExtra("thumb", bookThumb);
        intent.putExtra("collected", collected);
        startActivity(intent);
    }

    /**
     * 第一次进入的阅读引导
     */
    private void showFirstReadGuide() {
        // The preference is cleared before the overlay is shown, so the guide appears once per
        // stored preference. Later calls from the handler cases find the flag false and do
        // nothing.
        SharedPreferences mSharedPreferences = getSharedPreferences(
                "isFirstRead", Activity.MODE_PRIVATE);
        boolean isFirstRead = mSharedPreferences.getBoolean("isFirstRead", true);
        if (isFirstRead) {
            Editor editor = mSharedPreferences.edit();
            editor.putBoolean("isFirstRead", false);
            editor.commit();
            // The overlay is built once, fills the root layout, and removes itself on a tap;
            // onDestroy drops the reference.
            if (guideView == null) {
                guideView = new ImageView(appContext);
                Bitmap bitmap = BitmapSaver.readBitmap(appContext,
                        R.drawable.novel_read);
                guideView.setImageBitmap(bitmap);
                guideView.setScaleType(ScaleType.FIT_XY);
                guideView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        rootLayout.removeView(guideView);
                    }
                });
            }
            rootLayout.addView(guideView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The bookmark icon is updated from isflag on every new intent. With again set, the page list
     * is emptied and the chapter in chapterinfo loads as on a fresh open. firstLoad is set so
     * message 2 runs its chain again, and markIndex is cleared so no bookmark offset applies.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean again = intent.getBooleanExtra("again", false);
        boolean flag = intent.getBooleanExtra("isflag", false);
        if (flag) {
            flagButton.setImageResource(R.drawable.iv_bookflaged);
        } else {
            flagButton.setImageResource(R.drawable.iv_bookflag);
        }
        if (again) {
            firstLoad = true;
            loadingLayout.setVisibility(View.VISIBLE);
            if (pageAdapter != null && pageAdapter.pages != null) {
                pageAdapter.pages.clear();
                pageAdapter.notifyDataSetChanged();
            }
            ChapterInfo chapterInfo = (ChapterInfo) intent
                    .getSerializableExtra("chapterinfo");
            // Re-read so that a chapter list replaced in the meantime is the one used.
            chapterList = LockType.chapters;
            // 查询第一次打开的章节的位置，给chapterPosition赋值
            int position = findChapterIndex(chapterInfo.getCid());
            if (position != -1) {
                chapterPosition = position;
            } else {
                chapterPosition = 0;
            }
            markIndex = null;
            if (chapterPosition == chapterList.size() - 1) {
                loadChapter(chapterPosition, false, false);
            } else {
                loadChapter(chapterPosition, false, true);
            }
        }
    }

    /**
     * 人气统计
     */
    public void reportHeat(int bid) {
        if (httpClient == null) {
            httpClient = new RequestQueue(this);
        }
        Map<String, Object> recommendheatParams = new HashMap<String, Object>();
        recommendheatParams.put("id", bid);
        recommendheatParams.put("code", appContext.getAppDeviceId());
        recommendheatParams.put("modelid", 12);
        // The sign is added last because QuickAsy.getSign is computed over the map as it stands at
        // that moment. The callbacks below only log success.
        recommendheatParams.put("sign", QuickAsy.getSign(recommendheatParams));
        HttpRequest3 request = new HttpRequest3(
                httpClient, this, ApiEndpoints.recommendCountUrl, 1,
                recommendheatParams,
                new TypeToken<BaseBean>() {
                }.getType(), false, new HttpRequest3.ApiCallback() {

            @Override
            public void onSuccess(Object requestParams,
                                  String responseJson, int all_count, int pagenumber,
                                  int pagecount) {
                System.out.println("人气统计成功----");
            }

            @Override
            public void onResponse(HttpResponse response) {
            }

            @Override
            public void onError(RequestError failInfo) {
            }
        });
        request.setRequestType(1);
        request.execute();
    }

    /**
     * 通过cid查询章节的位置
     */
    private int findChapterIndex(int cid) {
        // Linear scan returning the position of the first entry with this cid; for example, 2 when
        // it is the third entry. A null list or no match gives -1.
        if (chapterList != null) {
            int position = 0;
            for (ChapterInfo chapter : chapterList) {
                if (cid == chapter.getCid()) {
                    return position;
                } else {
                    position += 1;
                }
            }
        }
        return -1;
    }

    /**
     * 通过position查询章节信息并打开章节
     */
    private void loadChapter(int position, boolean isPrevLoad,
                             boolean isNeedLoadTwo) {
        // 保存章节的位置
        chapterPosition = position;
        // chapterPosition is updated before this check, even for a position out of range;
        // onChapterReady later passes it to openChapter as the chapter number. Positions at or
        // beyond the list size load nothing.
        if (position < chapterList.size()) {
            ChapterInfo ci = chapterList.get(position);
            openChapter(ci, ci.getBookid(), ci.getSid(), ci.getCid(), position,
                    isPrevLoad, isNeedLoadTwo);
        }
    }

    /**
     * 打开章节（会先判断）
     *
     * @param ci            章节信息
     * @param bid           小说id
     * @param sid           卷id
     * @param cid           章节id
     * @param position      章节在列表中的位置
     * @param isPrevLoad    是不是预加载上一章
     * @param isNeedLoadTwo 是不是需要预加载两章
     */
    private void openChapter(final ChapterInfo ci, final int bid,
                             final int sid, final int cid, final int position,
                             boolean isPrevLoad, boolean isNeedLoadTwo) {
        // A book is treated as local, using the cache directory, when nobody is logged in or the
        // logged-in user has no purchase record for it; purchased books use the download
        // directory.
        boolean isLocal;
        if (appContext.isUserLogged()) {
            if (appContext.getApiClient()
                    .findPurchase(bid, appContext.getUserId()) == null) {
                isLocal = true;
            } else {
                isLocal = false;
            }
        } else {
            isLocal = true;
        }
        String bookDireName = "";
        if (isLocal) {
            bookDireName = AppConstants.BOOK_CACHE_DIR;
        } else {
            bookDireName = AppConstants.BOOK_DOWNLOAD_DIR;
        }
        // Chapter files live in the chosen directory followed by the book id and the chapter id;
        // bid 7 and cid 42 give the directory plus "7/42".
        String eroticBookDir = bookDireName + bid + "/" + cid;
        File ff = new File(eroticBookDir);
        // 首先判断章节缓存有没有
        if (ff.exists()) {
            loadChapterContent(bid, sid, cid, position, isLocal, isPrevLoad,
                    isNeedLoadTwo);
        } else {
            // 网络可以用的
            if (((AppContext) getApplicationContext()).isNetworkConnected()
                    && (ci != null)) {
                // 下载
                this.isPrevLoad = isPrevLoad;
                startDownload(chapterDownloader, ci, bookName, bookThumb,
                        isNeedLoadTwo, isLocal);
            } else {
                // 空页面
                PageBean pageBean = new PageBean();
                pageBean.setPagecount(1);
                pageBean.setType(2);
                pageBean.setBid(bid);
                pageBean.setCid(cid);
                pageBean.setSid(sid);
                pageBean.setChapterNumber(position);
                pageBean.setChapterName(ci == null ? "" : StringUtils
                        .isEmpty(ci.getName()) ? "" : ci.getName());
                // Seeds the adapter with the ReadManager's list when it has none yet.
                if (pageAdapter.pages == null)
                    pageAdapter.updateData(reader.getPages(), false);
                if (isPrevLoad) {
                    reader.getPages().add(0, pageBean);
                } else {
                    reader.getPages().add(pageBean);
                }
                pageAdapter.updateData(reader.getPages(), true);
                pageAdapter.notifyDataSetChanged();
                // Only jump-style loads (both merge flags false, no chapterSwitching) move the
                // pager onto the placeholder and dismiss the dialog.
                if (loadingNext && !needPrevMerge && !needNextMerge
                        && !chapterSwitching) {
                    viewPager.setCurrentItem(reader.getPages().size() - 1);
                    pageAdapter.notifyDataSetChanged();
                    loadingNext = false;
                    loadingDialog.dismiss();
                }
                if (loadingPrev && !needPrevMerge && !needNextMerge
                        && !chapterSwitching) {
                    viewPager.setCurrentItem(0);
                    pageAdapter.notifyDataSetChanged();
                    loadingPrev = false;
                    loadingDialog.dismiss();
                }
                // Ends loading and sets chapterAdded and pageAdded, which stops the swipe preloads
                // in onPageSelected.
                loadingLayout.setVisibility(View.GONE);
                chapterAdded = true;
                pageAdded = true;
                isLoading = false;
            }
        }
    }

    /**
     * 加载章节的内容
     *
     * @param bid        小说id
     * @param sid        卷id
     * @param cid        章节id
     * @param index      章节位置
     * @param isLocal    是不是本地文件
     * @param isPrevLoad 是不是预加载上一章
     */
    private void loadChapterContent(final int bid, final int sid,
                                    final int cid, final int index, final boolean isLocal,
                                    final boolean isPrevLoad, final boolean isNeedLoadTwo) {
        // Uses the same directory choice as openChapter. Everything up to the Message runs on a
        // new thread, and the handler applies the result on the UI thread.
        final String dir = isLocal ? AppConstants.BOOK_CACHE_DIR : AppConstants.BOOK_DOWNLOAD_DIR;// 章节缓存地址
        new Thread() {
            public void run() {
                ArrayList<ParagraphBean> parseLocalFile = reader
                        .readChapterCache(dir + bid + "/" + cid);
                if (parseLocalFile != null && parseLocalFile.size() > 0) {
                    ArrayList<BookFlagBean> flaglist = appContext
                            .getApiClient()
                            .getBookFlags(appContext.getUserId(), bid, cid);
                    String chapterName = "";
                    // A leading paragraph of type 2 is the chapter title. It is removed, then
                    // attached to the first remaining paragraph as the new-chapter marker and to
                    // every paragraph as the chapter name. Without a title the name is an empty
                    // string.
                    if (parseLocalFile.get(0).getType() == 2) {
                        chapterName = parseLocalFile.get(0).getValue();
                        parseLocalFile.remove(0);
                    }
                    if (chapterName != null && parseLocalFile.size() != 0) {
                        parseLocalFile.get(0).setNewChapter(true, chapterName);
                    }
                    if (parseLocalFile != null
                            && parseLocalFile.size() != 0) {
                        for (int i = 0; i < parseLocalFile.size(); i++) {
                            // A paragraph is flagged when its position, counted after the title is
                            // removed, equals the index of any stored bookmark for this user, book
                            // and chapter.
                            if (flaglist.size() != 0) {
                                for (int j = 0; j < flaglist.size(); j++) {
                                    if (i == flaglist.get(j).getIndex()) {
                                        parseLocalFile.get(i).setIsFlag(true);
                                        break;
                                    }
                                }
                            }
                            parseLocalFile.get(i).setBid(bid);
                            parseLocalFile.get(i).setCid(cid);
                            parseLocalFile.get(i).setSid(sid);
                            parseLocalFile.get(i).setChapterName(chapterName);
                            // Type 1 paragraphs hold a file name inside the chapter directory and
                            // get a path prefix: "cache/books/<bid>/<cid>/" for local books and
                            // "<bid>/<cid>/" for downloaded ones. For example, "name" in chapter
                            // 42 of book 7 becomes "cache/books/7/42/name".
                            if (parseLocalFile.get(i).getType() == 1) {
                                if (isLocal) {
                                    parseLocalFile
                                            .get(i)
                                            .setValue(
                                                    "cache/books/"
                                                            + bid
                                                            + "/"
                                                            + cid
                                                            + "/"
                                                            + parseLocalFile
                                                            .get(i)
                                                            .getValue());
                                } else {
                                    parseLocalFile.get(i).setValue(
                                            bid + "/" + cid + "/"
                                                    + parseLocalFile.get(i).getValue());
                                }

                            }
                        }
                        // The ReadManager pipeline runs in this order: clear old paragraphs, load
                        // these with their chapter index and direction, prepare, paginate, finish.
                        // getParagraphs then gives this chapter's pages, which the code below
                        // copies into the buffers.
                        reader.clearParagraphs();
                        reader.loadParagraphs(parseLocalFile, index, isPrevLoad);
                        reader.prepareParagraphs();
                        // Pagination exceptions are printed and swallowed, so finishPagination and
                        // the message still go out with whatever pages were produced.
                        try {
                            reader.paginate();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        reader.finishPagination();
                        Message msg = Message.obtain();
                        // arg2 carries isNeedLoadTwo; only message 1 reads it.
                        if (isNeedLoadTwo) {
                            msg.arg2 = 1;
                        } else {
                            msg.arg2 = 0;
                        }
                        // First load: the pages become currentPages. A bookmark paragraph number
                        // is located by scanning each page's paragraph list, and the index of the
                        // page holding it becomes markChapterOffset.
                        if (firstLoad) {
                            firstLoad = false;
                            if (currentPages == null)
                                currentPages = new ArrayList<>();
                            currentPages.clear();
                            currentPages.addAll(reader.getParagraphs());
                            if (markIndex != null) {
                                // Example: markIndex "57" with page 3 listing paragraphs 55 to 60
                                // gives offset 3. If no page matches, the offset keeps its earlier
                                // value; text that is not a number makes parseInt throw.
                                int mindex = Integer.parseInt(markIndex);
                                boolean isLoop = false;
                                for (int i = 0; i < currentPages.size(); i++) {
                                    ArrayList<Integer> plist = currentPages
                                            .get(i).getParagraphlist();
                                    for (int j = 0; j < plist.size(); j++) {
                                        if (mindex == plist.get(j)) {
                                            markChapterOffset = i;
                                            isLoop = true;
                                            break;
                                        }
                                    }
                                    if (isLoop) {
                                        break;
                                    }
                                }
                            }
                            msg.what = 2;
                            msg.arg1 = index;
                        } else {
                            // Later assignments to msg.what win: 1 or 6 for a previous chapter, 7
                            // for a following one, then 4 when assembly is possible, and 3 while a
                            // page jump runs. With none of these flags set, what stays 0 and the
                            // handler has no case for it.
                            if (loadingPrev) {
                                if (needPrevMerge) {
                                    needPrevMerge = false;
                                    if (prevPages == null)
                                        prevPages = new ArrayList<>();
                                    prevPages.addAll(reader.getParagraphs());
                                    msg.what = 1;
                                    msg.arg1 = index;
                                } else {
                                    msg.what = 6;
                                    msg.arg1 = index;
                                }
                            }
                            if (loadingNext) {
                                if (needNextMerge) {
                                    needNextMerge = false;
                                    if (nextPages == null)
                                        nextPages = new ArrayList<PageBean>();
                                    nextPages.addAll(reader.getParagraphs());
                                } else {
                                    msg.what = 7;
                                    msg.arg1 = index;
                                }
                            }
                            // Loads in both directions mean the three-chapter start is complete.
                            // Opening chapter 5 buffers 4 (message 1). Message 1 then loads 6 with
                            // loadingPrev still set, so this branch joins 4, 5 and 6 and sends
                            // message 4.
                            if (loadingPrev && loadingNext) {
                                if (prevPages != null)
                                    reader.getPages().addAll(prevPages);
                                if (currentPages != null)
                                    reader.getPages().addAll(currentPages);
                                if (nextPages != null)
                                    reader.getPages().addAll(nextPages);
                                msg.what = 4;
                            }
                            // needPrevMerge still true during a following load means no previous
                            // chapter was buffered (the book opened at chapter 0), so only current
                            // and next pages are joined.
                            if (needPrevMerge && loadingNext) {
                                if (currentPages != null)
                                    reader.getPages().addAll(currentPages);
                                if (nextPages != null)
                                    reader.getPages().addAll(nextPages);
                                msg.what = 4;
                            }
                            // Page jump: the new chapter's pages replace the page at
                            // targetPageIndex. With 12 pages and target 5, pages 0–4 go to
                            // prevPages and 6–11 to nextPages, and message 3 rebuilds the list as
                            // prev, new chapter, next.
                            if (jumping) {
                                msg.what = 3;
                                msg.arg1 = index;
                                if (currentPages == null)
                                    currentPages = new ArrayList<>();
                                if (prevPages == null)
                                    prevPages = new ArrayList<>();
                                if (nextPages == null)
                                    nextPages = new ArrayList<>();
                                currentPages.clear();
                                prevPages.clear();
                                nextPages.clear();
                                currentPages.addAll(reader.getParagraphs());
                                if (targetPageIndex != -1) {
                                    for (int i = 0; i < targetPageIndex; i++) {
                                        prevPages.add(reader.getPages().get(i));
                                    }
                                    for (int i = targetPageIndex + 1; i < reader
                                            .getPages().size(); i++) {
                                        nextPages.add(reader.getPages().get(i));
                                    }
                                }
                            }

                        }
                        handler.sendMessage(msg);
                    } else {
                        // Reached when the chapter held only its title paragraph, leaving nothing
                        // to show; the handling matches the empty case below.
                        File ff = new File(dir + bid + "/" + cid);
                        // 删除文件
                        if (ff.exists()) {
                            FileUtils.deleteFile(ff);
                        }
                        // 空页面
                        Message msg = Message.obtain();
                        msg.what = 8;
                        Bundle b = new Bundle();
                        b.putBoolean("isPreChapter", isPrevLoad);
                        b.putBoolean("isNeedLoadTwo", isNeedLoadTwo);
                        b.putInt("bid", bid);
                        b.putInt("cid", cid);
                        b.putInt("sid", sid);
                        b.putInt("index", index);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }

                } else {
                    // With no paragraphs, the chapter directory is deleted so the next openChapter
                    // finds it missing and downloads again when online. Message 8 puts a
                    // placeholder page in its place.
                    File ff = new File(dir + bid + "/" + cid);
                    // 删除文件
                    if (ff.exists()) {
                        FileUtils.deleteFile(ff);
                    }
                    // 空页面
                    Message msg = Message.obtain();
                    msg.what = 8;
                    Bundle b = new Bundle();
                    b.putBoolean("isPreChapter", isPrevLoad);
                    b.putBoolean("isNeedLoadTwo", isNeedLoadTwo);
                    b.putInt("bid", bid);
                    b.putInt("cid", cid);
                    b.putInt("sid", sid);
                    b.putInt("index", index);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Finds the views, wires their listeners, registers the battery, time and network receivers,
     * restores brightness and applies the saved night mode. It needs pageAdapter to exist already
     * and leaves the pager without an adapter, which onCreate sets afterwards.
     */
    private void initViews() {
        setPageName(pageName);
        backButton = (ImageButton) findViewById(R.id.ibtn_back);
        backButton.setOnClickListener(this);
        flagButton = (ImageButton) findViewById(R.id.ibtn_bookflag);
        flagButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_novel_title);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        loadingTextView = (TextView) findViewById(R.id.tv_loading);
        loadingLayout.setOnClickListener(this);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        settingLayout = (LinearLayout) findViewById(R.id.ll_novel_setting);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        rewardButton = (ImageButton) findViewById(R.id.ibtn_shang);
        rewardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appContext.isUserLogged()) {
                    Intent intent = new Intent(ReadActivity.this,
                            NewPropsRewardActivity.class);
                    intent.putExtra("bookid", bookId);
                    intent.putExtra("booktype", 1);
                    AppUtils.startActivityWithIntent(ReadActivity.this,
                            NewPropsRewardActivity.class, intent);
                    overridePendingTransition(R.anim.mine_push_bottom_in,
                            R.anim.mine_push_bottom_out);
                } else {
                    AppUtils.startActivity(ReadActivity.this, LoginUI.class);
                }
            }
        });
        commentButton = (ImageButton) findViewById(R.id.ibtn_gotocomment);
        shareButton = (ImageButton) findViewById(R.id.ibtn_share);
        commentButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadActivity.this,
                        BookAllCommentActivity.class);
                intent.putExtra("bookid", bookId);
                NovelDetailInfo novelDetailInfo = new NovelDetailInfo();
                novelDetailInfo.setBookid(bookId);
                novelDetailInfo.setThumb(bookThumb);
                novelDetailInfo.setTitile(bookName);
                intent.putExtra("novelbookinfo", novelDetailInfo);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                share();
            }
        });
        notifyLayout = (LinearLayout) findViewById(R.id.rl_notify);
        chapterNameView = (TextView) findViewById(R.id.tv_chaptername);
        netStateView = (ImageView) findViewById(R.id.iv_netstate);
        timeView = (TextView) findViewById(R.id.tv_time);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_parentview);
        batteryView = (TextView) findViewById(R.id.tv_battery);
        // 注册广播
        // 电池电量
        IntentFilter batteryintentFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        // The three receivers registered here are unregistered in onDestroy.
        batteryReceiver = new BatteryReceiver(batteryView);
        registerReceiver(batteryReceiver, batteryintentFilter);
        // 时间
        IntentFilter timeintentFilter = new IntentFilter();
        timeintentFilter.addAction(Intent.ACTION_TIME_TICK);
        timeReceiver = new TimeReceiver(timeView);
        registerReceiver(timeReceiver, timeintentFilter);
        // Set once now, since the time-tick broadcast arrives only at minute changes.
        updateTime(timeView);
        // 网络状态
        IntentFilter netStateintentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        netStateReceiver = new NetStateReceiver(netStateView, this);
        registerReceiver(netStateReceiver, netStateintentFilter);
        progressBar = (SeekBar) findViewById(R.id.seekbar_process);
        // The bar records its value while dragged and seeks only on release, so dragging the bar
        // does not flip pages one by one.
        progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekToProgress(seekProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                seekProgress = progress;
            }
        });
        prevChapterView = (TextView) findViewById(R.id.tv_prechapter);
        nextChapterView = (TextView) findViewById(R.id.tv_nextchapter);
        prevChapterView.setOnClickListener(this);
        nextChapterView.setOnClickListener(this);
        menuButton = (Button) findViewById(R.id.btn_menu);
        settingButton = (Button) findViewById(R.id.btn_setting);
        nightButton = (Button) findViewById(R.id.btn_night);
        menuButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        nightButton.setOnClickListener(this);
        Button big = (Button) findViewById(R.id.btn_textbig);
        Button small = (Button) findViewById(R.id.btn_textsmall);
        big.setOnClickListener(this);
        small.setOnClickListener(this);
        lightBar = (SeekBar) findViewById(R.id.seekbar_light);
        // -1 from readLightLevel means no saved level, so the bar starts at the current system
        // brightness instead.
        int progress = readLightLevel();
        if (progress == -1) {
            progress = BrightnessUtils.getScreenBrightness(ReadActivity.this);
        }
        lightBar.setProgress(progress);
        lightBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Values below 10 are saved but not applied. A value of 5 is stored and shown on
                // the bar next time, while the screen keeps its current brightness.
                if (progress >= 10) {
                    BrightnessUtils.setScreenBrightness(ReadActivity.this, progress);
                }
                saveLightLevel(progress);
            }
        });
        viewPager = (TouchViewPager) findViewById(R.id.viewpager);
        // 默认为日间模式
        SharedPreferences prefs = getSharedPreferences("ReadParams", MODE_PRIVATE);
        nightMode = prefs.getBoolean("isReadinNight", false);
        pageAdapter.setNight(nightMode);
        if (nightMode) {
            loadingTextView.setTextColor(getResources().getColor(R.color.text_gray_1));
            loadingLayout.setBackgroundResource(R.color.shape_sign);
            // Bounds are set first because setCompoundDrawables uses the bounds already on the
            // drawable.
            Drawable pt = getResources().getDrawable(R.drawable.icon_novel_night);
            pt.setBounds(0, 0, pt.getMinimumWidth(), pt.getMinimumHeight());
            nightButton.setCompoundDrawables(null, pt, null, null);
            nightButton.setText(R.string.day);
        } else {
            loadingTextView.setTextColor(getResources().getColor(R.color.text_nomal));
            loadingLayout.setBackgroundResource(R.color.bg_day);
            Drawable pt = getResources().getDrawable(R.drawable.iv_read_innight);
            pt.setBounds(0, 0, pt.getMinimumWidth(), pt.getMinimumHeight());
            nightButton.setCompoundDrawables(null, pt, null, null);
            nightButton.setText(R.string.night);
        }
        pageAdapter.setNight(nightMode);
    }

    /**
     * Stored under "readlight" in the preferences file of the same name and read back by
     * readLightLevel; commit writes synchronously on every bar change.
     */
    private void saveLightLevel(int progress) {
        SharedPreferences prefs = getSharedPreferences("readlight",
                MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt("readlight", progress);
        editor.commit();
    }

    /**
     * Returns -1 when no level has been saved yet.
     */
    private int readLightLevel() {
        SharedPreferences prefs = getSharedPreferences("readlight",
                MODE_PRIVATE);
        int progress = prefs.getInt("readlight", -1);
        return progress;
    }

    /**
     * 更新时间
     */
    private void updateTime(TextView view) {
        // 24-hour clock with minutes padded and hours not, so 9:05 shows "9:05" and 14:30 shows
        // "14:30".
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        String minuteStr = "";
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else {
            minuteStr = "" + minute;
        }
        view.setText(hour + ":" + minuteStr);
    }

    /**
     * 更新进度条
     */
    private void updateProgressBar(PageBean page) {
        // The first page gives 0 and the last gives 100; otherwise (index+1)*100/pagecount, so
        // index 2 of 10 gives 30, one step ahead of the title's 20%.
        int pagecount = page.getPagecount();
        int currentpageindex = page.getIndex();
        if (currentpageindex == 0) {
            progressBar.setProgress(0);
        } else if (currentpageindex == pagecount - 1) {
            progressBar.setProgress(100);
        } else {
            progressBar.setProgress(((currentpageindex + 1) * 100) / pagecount);
        }
    }

    /**
     * One downloader is created for this book, and the manager is set to auto-resume.
     */
    private void initDownload(int bookId) {
        this.downloadManager = DownloadManager2.getInstance();
        this.chapterDownloader = downloadManager.createDownloader(bookId, this);
        this.downloadManager.setAutoResume(true);
        // When a chapter finishes downloading, the direction and load-two flags stored by
        // openChapter and startDownload decide which buffer is cleared and which merge flag is
        // set; the chapter is then reopened from disk. These fields describe the latest request
        // only. During the first load the flags are left as the first-load chain set them.
        this.downloadManager.setListener(new DownloadManager2.DownloadListener() {
            @Override
            public void onChapterReady(DownloadTask task) {
                if (!(firstLoad)) {
                    if (isPrevLoad) {
                        if (prevPages != null)
                            prevPages.clear();
                        loadingPrev = true;
                        if (isNeedLoadTwo) {
                            needPrevMerge = true;
                        } else {
                            needPrevMerge = false;
                        }
                    } else {
                        if (nextPages != null)
                            nextPages.clear();
                        if (isNeedLoadTwo) {
                            needNextMerge = true;
                        } else {
                            needNextMerge = false;
                        }
                        loadingNext = true;
                    }
                }
                // Uses chapterPosition, set by loadChapter for the latest request, as the chapter
                // number.
                openChapter(null, task.getBookId(), task.getSectionId(),
                        task.getChapterId(), chapterPosition, isPrevLoad,
                        isNeedLoadTwo);
            }
        });
    }

    /**
     * Returns early on an empty list or when currentPageIndex is past its end.
     */
    private void seekToProgress(int seekProgress) {
        if (reader.getPages() == null || reader.getPages().size() <= currentPageIndex) {
            return;
        }
        int pagecount = reader.getPages().get(currentPageIndex).getPagecount();
        int currentcid = reader.getPages().get(currentPageIndex).getCid();
        // Target page index inside the current chapter: 50% of 12 pages is 6, and the first page
        // with index 6 and the same cid becomes current.
        int targetindex = (seekProgress * pagecount) / 100;
        for (int i = 0; i < reader.getPages().size(); i++) {
            if (targetindex == reader.getPages().get(i).getIndex()
                    && currentcid == reader.getPages().get(i).getCid()) {
                currentPageIndex = i;
                break;
            }
        }
        // 100% gives a target equal to pagecount, which no page has, so the pager goes to the last
        // entry of the whole list. Any other unmatched target leaves the position unchanged.
        if (targetindex == pagecount) {
            currentPageIndex = reader.getPages().size() - 1;
        }
        viewPager.setCurrentItem(currentPageIndex);
        pageAdapter.notifyDataSetChanged();
    }

    private void share() {
        int sid = 0;
        int cid = 0;
        PageBean item = null;
        // sid and cid stay 0, and the chapter name empty, when no page is loaded.
        if (reader.getPages() != null && reader.getPages().size() > 0) {
            item = reader.getPages().get(currentPageIndex);
        }
        if (item != null) {
            sid = item.getSid();
            cid = item.getCid();
        }
        // Content is rebuilt on each call from the current page.
        ShareContent shareContent = ShareContentFactory.create(bookId, sid, cid, bookThumb, bookName, item != null ? item.getChapterName() : "", ReadActivity.this);
        // The dialog and its listener are built once and reused. A successful share shows a toast
        // and reports the platform's name for points.
        if (shareDialog == null) {
            shareDialog = new ShareDialog(ReadActivity.this,
                    new ShareAction(this));
            shareDialog.setOnShareListener(new UMShareListener() {

                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                    AppUtils.showToast(ReadActivity.this, "分享成功");
                    reportShareScore(share_media.toString());
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                    AppUtils.showToast(ReadActivity.this, "分享失败");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                    AppUtils.showToast(ReadActivity.this, "取消分享");
                }
            });
        }
        shareDialog.setUmengContent(shareContent);
        shareDialog.show();
    }

    /**
     * 分享成功上报
     */
    private void reportShareScore(String platform) {
        // Runs only for logged-in users and POSTs the user id, book id and the platform's string
        // form.
        if (AppUtils.getAppContext(this).isUserLogged()) {
            int userId = AppUtils.getAppContext(this).getUserId();
            HttpRequest2 request = new HttpRequest2(this, null,
                    new HttpRequest2.SuccessCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            String response = ((String) obj);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // When the response data holds get_score, it is shown in a score
                                // dialog and its level id updates the stored VIP level; JSON
                                // errors are printed.
                                if (jsonObject.has("data")) {
                                    JSONObject dataJsonObj = jsonObject.getJSONObject("data");
                                    if (dataJsonObj.has("get_score")) {
                                        JSONObject scoreJsonObj = dataJsonObj.getJSONObject("get_score");
                                        GetScoreInfo info = new GetScoreInfo();
                                        info.parseJson(scoreJsonObj);
                                        AppUtils.showScoreDialog(info, mThis);
                                        appContext.updateVipLevel(info.getExp_lv_id());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            request.setUrl(ApiEndpoints.shareSuccessUrl);
            request.setPost(true);
            request.addParam("userid", userId);
            request.addParam("bid", bookId);
            request.addParam("platform", platform);
            request.setShowError(true);
            request.execute();
        }
    }

    /**
     * Every result is forwarded to UMShareAPI so that share flows started from the dialog receive
     * their callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The loading screen is clickable so the menus can be toggled while a chapter loads;
            // opening them here keeps the reward button hidden either way.
            case R.id.rl_loading:

                if (topLayout.getVisibility() == View.GONE) {
                    topLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    if (rewardEnabled) {
                        rewardButton.setVisibility(View.GONE);
                    } else {
                        rewardButton.setVisibility(View.GONE);
                    }
                } else {
                    topLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    if (settingLayout.getVisibility() == View.VISIBLE)
                        settingLayout.setVisibility(View.GONE);
                    if (rewardEnabled) {
                        rewardButton.setVisibility(View.VISIBLE);
                    } else {
                        rewardButton.setVisibility(View.GONE);
                    }
                }
                break;
            // Leaving is possible only after loading finishes. Progress is saved with the first
            // paragraph number of the shown page and the chapter name looked up by cid (the last
            // match wins), then the reader is released; the back key does the same.
            case R.id.ibtn_back:
                if (loadingLayout.getVisibility() == View.GONE) {
                    PageBean pagebean = reader.getPages().get(currentPageIndex);
                    String chaptername = "";
                    if (chapterList != null && chapterList.size() != 0) {
                        for (ChapterInfo chap : chapterList) {
                            if (chap.getCid() == pagebean.getCid()) {
                                chaptername = chap.getName();
                            }
                        }
                    }
                    appContext.getApiClient().saveProgress(pagebean.getBid(),
                            bookName, bookThumb, appContext.getUserId(),
                            pagebean.getCid(), pagebean.getStartLineParagraphNum(),
                            System.currentTimeMillis(),
                            pagebean.getChapterNumber(), chaptername);
                    reader.release(this);
                    finish();
                }
                break;
            // Bookmarks need a finished load and a login. A flagged page is unflagged; an
            // unflagged page can be flagged only when its type is 0, and other types get a toast.
            case R.id.ibtn_bookflag:
                if (!isLoading) {
                    if (appContext.isUserLogged()) {
                        if (reader.getPages().get(currentPageIndex).isFlag()) {
                            reader.getPages().get(currentPageIndex)
                                    .setFlag(false);
                            flagButton.setImageResource(R.drawable.iv_bookflag);
                            reader.setBookmark(this, false,
                                    appContext.getUserId(), currentPageIndex);
                        } else {
                            if (reader.getPages().get(currentPageIndex)
                                    .getType() == 0) {
                                flagButton
                                        .setImageResource(R.drawable.iv_bookflaged);
                                reader.setBookmark(this, true,
                                        appContext.getUserId(),
                                        currentPageIndex);
                            } else {
                                Toast.makeText(this, "图片页无法设置书签", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // 用户没有登录
                        pendingLogin = true;
                        startActivity(new Intent(this, LoginUI.class));
                    }
                }
                break;
            // Lands on the first page of the previous chapter. gotoPrevChapter moves there if it
            // is loaded; otherwise it prepends the chapter, and message 6 goes to item 0.
            case R.id.tv_prechapter:
                if (!isLoading) {
                    loadingDialog.show();
                    gotoPrevChapter(currentPageIndex);
                    hideMenu();
                }
                break;
            // jumpToNextChapter moves to the first page of the following chapter if loaded;
            // otherwise it appends it, and message 7 moves to the first new page.
            case R.id.tv_nextchapter:
                if (!isLoading) {
                    loadingDialog.show();
                    jumpToNextChapter(currentPageIndex);
                    hideMenu();
                }
                break;
            // Opens the chapter list with again set to true, the extra onNewIntent checks before
            // reloading.
            case R.id.btn_menu:
                Intent intent = new Intent(this, ChapterActivity.class);
                intent.putExtra("id", bookId + "");
                intent.putExtra("name", bookName);
                intent.putExtra("thumb", bookThumb);
                intent.putExtra("again", true);
                startActivity(intent);
                hideMenu();
                break;
            // Swaps the bottom bar for the settings panel.
            case R.id.btn_setting:
                bottomLayout.setVisibility(View.GONE);
                settingLayout.setVisibility(View.VISIBLE);
                break;
            // Toggles night mode. The reader colours and an adapter redraw change the page
            // rendering, and the status texts and loading screen switch colours to match.
            case R.id.btn_night:
                if (nightMode) {
                    nightMode = false;
                    reader.setNightMode(nightMode);
                    reader.setTextColor(getResources().getColor(R.color.text_nomal));
                    reader.setBackgroundColor(getResources().getColor(
                            R.color.bg_day));
                    pageAdapter.setRedraw(true);
                    pageAdapter.setNight(nightMode);
                    pageAdapter.notifyDataSetChanged();
                    nightButton.setText(R.string.night);
                    Drawable pt = getResources().getDrawable(R.drawable.iv_read_innight);
                    pt.setBounds(0, 0, pt.getMinimumWidth(), pt.getMinimumHeight());
                    nightButton.setCompoundDrawables(null, pt, null, null);
                    chapterNameView.setTextColor(getResources().getColor(
                            R.color.text_nomal));
                    batteryView.setTextColor(getResources().getColor(
                            R.color.text_nomal));
                    timeView.setTextColor(getResources().getColor(
                            R.color.text_nomal));
                    loadingTextView.setTextColor(getResources().getColor(R.color.text_nomal));
                    loadingLayout.setBackgroundResource(R.color.bg_day);

                } else {
                    // 夜间模式
                    nightMode = true;
                    reader.setNightMode(nightMode);
                    reader.setTextColor(getResources().getColor(
                            R.color.text_gray_1));
                    reader.setBackgroundColor(getResources().getColor(
                            R.color.shape_sign));
                    pageAdapter.setRedraw(true);
                    pageAdapter.setNight(nightMode);
                    pageAdapter.notifyDataSetChanged();
                    nightButton.setText(R.string.day);
                    Drawable pt = getResources().getDrawable(R.drawable.icon_novel_night);
                    pt.setBounds(0, 0, pt.getMinimumWidth(), pt.getMinimumHeight());
                    nightButton.setCompoundDrawables(null, pt, null, null);
                    chapterNameView.setTextColor(getResources().getColor(
                            R.color.text_gray_1));
                    batteryView.setTextColor(getResources().getColor(
                            R.color.text_gray_1));
                    timeView.setTextColor(getResources().getColor(
                            R.color.text_gray_1));
                    loadingTextView.setTextColor(getResources().getColor(R.color.text_gray_1));
                    loadingLayout.setBackgroundResource(R.color.shape_sign);
                }
                hideMenu();
                break;
            // Steps up one entry in reader.fontSizes; a size not found in the table (-1) or the
            // last entry shows the limit toast. The shown page's new position is computed on a
            // worker thread and handed to message 5, which refreshes and moves the pager.
            case R.id.btn_textbig:
                if (!isLoading) {
                    if (fontChanging) {
                        break;
                    }
                    int fontindex = reader.findFontIndex(reader.getFontSize());
                    if (fontindex != -1 && fontindex != reader.fontSizes.length - 1) {
                        reader.setFontSize(reader.fontSizes[fontindex + 1]);
                        loadingDialog.show();
                        fontChanging = true;
                        new Thread() {
                            public void run() {
                                int pos = reader
                                        .findPagePosition(currentPageIndex);
                                if (pos != -1) {
                                    Message msg = Message.obtain();
                                    msg.arg1 = pos;
                                    msg.what = 5;
                                    handler.sendMessage(msg);
                                } else {
                                    System.out.println("position---" + pos);
                                }
                            }
                        }.start();
                    } else {
                        // 字体调大已经是最大
                        Toast.makeText(ReadActivity.this, "字体已经最大", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Mirror of the larger-font case: index 0 or -1 shows the limit toast, otherwise the
            // size steps down one entry.
            case R.id.btn_textsmall:
                if (!isLoading) {
                    if (fontChanging) {
                        break;
                    }
                    int fontindex = reader.findFontIndex(reader.getFontSize());
                    if (fontindex != -1 && fontindex != 0) {
                        reader.setFontSize(reader.fontSizes[fontindex - 1]);
                        loadingDialog.show();
                        fontChanging = true;
                        new Thread() {
                            public void run() {
                                int pos = reader
                                        .findPagePosition(currentPageIndex);
                                if (pos != -1) {
                                    Message msg = Message.obtain();
                                    msg.arg1 = pos;
                                    msg.what = 5;
                                    handler.sendMessage(msg);
                                } else {
                                    System.out.println("pos-----" + pos);
                                }
                            }
                        }.start();
                    } else {
                        // 字体已经是最小
                        Toast.makeText(ReadActivity.this, "字体已经最小", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Hides the top and bottom bars only when the bottom bar is showing; the settings panel is
     * left as it is.
     */
    private void hideMenu() {
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            if (rewardEnabled) {
                rewardButton.setVisibility(View.VISIBLE);
            } else {
                rewardButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Called through ReadPageAdapter.PageLoadListener with a page and its list index. When online
     * it loads that page's chapter in jump mode: jumping and targetPageIndex are set, and the
     * first-load and direction flags are cleared, so loadChapterContent takes its jump branch and
     * sends message 3.
     */
    @Override
    public void loadChapterForPage(PageBean currentPage, int targetPageIndex) {
        if (appContext.isNetworkConnected()) {
            if (jumping) {
                Toast.makeText(ReadActivity.this, "小说加载中，请稍候...", Toast.LENGTH_SHORT).show();
            }
            int chapterIndex = currentPage.getChapterNumber();
            int bid = currentPage.getBid();
            int cid = currentPage.getCid();
            int sid = currentPage.getSid();
            jumping = true;
            this.targetPageIndex = targetPageIndex;
            // A call while a jump is already running only adds a toast, then restarts the load
            // with the new target.
            firstLoad = false;
            loadingPrev = false;
            loadingNext = false;
            openChapter(chapterList.get(chapterIndex), bid, sid, cid,
                    chapterIndex, false, false);
        } else {
            Toast.makeText(ReadActivity.this, "网络连接失败,请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载上一章并跳到它的最后一页
     */
    private void jumpToPrevChapter(int position) {
        // Used when dragging back from item 0, where the previous chapter is not in the list. It
        // clears prevPages and loads that chapter without chapterSwitching and with
        // jumpToLastPage, so message 6 shows its last page. Chapter -1 or 0 returns without
        // loading.
        int chapterIndex = reader.getPages().get(position).getChapterNumber();
        if (chapterIndex == -1) {
            return;
        } else {
            if (chapterIndex == 0) {
                return;
            }
            chapterIndex -= 1;
            prevPages.clear();
            loadingPrev = true;
            chapterSwitching = false;
            needNextMerge = false;
            needPrevMerge = false;
            jumpToLastPage = true;
            loadChapter(chapterIndex, true, false);
        }
    }

    /**
     * 跳转到上一章
     */
    private void gotoPrevChapter(int position) {
        // An index past the end of the list returns at once; chapter -1 or 0 dismisses the dialog
        // with a toast.
        if (position >= reader.getPages().size()) {
            return;
        } else {
            int chapterIndex = reader.getPages().get(position)
                    .getChapterNumber();
            if (chapterIndex == -1 || chapterIndex == 0) {
                loadingDialog.dismiss();
                Toast.makeText(ReadActivity.this, "已经是第一章", Toast.LENGTH_SHORT).show();
                return;
            } else {
                chapterIndex = chapterIndex - 1;
                int targetPosition = -1;
                // The break test does not depend on i. If the target chapter comes before the
                // first chapter in the list (a list starting at chapter 5 with target 4), it is
                // not loaded and the scan stops at once. Otherwise the first page of the target
                // chapter is found.
                for (int i = 0; i < reader.getPages().size(); i++) {
                    if (chapterIndex < reader.getPages().get(0)
                            .getChapterNumber()) {
                        break;
                    }
                    if (chapterIndex == reader.getPages().get(i)
                            .getChapterNumber()) {
                        targetPosition = i;
                        break;
                    }
                }
                // 没缓存上一章
                if (targetPosition == -1) {
                    prevPages.clear();
                    loadingPrev = true;
                    chapterSwitching = false;
                    needNextMerge = false;
                    needPrevMerge = false;
                    jumpToLastPage = false;
                    loadChapter(chapterIndex, true, false);
                } else {
                    // 缓存了上一章
                    viewPager.setCurrentItem(targetPosition);
                    pageAdapter.notifyDataSetChanged();
                    loadingDialog.dismiss();
                    return;
                }
            }
        }
    }

    /**
     * 跳转到下一章
     *
     * @param position
     */
    private void jumpToNextChapter(int position) {
        // An index past the end of the list returns at once; chapter -1 or the final chapter
        // dismisses the dialog with a toast.
        if (position >= reader.getPages().size()) {
            return;
        } else {
            int chapterIndex = reader.getPages().get(position)
                    .getChapterNumber();
            if (chapterIndex == -1 || chapterIndex == chapterList.size() - 1) {
                loadingDialog.dismiss();
                Toast.makeText(ReadActivity.this, "已经是最后一章了", Toast.LENGTH_SHORT).show();
                return;
            } else {
                chapterIndex = chapterIndex + 1;
                int targetPosition = -1;
                // Finds the first page of the following chapter; with 12 pages of chapter 5
                // followed by chapter 6, the target is 12.
                for (int i = 0; i < reader.getPages().size(); i++) {
                    if (chapterIndex == reader.getPages().get(i)
                            .getChapterNumber()) {
                        targetPosition = i;
                        break;
                    }
                }
                // 没缓存下一章
                if (targetPosition == -1) {
                    nextPages.clear();
                    loadingNext = true;
                    needPrevMerge = false;
                    needNextMerge = false;
                    chapterSwitching = false;
                    loadChapter(chapterIndex, false, false);
                } else {
                    // 缓存了下一章
                    viewPager.setCurrentItem(targetPosition);
                    pageAdapter.notifyDataSetChanged();
                    loadingDialog.dismiss();
                    return;
                }
            }
        }
    }

    /**
     * 下载
     *
     * @param downloader
     * @param ci
     * @param bookName
     * @param bookThumb
     * @param isNeedLoadTwo
     * @param isLoacl
     */
    private void startDownload(ChapterDownloader downloader, ChapterInfo ci,
                               String bookName, String bookThumb, boolean isNeedLoadTwo,
                               boolean isLoacl) {
        // Stores isNeedLoadTwo for onChapterReady and builds a task from the chapter info (ids,
        // names, sizes, times, zip URL, local flag). It adds the task to the downloader's queue
        // and enqueues it with the manager keyed by chapter id.
        this.isNeedLoadTwo = isNeedLoadTwo;
        DownloadQueue queue = downloader.getQueue();
        DownloadTask task = new DownloadTask();
        task.setBookId(ci.getBookid());
        task.setBookName(bookName);
        task.setBookThumb(bookThumb);
        task.setSectionId(ci.getSid());
        task.setSectionName(ci.getSname());
        task.setSectionPage(ci.getSpage());
        task.setSize(ci.getSize());
        task.setChapterId(ci.getCid());
        task.setChapterName(ci.getName());
        task.setPageCount(ci.getPage());
        task.setSubmitTime(ci.getSubmit_time());
        task.setUpdateTime(ci.getUpdatetime());
        task.setZipUrl(ci.getUrlzip());
        task.setLocal(isLoacl);
        queue.add(task);
        downloadManager.enqueue(this, task,
                new Integer[]{task.getChapterId()});
    }

    /**
     * Empties the ReadManager's pages, cache and paragraphs and the three buffers, then
     * unregisters the receivers registered in initViews, which Android requires to avoid leaked
     * receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        reader.getPages().clear();
        reader.getCache().clear();
        reader.clearParagraphs();
        if (currentPages != null) {
            currentPages.clear();
            currentPages = null;
        }
        if (prevPages != null) {
            prevPages.clear();
            prevPages = null;
        }
        if (nextPages != null) {
            nextPages.clear();
            nextPages = null;
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (timeReceiver != null) {
            unregisterReceiver(timeReceiver);
        }
        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
        }
        if (guideView != null) {
            guideView = null;
        }
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key after loading finishes: the same progress save and release as the back button,
        // finishing directly when there are no pages. While loading, the default back handling
        // runs without saving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadingLayout.getVisibility() == View.GONE) {
                if (reader.getPages() == null || reader.getPages().size() == 0) {
                    finish();
                    return false;
                }
                PageBean pagebean = reader.getPages().get(currentPageIndex);
                String chaptername = "";
                if (chapterList != null && chapterList.size() != 0) {
                    for (ChapterInfo chap : chapterList) {
                        if (chap.getCid() == pagebean.getCid()) {
                            chaptername = chap.getName();
                        }
                    }
                }
                appContext.getApiClient().saveProgress(pagebean.getBid(),
                        bookName, bookThumb, appContext.getUserId(),
                        pagebean.getCid(), pagebean.getStartLineParagraphNum(),
                        System.currentTimeMillis(), pagebean.getChapterNumber(),
                        chaptername);
                reader.release(this);
                finish();
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 音量键
            if (appContext.isSaveValuePage()) {
                // Volume keys turn pages only when isSaveValuePage is true and nothing is loading.
                // Returning true consumes the key so the volume does not change; otherwise the
                // default handling applies.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (!isLoading) {
                        // 上一页
                        prevPage();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (!isLoading) {
                        // 下一页
                        nextPage();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 上报阅读进度
     */
    public void reportReadProgress() {
        // Runs only for logged-in users. A get_score in the response sets the score task's time,
        // shows the task dialog and saves the task. The request is added to the queue here, and
        // start is called from queryCoinState.
        if (appContext.isUserLogged()) {
            int userId = appContext.getUserId();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ui_id", 0);
            params.put("ui", mPageName);
            params.put("bid", bookId);
            params.put("userid", userId);
            // The sign is added last because it is computed over the map as it stands.
            params.put("sign", QuickAsy.getSign(params));
            RequestBuilder rb = new RequestBuilder(
                    this);
            rb.setPost(true);
            rb.setUrl(ApiEndpoints.viewBookUrl);
            rb.setParams(params);
            RequestCallback callback = new RequestCallback() {

                @Override
                protected HttpResponse parseResponse(String response,
                                          HttpResponse httpResponse) throws Exception {
                    Logger.log("s-------", response);
                    JSONObject jo = new JSONObject(response);
                    boolean isHasData = jo.has("data");
                    if (isHasData) {
                        String dataJson = jo.getString("data");
                        JSONObject jsonObject = new JSONObject(dataJson);
                        if (jsonObject.has("get_score")) {
                            String get_score = jsonObject.getString("get_score");
                            GetScoreInfo info = new Gson().fromJson(get_score,
                                    GetScoreInfo.class);
                            if (info != null) {
                                appContext.getScoreTask().setTime(info.getTime());
                                AppUtils.showTaskScoreDialog(info, 0,
                                        ReadActivity.this);
                                appContext.saveScoreTask();
                            }
                        }
                    }
                    return null;
                }

                @Override
                public void onStart(RequestError arg0) {
                }

                @Override
                public void onSuccess(Object arg0, RequestError arg1) {
                }

                @Override
                public void onFailure(HttpResponse arg0, RequestError arg1) {
                }

                @Override
                public void onError(HttpResponse arg0, RequestError arg1) {
                }

                @Override
                public void onFinish(boolean arg0, RequestError arg1) {
                }
            };
            if (httpClient == null) {
                httpClient = new RequestQueue(this);
            }
            httpClient.add(rb, callback);
        }
    }

    /**
     * 滑动方向
     */
    enum ScrollDirection {
        /**
         * Move_Left is recorded for forward drags and Move_Right for backward ones; the field
         * starts at Move_None until the first drag.
         */
        Move_Left,// 左移
        Move_Right,// 右移
        Move_None// 没有滑动
    }

    ;
    int bookId;// 当前的书的id
    String bookName;// 当前的的书的名字
    String bookThumb;// 小说封面地址
    int screenHeight;// 屏幕高度
    int screenWidth;// 屏幕宽度
    ReadManager reader;// 章节管理器
    ReadPageAdapter pageAdapter;
    /**
     * X position of the last ACTION_DOWN, compared on ACTION_UP to tell taps from swipes.
     */
    float downX;
    float downY;
    TouchViewPager viewPager;
    ImageButton backButton;
    ImageButton flagButton;
    ImageButton rewardButton; // 打赏button
    private ImageButton shareButton;
    private ImageButton commentButton;
    TextView titleView;
    RelativeLayout loadingLayout;
    TextView loadingTextView;
    RelativeLayout topLayout;
    LinearLayout bottomLayout;
    LinearLayout settingLayout;

    LinearLayout notifyLayout;
    TextView chapterNameView;
    ImageView netStateView;
    TextView timeView;
    TextView batteryView;
    RelativeLayout rootLayout;
    SeekBar progressBar;
    /**
     * Latest progress-bar value, applied by seekToProgress when the bar is released.
     */
    int seekProgress;
    TextView prevChapterView;
    TextView nextChapterView;
    Button menuButton;
    Button settingButton;
    Button nightButton;
    SeekBar lightBar;
    BatteryReceiver batteryReceiver;
    TimeReceiver timeReceiver;
    NetStateReceiver netStateReceiver;
    protected ChapterDownloader chapterDownloader;
    protected DownloadManager2 downloadManager;
    /**
     * Load-two choice of the latest download request, read by onChapterReady.
     */
    boolean isNeedLoadTwo;
    LoadingDialog loadingDialog;
    /**
     * List position from the latest loadChapter call, reused by onChapterReady as the chapter
     * number.
     */
    int chapterPosition;
    /**
     * Direction of the latest download request, set by openChapter before downloading.
     */
    boolean isPrevLoad;
    boolean nightMode; // 夜间模式
    ImageView guideView;// 第一次进入阅读引导
    RequestQueue httpClient;
    /**
     * -1 means no jump target; message 3 acts only when a target is set.
     */
    int targetPageIndex = -1;
    private boolean collected;
    private ShareDialog shareDialog;
    /**
     * Added to prevPages' size in messages 1 and 4, and used directly in message 2 when the book
     * has a single chapter.
     */
    private int markChapterOffset;// 书签所在的页
    private ScrollDirection scrollDirection = ScrollDirection.Move_None;// 滑动方向

    /**
     * Created on the main thread with the no-argument constructor, so it runs on the main looper;
     * worker threads post here to touch views. arg1 and arg2 carry positions and the load-two flag
     * as each case describes.
     */
    Handler handler = new Handler() {

        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // Case 1: the previous chapter is buffered during the start chain, and arg1 is its
                // position. With arg2 1, if it is the second-to-last chapter, the opened chapter
                // is the last: prev and current pages are joined and shown. Otherwise position + 2
                // (chapter 6 after opening 5) is loaded and assembled into message 4.
                case 1:
                    // 预加载了上一章
                    int position = msg.arg1;
                    if (msg.arg2 == 1) {
                        if ((position == chapterList.size() - 2)
                                ) {
                            // 没有下一章了
                            if (reader != null && reader.getPages() != null) {
                                if (prevPages != null)
                                    reader.getPages().addAll(prevPages);
                                if (currentPages != null)
                                    reader.getPages().addAll(currentPages);
                                pageAdapter.updateData(reader.getPages(), true);
                                pageAdapter.notifyDataSetChanged();
                            }
                            if (markIndex == null) {
                                // prevPages' size is the position of the opened chapter's first
                                // page, so 14 buffered pages put the pager at item 14, plus the
                                // bookmark offset when one was given.
                                viewPager.setCurrentItem(prevPages.size());
                            } else {
                                viewPager
                                        .setCurrentItem(prevPages.size() + markChapterOffset);
                            }
                            pageAdapter.notifyDataSetChanged();
                            if (reader != null && reader.getPages() != null && reader.getPages().get(currentPageIndex) != null) {
                                saveReadHistory(reader.getPages().get(currentPageIndex));
                                updateChapterTitle(reader.getPages()
                                        .get(currentPageIndex));
                            }
                            loadingLayout.setVisibility(View.GONE);
                            isLoading = false;
                            showFirstReadGuide();
                            return;
                        } else {
                            loadingNext = true;
                            loadChapter(position + 2, false, false);
                        }
                    }
                    break;
                // Case 2: the opened chapter is paginated. Offline, its pages are merged alone and
                // shown from item 0. Online, a chapter above 0 sets loadingPrev and loads the
                // previous chapter with load-two; chapter 0 loads the following one; a
                // single-chapter book merges currentPages alone and applies the bookmark offset.
                case 2:
                    int chapterIndex = msg.arg1;
                    firstLoad = false;
                    System.out.println("本章加载完成");
                    if (!((AppContext) getApplicationContext())
                            .isNetworkConnected()) {
                        reader.mergePages(reader.getParagraphs(), true);
                        pageAdapter
                                .updateData(reader.getPages(), true);
                        pageAdapter.notifyDataSetChanged();
                        loadingLayout.setVisibility(View.GONE);
                        isLoading = false;
                        PageBean page = reader.getPages().get(0);
                        if (page.isFlag()) {
                            flagButton
                                    .setImageResource(R.drawable.iv_bookflaged);
                        } else {
                            flagButton.setImageResource(R.drawable.iv_bookflag);
                        }
                        updateProgressBar(page);
                    } else {
                        if (chapterIndex != 0) {
                            loadingPrev = true;
                            if (chapterIndex == chapterList.size() - 1) {
                                // 下一章是不存在
                                loadingNext = false;
                            } else {
                                needPrevMerge = true;
                            }
                            // 加载上一章
                            loadChapter(chapterIndex - 1, true, true);
                        } else {
                            if (chapterIndex != chapterList.size() - 1) {
                                loadingNext = true;
                                loadChapter(chapterIndex + 1, false, false);
                            } else {
                                reader.mergePages(currentPages, false);
                                pageAdapter
                                        .updateData(reader.getPages(), true);
                                pageAdapter.notifyDataSetChanged();
                                /**
                                 * 书签处理
                                 */
                                if (markIndex != null) {
                                    viewPager.setCurrentItem(markChapterOffset);
                                    pageAdapter.notifyDataSetChanged();
                                    // 保存阅读记录
                                    saveReadHistory(reader.getPages()
                                            .get(currentPageIndex));
                                }
                                loadingLayout.setVisibility(View.GONE);
                                updateChapterTitle(reader.getPages().get(
                                        currentPageIndex));
                                isLoading = false;
                                showFirstReadGuide();
                            }
                        }
                    }
                    break;
                // Case 3: a jump has finished. The list is rebuilt as prev, new chapter, next, and
                // the pager goes to targetPageIndex, which is now the new chapter's first page;
                // then jumping is cleared.
                case 3:
                    if (targetPageIndex != -1) {
                        reader.getPages().clear();
                        if (prevPages != null) {
                            reader.getPages().addAll(prevPages);
                        }
                        if (currentPages != null) {
                            reader.getPages().addAll(currentPages);
                        }
                        if (nextPages != null){
                            reader.getPages().addAll(nextPages);
                        }
                        if (reader.getPages() != null) {
                            pageAdapter
                                    .updateData(reader.getPages(), true);
                            pageAdapter.notifyDataSetChanged();
                        }
                        viewPager.setCurrentItem(targetPageIndex);
                        pageAdapter.notifyDataSetChanged();
                        saveReadHistory(reader.getPages()
                                .get(currentPageIndex));
                        updateChapterTitle(reader.getPages().get(
                                currentPageIndex));
                        jumping = false;
                    }
                    break;
                // Case 4: the start is assembled. Flags are cleared, the pager goes to the opened
                // chapter's first page or its bookmark page, the loading screen hides and the
                // first-read guide may show.
                case 4:
                    // 都加载完成
                    loadingPrev = false;
                    loadingNext = false;
                    pageAdapter.updateData(reader.getPages(), true);
                    pageAdapter.notifyDataSetChanged();
                    if (markIndex == null) {
                        if (prevPages != null)
                            viewPager.setCurrentItem(prevPages.size());
                    } else {
                        if (prevPages != null)
                            viewPager
                                    .setCurrentItem(prevPages.size()
                                            + markChapterOffset);
                    }
                    pageAdapter.notifyDataSetChanged();
                    // 保存阅读记录
                    if (currentPageIndex < reader.getPages().size()) {
                        saveReadHistory(reader.getPages()
                                .get(currentPageIndex));
                    }
                    loadingLayout.setVisibility(View.GONE);
                    isLoading = false;
                    showFirstReadGuide();
                    break;
                // Case 5: font change. The dialog is dismissed, the adapter refreshed, the pager
                // moved to the recomputed position in arg1, and fontChanging cleared.
                case 5:
                    loadingDialog.dismiss();
                    int pagePosition = msg.arg1;
                    pageAdapter.updateData(reader.getPages(), true);
                    pageAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(pagePosition);
                    pageAdapter.notifyDataSetChanged();
                    fontChanging = false;
                    break;
                // Case 6: the previous chapter is prepended. With chapterSwitching the same page
                // is kept; with jumpToLastPage the pager goes to the prepended chapter's last
                // page; otherwise it goes to item 0.
                case 6:
                    // 加载上一章
                    loadingPrev = false;
                    reader.mergePages(reader.getParagraphs(), true);
                    pageAdapter.updateData(reader.getPages(), true);
                    pageAdapter.notifyDataSetChanged();
                    if (chapterSwitching) {
                        chapterSwitching = false;
                        // Example: with 12 prepended pages and restorePageIndex 2, the pager moves
                        // to item 14; jumpToLastPage would give 11.
                        int keptPage = reader.getParagraphs().size()
                                + restorePageIndex;
                        viewPager.setCurrentItem(keptPage);
                        pageAdapter.notifyDataSetChanged();
                    } else {
                        if (jumpToLastPage) {
                            jumpToLastPage = false;
                            int lastPage = reader.getParagraphs().size() - 1;
                            viewPager.setCurrentItem(lastPage);
                            pageAdapter.notifyDataSetChanged();
                        } else {
                            viewPager.setCurrentItem(0);
                            pageAdapter.notifyDataSetChanged();
                        }
                    }
                    loadingDialog.dismiss();
                    isLoading = false;
                    break;
                // Case 7: the following chapter is appended. Only a jump, where chapterSwitching
                // is false, moves the pager and dismisses the dialog.
                case 7:
                    // 加载下一章
                    loadingNext = false;
                    int currentSize = reader.getParagraphs().size();
                    reader.mergePages(reader.getParagraphs(), false);
                    if (chapterSwitching) {
                        chapterSwitching = false;
                        pageAdapter.updateData(reader.getPages(), true);
                        pageAdapter.notifyDataSetChanged();
                    } else {
                        // First appended page: total minus new pages, so 30 pages with 12 new
                        // gives item 18.
                        int firstNewPage = reader.getPages().size() - currentSize;
                        pageAdapter.updateData(reader.getPages(), true);
                        pageAdapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(firstNewPage);
                        pageAdapter.notifyDataSetChanged();
                        loadingDialog.dismiss();
                    }
                    isLoading = false;
                    break;
                // Case 8: a placeholder page requested by the worker thread, named from
                // chapterList at its index. It sets the same flags as openChapter's placeholder
                // branch but does not move the pager.
                case 8:
                    // 空页面
                    Bundle b = msg.getData();
                    boolean isNeedLoadTwo = b.getBoolean("isNeedLoadTwo");
                    boolean isPrevLoad = b.getBoolean("isPreChapter");
                    int bid = b.getInt("bid");
                    int cid = b.getInt("cid");
                    int sid = b.getInt("sid");
                    int index = b.getInt("index");
                    PageBean pageBean = new PageBean();
                    pageBean.setType(2);
                    pageBean.setPagecount(1);
                    pageBean.setBid(bid);
                    pageBean.setCid(cid);
                    pageBean.setSid(sid);
                    pageBean.setChapterNumber(index);
                    pageBean.setChapterName(chapterList.get(index).getName());
                    if (isPrevLoad) {
                        reader.getPages().add(0, pageBean);
                    } else {
                        reader.getPages().add(pageBean);
                    }
                    pageAdapter.updateData(reader.getPages(), true);
                    pageAdapter.notifyDataSetChanged();
                    chapterAdded = true;
                    pageAdded = true;
                    loadingLayout.setVisibility(View.GONE);
                    isLoading = false;
                    break;
            }
        }
    };
    /**
     * Set true only by placeholder insertions; while true, the forward swipe preload in
     * onPageSelected is skipped.
     */
    boolean chapterAdded = false;
    /**
     * Set alongside chapterAdded; while true, the backward swipe preload is skipped.
     */
    boolean pageAdded = false;
    /**
     * Set by loadChapterForPage and cleared by message 3. While it is set, loadChapterContent
     * sends message 3 for the loaded chapter.
     */
    boolean jumping = false;
}
