/*
 * Lists a target user's collected novels in a two-column RecyclerView. onCreate reads targetid,
 * type and bookid from the launching intent, sets the title from type, builds the views and starts
 * loading at once. For type 0 the request goes to authorBooksUrl with the book id and extra
 * filters; any other type uses collectListUrl. The JSON reply is unwrapped and handed to
 * showCollects, which refills the list shared with NovelBookAdapter.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NovelBookAdapter;
import cn.qualelor.cartoon.adapter.NovelFavorAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.qcbean.NovelBookCollect;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;
import cn.qualelor.cartoon.widget.MainSpaceItemDecoration;

import com.netlib.http.core.RequestQueue;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class TaNovelCollectActivity extends CollapsingToolbarActivity {
	/**
	 * This screen's own list, shared with the adapter. It is cleared and refilled in place, never
	 * reassigned.
	 */
	public List<NovelBookCollect> novelCollects = new ArrayList<NovelBookCollect>();
	private RecyclerView recyclerView;
	private NovelBookAdapter adapter;
	private int userId;
	private TextView emptyText;
	private int screenWidth;
	private NovelFavorAdapter favorAdapter = null;
	private int targetId = 0;
	private int type;
	private int bookId;
	private RequestQueue httpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_ta_novel_collect);
		
		// Screen width is read before initViews because NovelBookAdapter takes it as a constructor
		// argument.
		screenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		targetId = getIntent().getIntExtra("targetid", 0);
		type = getIntent().getIntExtra("type", 0);
		bookId = getIntent().getIntExtra("bookid", 0);
		userId = AppUtils.getAppContext(this).getUserId();
		// Type 0 gets the third-person title and the author-books request; any other type gets the
		// collection title and the plain collect list.
		setTitle(type == 0 ? "他的小说" : "小说收藏");
		initViews();
		loadCollects(targetId);
	}

	/**
	 * 初始化UI
	 */
	private void initViews() {
		emptyText = (TextView) findViewById(R.id.no_favor_txt);
		recyclerView = (RecyclerView) findViewById(R.id.r_novel_zone);
		recyclerView.setLayoutManager(new GridLayoutManager(this,2));

		recyclerView.addItemDecoration(new MainSpaceItemDecoration(8));

		adapter = new NovelBookAdapter(this, novelCollects,screenWidth);
		recyclerView.setAdapter(adapter);

		// The list is cleared in place, so the adapter, which holds the same object, starts empty.
		novelCollects.clear();

	}

	public void openNovel(int bid) {
		CartoonHelper.openNovelDetail(this, "" + bid, false, null);
	}

	public void showCollects(List<NovelBookCollect> items) {
		// Null or empty input only sets the empty message, and the previous items stay in the
		// list.
		if (items == null || items.size() == 0) {
			emptyText.setText("TA还没有收藏小说╮(╯▽╰)╭");
			return;
		} else {
			emptyText.setText("");
		}

		novelCollects.clear();
		novelCollects.addAll(items);
		adapter.notifyDataSetChanged();
	}

	public void loadCollects(int targetId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ui_id", "0");
		map.put("ui", "0");
		// All values are sent as strings, and start is always 0 here.
		map.put("userid", ""+userId);
		map.put("start", "0");
		map.put("target_id", ""+targetId);
		// Only type 0 adds bid, except and type, which go with the authorBooksUrl endpoint chosen
		// below.
		if(type == 0){
			map.put("bid", ""+bookId);
			map.put("except", "0");
			map.put("type", "1");
		}
		HttpClient.get().url(type == 0 ? ApiEndpoints.authorBooksUrl : ApiEndpoints.collectListUrl).params(map).sign(true, null).build().execute(new ResultCallback2() {
			@Override
			public void onError(Call call, Exception e, int id) {
				emptyText.setText("加载失败，请稍后重试");
			}

			@Override
			public void onResponse(Object response, int id) {
				// The response is cast to String, so this callback expects the raw body text.
				parseBookList((String) response, id);
			}
			public void parseBookList(String response, int id) {
				JsonUtils jsonU = new JsonUtils();
				int code = jsonU.getJsonIntValue(response, "code");
				// Code 0 means success, and the list sits in a data object nested inside the
				// top-level data field, as in {code:0,data:{data:[...]}}; any other code shows the
				// load-failure message.
				if(code == 0){
					String data = jsonU.getJsonStringValue(response, "data");
					String arr = jsonU.getJsonStringValue(data, "data");
					showCollects(jsonU.parseNovelCollectList(arr));
				} else {
					emptyText.setText("加载失败，请稍后重试");
				}
			}
		});

	}
}
