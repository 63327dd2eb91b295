/*
 * Shows a bottom-sheet screen where the user picks a reward item for a book and pays for it from
 * their coin or score balance. The item list is drawn first from a cached response and then
 * refreshed from the network. The balance is fetched on every resume and feeds a Handler that
 * re-evaluates the confirm button whenever the selection or the balance changes. Confirming runs
 * two chained requests: first an encrypted pay identifier is fetched, then the reward is submitted
 * with the selected goods id and count.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PropsAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.UrlConfig;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.EncryptMD5CustomAES;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.ConfirmPayInfo;
import cn.qualelor.cartoon.qcbean.PayIdent;
import cn.qualelor.cartoon.qcbean.Payinfo;
import cn.qualelor.cartoon.qcbean.PropsInfo;
import cn.qualelor.cartoon.qcbean.SecrtInfo;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.LoadingTranslucentDialog;
import cn.qualelor.cartoon.widget.MyRecyclerView;
import cn.qualelor.cartoon.widget.NoAlphaItemAnimator;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PropsRewardActivity extends BaseActivity {
	@Bind(R.id.props_RecyclerView)
	MyRecyclerView props_RecyclerView;
	@Bind(R.id.close_img)
	TextView close_img;
	@Bind(R.id.blank_area)
	TextView blank_area;
	@Bind(R.id.confirm_btn)
	Button confirm_btn;
	@Bind(R.id.my_coin_or_score_txt)
	TextView my_coin_or_score_txt;
	@Bind(R.id.tip)
	TextView tip;
	@Bind(R.id.tv_mycoin)
	TextView tv_mycoin;
	@Bind(R.id.tv_mysocre)
	TextView tv_mysocre;

	@Bind(R.id.tv_xiaohao)
	TextView tv_xiaohao;

	@Bind(R.id.tv_danwei)
	TextView tv_danwei;


	private RequestQueue netClient;
	private AppContext appContext;
	/**
	 * Shared with the adapter, which is built on this same list, so loadProps clears and refills
	 * it in place and then notifies the adapter instead of replacing the reference.
	 */
	List<PropsInfo> propsList = new ArrayList<>();
	private PropsAdapter adapter;
	private int bookId;
	private String author="";
	private int goodsId;
	/**
	 * goodsId and buyCount are written only by the handler from the current selection and read
	 * later by submitReward, so a submission always uses the values from the handler's most recent
	 * run.
	 */
	private int buyCount;
	private PropsInfo selectedProps;
	/**
	 * Both balances stay 0 until loadUserBalance parses a response, so before that any nonzero
	 * cost is treated as unaffordable.
	 */
	int myScore = 0;
	int myCoin = 0;
	int bookType = 0;
	private LoadingTranslucentDialog loadingDialog;
	/**
	 * Icons are matched to items by position: item 0 gets the first drawable, item 1 the second,
	 * and so on; items past the sixth keep whatever source they already had.
	 */
	private int[] propsIcons = {R.drawable.props_angle,R.drawable.props_card,R.drawable.props_baton,R.drawable.props_fish,R.drawable.props_dont,R.drawable.props_letter};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_props_reward);
		ButterKnife.bind(this);
		loadingDialog = new LoadingTranslucentDialog(this);
		netClient = new RequestQueue(this);
		appContext = AppUtils.getAppContext(this);
		// A missing book id or type falls back to 0, and author stays empty unless the extra is
		// present; author is only used in the success message after a reward.
		bookId = getIntent().getIntExtra("bookid", 0);
		bookType = getIntent().getIntExtra("booktype", 0);
		if(getIntent().hasExtra("author")){
			author = getIntent().getStringExtra("author");
		}
		initViews();
		loadProps();
	}

	private void initViews() {
		props_RecyclerView.setItemAnimator(new NoAlphaItemAnimator());
		confirm_btn.requestFocus();
		confirm_btn.setText("立即打赏");
		// The button starts grey and unclickable; only the handler enables it, once an item with a
		// nonzero count is selected and the balance has been checked.
		confirm_btn.setClickable(false);
		confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg_gray);
		confirm_btn.setTextColor(getResources().getColor(R.color.item_book_time));
		adapter = new PropsAdapter(propsList, this, R.layout.props_item);
		GridLayoutManager manager = new GridLayoutManager(this, 3);
		manager.setOrientation(GridLayoutManager.VERTICAL);
		props_RecyclerView.setAdapter(adapter);
		props_RecyclerView.setLayoutManager(manager);
		adapter.setListener(new PropsAdapter.OnPropsSelectedListener() {
			@Override
			public void onPropsSelected(int position) {
				// The adapter reports only a position; the item is looked up from the adapter's
				// own list, and the button state is rebuilt by posting to the handler rather than
				// updated here.
				selectedProps = (PropsInfo) adapter.getProps().get(position);
				handler.sendEmptyMessage(0);
				//有了cost  看一下自己虫币余额是否够，不够的话需要前往充值
				//自己够的话 获取pay ident  加密 后提交服务器
			}
		});
		blank_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.mine_push_bottom_out,
						R.anim.mine_push_bottom_out);
			}
		});
		// Despite its name, this view opens the recharge screen, passing the current coin balance
		// as a string and the limit read from the last balance response.
		close_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (appContext.isNetworkConnected()) {
					Intent intent = new Intent(PropsRewardActivity.this,PayActivity.class);
					intent.putExtra("mybalance",""+myCoin);
					intent.putExtra("limit_coin",limitCoin);
					startActivity(intent);
				} else {
					appContext.checkNetworkAndTip();
				}
			}
		});

		confirm_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (appContext.isNetworkConnected()) {
					// The branch is chosen by comparing the button's label, so the handler's label
					// text and this literal must stay identical or an insufficient coin balance
					// would start a payment instead of opening recharge.
					if(confirm_btn.getText().equals("前往充值")){
						Intent intent = new Intent(PropsRewardActivity.this,PayActivity.class);
						intent.putExtra("mybalance",""+myCoin);
						intent.putExtra("limit_coin",limitCoin);
						startActivity(intent);
					}else{
						requestPayIdent();
					}
				} else {
					appContext.checkNetworkAndTip();
				}
			}
		});
		confirm_btn.setClickable(false);
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, here the activity's
	 * construction thread, so every button update is funnelled through handleMessage, whether it
	 * is triggered by a selection or by a parsed balance.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(selectedProps ==null){
				confirm_btn.setClickable(false);
			}else{
				buyCount = selectedProps.getNum();
				goodsId = selectedProps.getGoods_id(); //物品id
				int consumeType = selectedProps.getConsume_type();//费用类型
				// The total cost is unit price times count, for example a unit price of 5 with a
				// count of 3 gives 15; an item whose consume type is neither 0 nor 1 leaves the
				// button and labels unchanged.
				int cost = selectedProps.getConsume_value()*buyCount;
				if(buyCount ==0){
					confirm_btn.setClickable(false);
					confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg_gray);
					confirm_btn.setText("立即打赏");
					confirm_btn.setTextColor(getResources().getColor(R.color.item_book_time));
					tip.setText("");
				}else{
					if(consumeType ==1){//虫坑垃
						// Integer division truncates, so a score of 25000 shows as 2 with the
						// ten-thousand suffix and 250000000 shows as 2 with the hundred-million
						// suffix.
						if(myScore >=10000 && myScore<100000000){
							int wan = myScore/10000;
							tv_mysocre.setText("虫坑垃:"+wan+"万");
						}else if(myScore>=100000000){
							int yi = myScore/100000000;
							tv_mysocre.setText("虫坑垃:"+yi+"亿");
						}else{
							tv_mysocre.setText("虫坑垃:"+myScore);
						}
						// A score shortfall disables the button outright, since there is no
						// recharge path for score, while a coin shortfall below keeps it clickable
						// but relabels it so it leads to recharge.
						if(cost > myScore){
							confirm_btn.setClickable(false);
							confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg_gray);
							confirm_btn.setText("立即打赏");
							confirm_btn.setTextColor(getResources().getColor(R.color.item_book_time));
							tip.setText("虫坑垃不足(´-ι_-｀)");
							tip.setTextColor(getResources().getColor(R.color.red));
							tip.setVisibility(View.VISIBLE);
							my_coin_or_score_txt.setText(""+cost);
						}else{
							confirm_btn.setClickable(true);
							confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg);
							confirm_btn.setText("立即打赏");
							confirm_btn.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
							my_coin_or_score_txt.setText(""+cost);
							tip.setVisibility(View.GONE);
						}
						tv_xiaohao.setVisibility(View.VISIBLE);
						tv_danwei.setText("虫坑垃");

					}else if(consumeType ==0){//虫币
						if(myCoin >=10000 && myCoin<100000000){
							int wan = myCoin/10000;
							tv_mycoin.setText("虫币:"+wan+"万");
						}else if(myCoin>=100000000){
							int yi = myCoin/100000000;
							tv_mycoin.setText("虫币:"+yi+"亿");
						}else{
							tv_mycoin.setText("虫币:"+myCoin);
						}
						if(cost > myCoin){
							confirm_btn.setClickable(true);
							confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg);
							confirm_btn.setText("前往充值");
							confirm_btn.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
							tip.setText("余额不足(´-ι_-｀)");
							tip.setTextColor(getResources().getColor(R.color.red));
							tip.setVisibility(View.VISIBLE);
							my_coin_or_score_txt.setText(""+cost);
						}else{
							confirm_btn.setClickable(true);
							confirm_btn.setBackgroundResource(R.drawable.recharge_btn_bg);
							confirm_btn.setText("立即打赏");
							confirm_btn.setTextColor(getResources().getColor(R.color.recharge_btn_txt_color));
							my_coin_or_score_txt.setText(""+cost);
							tip.setVisibility(View.GONE);
						}
						tv_xiaohao.setVisibility(View.VISIBLE);
						tv_danwei.setText("虫币");
					}
				}
			}
		}
	};

	/**
	 * Back closes the sheet with the same slide-out animation as tapping the blank area.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getKeyCode() ==  KeyEvent.KEYCODE_BACK )
		{
			finish();
			overridePendingTransition(R.anim.mine_push_bottom_out,
					R.anim.mine_push_bottom_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The cached copy under key 38 is shown at once; the loading dialog appears only when there is
	 * no cache, and the same key is given to the network request so that it reads or writes the
	 * same cache entry.
	 */
	public void loadProps() {
		String cacheJson = ApiCache.getCache(appContext.getApiClient(), 38);
		if (!StringUtils.isEmpty(cacheJson)) {
			Gson gson = new Gson();
			Type typeOfT = new TypeToken<BaseBean<List<PropsInfo>>>() {
			}.getType();
			BaseBean<List<PropsInfo>> baseBean = gson.fromJson(cacheJson,
					typeOfT);
			List<PropsInfo> props = baseBean.getData();
			// A null or empty list keeps the current contents, but the adapter is still notified
			// and asked to select position 1.
			if(props !=null&&props.size()!=0){
				PropsInfo propsInfo;
				for(int i =0;i<props.size();i++){
					if (propsIcons.length > i){
						propsInfo = props.get(i);
						propsInfo.setSource(propsIcons[i]);
					}
				}
				propsList.clear();
				propsList.addAll(props);
			}
			adapter.notifyDataSetChanged();
			adapter.selectProps(1);
		}else{
			if(loadingDialog !=null){
				loadingDialog.show();
			}
		}
		Map<String,Object> params = new HashMap<>();
		params.put("userid",appContext.getUserId());
		params.put("ui",0);
		params.put("ui_id",0);
		// The success path repeats the cache path step by step: assign icons by position, replace
		// the list contents, notify, and select position 1.
		HttpRequest3 request = new HttpRequest3(netClient,this, ApiUrls.PROPS_LIST_URL,1,params,new TypeToken<BaseBean<List<PropsInfo>>>(){}.getType(),false,new HttpRequest3.ApiCallback() {
			@Override
			public void onSuccess(Object data, String cacheJson, int requestId, int statusCode, int dataState) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
				List<PropsInfo> propsInfos = (List<PropsInfo>) data;
				if(propsInfos !=null&&propsInfos.size()!=0){
					PropsInfo propsInfo;
					for(int i =0;i<propsInfos.size();i++){
						if (propsIcons.length > i){
							propsInfo = propsInfos.get(i);
							propsInfo.setSource(propsIcons[i]);
						}
					}
					propsList.clear();
					propsList.addAll(propsInfos);
				}
				adapter.notifyDataSetChanged();
				adapter.selectProps(1);
			}

			@Override
			public void onFailure(HttpResponse httpResponse) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onError(RequestError requestError) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
			}
		});
		request.setCacheKey(38);
		request.setRequestMode(1);
		request.execute();
	}
	/**
	 * Filled from the balance response and forwarded to the recharge screen as the limit extra; it
	 * stays 0 until a balance arrives.
	 */
	private int limitCoin = 0;
	public void requestPayIdent() {
		if(loadingDialog !=null){
			loadingDialog.show();
		}
		// The user id is serialized to JSON and encrypted, and the same cipher instance is kept
		// final so the server's encrypted pay identifier can be decoded with it in the callback.
		SecrtInfo secrtInfo = new SecrtInfo(appContext.getUserId());
		String secrtInfoStr = new Gson().toJson(secrtInfo);
		final EncryptMD5CustomAES aes = new EncryptMD5CustomAES();
		String secrtStr = aes.encode(secrtInfoStr,"YOUR_AES_KEY_16B");
		Map<String,Object> params = new HashMap<>();
		params.put("ident_type",0);
		params.put("en_secrt",secrtStr);
		params.put("userid",appContext.getUserId());
		params.put("ui",0);
		params.put("ui_id",0);
		// getSign is handed the map after every other entry has been added, so a parameter added
		// after this line would not be passed to it.
		params.put("sign",QuickAsy.getSign(params));
		HttpRequest3 request2 = new HttpRequest3(netClient,this, UrlConfig.PAY_IDENT_URL,2,params,new TypeToken<BaseBean<Payinfo>>(){}.getType(),false,new HttpRequest3.ApiCallback(){

			@Override
			public void onSuccess(Object t, String cacheJson, int requestId, int statusCode, int dataState) {
				Payinfo payinfo = (Payinfo) t;
				String payIdent = aes.decode(payinfo.getPay_ident(),"YOUR_AES_KEY_16B");
				// The loading dialog is not dismissed here on purpose: it stays up across both
				// requests and is closed by submitReward's callbacks.
				submitReward(payIdent);
			}

			@Override
			public void onFailure(HttpResponse httpResponse) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
				AppUtils.showToast(PropsRewardActivity.this,httpResponse.getMessage(),2000);
			}

			@Override
			public void onError(RequestError requestError) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
			}
		});
		request2.setRequestMode(1);
		request2.execute();
	}
	/**
	 * Wraps the decoded pay identifier in the same encrypt-then-sign scheme as requestPayIdent and
	 * adds the goods, count and book fields.
	 */
	public void submitReward(String payIdent){
		PayIdent secrtInfo = new PayIdent(payIdent);
		String secrtInfoStr = new Gson().toJson(secrtInfo);
		EncryptMD5CustomAES encrypt = new EncryptMD5CustomAES();
		String secrtStr = encrypt.encode(secrtInfoStr,"YOUR_AES_KEY_16B");
		Map<String,Object> params = new HashMap<>();
		params.put("ident_type",0);
		params.put("en_secrt",secrtStr);
		params.put("userid",appContext.getUserId());
		params.put("goods_id",goodsId);
		params.put("buy_count",buyCount);
		params.put("book_id",bookId);
		params.put("book_type",bookType);
		params.put("ui",0);
		params.put("ui_id",0);
		// As in requestPayIdent, the signature is computed last over the complete parameter map.
		params.put("sign",QuickAsy.getSign(params));
		HttpRequest3 request = new HttpRequest3(netClient,this, UrlConfig.CONFIRM_PAY_URL,2,params,new TypeToken<BaseBean<ConfirmPayInfo>>(){}.getType(),false,new HttpRequest3.ApiCallback(){

			@Override
			public void onSuccess(Object o, String cacheJson, int requestId, int statusCode, int dataState) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
				ConfirmPayInfo confirmPayInfo = (ConfirmPayInfo) o;
				// The sheet closes before the success message is shown; that message is given the
				// author and this activity.
				finish();
				overridePendingTransition(R.anim.mine_push_bottom_out,
						R.anim.mine_push_bottom_out);

				AppUtils.showRewardSuccess(author,PropsRewardActivity.this);
			}

			@Override
			public void onFailure(HttpResponse httpResponse) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
				if (httpResponse.getMessage() !=
						null){
					AppUtils.showToast(PropsRewardActivity.this, httpResponse.getMessage() + " 打赏失败！", 2000);
				} else {
				AppUtils.showToast(PropsRewardActivity.this, " 打赏失败！", 2000);
			}
			}

			@Override
			public void onError(RequestError requestError) {
				if(loadingDialog !=null){
					loadingDialog.dismiss();
				}
			}
		});
		request.setRequestMode(1);
		request.execute();
	}
	/**
	 * Skipped entirely when no user is logged in, so the balances stay at their last values; the
	 * type argument is forwarded to the server unchanged.
	 */
	public void loadUserBalance(int type) {
		if (appContext.isUserLogged()) {
			RequestBuilder request = new RequestBuilder(this);
			{
				request.setPost(false);
				LinkedHashMap<String,Object> map = new LinkedHashMap<>();
				map.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
				map.put("type", type);
				map.put("ui",mPageName);
				map.put("ui_id",0);
				request.setUrl(ApiUrls.USER_BALANCE_URL);
				request.setParams(map);
			}
			// Every standard callback is empty; all work happens in parseResponse, which reads the
			// raw body directly.
			RequestCallback callback = new RequestCallback() {
				@Override
				public void onFinish(boolean b, RequestError requestError) {
				}

				@Override
				public void onFailure(HttpResponse httpResponse, RequestError requestError) {
				}

				@Override
				public void onError(HttpResponse httpResponse, RequestError requestError) {
				}

				@Override
				public void onStart(RequestError requestError) {
				}

				@Override
				public void onSuccess(Object o, RequestError requestError) {
				}

				// Parses the balance response and updates the score and coin labels
				@Override
				protected HttpResponse parseResponse(String s, HttpResponse httpResponse) throws Exception {
					JSONObject jsonObject = new JSONObject(s);
					// The top-level "data" field is read as a string and parsed a second time, and
					// the balances sit in a further nested "data" object holding total_score, coin
					// and limit_coin, each applied only when present.
					String jdata = jsonObject.getString("data");
					JSONObject json = new JSONObject(jdata);
					if (json.has("type")) {
						int i = json.getInt("type");
					}
					if (json.has("data")) {
						JSONObject json_data = json.getJSONObject("data");
						if (json_data.has("total_score")) {
							myScore = json_data.getInt("total_score");
							if(myScore >=10000 && myScore<100000000){
								int wan = myScore/10000;
								tv_mysocre.setText("虫坑垃:"+wan+"万");
							}else if(myScore>=100000000){
								int yi = myScore/100000000;
								tv_mysocre.setText("虫坑垃:"+yi+"亿");
							}else{
								tv_mysocre.setText("虫坑垃:"+myScore);
							}
						}
						if (json_data.has("coin")) {
							myCoin = json_data.getInt("coin");
							if(myCoin >=10000 && myCoin<100000000){
								int wan = myCoin/10000;
								tv_mycoin.setText("虫币:"+wan+"万");
							}else if(myCoin>=100000000){
								int yi = myCoin/100000000;
								tv_mycoin.setText("虫币:"+yi+"亿");
							}else{
								tv_mycoin.setText("虫币:"+myCoin);
							}
						}
						if (json_data.has("limit_coin")) {
							limitCoin = json_data.getInt("limit_coin");
						}
					}
					// Posting to the handler re-runs the affordability check against the new
					// balance, for example after returning from recharge.
					handler.sendEmptyMessage(0);
					// Returns null instead of a response object, so nothing is passed on to the
					// empty callbacks above.
					return null;
				}
			};
			netClient.add(request,callback);
			netClient.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches the balance on every resume, including the first one after onCreate, so the
		// check also runs again after coming back from the recharge screen.
		loadUserBalance(2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loadingDialog !=null){
			loadingDialog.dismiss();
		}
		if (netClient != null) {
			// Pending requests are cancelled and the queue stopped and cleared so no callback
			// touches views after the activity is destroyed.
			netClient.cancelAll();
			netClient.stop();
			netClient = null;
		}
	}
}
