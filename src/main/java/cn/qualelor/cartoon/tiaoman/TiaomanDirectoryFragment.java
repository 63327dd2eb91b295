/*
 * Shows a book's chapter list in a tab, with a toggle between two orders and an optional sale
 * notice. setBookInfo has to be called before the view is created, because onCreateView hands the
 * id and detail to the download data, the adapter and ChapterLoader. The view is built once and
 * cached in contentView. ChapterLoader loads the chapters and reports through onSuccess, which
 * refills the shared chapterList in place and updates the host's tab count. Tapping a chapter
 * opens the reader directly when logged out, or goes through the loader's unlock step when logged
 * in.
 */
package cn.qualelor.cartoon.tiaoman;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterListAdapter;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.listener.PositionCallback;
import cn.qualelor.cartoon.presenter.ChapterLoader;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.EventTracker2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 章节TAB
 **/

public class TiaomanDirectoryFragment extends BaseFragment implements View.OnClickListener, LoadCallback {
    private View contentView;
    /**
     * Position of the last tapped chapter in the list as currently ordered.
     */
    private int selectedIndex = 0;// 整数，当前选择的章节索引
    /**
     * False by default; onSuccess reverses the loader's order while this is false, and the sort
     * button flips it.
     */
    private boolean ascending = false;// 布尔，正逆序标志
    private RecyclerView chapterRecycler;
    /**
     * The adapter holds this same instance, so it is changed in place (clear, addAll, reverse)
     * rather than replaced.
     */
    private ArrayList<CartoonBookChapterInfo> chapterList = null;// 章节数据列表
    private int remainingCount;
    private AppContext appContext;
    /**
     * Set from outside to make the next onResume reload chapters; onResume resets it after
     * reloading.
     */
    public boolean needsRefresh = false;
    private int bookId = 0;
    private DownCartoonWaitQueue downloadQueue;
    private CartoonDownloadData downloadData;
    private ChapterListAdapter chapterAdapter;
    //设置正序，倒序
    private TextView sortText;
    //整个详情
    private LinearLayout limitLayout;
    //详情文字
    private TextView limitText;
    private CartoonBookDetailInfo bookDetail;
    private ChapterLoader downloadHelper;
    private EventTracker2 logger;
    private TextView typeText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Later calls return the cached view without rebuilding or reloading.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.tiaoman_directory_fragment, null);
            appContext = AppUtils.getAppContext(getActivity());
            logger = new EventTracker2(getContext());
            downloadQueue = DownCartoonWaitQueue.getInstance();
            // Download state for this book taken from the shared queue; onDestroy clears its
            // listener.
            downloadData = downloadQueue.getOrCreateDownData(bookId, null);
            initViews();
            updateDescription();
            downloadHelper = new ChapterLoader(getActivity(), bookDetail, this, bookId);
            // First load; onResume later calls loadChapters with false when a refresh is pending.
            downloadHelper.loadChapters(true);
        }

        return contentView;
    }

    public void setBookInfo(int bookid, CartoonBookDetailInfo bookDetail) {
        this.bookId = bookid;
        this.bookDetail =bookDetail;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            downloadHelper.loadChapters(false);
            needsRefresh = false;
        } else {
            if (null != chapterAdapter) {
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initViews() {
        sortText = (TextView) contentView.findViewById(R.id.sort_txt);
        limitLayout = (LinearLayout) contentView.findViewById(R.id.limit_ll);
        limitText = (TextView) contentView.findViewById(R.id.limit_details_tv);
        typeText = (TextView) contentView.findViewById(R.id.tv_gx_type);
        chapterRecycler = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        chapterRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (chapterList == null) {
            chapterList = new ArrayList<CartoonBookChapterInfo>();
        }
        chapterAdapter = new ChapterListAdapter(getActivity(), bookId, chapterList);
        chapterAdapter.setChapterSelector(downloadData);
        chapterRecycler.setAdapter(chapterAdapter);
        chapterAdapter.setChapterListener(new ItemClickListener() {
                                              @Override
                                              public void onItemClick(View view) {
                                                  if (logger != null) {
                                                      logger.logEvent("条漫详情->点击任意章节", 553);
                                                  }
                                                  // Adapter position of the tapped row, in the list as
                                                  // currently ordered.
                                                  int chapterIndex = chapterRecycler.getChildAdapterPosition(view);
                                                  onChapterClick(chapterIndex);
                                              }

                                              @Override
                                              public void onItemLongClick(View view) {

                                              }


                                          }
        );
        sortText.setOnClickListener(this);
    }

    //更新通告
    private void updateDescription() {
        if (null != bookDetail) {
            if (!TextUtils.isEmpty(bookDetail.getSale_des())) {
                if (limitLayout.getVisibility() == View.GONE) {
                    limitLayout.setVisibility(View.VISIBLE);
                }
                limitText.setText(bookDetail.getSale_des());
            } else {
                if (limitLayout.getVisibility() == View.VISIBLE) {
                    limitLayout.setVisibility(View.GONE);
                }
            }
            typeText.setText(bookDetail.getGx_TypeTextTow());
        }
    }

    /**
     * 点击切换章节
     *
     * @param position
     */
    private void onChapterClick(int position) {
        HashMap<String, String> umaData = new HashMap<String, String>();
        umaData.put("条漫主页_章节按钮", "条漫主页_章节按钮");
        AppConstants.ensureInit(getContext());
        // 章节点击量
        EventTracker.trackEvent(getActivity().getApplicationContext(), umaData,
                "event_verticalcomic_home_chapter_pv",
                "event_verticalcomic_home_chapter_uv", 231);
        // The label reads 正序 after a switch to ascending, so descIdx is true in ascending order
        // and false otherwise, including before the first toggle.
        String sortStr = sortText.getText().toString().trim();
        boolean descIdx;
        if (!TextUtils.isEmpty(sortStr) && sortStr.equals("正序")) {
            descIdx = true;
        } else {
            descIdx = false;
        }
        //跳转到条漫阅读Activity
        selectedIndex = position;
        //没有登录之前,
        if (!appContext.isLoggedIn()) {
            if (null != chapterList && chapterList.size() > position) {
                // chapterSort counts from the end of the list: with 10 chapters, position 0 gives
                // 10 and position 9 gives 1, whatever the current order.
                int chapterSort = chapterList.size() - position;
                downloadHelper.openReader(descIdx, bookId, chapterList
                        .get(position).getCid(), chapterSort, bookDetail
                        .getTitle(), bookDetail.getThumb());
            }

        } else {
            if (null != chapterList && chapterList.size() > position) {
                int chapterSort = chapterList.size() - position;
                selectedIndex = position;
                // remainingCount only records chapterSort here.
                remainingCount = chapterSort;
                CartoonBookChapterInfo chapter = chapterList.get(selectedIndex);
                // The callback redraws the row whose position the unlock step reports.
                downloadHelper.unlockChapter(chapter, chapterSort, descIdx, selectedIndex, new PositionCallback() {
                    @Override
                    public void onPositionClick(int position) {
                        chapterAdapter.notifyItemChanged(position);
                    }
                });
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sort_txt:
                // Disabled while the list is reversed and re-enabled at the end of the branch.
                sortText.setClickable(false);
                if (ascending) {
                    // 当前升序。
                    sortText.setText("倒序");
                    ascending = false;
                    Drawable drawable = getActivity().getResources()
                            .getDrawable(R.drawable.strip_chapter_sort_inverted);
                    // setCompoundDrawables needs explicit bounds, so they are set to the
                    // drawable's minimum size.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    sortText.setCompoundDrawables(null, null, drawable, null);
                    // Reversing in place flips the order on screen, and the label and icon now
                    // show the order in effect.
                    Collections.reverse(chapterList);
                    chapterAdapter.notifyDataSetChanged();
                } else {
                    // 当前降序。
                    sortText.setText("正序");
                    ascending = true;
                    Drawable drawable = getActivity().getResources()
                            .getDrawable(R.drawable.strip_chapter_sort_positive);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    sortText.setCompoundDrawables(null, null, drawable, null);
                    Collections.reverse(chapterList);
                    chapterAdapter.notifyDataSetChanged();
                }
                sortText.setClickable(true);
                break;
        }
    }

    @Override
    public void onSuccess(String errorMsg) {
        if (null == chapterList) {
            chapterList = new ArrayList<CartoonBookChapterInfo>();
        }
        if (null == downloadHelper.getChapters() || downloadHelper.getChapters().size() <= 0) {
            return;
        }
        if (chapterList.size() > 0) {
            chapterList.clear();
        }
        chapterList.addAll(downloadHelper.getChapters());
        // Reversed unless ascending, so a reload keeps the order the user chose.
        if(!ascending){
            Collections.reverse(chapterList);
        }
        // The book detail receives the loader's list in its own order, not the possibly reversed
        // copy.
        bookDetail.setChapterList(downloadHelper.getChapters());
        if(getActivity() instanceof TiaomanNewDetailActivity){
            ((TiaomanNewDetailActivity)getActivity()).setTabCount(chapterList.size());
        }
        // Passes the loader's hint and current index to the adapter before redrawing.
        chapterAdapter.setImagePrefix(downloadHelper.getHint());
        chapterAdapter.setUserLevel(downloadHelper.getCurrentIndex());
        chapterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadData != null) {
            downloadData.clearListener();
            downloadData = null;
        }
        if (downloadQueue != null) {
            downloadQueue = null;
        }
    }
}
