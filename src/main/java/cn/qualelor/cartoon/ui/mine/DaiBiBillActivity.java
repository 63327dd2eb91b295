/*
 * Shows the pay record screen as two swipeable BillFragment pages (newInstance(0) and
 * newInstance(1)), with a consume header and a recharge header above them and a sliding indicator
 * view. Clicking a header calls selectTab with page scrolling, while a swipe reaches selectTab
 * through onPageSelected without scrolling again. selectTab recolours the headers and asks
 * moveIndicator to animate the indicator. The indicator is first placed by initIndicator from
 * onWindowFocusChanged, and it sets selectItem; moveIndicator only animates once selectItem is no
 * longer -1.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseFragmentActivity;
import cn.qualelor.cartoon.ui.pay.BillFragment;

public class DaiBiBillActivity extends BaseFragmentActivity {

    private ViewPager viewPager;
    private TextView tvTitle;
    private View v_imgTransTab;
    private TextView tv_consume;
    private RelativeLayout rl_consume;
    private TextView tv_recharge;
    private RelativeLayout rl_recharge;
    private BillPagerAdapter adapter;

    /**
     * -1 means the indicator has not been placed yet; afterwards it holds the tab the indicator
     * sits under.
     */
    private int selectItem=-1;
    /**
     * Index 0 is the consume header and index 1 the recharge header, matching the pager positions;
     * callers must pass only 0 or 1.
     */
    private TextView textcol[] = new TextView[2];
    private View viewcol[] = new View[2];

    @Override
    protected void onTabSelected(int position, TabInfo tabInfo) {

    }

    @Override
    protected TabInfo createTabInfo(int tab) {
        return null;
    }

    @Override
    protected void initTabHost() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dai_bi_bill);
        initViews();
    }

    private void initViews(){
        tvTitle=(TextView)findViewById(R.id.title_txt);
        tvTitle.setText(R.string.pay_record);
        findViewById(R.id.back_layout).setOnClickListener(AppUtils.createBackListener(this));
        viewPager=(ViewPager)findViewById(R.id.vp_bill);
        adapter=new BillPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // false because the pager has already moved to this page; true would call
                // setCurrentItem for the page already showing.
                selectTab(position,false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        v_imgTransTab=findViewById(R.id.imgTransTab);


        tv_consume=(TextView)findViewById(R.id.tv_consume);
        rl_consume=(RelativeLayout) findViewById(R.id.rl_consume);
        // Stored by tab index so selectTab and moveIndicator can look the header up by page
        // position.
        textcol[0] = tv_consume;
        viewcol[0] = rl_consume;
        rl_consume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0,true);
            }
        });

        tv_recharge=(TextView)findViewById(R.id.tv_recharge);
        rl_recharge=(RelativeLayout) findViewById(R.id.rl_recharge);
        textcol[1] = tv_recharge;
        viewcol[1] = rl_recharge;
        rl_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1,true);
            }
        });
    }

    private void selectTab(int tab,boolean needScrollPage){
        moveIndicator(tab);
        // Tab 0 highlights the consume header; any other value highlights the recharge header.
        if(tab==0){

            textcol[0].setTextColor(this.getResources().getColor(R.color.comment_title_select));
            textcol[1].setTextColor(this.getResources().getColor(R.color.comment_title));
        }else{
            textcol[0].setTextColor(this.getResources().getColor(R.color.comment_title));
            textcol[1].setTextColor(this.getResources().getColor(R.color.comment_title_select));
        }

        // Only header clicks need the pager moved; swipes already moved it.
        if(needScrollPage){
            viewPager.setCurrentItem(tab);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives after layout, so getLeft and getWidth return real sizes. initIndicator
        // sets selectItem to 0, so later focus changes do not run it again.
        if(hasFocus && selectItem == -1) {
            initIndicator(0);
        }
    }

    private void moveIndicator(int position){
        // The text's left is relative to its header layout, so the header's left is added.
        // Example: header left 200, text left 40, text width 100 gives center 290; with a 60-wide
        // indicator its target left is 260.
        TextView textView = textcol[position];
        View layout = viewcol[position];
        // Before initIndicator has run, this only skips the animation; the headers are still
        // recoloured by selectTab.
        if(selectItem != -1){
            TextView curTextView = textcol[selectItem];
            int curRadioLeft = viewcol[selectItem].getLeft() + curTextView.getLeft(); //当前控件的偏移位置
            int curRadioCenter = curRadioLeft + curTextView.getWidth() / 2;//当前控件中点偏移位置
            int curIndicatorLeft = curRadioCenter - v_imgTransTab.getWidth() / 2;


            int newRadioLeft = layout.getLeft() + textView.getLeft();
            int newRadioCenter = newRadioLeft + textView.getWidth() / 2;
            int newIndicatorLeft = newRadioCenter - v_imgTransTab.getWidth() / 2;

            // 设置缓动动画
            TranslateAnimation localTranslateAnimation = new TranslateAnimation(curIndicatorLeft,newIndicatorLeft, 0, 0);
            localTranslateAnimation.setDuration(100L);
            // TranslateAnimation does not move the view's layout, so fill-after keeps the
            // indicator drawn at its end offset; the next animation starts from a computed offset,
            // not from the view's position.
            localTranslateAnimation.setFillAfter(true);
            v_imgTransTab.startAnimation(localTranslateAnimation);
            // Set only after the animation starts, so the old index above still describes where
            // the indicator was.
            selectItem = position;
        }
    }

    protected void initIndicator(int position) {

        View radioLayout = viewcol[position]; //当前控件
        // Unlike moveIndicator, this centres on the whole header layout rather than on its text.
        // Example: left 0, width 360, indicator 60 gives 150.
        int curRadioLeft = radioLayout.getLeft(); //当前控件的偏移位置
        int curRadioCenter = curRadioLeft + radioLayout.getWidth() / 2;//当前控件中点偏移位置
        int curIndicatorLeft = curRadioCenter - v_imgTransTab.getWidth() / 2;
        int oldLeft = v_imgTransTab.getLeft();//指示器原始偏移位置
        final TranslateAnimation localTranslateAnimation = new TranslateAnimation(oldLeft, curIndicatorLeft, 0.0F, 0.0F);
        localTranslateAnimation.setDuration(100L);
        localTranslateAnimation.setFillAfter(true);
        v_imgTransTab.startAnimation(localTranslateAnimation);
        selectItem = position;
        if(position == 0){

            // The first selection uses text_recommend, while later selections in selectTab use
            // comment_title_select.
            textcol[0].setTextColor(this.getResources().getColor(R.color.text_recommend));
            textcol[1].setTextColor(this.getResources().getColor(R.color.comment_title));
        }else{
            textcol[0].setTextColor(this.getResources().getColor(R.color.comment_title));
            textcol[1].setTextColor(this.getResources().getColor(R.color.text_recommend));
        }

    }

    class BillPagerAdapter extends FragmentPagerAdapter{

        public BillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 builds page 0; every other position builds page 1.
            return position == 0 ? BillFragment.newInstance(0):BillFragment.newInstance(1);
        }

        @Override
        public int getCount() {
            // Must stay at two to match the two header arrays.
            return  2;
        }
    }
}
