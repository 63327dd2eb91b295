/*
 * Shows one weiman work. The list header holds the author, the text and the praise and comment
 * counts, and each list row is one of the work's pictures. The inherited WorksListLoader sends the
 * request, built from url and putParams. The overridden onData fills the header and the pictures,
 * and a tapped picture opens in full screen by its image url.
 */
package cn.qualelor.cartoon.presenter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.qualelor.cartoon.adapter.WeiManDetailAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.SquareWork;
import cn.qualelor.cartoon.bean.WorkPic;
import cn.qualelor.cartoon.ui.WeiManBigImageActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One weiman work: its author, text and counts over its pictures; a tapped picture opens full
 * screen.
 */
public class WeiManDetailPresenter extends WorksListLoader {

	private final long workId;
	private final List<WorkPic> pics = new ArrayList<WorkPic>();
	private final TextView header;

	public WeiManDetailPresenter(Activity activity, long workId, SearchPresenter.SearchListener listener) {
		super(activity, listener);
		this.workId = workId;
		header = new TextView(activity);
		header.setPadding(20, 20, 20, 20);
		header.setTextColor(0xff333333);
		// The header is added as not selectable, but it still takes list position 0, so
		// onItemClick subtracts the header count.
		listView.addHeaderView(header, null, false);
		// The adapter field belongs to the base class. It is set only after super() returns,
		// because the base constructor needs the list view first.
		adapter = new WeiManDetailAdapter(activity, pics);
		listView.setAdapter(adapter);
	}

	@Override
	protected String url() {
		return ApiUrls.WORK_DETAIL_URL;
	}

	@Override
	protected void putParams(Map<String, String> params) {
		params.put("works_id", String.valueOf(workId));
	}

	@Override
	protected void onData(JSONObject data, int start, boolean clear, int loadedType) {
		// The single work parsed from work_info replaces the whole works list, so works always
		// holds at most one entry here.
		SquareWork work = new Gson().fromJson(data.optJSONObject("work_info").toString(), SquareWork.class);
		works.clear();
		works.add(work);
		pics.clear();
		if (work.getPics() != null) {
			pics.addAll(work.getPics());
		}
		JSONObject server = data.optJSONObject("src_server_list");
		((WeiManDetailAdapter) adapter).setImageRoot(server == null ? ApiUrls.getServerUrl(work.getServerId())
				: server.optString("cdn"));
		header.setText(work.getAuthor() + "\n" + work.getContent() + "\n赞 " + work.getPraise() + "    评论 "
				+ work.getCommentCount());
		// Both counts are the picture count, and the first-page flag is true. This override never
		// sets the base's private next field, so next stays 0 and scrolling to the end never loads
		// another page.
		listener.onLoadResult(source, margin, pics.size(), pics.size(), loadedType, works, true, data);
		listener.onListLoaded(source, margin, pics.size(), pics.size(), loadedType, works, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For example, with one header, a tap at position 3 opens picture index 2. A tap on the
		// header gives -1 and is ignored.
		int index = position - listView.getHeaderViewsCount();
		if (index >= 0 && index < pics.size()) {
			Intent intent = new Intent(activity, WeiManBigImageActivity.class);
			intent.putExtra("url", ((WeiManDetailAdapter) adapter).getImageUrl(index));
			activity.startActivity(intent);
		}
	}
}
