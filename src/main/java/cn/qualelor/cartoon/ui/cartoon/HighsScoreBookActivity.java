/*
 * Shows a tabbed screen with one HighScoreFragment page per label returned by a single area-list
 * request. The title comes from the "name" extra, or from a default chosen by type. onCreate reads
 * the "type" and "sex" extras, builds the views and then calls loadAreaLabels; the response drives
 * showAreaTabs, which fills the pager and binds tabs with custom views. If the device is offline
 * or the request fails, nothing is sent or retried, and the pager stays empty.
 */
package cn.qualelor.cartoon.ui.cartoon;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ClearableFragmentAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.HighsScreBean;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.util2.GsonUtils;

import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

public class HighsScoreBookActivity extends BaseActivity implements View.OnClickListener,FragmentInteractionListener{

	private TextView titleView;
	
	private TabLayout tabLayout;
	
	private ViewPager viewPager;
	
	private ClearableFragmentAdapter pagerAdapter;
	
	private View backLayout;
	
	private AppContext appContext;
	private EventTracker2 loader;
	
	/**
	 * Sent as the request's "type" and passed to every fragment. It defaults to 2 when the extra
	 * is missing.
	 */
	protected int bookType = 2;//2 高分神作
	
	protected int sex = 1;//1男
	
	private String title = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("HighsScoreBookActivity");
		setContentView(R.layout.activity_high_score_book);
		
		if (getIntent()!=null && getIntent().getExtras()!=null ){
			if (getIntent().getExtras().getString("name")!=null){
				title = getIntent().getExtras().getString("name");
			}
			bookType = getIntent().getExtras().getInt("type", 2);
			sex = getIntent().getExtras().getInt("sex", 1);
		}
		
		initViews();
		initData();
		initListeners();
	}
	
	private void initViews() {
		
		titleView = (TextView) findViewById(R.id.title_txt);
		
		tabLayout = (TabLayout) findViewById(R.id.tablayout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
		backLayout = findViewById(R.id.back_layout);
		
	}
	
	private void initData() {
		
		appContext = AppContext.getInstance();
		
		// When no name is given, type 2 gets one title, and every other type gets the second
		// title.
		if (TextUtils.isEmpty(title)){
			if (bookType == 2){
				title = "高分神作";
			}else{
				title = "新作种草";
			}
		}
		
		titleView.setText(title);
		
		pagerAdapter = new ClearableFragmentAdapter(getSupportFragmentManager(),this);
		
		loadAreaLabels();
		
	}
	
	private void initListeners() {
		
		backLayout.setOnClickListener(this);
	}
	
	private void showAreaTabs(List<HighsScreBean.AreaLable> labels){
		
		for (int i = 0; i < labels.size();i++) {

			HighsScreBean.AreaLable label = labels.get(i);
			
			// Each fragment receives its label, the screen's type and its index in the tab order.
			pagerAdapter.addFragment(HighScoreFragment.newInstance(label, bookType, i));


		}
		// The adapter is set only after all fragments are added. setupWithViewPager then creates
		// one tab per page, so getTabAt(i) below lines up with labels.get(i).
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		for (int i = 0; i < labels.size(); i++) {
			TabLayout.Tab tab =  tabLayout.getTabAt(i);
			tab.setCustomView(R.layout.tab_custom_view);
			TextView tv =  (TextView) tab.getCustomView().findViewById(R.id.tab_custom_tv);
			TextView tv_num =  (TextView) tab.getCustomView().findViewById(R.id.tab_custom_number_tv);
			// The first tab is marked selected here because the selection listener is attached
			// only after the tabs exist and does not run for the initial tab.
			if (i == 0){
				((View)tab.getCustomView().findViewById(R.id.tab_custom_view)).setSelected(true);
				tv.setSelected(true);
				tv_num.setSelected(true);
			}
			tv.setText(labels.get(i).getLabelname());
			tv_num.setText(labels.get(i).getLab_num());
			
		}


		// Toggles the selected state on the container, name and count views so their selectors
		// restyle, and moves the pager to the chosen tab.
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

				((View)tab.getCustomView().findViewById(R.id.tab_custom_view)).setSelected(true);
				((View)tab.getCustomView().findViewById(R.id.tab_custom_tv)).setSelected(true);
				((View)tab.getCustomView().findViewById(R.id.tab_custom_number_tv)).setSelected(true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
				((View)tab.getCustomView().findViewById(R.id.tab_custom_view)).setSelected(false);
				((View)tab.getCustomView().findViewById(R.id.tab_custom_tv)).setSelected(false);
				((View)tab.getCustomView().findViewById(R.id.tab_custom_number_tv)).setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
		
	}

	
	
	private void loadAreaLabels() {
		// Offline, no request is made, so the screen keeps its title with no tabs.
		if (appContext.isNetworkConnected()){

			GetRequestBuilder client = HttpClient.get();


			client.url(ApiUrls.AREA_BOOK_LIST);
			client.addParam("userid", String.valueOf(appContext.getUserId()));
			client.addParam("type", String.valueOf(bookType));
			client.addParam("sex", String.valueOf(sex));
			// The label list is always requested with start=1; this screen does no paging.
			client.addParam("start", String.valueOf(1));
			
			client.build().execute(new ResultCallback2(){
				@Override
				public void onResponse(Object response, int id) {
					handleResponse((String) response, id);
				}
				@Override
				public void onError(Call call, Exception e, int id) {
				}

				public void handleResponse(String response, int id) {
					if (response != null) {
						BaseBean base = GsonUtils
								.fromJsonToBean(response, HighsScreBean.class);
						if (base != null && base.getCode() == 0 && base.getData() != null) {
							HighsScreBean bean = (HighsScreBean) base.getData();
							// Tabs are built only when the payload has a non-empty label list.
							// With an empty list the pager is never given an adapter.
							if (bean != null && bean.getArea_lable() != null && bean.getArea_lable().size()>0){
								showAreaTabs(bean.getArea_lable());
							}
						}
					}
				}
			});
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:{
			finish();
			break;
		}
		}
	}


    /**
     * This callback does nothing.
     */
    @Override
    public void onFragmentInteraction(Object mode) {

    }
}
