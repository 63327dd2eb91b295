/*
 * Shows the prop-tipping page for one book: a three-column grid of props loaded from cache and
 * then from the network, plus the user's score and coin balances fetched on each resume. Picking a
 * prop, a balance reply, or the fragment becoming visible each sends message 0 to the handler. The
 * handler computes the cost of the selected prop, compares it with the matching balance, updates
 * the cost and description texts, and posts an EventBus message whose code says whether the tip
 * can be paid. The prop list, the selection and the balances are fields shared between the request
 * callbacks and the handler. The host activity must implement FragmentInteractionListener.
 */
package cn.qualelor.cartoon.ui.pay;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PropsAdapter;
import cn.qualelor.cartoon.api.ApiCache;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.EventBusMessage;
import cn.qualelor.cartoon.common.DensityUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.http.HttpRequest3;
import cn.qualelor.cartoon.listener.FragmentInteractionListener;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.PropsInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.widget.RecyleViewIetmSpace;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 道具打赏页面
 */
public class PropsRewardFragment extends BaseFragment {
	private static final String ARG_BOOK_ID = "bookid";
	private static final String ARG_PARAM = "param2";
	private int bookId;
	private String param;
	private FragmentInteractionListener listener;
	private TextView scoreView;
	private TextView coinView;
	private RecyclerView propsRecyclerView;
	private TextView consumeView;
	private TextView descriptionView;//道具描述
	private TextView specialDescriptionView;//道具特殊描述
	private PropsAdapter propsAdapter;
	private AppContext appContext;
	private RequestQueue httpClient;
	/**
	 * The adapter is given this same list object, so loads refresh the grid by clearing and
	 * refilling it in place and then notifying the adapter.
	 */
	List<PropsInfo> propsList = new ArrayList<>();
	/**
	 * Set by the adapter's selection callback and read by the handler; it stays null until a prop
	 * is picked.
	 */
	private PropsInfo selectedProps;
	private int totalScore = 0;//总的虫坷垃数量
	protected int coin = 0;//虫币
	protected int limitCoin = 0;

	/**
	 * Sum of coin and limitCoin from the asset reply; coin-priced props are checked against it.
	 */
	private int totalCoin = 0;//虫币总数
	int pendingCount = 0;
	/**
	 * Icons are assigned to props by list position, so only the first six props receive one.
	 */
	private int[] propIcons = new int[]{R.drawable.props_angle,
			R.drawable.props_card, R.drawable.props_baton, R.drawable.props_fish, R.drawable.props_dont,
			R.drawable.props_letter};

	public PropsRewardFragment() {
		// Required empty public constructor
	}

	/**
	 * Stores the book id and second parameter in the arguments bundle, so onCreate can read them
	 * back when the system recreates the fragment.
	 */
	public static PropsRewardFragment newInstance(int bookId, String param2) {
		PropsRewardFragment propsreward = new PropsRewardFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_BOOK_ID, bookId);
		args.putString(ARG_PARAM, param2);
		propsreward.setArguments(args);
		return propsreward;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			bookId = getArguments().getInt(ARG_BOOK_ID);
			param = getArguments().getString(ARG_PARAM);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_props_reward, container, false);
		// Order matters: setupViews creates the request queue and adapter, which setListeners and
		// loadProps both use.
		bindViews(view);
		setupViews();
		setListeners();
		loadProps();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Balances are refetched with asset type 2 on every resume, so the handler always compares
		// against fresh values.
		loadUserAssets(2);
	}


	private void bindViews(View view) {
		scoreView = (TextView) view.findViewById(R.id.tv_mysocre);
		coinView = (TextView) view.findViewById(R.id.tv_mycoin);
		propsRecyclerView = (RecyclerView) view.findViewById(R.id.props_RecyclerView);
		consumeView = (TextView) view.findViewById(R.id.tv_xiaohao);
		descriptionView = (TextView) view.findViewById(R.id.props_description_tv);
		specialDescriptionView = (TextView) view.findViewById(R.id.props_special_description_tv);
	}

	private void setupViews() {
		appContext = AppContext.getInstance();
		httpClient = new RequestQueue(getContext());
		propsAdapter = new PropsAdapter(propsList, getContext(), R.layout.props_item);

		// Three vertical columns, with an 8dp item spacing converted to pixels.
		propsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
		propsRecyclerView.addItemDecoration(new RecyleViewIetmSpace(0, (int) DensityUtils.dpToPx(getContext(), 8.0F)));
		propsRecyclerView.setAdapter(propsAdapter);

	}

	private void setListeners() {
		propsAdapter.setListener(new PropsAdapter.OnPropsSelectedListener() {
			@Override
			public void onPropsSelected(int position) {
				// Reads the prop from the adapter's list at the clicked position, then asks the
				// handler to re-evaluate cost and affordability.
				selectedProps = (PropsInfo) propsAdapter.getProps().get(position);
				handler.sendEmptyMessage(0);
			}
		});
	}

	public void sendUri(Uri uri) {
		if (listener != null) {
			listener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the listener fails at attach time with a
		// RuntimeException.
		if (context instanceof FragmentInteractionListener) {
			listener = (FragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels pending requests, stops the queue and drops it; the null check covers a detach
		// before onCreateView created the queue.
		if (httpClient != null) {
			httpClient.cancelAll();
			httpClient.stop();
			httpClient = null;
		}
		listener = null;

	}

	/**
	 * handleMessage ignores msg.what, so every message runs the same recalculation on the main
	 * thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			EventBusMessage eventBusMessage = new EventBusMessage();
			// With no selection, code 12 is posted without data and no texts change.
			if (selectedProps == null) {
				eventBusMessage.setCode(12);
				EventBus.getDefault().post(eventBusMessage);
			} else {
				int unit = selectedProps.getConsume_type();
				// Cost is unit price times count, e.g. 50 per item with a count of 3 gives 150,
				// which is then compared with the balance for the prop's unit.
				int total_value = selectedProps.getConsume_value() * selectedProps.getNum();
				// A count of zero is treated like no selection and posts code 12.
				if (selectedProps.getNum() == 0) {
					eventBusMessage.setCode(12);
					EventBus.getDefault().post(eventBusMessage);
				} else {
					String txt = "";
					if (unit == 1) {//虫坷垃
						// Balances from 10000 up to just below 100000000 are divided by 10000 with
						// integer truncation, so 25000 shows as 2. From 100000000 up they are
						// divided by 100000000, so 150000000 shows as 1. Smaller values show as
						// they are.
						if (totalScore >= 10000 && totalScore < 100000000) {
							int score = totalScore / 10000;
							scoreView.setText("\u866B\u5777\u5783 " + score + "\u4E07");
						} else if (totalScore >= 100000000) {
							int score = totalScore / 100000000;
							scoreView.setText("\u866B\u5777\u5783 " + score + "\u4EBF");
						} else {
							scoreView.setText("\u866B\u5777\u5783 " + totalScore);
						}


						// Too little score posts code 12 with no data and shows the shortfall text
						// in red. Otherwise code 11 carries the selected prop and the cost is
						// shown highlighted.
						if (total_value > totalScore) {
							eventBusMessage.setCode(12);
							EventBus.getDefault().post(eventBusMessage);
							txt = "\u866B\u5777\u5783\u4E0D\u8DB3" + "(\u00B4-\u03B9_-\uff40)";
							txt = "<font color='#FF0000'>" + txt + "</font>";
						} else {
							eventBusMessage.setCode(11);
							eventBusMessage.setData(selectedProps);
							EventBus.getDefault().post(eventBusMessage);
							txt = "\u6B64\u6B21\u6253\u8D4F\u6D88\u8017 <font color='#FFC107'>" + total_value + "</font> \u866B\u5777\u5783";
						}

						consumeView.setVisibility(View.VISIBLE);
						consumeView.setText(Html.fromHtml(txt));

					} else if (unit == 0) {//虫币

						// Coin-priced props use totalCoin and the same abbreviation rule as the
						// score.
						if (totalCoin >= 10000 && totalCoin < 100000000) {
							int score = totalCoin / 10000;
							coinView.setText("\u866B\u5E01 " + score + "\u4E07");
						} else if (totalCoin >= 100000000) {
							int score = totalCoin / 100000000;
							coinView.setText("\u866B\u5E01 " + score + "\u4EBF");
						} else {
							coinView.setText("\u866B\u5E01 " + totalCoin);
						}


						// A coin shortfall posts code 13 rather than 12, and the text keeps the
						// cost with a red shortfall note appended.
						if (total_value > totalCoin) {

							eventBusMessage.setCode(13);
							EventBus.getDefault().post(eventBusMessage);

							txt = "\u6B64\u6B21\u6253\u8D4F\u6D88\u8017 <font color='#FFC107'>" + total_value + "</font> \u866B\u5E01 <font color='#FF0000'>\u866B\u5E01\u4E0D\u8DB3" + "(\u00B4-\u03B9_-\uff40)" + "</font>";
						} else {
							eventBusMessage.setCode(11);
							eventBusMessage.setData(selectedProps);
							EventBus.getDefault().post(eventBusMessage);
							txt = "\u6B64\u6B21\u6253\u8D4F\u6D88\u8017 <font color='#FFC107'>" + total_value + "</font> \u866B\u5E01";
						}

						consumeView.setVisibility(View.VISIBLE);
						consumeView.setText(Html.fromHtml(txt));

					}

					// Also reached for unit values other than 0 or 1; those change no balance or
					// cost text and post no event, but the description still updates.
					descriptionView.setText(selectedProps.getDescription());
					//道具描述
					if(selectedProps.getAttr()==2){
						// Props with attribute 2 show the special description, using the notes
						// when present or a generated sentence naming the prop when they are
						// empty; every other prop hides it.
						if(specialDescriptionView.getVisibility()==View.GONE){
							specialDescriptionView.setVisibility(View.VISIBLE);
						}
						if(TextUtils.isEmpty(selectedProps.getNotes())){
							specialDescriptionView.setText("使用【"+selectedProps.getGoods_name()+"】可以获取粉丝称号哦");
						}else {
							specialDescriptionView.setText(selectedProps.getNotes());
						}
					}else {
						if(specialDescriptionView.getVisibility()==View.VISIBLE){
							specialDescriptionView.setVisibility(View.GONE);
						}
					}


				}
			}
		}
	};

	public void loadProps() {
		// The list cached under key 38 is shown first, so the grid fills before the network reply;
		// the request below uses the same key 38.
		String cache = ApiCache.readCache(appContext.getApiClient(), 38);

		if (!StringUtils.isEmpty(cache)) {
			Gson gson = new Gson();
			BaseBean<List<PropsInfo>> userInfoBaseBean = gson.fromJson(cache, new TypeToken<BaseBean<List<PropsInfo>>>() {
			}.getType());
			List<PropsInfo> userInfo = userInfoBaseBean.getData();
			if (userInfo != null && userInfo.size() != 0) {
				for (int i = 0; i < userInfo.size(); i++) {
					if (propIcons.length > i) {
						userInfo.get(i).setSource(propIcons[i]);
					}
				}
				// An empty or missing list keeps the current items, yet the adapter is still
				// notified and asked to select position 1.
				propsList.clear();
				propsList.addAll(userInfo);
			}
			propsAdapter.notifyDataSetChanged();
			propsAdapter.selectProps(1);
		}

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("userid", appContext.getUserId());
		param.put("bookid", bookId);
		param.put("ui", 0);
		param.put("ui_id", 0);
		HttpRequest3 httpRequest = new HttpRequest3(
				httpClient,
				getContext(),
				ApiUrls.PROPS_LIST_URL,
				1,
				param,
				new TypeToken<BaseBean<List<PropsInfo>>>() {
				}.getType(), false, new HttpRequest3.ApiCallback() {
			@Override
			public void onSuccess(Object data, String api, int type, int requestType, int responseType) {
				// data is the list unwrapped from the BaseBean type passed to the request, and it
				// is handled the same way as the cached list.
				List<PropsInfo> userInfo = (List<PropsInfo>) data;
				if (userInfo != null && userInfo.size() != 0) {
					for (int i = 0; i < userInfo.size(); i++) {
						if (propIcons.length > i) {
							userInfo.get(i).setSource(propIcons[i]);
						}
					}
					propsList.clear();
					propsList.addAll(userInfo);
				}
				propsAdapter.notifyDataSetChanged();
				propsAdapter.selectProps(1);
			}

			@Override
			public void onResponse(HttpResponse response) {

			}

			@Override
			public void onError(RequestError error) {

			}
		});
		httpRequest.setCacheKey(38);
		httpRequest.setResponseType(1);
		httpRequest.start();
	}

	/**
	 * 用户请求资产
	 *
	 * @param type
	 */
	public void loadUserAssets(int type) {
		// Nothing is requested for a logged-out user, so the balances keep their last values,
		// which start at 0.
		if (appContext.isUserLogged()) {
			final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("userid", appContext.isUserLogged() ? appContext.getUserId() : 0);
			map.put("type", type);
			map.put("ui", mPageName);
			map.put("ui_id", 0);
			RequestBuilder builder = new RequestBuilder(getActivity());
			builder.setPost(false);
			builder.setUrl(ApiUrls.USER_ASSETS_URL);
			builder.setParams(map);
			RequestCallback getnetfansResultCallback = new RequestCallback() {

				@Override
				public void onStart(RequestError error) {

				}

				@Override
				public void onSuccess(Object bean, RequestError error) {

				}

				@Override
				public void onFailure(HttpResponse response, RequestError error) {

				}

				@Override
				public void onError(HttpResponse response,
							  RequestError error) {

				}

				@Override
				public void onFinish(boolean isCache, RequestError error) {

				}

				// The balances are parsed here, while the other callbacks are empty. The reply's
				// data field is a JSON string that is parsed again, and its nested data object
				// holds total_score, coin and limit_coin.
				@Override
				protected HttpResponse parseResponse(String result,
										 HttpResponse response) throws Exception {
					JSONObject jsonObjectData = new JSONObject(result);
					JSONObject jsonObject;
					String data = jsonObjectData.getString("data");
					jsonObject = new JSONObject(data);
					if (jsonObject.has("type")) {
						jsonObject.getInt("type");
					}
					if (jsonObject.has("data")) {
						jsonObject = jsonObject.getJSONObject("data");
						if (jsonObject.has("total_score")) {
							totalScore = jsonObject.getInt("total_score");
							if (totalScore >= 10000 && totalScore < 100000000) {
								int score = totalScore / 10000;
								scoreView.setText("\u866B\u5777\u5783 " + score + "\u4E07");
							} else if (totalScore >= 100000000) {
								int score = totalScore / 100000000;
								scoreView.setText("\u866B\u5777\u5783 " + score + "\u4EBF");
							} else {
								scoreView.setText("\u866B\u5777\u5783 " + totalScore);
							}
						}
						if(jsonObject.has("coin")){
							// limit_coin is read only when present; otherwise the previous
							// limitCoin is kept. For example, coin 300 and limit_coin 200 give a
							// totalCoin of 500.
							if(jsonObject.has("limit_coin"))
							limitCoin=jsonObject.getInt("limit_coin");
							coin = jsonObject.getInt("coin");
							totalCoin = coin + limitCoin;
							if (totalCoin >= 10000 && totalCoin < 100000000) {
								int score = totalCoin / 10000;
								coinView.setText("\u866B\u5E01 " + score + "\u4E07");
							} else if (totalCoin >= 100000000) {
								int score = totalCoin / 100000000;
								coinView.setText("\u866B\u5E01 " + score + "\u4EBF");
							} else {
								coinView.setText("\u866B\u5E01 " + totalCoin);
							}
						}

					}
					// After the balances are updated, message 0 re-checks the current selection
					// against them.
					handler.sendEmptyMessage(0);
					return null;
				}
			};
			// The request is queued and then the queue is started, so it is sent.
			httpClient.add(builder, getnetfansResultCallback);
			httpClient.start();
		}

	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible re-runs the check, so the cost text and the posted event match the
		// current selection and balances.
		if (isVisibleToUser) {
			handler.sendEmptyMessage(0);
		}
	}
}
