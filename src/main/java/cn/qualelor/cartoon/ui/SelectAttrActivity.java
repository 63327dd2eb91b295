/*
 * Shows a checkable list of profile tags of one kind (hobby, attribute, comic style or gender),
 * picked by the int extra under EXTRA_FROM_TYPE, and submits the user's choices. onCreate wires
 * the buttons and the adapter, then loads the options. Gender options come from the SEX_LIST call
 * through HttpRequest2, and the other types come through AttrListRequest. Both loaders refill the
 * shared items list that the adapter displays, and the adapter's check callback sets changed and
 * toggles the confirm button. Confirm gathers the checked ids and calls submitSex or
 * submitSelection; on success, saveSelectionLocally stores the checked names in AppContext and the
 * screen closes with result 4.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.adapter.SelectAttrAdapter;
import cn.qualelor.cartoon.loader.AttrListRequest;
import cn.qualelor.cartoon.loader.SubmitAttrRequest;
import cn.qualelor.cartoon.http.HttpRequest2;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.AttrKeys;
import cn.qualelor.cartoon.model.ScoreInfo;
import cn.qualelor.cartoon.model.TagItem;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.ChangeSexinfo;
import cn.qualelor.cartoon.qcbean.SexInfo;
import cn.qualelor.cartoon.qcbean.SexInfoObj;
import cn.qualelor.cartoon.util.ApiRequest;
import cn.qualelor.cartoon.common.AppUtils;

import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAttrActivity extends BaseActivity {

	/**
	 * Built over the items list, so the loaders fill items and call notifyDataSetChanged to show
	 * new rows.
	 */
	protected SelectAttrAdapter selectAdapter;
	/**
	 * Used as the page tag, as the tag on both attribute requests, and as the "ui" parameter of
	 * both HttpRequest2 calls.
	 */
	protected String tag = "SelectAttrActivity";
	/**
	 * Shared by the loaders, the adapter, the confirm handler and saveSelectionLocally. The
	 * loaders clear and refill this same list instead of assigning a new one.
	 */
	protected List<TagItem> items = new ArrayList<TagItem>();
	/**
	 * Queue handed to each HttpRequest2 in the gender calls; the attribute requests do not use it.
	 */
	private RequestQueue requestClient;
	public static String EXTRA_FROM_TYPE = "from_type";
	/**
	 * One of the four TYPE_ constants, read from the intent. If the extra is missing it defaults
	 * to 0, which is TYPE_HOBBY. It is also passed to both attribute requests.
	 */
	protected int type;
	protected boolean changed = false;
	public final static int TYPE_HOBBY = 0;
	public final static int TYPE_ATTRIBUTE = 1;
	public final static int TYPE_COMIC_STYLE = 2;
	public final static int TYPE_GENDER = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageTag(tag);
		setContentView(R.layout.select_attr);
		requestClient = new RequestQueue(this);
		type = getIntent().getIntExtra(EXTRA_FROM_TYPE, 0);
		TextView titleView = (TextView) findViewById(R.id.title_txt);
		// Any other type value leaves the title as the layout sets it.
		if (type == TYPE_GENDER) {
			titleView.setText("性别");
		} else if (type == TYPE_HOBBY) {
			titleView.setText("兴趣爱好");
		} else if (type == TYPE_ATTRIBUTE) {
			titleView.setText("属性");
		} else if (type == TYPE_COMIC_STYLE) {
			titleView.setText("漫画偏好");
		}
		RelativeLayout closeView = (RelativeLayout) findViewById(R.id.close_img);

		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		final Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// changed turns true when any item is checked or unchecked. Keeping a pre-checked
				// entry untouched leaves it false, so confirm closes with result 4 and sends
				// nothing.
				if (!changed) {
					setResult(4);
					finish();
				} else {
					int size = items.size();
					// Only reached when changed is true. An empty items list still closes with
					// result 4 and sends no request.
					if (size < 1) {
						setResult(4);
						finish();
					} else {
						List<Integer> selection = new ArrayList<Integer>();
						// Collects the ids of checked items in list order; with item ids 5, 7 and
						// 9 where 5 and 9 are checked, selection is [5, 9].
						for (int i = 0; i < size; i++) {
							TagItem item = items.get(i);
							if (item.isChecked()) {
								selection.add(item.getId());
							}
						}
						// Gender goes to the CHANGE_SEX call, and every other type goes through
						// SubmitAttrRequest together with type.
						if (type == TYPE_GENDER) {
							submitSex(selection);
						} else {
							submitSelection(selection);
						}
					}
				}
			}
		});
		ListView selectList = (ListView) findViewById(R.id.select_grid);
		selectAdapter = new SelectAttrAdapter(SelectAttrActivity.this, items);
		selectAdapter.setOnItemCheckListener(new SelectAttrAdapter.OnItemCheckListener() {
			@Override
			public void onItemCheck(TagItem item, boolean checked) {
				changed = true;
				// Recounts checked items on each toggle instead of keeping a running count, so the
				// button state follows the list after every change.
				int size = items.size();
				List<Integer> selection = new ArrayList<Integer>();
				for (int i = 0; i < size; i++) {
					TagItem item1 = items.get(i);
					if (item1.isChecked()) {
						selection.add(item1.getId());
					}
				}
				// At least one checked item shows the normal background and makes confirm
				// clickable; none shows the grey background and blocks it.
				if (selection.size() != 0) {
					confirmButton.setBackgroundResource(R.drawable.ok_btn_bg);
					confirmButton.setClickable(true);
				} else {
					confirmButton
							.setBackgroundResource(R.drawable.ok_btn_gray_bg);
					confirmButton.setClickable(false);
				}
			}
		});
		selectList.setAdapter(selectAdapter);
		// The load starts after the adapter is attached to the list, so the callbacks can refresh
		// selectAdapter as soon as data arrives.
		if (type == TYPE_GENDER) {
			loadSexList();
		} else {
			loadAttrList();
		}
	}

	/**
	 * Sends the checked ids for the current non-gender type. Only onSuccess acts: it saves the
	 * names, may show a score, and closes with result 4.
	 */
	protected void submitSelection(final List<Integer> selection) {
		final AppContext appContext = AppUtils.getAppContext((Context) this);
		SubmitAttrRequest submitAttrRequest = new SubmitAttrRequest(activity,
				appContext.getUserId(), type, selection);
		submitAttrRequest.setTag(tag);
		submitAttrRequest.setCallback(new ApiRequest.ApiCallback() {
			@Override
			public void onSuccess(Object object, Map<String, Object> params,
					Map<String, File> files) {
				// The names are written from the items' current check states, not from selection,
				// before any score handling.
				saveSelectionLocally(selection);
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) object;
				// The success object is read as a map. A non-null ScoreInfo under get_score sets
				// this type's task flag, saves the flags and shows the score.
				if (map.containsKey("get_score")) {
					ScoreInfo scoreInfo = (ScoreInfo) map.get("get_score");
					if (scoreInfo != null) {
						AppContext appContext = AppUtils.getAppContext((Context) activity);
						// Confirm routes gender to submitSex, so on this path getTypeKey always
						// takes one of its three cases.
						appContext.getTaskFlags().setFlag(getTypeKey(), true);
						appContext.saveTaskFlags();
						AppUtils.showScore(scoreInfo, (Context) activity);
					}
				}
				setResult(4);
				finish();
			}

			@Override
			public void onApiError(ApiError apiError, Map<String, Object> params,
					Map<String, File> files) {

			}

			@Override
			public void onRequestError(RequestError errorState,
					Map<String, Object> requestParams,
					Map<String, File> requestFiles) {

			}

			@Override
			public void onFinish() {

			}
		});
		submitAttrRequest.execute();
	}
	/**
	 * Posts the chosen gender to CHANGE_SEX and reads the reply as BaseBean<ChangeSexinfo>;
	 * success stores the name and closes with result 4.
	 */
	protected void submitSex(final List<Integer> selection) {
		final AppContext appContext = AppUtils.getAppContext((Context) this);
		Map<String, Object> submitParams = new HashMap<String, Object>();
		submitParams.put("ui", tag);
		submitParams.put("ui_id", 0);
		submitParams.put("userid", appContext.getUserId());
		// Only the first id of selection is sent; [2, 5] sends 2, and a null or empty selection
		// sends id as an empty string.
		if(selection==null || selection.size()==0){
			submitParams.put("id", "");
		}else{
			submitParams.put("id",selection.get(0));
		}
		HttpRequest2 httpRequest2 = new HttpRequest2(requestClient, this,
				ApiUrls2.CHANGE_SEX, 2,submitParams, new TypeToken<BaseBean<ChangeSexinfo>>() {
				}.getType(), false,
				new HttpRequest2.HttpCallback() {

					@Override
					public void onHttpResponse(HttpResponse httpResponse) {

					}

					@Override
					public void onSuccess(Object result,
							String errorMessage, int reqType, int a, int b) {
						saveSelectionLocally(selection);
						setResult(4);
						finish();
					}

					@Override
					public void onRequestInfo(com.netlib.http.core.RequestError requestInfo) {

					}
				});
		httpRequest2.setLoadType(1);
		httpRequest2.execute();
	}
	/**
	 * Maps type to a task-flag key through AttrKeys. Hobby uses getKey(4), attribute getKey(2) and
	 * comic style getKey(3). Any other value, gender included, returns the empty string.
	 */
	protected String getTypeKey() {
		String key = "";
		switch (type) {
		case TYPE_HOBBY:
			key = AttrKeys.getKey(4);
			break;
		case TYPE_ATTRIBUTE:
			key = AttrKeys.getKey(2);
			break;
		case TYPE_COMIC_STYLE:
			key = AttrKeys.getKey(3);
			break;
		}
		return key;
	}

	/**
	 * Builds a string from the checked names in list order and stores it in the AppContext field
	 * for the current type. Unchecked items add nothing. The multi-choice types put a comma after
	 * every name, so checking A and C out of A, B and C gives "A,C,".
	 */
	private void saveSelectionLocally(List<Integer> selection) {
		AppContext appContext = AppUtils.getAppContext((Context) this);
		if (type == TYPE_ATTRIBUTE) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < items.size(); i++) {
				TagItem item = items.get(i);
				if (item.isChecked()) {
					sb.append(item.getName() + ",");
				} else {
					sb.append("");
				}
			}
			appContext.setAttributes("" + sb);
		} else if(type == TYPE_GENDER){
			// only one gender can be chosen, so no separator
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < items.size(); i++) {
				TagItem item = items.get(i);
				if (item.isChecked()) {
					sb.append(item.getName());
				} else {
					sb.append("");
				}
			}
			appContext.setGender("" + sb);
		}else if (type == TYPE_HOBBY) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < items.size(); i++) {
				TagItem item = items.get(i);
				if (item.isChecked()) {
					sb.append(item.getName() + ",");
				} else {
					sb.append("");
				}
			}
			appContext.setHobbies("" + sb);
		} else if (type == TYPE_COMIC_STYLE) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < items.size(); i++) {
				TagItem item = items.get(i);
				if (item.isChecked()) {
					sb.append(item.getName() + ",");
				} else {
					sb.append("");
				}
			}
			appContext.setComicStyles("" + sb);
		}
	}

	/**
	 * Requests page 0 of the tags for this type and passes the current user id for both id
	 * arguments.
	 */
	protected void loadAttrList() {
		AppContext appContext = AppUtils.getAppContext((Context) this);
		AttrListRequest attrListRequest = new AttrListRequest(this,
				appContext.getUserId(), appContext.getUserId(), type, true, true);
		attrListRequest.setTag(tag);
		attrListRequest.setPage(0);
		attrListRequest
				.setCallback(new ApiRequest.ApiCallback() {
					@Override
					public void onSuccess(Object object,
								  Map<String, Object> params, Map<String, File> mFiles) {
						List<TagItem> list = (List<TagItem>) object;
						items.clear();
						items.addAll(list);
						// The adapter's type is set before notifying, so the refreshed rows are
						// drawn for this type.
						selectAdapter.setType(type);
						selectAdapter.notifyDataSetChanged();
					}

					@Override
					public void onApiError(ApiError apiState, Map<String, Object> params,
								  Map<String, File> mFiles) {

					}

					@Override
					public void onRequestError(RequestError errorState,
								  Map<String, Object> requestParams,
								  Map<String, File> requestFiles) {

					}

					@Override
					public void onFinish() {

					}
				});
		attrListRequest.execute();
	}

	/**
	 * Fetches the gender options together with the previously chosen label name, and turns each
	 * SexInfo into a TagItem holding its label id and name.
	 */
	protected void loadSexList() {
		AppContext appContext = AppUtils.getAppContext((Context) this);

		Map<String, Object> submitParams = new HashMap<String, Object>();
		submitParams.put("ui", tag);
		submitParams.put("ui_id", 0);
		submitParams.put("userid", appContext.getUserId());

		HttpRequest2 httpRequest2 = new HttpRequest2(requestClient, this,
				ApiUrls2.SEX_LIST, 1,submitParams, new TypeToken<BaseBean<SexInfoObj>>() {
		}.getType(), true,
				new HttpRequest2.HttpCallback() {
					@Override
					public void onSuccess(Object result,
								  String errorMessage, int reqType, int a, int b) {
						SexInfoObj sexInfoObj = (SexInfoObj) result;
						List<SexInfo> list = sexInfoObj.getData();
						// the gender the user has chosen before
						String checkedname = sexInfoObj.getLabelname();
						List<TagItem> list1 = new ArrayList<>();
						for(SexInfo info : list){
							TagItem item = new TagItem();
							// Matching is by label name. With labelname X and options X and Y,
							// only X gets check state 1; a null or unmatched name leaves every
							// option unchecked.
							if (checkedname != null && checkedname.equals(info.getLabelname())){
								item.setCheckState(1);
							}
							item.setId(info.getLabel_id());
							item.setName(info.getLabelname());
							list1.add(item);
						}

							// The shared list is replaced only after the whole new list is built,
							// and the adapter is switched to TYPE_GENDER before it is told to
							// refresh.
							items.clear();
							items.addAll(list1);
							selectAdapter.setType(TYPE_GENDER);
							selectAdapter.notifyDataSetChanged();


					}

					@Override
					public void onHttpResponse(HttpResponse httpResponse) {

					}

					@Override
					public void onRequestInfo(com.netlib.http.core.RequestError requestInfo) {

					}
				});
		httpRequest2.setLoadType(1);
		httpRequest2.execute();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key closes the screen. No setResult call is made here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// The key event is still passed to the superclass after finish has been called.
		return super.onKeyDown(keyCode, event);
	}

}
