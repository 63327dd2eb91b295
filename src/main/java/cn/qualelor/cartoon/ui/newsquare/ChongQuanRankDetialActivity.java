/*
 * Shows one circle's weekly ticket ranking and lets the user spend their tickets on it. onCreate
 * reads the circle id and join flag from the intent and starts two independent requests.
 * loadCircleRank fills the header, the ticket gap, the user's ticket balance and the sign, comment
 * and post progress boxes. loadContributeRank fills the horizontal list of top contributors. The
 * use button goes through login, then joining the circle, then useTicket, and reads the isJoin and
 * userTicket fields those requests keep up to date. The join state is handed back to the caller as
 * the activity result when the screen is left by either back path.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ContributeRankAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CircleRankDetialBean;
import cn.qualelor.cartoon.bean.ContributeBean;
import cn.qualelor.cartoon.bean.ContributeItemBean;
import cn.qualelor.cartoon.bean.UseTicketBean;
import cn.qualelor.cartoon.common.ImageUrlUtils;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.dialog.ConfirmDialog;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.ResponseParser;
import cn.qualelor.cartoon.ui.AdvertiseWebActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.builder.PostFormBuilder;
import com.http.callback.ResultCallback2;
import com.http.callback.JsonResponseCallback;

/**
 * 名称：榜单详情
 */
public class ChongQuanRankDetialActivity extends BaseActivity{

	/**
	 * Circle id from the launching intent, sent as "cid" or "plazaid" in every request; 0 when the
	 * extra is absent.
	 */
	int	circleId = 0;
	/**
	 * Sent as the "start" parameter of the contributor request; nothing in this class changes it.
	 */
	int	rankStart = 0;
	/**
	 * Set to 1 once joinCircle succeeds, so a later tap on the use button skips the join dialog
	 * and goes straight to spending tickets.
	 */
	private int isJoin = 0;//0未加入 1已加入
	private LinearLayout seeBangLayout;
	private LinearLayout rankLayout;
	private RecyclerView rankList;
	private ImageView rankMoreImage;
	private View signView;
	private View comment1View, comment2View, works1View, works2View;
	private ContributeRankAdapter rankAdapter;
	private TextView signProgressText, commentProgressText, worksProgressText;
	private TextView ruleText;//规则
	private ImageButton backButton; //返回
	private SimpleDraweeView circleImage;//圈子图片
	private TextView circleNameText;//圈子名称
	private TextView refreshText;//刷新时间
	private TextView ticketText; //虫票数
	private TextView seeMoreText; //查看更多排行
	private TextView rankGapText; //排名差距虫票
	private TextView userTicketText; //用户虫票
	private Button useButton;//使用
	private TextView noRankText;//未上榜文字
	/**
	 * User's ticket balance from the last circle rank response; the use button and joinCircle
	 * check it for zero before calling useTicket, and useTicket sets it back to 0.
	 */
	private int userTicket;
	/**
	 * Last contributor list from the server, possibly null or empty; both entry points to the full
	 * contributor ranking open it only when this holds at least one item.
	 */
	private ArrayList<ContributeItemBean> contributeList;
	/**
	 * Created on the first tap while not joined and then reused, with its texts and icon set again
	 * before each show.
	 */
	private ConfirmDialog joinDialog;
	/**
	 * Set only when the use button sends the user to log in, so onResume reloads both sections
	 * once after a successful login.
	 */
	private boolean needRefresh = false;

	
	private AppContext appContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_rank_chongquan);
		appContext = (AppContext) getApplicationContext();//获取appContext
		circleId = getIntent().getIntExtra("circleId", 0);
		isJoin = getIntent().getIntExtra("isJoin", 0);  //圈子加入标识
		initViews();
        // The two loads are independent requests, and their callbacks may arrive in either order.
        loadCircleRank();
        loadContributeRank();
        needRefresh = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both conditions are needed, so returning from the login screen without logging in does
		// not trigger a reload.
		if(needRefresh && appContext.isUserLogged()) {
			loadCircleRank();
	        loadContributeRank();
		}
		// Cleared on every resume, so the reload happens at most once per login prompt.
		needRefresh = false;
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back_img);  //返回按钮
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the join state as the result before finish so the caller can see a join
				// made on this screen.
				saveJoinResult();
				finish();
			}
		});
		ruleText = (TextView) findViewById(R.id.tv_rule); //怎样获取虫票(规则)
		ruleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_rule = new Intent(ChongQuanRankDetialActivity.this, AdvertiseWebActivity.class);
				intent_rule.putExtra("url", getString(R.string.guizeurl));
				startActivity(intent_rule);
			}
		});
		circleImage = (SimpleDraweeView) findViewById(R.id.iv_quanzi); //圈子头像
		circleNameText = (TextView) findViewById(R.id.tv_qzname); //圈子名称
		refreshText = (TextView) findViewById(R.id.t_refresh); // 刷新(虫票增长)语句
		ticketText = (TextView) findViewById(R.id.tv_chongpiao); //圈子虫票,要传参数
		seeMoreText = (TextView) findViewById(R.id.tv_see_more); //查看更多排行
		rankGapText = (TextView) findViewById(R.id.tv_chaju); 	//排名差距,虫票
		userTicketText = (TextView) findViewById(R.id.tv_piaonumber); 	//用户虫票票数
		useButton = (Button) findViewById(R.id.btn_use); 		//使用
		useButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//统计使用按钮
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("广场_排行详情_使用按钮", "广场_排行详情_使用按钮");
				EventTracker.trackEvent(ChongQuanRankDetialActivity.this, map, "event_plaza_circle_rank_use_pv",
						"event_plaza_circle_rank_use_uv", 266);
				if (appContext.isUserLogged()) {
					// Tickets are only spent after joining, so a user who is not joined gets the
					// confirm dialog, and its positive action joins and then continues to spend.
					if (isJoin == 0) { 
						if (joinDialog == null) {
							joinDialog = new ConfirmDialog(ChongQuanRankDetialActivity.this,
									getResources().getString(R.string.isJoinCircle), 
									getResources().getString(R.string.user_bugTicket_before_join_circle), new ConfirmDialog.Callback() {
								@Override
								public void onPositive() {
									joinCircle();
									trackNoJoinButton();
								}
								@Override
								public void onNegative() {}
							}, true);
						}
						joinDialog.setContentRes(R.string.user_bugTicket_before_join_circle);
						joinDialog.setIcon(R.drawable.icon_chongniang_join_circle);
						joinDialog.setSureRes(R.string.tempNo_join);
						joinDialog.setCancelRes(R.string.at_once_join);
						trackNoJoinPopup();
						joinDialog.show();
		        	} else {
		                if (appContext.isNetworkConnected()) {
		                	// A zero balance shows a toast and sends no request.
		                	if (userTicket == 0) {
		                		AppUtils.showToast(ChongQuanRankDetialActivity.this, 
		                		getResources().getString(R.string.bug_ticket_none));
		                	} else {
		                		useTicket();
		                	}
		                } else {
		                	AppUtils.showToast(ChongQuanRankDetialActivity.this, getResources().getString(R.string.no_net));
		                }
				   }
				} else {
					// Marks the screen for a reload in onResume, because the data shown was loaded
					// with userid "0" while logged out.
					needRefresh = true;
					AppUtils.showLogin(mThis);
				}
			}
		});

		rankLayout = (LinearLayout) findViewById(R.id.linlayou); //贡献排行(linearlayout)
		
		rankList = (RecyclerView) findViewById(R.id.rv_rank); //前几人头像(recyclerview,横向)
		// A horizontal layout manager so the top contributors scroll sideways in one row.
		LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);  //设置roolercview横向滑动
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rankList.setLayoutManager(linearLayoutManager);
		
		rankMoreImage = (ImageView) findViewById(R.id.iv_rank_more);  //查看贡献排行
		rankMoreImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while the contributor list is null or empty, for example when the
				// contributor request failed or returned no entries.
				if(contributeList != null && contributeList.size() != 0){
					//统计 从圈子排行详情到贡献排行
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("从圈子排行详情到贡献排行", "从圈子排行详情到贡献排行");
					EventTracker.trackEvent(mThis, map, "event_plaza_rank_to_contributelist_pv", "event_plaza_rank_to_contributelist_uv", 291);
					
					Intent intent = new Intent();
					intent.setClass(ChongQuanRankDetialActivity.this, ContributeRankActivity.class);
					intent.putExtra("circleid", circleId);
					startActivity(intent);   
				}
			}
		});
		
		noRankText = (TextView) findViewById(R.id.tv_no_rank);//未上榜文字
		signView = findViewById(R.id.view_qiandao);   //签道虚线框
		comment1View = findViewById(R.id.view_pinglun_1);//评论虚线框1
		comment2View = findViewById(R.id.view_pinglun_2);//评论虚线框2
		works1View = findViewById(R.id.view_fatie_1);//发贴虚线框1
		works2View = findViewById(R.id.view_fatie_2);//发贴虚线框2
		signProgressText = (TextView) findViewById(R.id.tv_jindu_qiandao); //签到进度
		commentProgressText = (TextView) findViewById(R.id.tv_jindu_comment); //评论进度 
		worksProgressText = (TextView) findViewById(R.id.tv_jindu_fatie); //发帖进度
		
		seeBangLayout = (LinearLayout) findViewById(R.id.ll_see_bang); //查看更多排行(linearlayout)
		seeBangLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//统计 从圈子排行详情到圈子排行
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("从圈子排行详情到圈子排行", "从圈子排行详情到圈子排行");
				EventTracker.trackEvent(mThis, map, "event_plaza_rank_to_ranklist_pv", "event_plaza_rank_to_ranklist_uv", 290);
				
				Intent intent = new Intent(ChongQuanRankDetialActivity.this, ChongQuanListActivity.class);        //查看更多圈子
				intent.putExtra("isFromSquare", true);
				intent.putExtra("cid", circleId);
				startActivity(intent);
			}
		});

		
		rankAdapter = new ContributeRankAdapter(this);//前几人头像适配器
		// The adapter receives the circle id before any data so it is in place when
		// loadContributeRank calls setData.
		rankAdapter.setCircleId(circleId);
		rankList.setAdapter(rankAdapter);
		rankLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard and same target as the arrow image above, so the whole row and the
				// arrow behave the same way.
				if(contributeList != null && contributeList.size() != 0){
				//统计 从圈子排行详情到贡献排行
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("从圈子排行详情到贡献排行", "从圈子排行详情到贡献排行");
				EventTracker.trackEvent(mThis, map, "event_plaza_rank_to_contributelist_pv", "event_plaza_rank_to_contributelist_uv", 291);
				
				Intent intent = new Intent();
				intent.setClass(ChongQuanRankDetialActivity.this, ContributeRankActivity.class);
				intent.putExtra("circleid", circleId);
				startActivity(intent);
				}
			}
		});

		
	}
	
	private void saveJoinResult(){
		// Writes isJoin back into the launching intent and returns that intent with RESULT_OK;
		// called from the back button and from the back key.
		setResult(RESULT_OK, getIntent().putExtra("isJoin", isJoin));
	}
	
	@Override
	protected void onBackKeyDown() {
		super.onBackKeyDown();
		  // Runs after the base handling so the hardware back key reports the same result as the
		  // on-screen back button.
		  saveJoinResult();
	}
	
	
	/**
	 * 加入圈子
	 */
	private void joinCircle(){
		PostFormBuilder builder = HttpClient.post()
				.url(ApiUrls.JOIN_CIRCLE)
				.addParam("userid", String.valueOf(appContext.getUserId()))
				.addParam("cid", String.valueOf(circleId));
		       builder.sign(true, null)
		       .tag(this).build().execute(new ResultCallback2() {
			
			@Override
			public void onError(Call call, Exception e, int id) {
				// The failure toast is shown only while the network is up, so a failure with no
				// connection stays silent.
				if (NetworkUtils.isNetworkAvailable(ChongQuanRankDetialActivity.this)) { //判断网络
					AppUtils.showToast(mThis,"获取数据失败");
				}
		     }
			
			@Override
			public void onResponse(String response, int code) {
				int statusCode = ResponseParser.parseCode(response, mThis);
				// Only a parsed code of 0 counts as success; any other code leaves isJoin at 0, so
				// the dialog is shown again on the next tap.
				if (statusCode == 0) { //成功
					isJoin = 1;
					Toast.makeText(mThis, "加入成功", Toast.LENGTH_SHORT).show();
					// Repeats the use button's network and zero-balance checks so that joining
					// leads straight into spending the tickets.
					if (appContext.isNetworkConnected()) {
	                	if (userTicket == 0) {
	                		Toast.makeText(ChongQuanRankDetialActivity.this,
		                		getResources().getString(R.string.bug_ticket_none),Toast.LENGTH_SHORT).show();
	                	} else {
	                		useTicket();
	                	}
	                } else {
	                	AppUtils.showToast(ChongQuanRankDetialActivity.this, getResources().getString(R.string.no_net));
	                }
				}
			}
					
		});
	}
	
	
	/**
	 * 加载圈子榜单详情数据
	 */
	private void loadCircleRank() {
		// With no network nothing is requested and the views keep their layout defaults.
		if (NetworkUtils.isNetworkAvailable(this)) {
			PostFormBuilder builder = HttpClient.post()
						.url(ApiUrls.CIRCLE_RANK_DETAIL)
						.addParam("userid", appContext.isUserLogged() ? ""+ appContext.getUserId() : "0")
		        	    .addParam("plazaid", "" + circleId);  
			       builder.sign(true, null)
			       .tag(this).build().execute(new JsonResponseCallback<CircleRankDetialBean>(this, CircleRankDetialBean.class) {
				     @Override
	                 public void onResponse(CircleRankDetialBean response, int code) {
					 super.onResponse(response, code);
					// A null response leaves every view as it was, including userTicket from any
					// earlier load.
					if (response != null) {
						//圈子名称
						circleNameText.setText(response.getCircle_name());
						//圈子虫票
						ticketText.setText(""+ response.getTicket_num());
						//刷新语句
						if(!TextUtils.isEmpty(response.getHint())) {
							// Left unchanged when the hint is null or empty; otherwise shown with
							// a leading asterisk.
							refreshText.setText("*" + response.getHint());
						}
						//头像
						if(response.getCdn() != null && response.getHead_url() != null) {
							// The size passed to getSizedUrl comes from the view's layout params,
							// so the requested image matches the declared size of the view.
							Uri uri = Uri.parse(ImageUrlUtils.getSizedUrl(response.getCdn()+ response.getHead_url(),
									circleImage.getLayoutParams().width,circleImage.getLayoutParams().height));
							circleImage.setImageURI(uri);
						}
						//查看更多排行
						seeMoreText.setText(response.getRank_num() + "");
						//排名
						if (response.getCount() == 0) {
							rankGapText.setText("暂为本周第一");
						}else {
							rankGapText.setText("超过上一名还需" + response.getCount() + "虫票");
						}
						//用户虫票
						userTicket = response.getUser_ticket();
						userTicketText.setText("*  " + response.getUser_ticket());
						// Sign-in has one slot: 0 keeps the dashed drawable, any other value fills
						// the box with the solid color.
						signProgressText.setText(response.getSign_num() + "/1");
					    if (response.getSign_num() == 0) {
					    	signView.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					    }else {
							signView.setBackgroundColor(getResources().getColor(R.color.ks_yellow));
						}

						commentProgressText.setText(response.getComment_num() + "/2");
					    // Comments have two slots filled in order: 0 leaves both dashed, 1 fills
					    // only the first, and any other value, such as 2 or 3, fills both.
					    if (response.getComment_num() == 0) {
					    	 comment1View.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					    	 comment2View.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					    } else if (response.getComment_num() == 1) {
					    	comment1View.setBackgroundColor(getResources().getColor(R.color.ks_yellow));
					    	 comment2View.setBackgroundResource(R.drawable.shape_xuxian_yellow);

					    } else  {
					    	 comment1View.setBackgroundColor(getResources().getColor(R.color.ks_yellow));
					    	 comment2View.setBackgroundColor(getResources().getColor(R.color.ks_yellow));
					    }

						worksProgressText.setText(response.getWorks_num() + "/2");
					    // Posts use the same two-slot rule as comments: with works_num 1 the first
					    // box turns solid and the second stays dashed.
					    if (response.getWorks_num() == 0) {
					    	 works1View.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					    	 works2View.setBackgroundResource(R.drawable.shape_xuxian_yellow);
					    } else if (response.getWorks_num() == 1) {
					    	works1View.setBackgroundColor(getResources().getColor(R.color.ks_yellow));
					    	 works2View.setBackgroundResource(R.drawable.shape_xuxian_yellow);

					    } else {
					    	 works1View.setBackgroundColor(getResources().getColor(R.color.ks_yellow));
					    	 works2View.setBackgroundColor(getResources().getColor(R.color.ks_yellow));
					    }
					}
				}
				
				@Override
				public void onError(Call call, Exception e, int id) {
					super.onError(call, e, id);
				}
			 });
		}
	}
	
	
	/**
	 * 加载贡献值数据
	 */
	private void loadContributeRank() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			PostFormBuilder builder = HttpClient.post()
						.url(ApiUrls.CONTRIBUTE_RANK)
						.addParam("userid", appContext.isUserLogged() ? ""+ appContext.getUserId() : "0")
			        	.addParam("map_type", "1")
		        	    .addParam("start", "" + rankStart)
		        	    .addParam("plazaid", "" + circleId);  
			       builder.sign(true, null)
			       .tag(this).build().execute(new JsonResponseCallback<ContributeBean>(this, ContributeBean.class) {
				     @Override
	                 public void onResponse(final ContributeBean response, int code) {
					 super.onResponse(response, code);
					if (response != null) {
						// Visibility is reset on every response because an earlier response may
						// have hidden the list or shown the empty text.
						rankList.setVisibility(View.VISIBLE);
						noRankText.setVisibility(View.GONE);
						rankMoreImage.setVisibility(View.VISIBLE);
						
						contributeList = response.getAll_rank();
						if(contributeList != null && contributeList.size() != 0) {
						// Passes the user's own rank along with the list so the adapter has both
						// for the same response.
						rankAdapter.setData(contributeList, response.getSelf_rank());
						rankAdapter.notifyDataSetChanged();
						} else {
							// With an empty or null list the empty text replaces the list, but the
							// more arrow stays visible; its click does nothing because
							// contributeList holds no entries.
							rankList.setVisibility(View.GONE);
							noRankText.setVisibility(View.VISIBLE);
						}
					
				  }else {
					  	// A null response also hides the arrow, leaving contributeList from any
					  	// earlier response unchanged.
					  	rankList.setVisibility(View.GONE);
						noRankText.setVisibility(View.VISIBLE);
						rankMoreImage.setVisibility(View.GONE);
				  }
				}
				
				@Override
				public void onError(Call call, Exception e, int id) {
					super.onError(call, e, id);
				}
			 });
		}
	}
	
	
	/**
	 * 使用虫票
	 */
	private void useTicket() {
		// Sends no ticket count, only the user and circle; after success the whole local balance
		// is cleared to zero.
		PostFormBuilder builder = HttpClient.post()
	    		.url(ApiUrls.USE_TICKET)
	    		.addParam("userid", "" + appContext.getUserId())
	    		.addParam("plazaid", "" + circleId);
	    	    builder.sign(true, null)
	    	    .tag(this).build().execute(new JsonResponseCallback<UseTicketBean>(this, UseTicketBean.class) {
				
				@Override
				public void onError(Call call, Exception e, int id) {
					super.onError(call, e, id);
				}

				@Override
				public void onResponse(UseTicketBean bean, int code) {
					super.onResponse(bean, code);
					if(bean != null) {
					// Refreshes the cached user info after the tickets are spent.
					AppConstants.refreshUserInfo(mThis);
					// The display and userTicket are both set to 0 so the next tap on the use
					// button shows the zero-balance toast and sends no request.
					userTicketText.setText("*  0" );
					// The toast shows the ticket amount taken from the response, not the local
					// balance.
					Toast.makeText(ChongQuanRankDetialActivity.this,"虫票+" + bean.getUser_ticket(), Toast.LENGTH_SHORT).show();
					userTicket = 0;
					}
				}
			});
	}
	
	 //弹出层展示次数+1
		private void trackNoJoinPopup(){
			// Called each time the join dialog is about to be shown.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("未加圈子点使用弹窗", "未加圈子点使用弹窗");
			EventTracker.trackEvent(mThis, map, "event_plaza_rank_use_nojoin_pop_pv",
					"event_plaza_rank_use_nojoin_pop_uv", 310);
		}
		
		 //弹出层加入按钮点击
		private void trackNoJoinButton(){
			// Called from the dialog's positive action right after joinCircle starts its request.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("未加圈子点使用弹窗加入按钮", "未加圈子点使用弹窗加入按钮");
			EventTracker.trackEvent(mThis, map, "event_plaza_rank_use_join_but_pv",
					"event_plaza_rank_use_join_but_uv", 311);
		}


		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			 // Cancels every request tagged with this activity so no callback updates views after
			 // the activity is gone.
			 HttpClient.getInstance().cancelTag(this);
		}
}
