/*
 * Shows a ranking screen. It fetches a list of rank labels from the server and builds one
 * RankingFragment per label into a ViewPager with a scrollable TabLayout. Three image buttons
 * switch the ranking period, which is stored in the static rankingType field. A period change
 * refreshes only the fragment at currentPosition. When the device is offline or the request fails,
 * a no-network overlay is shown, and tapping it retries the label request.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.RankLabelBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.GsonUtils;

import java.util.ArrayList;

import okhttp3.Call;

import com.http.HttpClient;
import com.http.callback.ResultCallback2;

/**
 * 排行榜页面
 */

public class RankingActivity extends BaseActivity implements View.OnClickListener, FragmentInteractionListener {
    // 排行周期
    public static int rankingType = 0; //默认为周榜

    /**
     * Passed to setPageName in onCreate before the layout is set.
     */
    private String pageName = "RankingActivity";
    private ImageView backImg;       //返回按钮
    private ImageView allRankImg;    //全部排行
    private ImageView monthRankImg;  //月排行
    private ImageView weekRankImg;   //周排行
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ClearableFragmentAdapter pagerAdapter;
    /**
     * Starts at 0 and changes only in onTabSelected, so before any tab tap it points at the first
     * page. reloadCurrentPage checks it against the adapter count before use.
     */
    private int currentPosition;     // 当前标签位置
    private AppContext appContext;
    private View noNetLayout = null;
    private View noDataLayout = null;
    /**
     * Set just before the label request and read in handleResponse to log the elapsed
     * milliseconds.
     */
    long requestStartTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setContentView must come before initViews or findViewById finds
        // nothing. initData uses the week button and builds the adapter that loadRankLabels fills.
        // initListeners needs every view it registers to be found already.
        super.onCreate(savedInstanceState);
        setPageName(pageName);
        setContentView(R.layout.activity_ranking);
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {
        backImg = (ImageView) findViewById(R.id.back_img);
        allRankImg = (ImageView) findViewById(R.id.ranking_all_iv);
        monthRankImg = (ImageView) findViewById(R.id.ranking_month_iv);
        weekRankImg = (ImageView) findViewById(R.id.ranking_week_iv);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        noNetLayout = findViewById(R.id.no_net_layout);
        noDataLayout = findViewById(R.id.no_data_layout);

    }

    private void initData() {
        appContext = AppContext.getInstance();
        //设置默认显示的是周排行
        weekRankImg.setSelected(true);
        // rankingType is static, so it keeps the value set by an earlier instance of this screen.
        // Resetting it to 0 keeps it in line with the week button just marked selected.
        rankingType = 0;

        // The adapter starts empty and is filled once, in handleResponse, when the first
        // successful label list arrives.
        pagerAdapter = new ClearableFragmentAdapter(getSupportFragmentManager(), this);

        loadRankLabels();
    }

    private void initListeners() {
        // Tapping the no-network overlay retries the label request through the onClick case for
        // no_net_layout.
        noNetLayout.setOnClickListener(this);
        backImg.setOnClickListener(this);
        allRankImg.setOnClickListener(this);
        monthRankImg.setOnClickListener(this);
        weekRankImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The three period branches act as a radio group. Each one marks exactly one button
        // selected, sets rankingType (week 0, month 1, all 6), then refreshes the current page.
        switch (v.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.ranking_week_iv:
                // 切换周排行
                rankingType = 0;
                allRankImg.setSelected(false);
                monthRankImg.setSelected(false);
                weekRankImg.setSelected(true);
                reloadCurrentPage();
                break;
            case R.id.ranking_month_iv:
                //切换月排行
                rankingType = 1;
                allRankImg.setSelected(false);
                monthRankImg.setSelected(true);
                weekRankImg.setSelected(false);
                reloadCurrentPage();
                break;
            case R.id.ranking_all_iv:
                //切换全部排行
                rankingType = 6;
                allRankImg.setSelected(true);
                monthRankImg.setSelected(false);
                weekRankImg.setSelected(false);
                reloadCurrentPage();
                break;
            case R.id.no_net_layout:
                loadRankLabels();
                break;
        }
    }
    /**
     * 获取当前排行的标签并生成tab和fragment
     */
    private void loadRankLabels() {
        // When offline, no request is sent. The overlay is shown and the adapter stays as it is,
        // so a later tap on the overlay can try again.
        if (!appContext.isNetworkConnected()) {
            setNoNetVisible(true);
        } else {
            requestStartTime=System.currentTimeMillis();
            // The label request always sends type "0" whatever rankingType holds, so the same tabs
            // serve every period.
            HttpClient.get().url(ApiUrls.RANK_LABELS)
                    .addParam("userid", String.valueOf(appContext.getUserId()))
                    .addParam("type", "0")
                    .build()
                    .execute(new ResultCallback2() {
                        @Override
                        public void onResponse(Object response, int id) {
                            handleResponse((String)response,id);
                        }

                        @Override
                        public void onError(Call call, Exception e,int id) {
                            // A failed request only shows the no-network overlay. No message is
                            // shown and the adapter is left untouched.
                            setNoNetVisible(true);
                        }

                        public void handleResponse(String response, int id) {
                             long requestEndTime=System.currentTimeMillis();
                             Log.i("----------->","------------->  time1="+requestStartTime+" time2="+requestEndTime+"  time2-time1="+(requestEndTime-requestStartTime));
                            // The overlay is hidden on any response, even one that fails to parse
                            // or carries a non-zero code.
                            setNoNetVisible(false);
                             if(null!=response) {
                                 // Each parsing level is null-checked. Code 0 counts as success;
                                 // any other code shows the server's message as a short toast.
                                 BaseBean base = GsonUtils.fromJsonToBean(response, RankLabelBean.class);
                                 if (null != base) {
                                     if (base.getCode() == 0) {
                                         RankLabelBean bean = (RankLabelBean) base.getData();
                                         if (null != bean) {
                                             ArrayList<RankLabelBean.RankLabel> rankLabels = bean.getData();
                                             int fragmentSize = rankLabels.size();
                                             // The getCount() == 0 guard means a retry after a
                                             // successful load never adds the fragments twice. An
                                             // empty label list leaves the pager without an
                                             // adapter and no tabs.
                                             if (fragmentSize > 0 && pagerAdapter.getCount() == 0) {
                                                 for (int i = 0; i < fragmentSize; i++) {
                                                     pagerAdapter.addFragment(RankingFragment.newInstance(rankLabels.get(i)));
                                                 }
                                                 // The adapter is attached only after all fragments
                                                 // are added. setupWithViewPager then makes one tab
                                                 // per page, so getTabAt(i) exists for each i below
                                                 // fragmentSize.
                                                 viewPager.setAdapter(pagerAdapter);
                                                 tabLayout.setupWithViewPager(viewPager);
                                                 tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

                                                 for (int i = 0; i < fragmentSize; i++) {
                                                     TabLayout.Tab tab = tabLayout.getTabAt(i);
                                                     // The custom view replaces the default tab content.
                                                     // The first tab's indicator and text are marked
                                                     // selected here by hand, because the selection
                                                     // listener is attached only after this loop and does
                                                     // not run for the first tab.
                                                     tab.setCustomView(R.layout.tab_custom_rank);
                                                     //默认选中第一项
                                                     if (i == 0) {
                                                         tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
                                                         tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
                                                     }

                                                     TextView tabTitleTv = (TextView) tab.getCustomView().findViewById(R.id.tab_custom_rank_tv);
                                                     if (rankLabels.get(i) != null && rankLabels.get(i).getRank_name() != null) {
                                                         String rankName = rankLabels.get(i).getRank_name();
                                                         // Titles are cut to their first two characters: a
                                                         // four-character name keeps only its first two, and
                                                         // a name of two or fewer is used as is. A null label
                                                         // or name leaves the text from the tab layout.
                                                         if (rankName.length() > 2) {
                                                             rankName = rankName.substring(0, 2);
                                                         }
                                                         tabTitleTv.setText(rankName);
                                                     }
                                                 }

                                                 // On selection the listener marks the tab's views
                                                 // selected, moves the pager to the tab, records
                                                 // currentPosition and refreshes that fragment. On
                                                 // unselection it clears the views' selected state.
                                                 tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                                     @Override
                                                     public void onTabSelected(TabLayout.Tab tab) {
                                                         // Any exception is swallowed here, for example a tab
                                                         // with no custom view or an item that is not a
                                                         // RankingFragment. The tab then simply does not
                                                         // update.
                                                         try {
                                                             tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(true);
                                                             tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(true);
                                                             viewPager.setCurrentItem(tab.getPosition());
                                                             // Stored so that a later period change in
                                                             // reloadCurrentPage refreshes the page now on
                                                             // screen.
                                                             currentPosition = tab.getPosition();
                                                             ((RankingFragment) pagerAdapter.getItem(currentPosition)).refresh();
                                                         } catch (Exception e) {
                                                         }
                                                     }

                                                     @Override
                                                     public void onTabUnselected(TabLayout.Tab tab) {
                                                         try {
                                                             tab.getCustomView().findViewById(R.id.tab_custom_rank_view).setSelected(false);
                                                             tab.getCustomView().findViewById(R.id.tab_custom_rank_tv).setSelected(false);
                                                         } catch (Exception e) {
                                                         }
                                                     }

                                                     // Tapping the tab that is already selected does
                                                     // nothing, so it does not trigger a refresh.
                                                     @Override
                                                     public void onTabReselected(TabLayout.Tab tab) {

                                                     }
                                                 });
                                             }
                                         }
                                     } else {
                                         AppUtils.showToast(RankingActivity.this, base.getMsg(), Toast.LENGTH_SHORT);
                                     }
                                 }
                             }
                        }
                    });
        }
    }
    /**
     * 重新加载当前榜单,当切换排行周期的时候调用
     */
    private void reloadCurrentPage() {
        try {
            // Before the labels load the count is 0, so a period change only updates rankingType
            // and the buttons. Exceptions from the cast or from refresh are swallowed.
            if (currentPosition < pagerAdapter.getCount()){
                ((RankingFragment) pagerAdapter.getItem(currentPosition)).refresh();
            }
        } catch ( Exception e) {
        }
    }
    /**
     * 设置无网络是的遮罩布局
     */
    protected void setNoNetVisible(boolean visible) {
        // Visibility only moves between GONE and VISIBLE. An overlay that is INVISIBLE is left as
        // it is in both directions.
        if (visible) {
            if (noNetLayout.getVisibility() == View.GONE) {
                noNetLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (noNetLayout.getVisibility() == View.VISIBLE) {
                noNetLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 根据fragment的数量判断是否现实暂无数据的遮罩
     */
    private void updateNoDataView() {
        if (pagerAdapter.getCount() <= 0) {
            if (noDataLayout.getVisibility() == View.GONE) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (noDataLayout.getVisibility() == View.VISIBLE) {
                noDataLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Calls from the fragments are accepted but ignored.
     */
    @Override
    public void onFragmentInteraction(Object position) {

    }
}
