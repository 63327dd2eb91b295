/*
 * A full-screen popup showing sign-in progress and rewards, with a button for a make-up sign-in.
 * The caller sets the user id and passes server data to bindData. bindData refills the horizontal
 * reward list, writes the reward text and enables the button only while the make-up count is
 * non-zero. Pressing the button sends the make-up request. When the request succeeds with
 * work_status 0, the popup opens the circle detail screen and closes. For other statuses it greys
 * the button and shows one more signed day.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SignRewardAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.ZpDialogSignBead;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.ui.mine.FragmentMineNew;
import cn.qualelor.cartoon.ui.newsquare.SquareCircleDetailActivity;

import com.http.HttpClient;
import com.http.builder.GetRequestBuilder;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

public class SignInDialog extends PopupWindow implements View.OnClickListener {
	private TextView titleText;
	private TextView checkInText;
	private TextView extraText;
	private TextView signButton;
	private RecyclerView recyclerView;
	private ZpDialogSignBead signData;
	/**
	 * The same list instance is handed to the adapter, so bindData clears and refills it in place
	 * rather than replacing it.
	 */
	private List<ZpDialogSignBead.Get_config> configList;
	private SignRewardAdapter signDayAdapter;
	/**
	 * Stays 0 until setUserId is called; signIn sends it as "userid".
	 */
	private int userId = 0;
	private Context context = null;
	private final View contenteView;
	private LinearLayout extraLayout;

	public SignInDialog(Context context) {
		super(context);
		this.context = context;
		contenteView = LayoutInflater.from(context).inflate(R.layout.mine_diao_sign, null);
		setContentView(contenteView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		try {
			setBackgroundDrawable(new BitmapDrawable());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setFocusable(true);
		initViews();
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	private void initViews() {
		titleText = (TextView) contenteView.findViewById(R.id.t_title);
		checkInText = (TextView) contenteView.findViewById(R.id.finish_task_ckl);
		extraText = (TextView) contenteView.findViewById(R.id.finish_task_ex);
		signButton = (TextView) contenteView.findViewById(R.id.sign_layout);
		extraLayout = (LinearLayout) contenteView.findViewById(R.id.chongkela);
		recyclerView = (RecyclerView) contenteView.findViewById(R.id.recyclerview);
		LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(manager);
		if (null == configList)
			configList = new ArrayList<ZpDialogSignBead.Get_config>();
		signDayAdapter = new SignRewardAdapter(configList, context);
		recyclerView.setAdapter(signDayAdapter);
		contenteView.findViewById(R.id.dialog_close_iv).setOnClickListener(this);
		signButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sign_layout :
				signIn(userId);
				break;
			case R.id.dialog_close_iv :
				dismiss();
				break;

			default :
				break;
		}

	}

	/**
	 * Null data closes the popup. Otherwise the list, button state, selected day count and reward
	 * texts are rebuilt from the new data.
	 */
	public void bindData(ZpDialogSignBead signData) {
		this.signData = signData;
		if (signData == null)
			dismiss();
		else {
			if (null == configList)
				configList = new ArrayList<ZpDialogSignBead.Get_config>();
			if (configList.size() > 0)
				configList.clear();
			if (signData.getSupplement() == 0) {// 如果补签的次数为0次-不可用, 显示灰色
				signButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rect_gray_23));
				signButton.setClickable(false);
				signButton.setTextColor(Color.parseColor("#b2b2b2"));
			} else {
				signButton.setClickable(true);
				signButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rect_gray_9));
				signButton.setTextColor(Color.parseColor("#333333"));
			}
			// The adapter highlights as many days as the server reports signed.
			signDayAdapter.setSelectedCount(signData.getSign_nums());
			if (null != signData && null != signData.getGet_config()) {// 奖励道具
				this.configList.addAll(signData.getGet_config());
				signDayAdapter.notifyDataSetChanged();
			}
			/*
			 * 签到奖励价格
			 */
			if (null != signData && signData.getGet_item() > 0) {
				// checkInText can be overwritten by the two checks after this one, so the last
				// match wins: score beats coins and coins beat items. For example, item 2 with
				// coins 5 shows only the coins line.
				checkInText.setText(Html.fromHtml("限时道具:<font color='#ffc107'>+" + signData.getGet_item() + "</font>"));
			}
			if (null != signData && signData.getGet_coins() > 0) {
				checkInText.setText(Html.fromHtml("限时虫币:<font color='#ffc107'>+" + signData.getGet_coins() + "</font>"));
			}
			if (null != signData && null != signData.getGet_score()) {
				try {
					if (null != signData && signData.getGet_score().getAdd_score() > 0) {
						checkInText.setText(Html.fromHtml(
								"虫坷垃: <font color='#ffc107'>+" + signData.getGet_score().getAdd_score() + "</font>"));
					}
					// The experience line and extraLayout appear whenever a score object exists,
					// even when add_exp is 0.
					extraText.setText(Html
							.fromHtml("经验值:<font  color='#ffc107'>+" + signData.getGet_score().getAdd_exp() + "</font>"));
					extraLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without a score object the extra reward row is hidden.
				extraLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 补签
	 */
	private void signIn(int uid) {
		// The request carries only the user id; the server decides which day is made up.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", "" + uid);
		GetRequestBuilder builder = HttpClient.get().url(ApiUrls.SUPPLEMENT_SIGN_URL);
		builder.params(params);

		builder.sign(true, null);
		builder.build().execute(new ResultCallback2() {

			@Override
			public void onResponse(Object o, int id) {
				handleResponse((String) o, id);
			}

			@Override
			public void onError(Call call, Exception e, int id) {
				AppUtils.showToast(context, "补签失败");
			}

			public void handleResponse(String response, int id) {
				Logger.log(FragmentMineNew.class.getSimpleName() + "补签", response);
				JsonUtils jsu = new JsonUtils();
				// Any code other than 0 shows the server msg, or an empty toast when msg is
				// missing.
				if (jsu.getJsonIntValue(response, "code") == 0) {
					String dataStr = jsu.getJsonStringValue(response, "data");
					if (!TextUtils.isEmpty(dataStr)) {
						// work_status 0 sends the user to the circle with id thid, asking it to
						// refresh, and closes this popup. Any other status marks the make-up as
						// done in place.
						if (jsu.getJsonIntValue(dataStr, "work_status") == 0) {
							int thid = jsu.getJsonIntValue(dataStr, "thid");
							Intent intent = new Intent(context, SquareCircleDetailActivity.class);
							intent.putExtra("circleId", thid);
							intent.putExtra("needRefresh", true);
							context.startActivity(intent);
							dismiss();
						} else {
							AppUtils.showToast(context, "补签成功");
							signButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rect_gray_23));
							signButton.setClickable(false);
							signButton.setTextColor(Color.parseColor("#b2b2b2"));
							if (null != signData) {
								// Shows one more selected day without changing signData; for
								// example, 3 signed days becomes 4 highlighted.
								signDayAdapter.setSelectedCount(signData.getSign_nums() + 1);
								signDayAdapter.notifyDataSetChanged();
							}
						}
					}
				} else {
					AppUtils.showToast(context, jsu.getJsonStringValue(response, "msg") == null
							? ""
							: jsu.getJsonStringValue(response, "msg"));
				}

			}
		});
	}

}
