/*
 * Refetches the user's collected works on every onResume and holds them as raw JSONObjects that
 * the inner adapter reads directly. editMode is the one switch: it decides whether a tap opens a
 * work or cancels its collection, and whether rows show their cancel mark. A long press only
 * notifies the listeners; the fragment never turns edit mode on by itself, so a host or subclass
 * must call setEditMode.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.request.CollectWorkRequest;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.square.SquareDetailNewActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 收藏的广场作品（Square/my_works_type，type 2）：点一项打开作品详情；长按告诉宿主要进入编辑，
 * 编辑中点一项取消收藏（Square/cancel_collect，带收藏编号）。
 */
public class ColleagueListFragment extends BaseFragment {

	/**
	 * Told that edit mode should begin; the long-press handler only ever passes true.
	 */
	public interface OnEditChangeListener {
		void onEditChange(boolean editMode);
	}

	public interface OnEditClickListener {
		void onEditClick();
	}

	/**
	 * Rows are kept in server order. load replaces the whole list, and a successful cancel removes
	 * just that entry.
	 */
	private final List<JSONObject> works = new ArrayList<JSONObject>();
	private WorksAdapter adapter;
	private TextView emptyText;
	private boolean editMode;
	private OnEditChangeListener onEditChangeListener;
	private OnEditClickListener onEditClickListener;

	public static ColleagueListFragment newInstance(String title) {
		return withTitle(new ColleagueListFragment(), title);
	}

	/**
	 * Generic so subclasses get the same argument bundle; onCreateView reads the title back under
	 * this key, so fragments must be created through here.
	 */
	static <T extends ColleagueListFragment> T withTitle(T fragment, String title) {
		Bundle args = new Bundle();
		args.putString("fragmenttitle", title);
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnEditChangeListener(OnEditChangeListener listener) {
		onEditChangeListener = listener;
	}

	public void setOnEditClickListener(OnEditClickListener listener) {
		onEditClickListener = listener;
	}

	/**
	 * Before onCreateView the adapter is null, so only the flag is stored, and the first getView
	 * calls pick it up.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setPageName(getArguments().getString("fragmenttitle"));
		View view = inflater.inflate(R.layout.fragment_colleague_list, container, false);
		ListView list = (ListView) view.findViewById(R.id.colleague_list);
		emptyText = (TextView) view.findViewById(R.id.colleague_empty);
		adapter = new WorksAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The flag is read at tap time, so switching edit mode needs no new listener.
				if (editMode) {
					cancelCollect(works.get(position));
				} else {
					Intent intent = new Intent(getActivity(), SquareDetailNewActivity.class);
					intent.putExtra("id", works.get(position).optInt("id"));
					startActivity(intent);
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (editMode) {
					return false;
				}
				if (onEditChangeListener != null) {
					onEditChangeListener.onEditChange(true);
				}
				if (onEditClickListener != null) {
					onEditClickListener.onEditClick();
				}
				return true;
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	/** The first page of the user's collected works replaces the list. */
	public void load() {
		// The same id fills both userid and target_id, so this asks for the signed-in user's own
		// collection.
		String userId = String.valueOf(AppUtils.getAppContext(getActivity()).getUserId());
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		params.put("target_id", userId);
		params.put("type", "2");
		// start is fixed at 0, so only the first page is fetched and no further pages are
		// requested.
		params.put("start", "0");
		HttpClient.get().url(ApiUrls.MY_WORKS_TYPE).params(params).tag(this).build().execute(new ResultCallback2<String>() {
			@Override
			public void onResponse(String response, int id) {
				// The response can arrive after the fragment is detached; getActivity() is then
				// null, and the result is dropped.
				if (getActivity() == null) {
					return;
				}
				try {
					// Expects the rows under data.data; a missing inner array leaves the list
					// empty after the clear below.
					JSONArray array = new JSONObject(response).getJSONObject("data").optJSONArray("data");
					// Reached only after the body parsed this far, so a body that is not JSON
					// keeps the old rows.
					works.clear();
					for (int i = 0; array != null && i < array.length(); i++) {
						works.add(array.getJSONObject(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even when parsing failed, so the empty text and onListChanged always match
				// the current list.
				showWorks();
			}

			@Override
			public void onError(Call call, Exception e, int id) {
			}
		});
	}

	/**
	 * Every change to works goes through here, so the rows, the empty text and the onListChanged
	 * hook stay in step.
	 */
	private void showWorks() {
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(works.isEmpty() ? View.VISIBLE : View.GONE);
		onListChanged(works.isEmpty());
	}

	/** After each change of the list; empty = nothing collected. */
	protected void onListChanged(boolean empty) {
	}

	/**
	 * Cancels by the work's collected value rather than its id; the row is removed only on the
	 * success callback.
	 */
	private void cancelCollect(final JSONObject work) {
		AppContext app = AppUtils.getAppContext(getActivity());
		CollectWorkRequest request = new CollectWorkRequest(getActivity(), false, app.getUserId(),
				work.optInt("collected"));
		request.setPageName(mPageName);
		request.setCallback(new RequestTask.ResultCallback2() {
			@Override
			public void onResult(Object response, Map<String, Object> params, Map<String, File> files) {
				// Removed even when the fragment is detached, so the list is right if the instance
				// is shown again; only the UI update is skipped.
				works.remove(work);
				if (getActivity() != null) {
					showWorks();
				}
			}

			@Override
			public void onResponse(RequestError error, Map<String, Object> params, Map<String, File> files) {
				if (getActivity() != null) {
					AppUtils.showToast(getActivity(), error.getMessage());
				}
			}

			@Override
			public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {
			}

			@Override
			public void onFinished() {
			}
		});
		request.execute();
	}

	private class WorksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return works.size();
		}

		@Override
		public Object getItem(int position) {
			return works.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field, including the cancel mark, is set on each call,
			// and no value from a previous row survives.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_colleague_favor, parent, false);
			}
			JSONObject work = works.get(position);
			((SimpleDraweeView) convertView.findViewById(R.id.colleague_thumb)).setImageURI(work.optString("thumb"));
			((TextView) convertView.findViewById(R.id.colleague_content)).setText(work.optString("content"));
			((TextView) convertView.findViewById(R.id.colleague_author)).setText(work.optString("author"));
			// editMode is read for each row, so the notifyDataSetChanged in setEditMode is enough
			// to show or hide every cancel mark.
			convertView.findViewById(R.id.colleague_cancel).setVisibility(editMode ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
