/*
 * Shows a list of presents passed in the launching intent and lets the user claim them through the
 * adapter. The list is sized to show at most four rows. A claim reports back through the adapter
 * callback, which hides the list and shows a success or failure panel. A background thread sends a
 * tick every second, and a Handler on the UI thread counts down each active present and redraws
 * the list. The ignore-all text, the close button, the outside area and the back key all close the
 * screen; every route except ignore-all also turns off the exit animation.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.PresentAdapter;
import cn.qualelor.cartoon.qcbean.PresentBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DuobaoListActivity extends BaseActivity implements PresentAdapter.AwardCallback {
     ListView listView;
     TextView ignoreAllView;
     View clickView;
     ArrayList<PresentBean> presents;
     private PresentAdapter adapter;
     int bookId;
     int bookType;
     LinearLayout awardLayout;
     LinearLayout resultLayout;
     ImageView resultImage;
     TextView content1Text;
     TextView content2Text;
     ImageButton closeButton;
     AppContext appContext;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplicationContext();
		setContentView(R.layout.list_duobao);
		listView = (ListView) findViewById(R.id.lv_duobao);
		ignoreAllView = (TextView) findViewById(R.id.tv_ignore_all);
		ignoreAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
		clickView = findViewById(R.id.view_click);
		awardLayout = (LinearLayout) findViewById(R.id.ll_award);
		resultLayout = (LinearLayout) findViewById(R.id.ll_result);
		resultImage = (ImageView) findViewById(R.id.iv_result);
		content1Text = (TextView) findViewById(R.id.tv_content1);
		content2Text = (TextView) findViewById(R.id.tv_content2);
		closeButton = (ImageButton) findViewById(R.id.ibtn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		clickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		// The list, book type and book id all come from extras set by the caller, and the ids
		// default to 0 when absent.
		presents = (ArrayList<PresentBean>) getIntent().getSerializableExtra("list");
		System.out.println("hash----"+presents.hashCode());
		bookType = getIntent().getIntExtra("booktype", 0);
		bookId = getIntent().getIntExtra("bookid", 0);
		adapter = new PresentAdapter(this, presents, bookType, bookId, this);
		if(presents!=null&&presents.size()!=0){
			// The first row is measured unconstrained, and the list height is set to that row
			// height times min(count, 4). For example, 6 presents with 80px rows give 320px, so
			// the rest scroll.
			View view = adapter.getView(0, null, listView);
	    	view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
	    	int itemHeight = view.getMeasuredHeight();
	    	ViewGroup.LayoutParams params = listView.getLayoutParams();
	    	if(presents.size()<=4){
	    		params.height = presents.size()*itemHeight;
	    	}else{
	    		params.height = 4*itemHeight;
	    	}
	    	listView.setLayoutParams(params);
		}
		listView.setAdapter(adapter);
		// The tick thread runs until onDestroy sets destroyed.
		new RemainTickThread().start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back finishes without animation, and the event still passes to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        overridePendingTransition(0, 0);
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAwardSuccess(JSONObject result, final int position) {
		resultLayout.setVisibility(View.VISIBLE);
		awardLayout.setVisibility(View.GONE);
		resultImage.setImageResource(R.drawable.iv_awardsuccess);
		try {
			 String data = result.getString("get_score");
			 JSONObject infodata = new JSONObject(data);
			int coins = infodata.getInt("add_score");
			content1Text.setText("你获得了" + coins + "虫坷垃");
			content2Text.setText("角虫资源太缺乏，必须要有虫坷垃");
			presents.remove(position);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public void onError() {
		resultLayout.setVisibility(View.VISIBLE);
		awardLayout.setVisibility(View.GONE);
		resultImage.setImageResource(R.drawable.iv_awardfail);
		content1Text.setText("你什么都没有获得");
		content2Text.setText("没有虫坷垃，怎么当土豪?!");
	}
	
	/**
	 * Written on the UI thread in onDestroy and polled by RemainTickThread. After it is set, at
	 * most one more tick is sent.
	 */
	private boolean destroyed = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	private class RemainTickThread extends Thread{

		@Override
		public void run() {
			while(!destroyed){
				// Each tick is handed to tickHandler, so the list is changed only on the thread
				// that created the Handler.
				Message message = Message.obtain();
				message.what = 1;
				tickHandler.sendMessage(message);
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * The Handler has no explicit Looper, so it binds to the thread that builds the activity. That
	 * is why the countdown and redraw run there.
	 */
	private Handler tickHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				// 刷新时间
				for(int i = 0;i<presents.size();i++){
					// Only presents with a positive remain value are counted down, and their left
					// time drops by 1 per tick, e.g. 10 becomes 9.
					if(presents.get(i).getRemain()>0){
						int remain = presents.get(i).getLefttime();
						remain-- ;
						presents.get(i).setLefttime(remain);
						System.out.println("remain---"+remain);
					}
				}
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	};

}
