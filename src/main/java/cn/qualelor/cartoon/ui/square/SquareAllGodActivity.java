/*
 * Shows a list of SquareGod entries fetched once by GodSearchRequest for the current user and lets
 * the user open the search screen. initViews binds the adapter to the squareGods list before
 * starting the request, and the callback appends results to that same list and notifies the
 * adapter; errors and empty results leave the list as it is. Clicks on the back area and on the
 * search box both go to onClick.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.SquareGodAdapter;
import cn.qualelor.cartoon.bean.SquareGod;
import cn.qualelor.cartoon.loader.GodSearchRequest;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.common.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class SquareAllGodActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Extra key read by the search screen; onClick sends 3 under it.
	 */
	private static final String TYPE = "type";
	
	private View backLayout;
	private TextView titleText;
	/**
	 * Shared with the adapter, so it is changed in place rather than replaced.
	 */
	private ArrayList<SquareGod> squareGods = new ArrayList<SquareGod>();
	private ListView godList;
	private SquareGodAdapter godAdapter;
	private EditText searchInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square_all_god);
		setPageName("SquareAllGodActivity");
		initViews();
	}

	private void initViews() {
		backLayout = findViewById(R.id.back_layout);
		titleText = (TextView) this.findViewById(R.id.title_txt);
		titleText.setText("全部大神");
		searchInput = (EditText) this
				.findViewById(R.id.square_all_god_to_search);
		godList = (ListView) this.findViewById(R.id.listview_all_god);
		godAdapter = new SquareGodAdapter(this, squareGods);
		godList.setAdapter(godAdapter);
		loadSquareGods();
		bindClickListeners();

	}

	private void bindClickListeners() {
		backLayout.setOnClickListener(this);
		searchInput.setOnClickListener(this);
	}

	private void loadSquareGods() {
		AppContext appContext = AppUtils.getAppContext(this);
		// Without an AppContext no request is made and the list stays empty.
		if (appContext != null) {
			int userId = appContext.getUserId();
			GodSearchRequest request = new GodSearchRequest(this, userId, 0);
			request.setCallback(new RequestTask.ResultCallback2() {
				@Override
				public void onFinished() {

				}

				@Override
				public void onResult(Object response,
						Map<String, Object> arrayParams,
						Map<String, File> filePrams) {
					ArrayList<SquareGod> result = (ArrayList<SquareGod>) response;
					// Results are appended to any earlier entries; an empty result skips the
					// redraw.
					if (!result.isEmpty()) {
						squareGods.addAll(result);
						godAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onError(ApiException error,
						Map<String, Object> arrayParams,
						Map<String, File> filePrams) {

				}

				@Override
				public void onResponse(RequestError error,
						Map<String, Object> arrayParams,
						Map<String, File> filePrams) {

				}

			});
			request.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		// The search box acts as a button here: a click opens the search screen with type 3.
		case R.id.square_all_god_to_search:
			Intent intent = new Intent(this,SquareSearchChildActivity.class);
			intent.putExtra(TYPE,3);
			startActivity(intent);
			break;
		}
	}
}
