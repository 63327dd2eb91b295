/*
 * Edits the start and end of a do-not-disturb window with an hour wheel and a minute wheel, and
 * returns both as zero-padded "HH:mm" strings. onCreate runs initViews, then loadTimes, which
 * needs those views, then bindListeners. loadTimes reads the two times from the intent extras (or
 * from AppContext when getIntent() returns null), shows them in the from and to texts, and sets
 * the wheels to the start time. editingSide decides which time a wheel change rewrites; tapping
 * the from or to text switches it, reloads the wheels and moves the highlight. The back button
 * returns both times with RESULT_OK and finishes.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.NumberWheelAdapter;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.ArrayList;

/**
 * 防打扰页面
 */
public class DontDisturbActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout backLayout;

	private TextView fromText;
	private TextView toText;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private WheelView periodWheel1;
	private WheelView periodWheel2;
	
	private int editingSide = 0; //当前编辑时间是开始还是结束时间 0:开始时间，1:结束时间
	private String startTime;
	private String endTime;
    private AppContext appContext;
    
    private String[] placeholders = new String[]{"","",""};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dont_disturb);
		initViews();
		loadTimes();
		bindListeners();	
	}
	
	
	private void initViews(){
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		
		hourWheel = (WheelView) findViewById(R.id.dont_disturb_hour);
		minuteWheel = (WheelView) findViewById(R.id.dont_disturb_min);
		periodWheel1 = (WheelView) findViewById(R.id.dont_disturb_1);
		periodWheel2 = (WheelView) findViewById(R.id.dont_disturb_2);
		fromText = (TextView) findViewById(R.id.time_picker_from_tv);
		toText = (TextView) findViewById(R.id.time_picker_to_tv);
	}
	
	private void loadTimes(){
        appContext = AppContext.getInstance();
        if (getIntent() != null) {
			startTime=getIntent().getStringExtra("startTime");
			endTime=getIntent().getStringExtra("endTime");
		} else {
			startTime=appContext.getDndStart();
			endTime=appContext.getDndEnd();
		}
		fromText.setText("从 " + startTime);
		toText.setText("至 " + endTime);
		
		//init hours
		hourWheel.setTextSize(24);
		// updateTimeText reads the selected index directly as the hour, so this range must start
		// at 0 for index and value to match; the same holds for minutes.
		hourWheel.setAdapter(new NumberWheelAdapter(0, 23));
		hourWheel.setCurrentItem(parseHour(startTime));
		
		//init minutes
		minuteWheel.setTextSize(24);
		minuteWheel.setAdapter(new NumberWheelAdapter(0, 59));
		minuteWheel.setCurrentItem(parseMinute(startTime));
		
		
		periodWheel1.setTextSize(24);
		ArrayList<String> list = new ArrayList<String>();
		// Both period wheels get the same five empty entries and have no selection listener, so
		// they never change the times.
		for(int i = 0 ; i < 5 ; i++){
			list.add("");
		}
		periodWheel1.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<String>(list));
		periodWheel1.setCurrentItem(0);
		
		//init period
		periodWheel2.setTextSize(24);
		periodWheel2.setAdapter(new com.bigkoo.pickerview.adapter.ArrayWheelAdapter<String>(list));
		periodWheel2.setCurrentItem(0);
		// Editing starts on the start time, which matches the values the wheels were just set to.
		editingSide = 0;
		
	}
	
	private void bindListeners(){
		//后退事件
		backLayout.setOnClickListener(this);	
		fromText.setOnClickListener(this);
		toText.setOnClickListener(this);
		
		// Each hour or minute change rewrites the time selected by editingSide and its label.
		hourWheel.setOnItemSelectedListener(new com.bigkoo.pickerview.listener.OnItemSelectedListener(){

			@Override
			public void onItemSelected(int index) {
				updateTimeText();
			}
			
		});
		
		minuteWheel.setOnItemSelectedListener(new com.bigkoo.pickerview.listener.OnItemSelectedListener(){

			@Override
			public void onItemSelected(int index) {
				updateTimeText();
			}
			
		});		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			//返回设置界面，修改时间设置
			Intent data = new Intent();
			// Both times are returned even if unchanged, so the caller always receives the current
			// pair.
			data.putExtra("startTime", startTime);
			data.putExtra("endTime", endTime);
			setResult(RESULT_OK , data);
			finish();
			break;
		case R.id.time_picker_from_tv: //点击起始时间选择
			// Set before moving the wheels, so later wheel changes write to the start time.
			editingSide = 0;
			hourWheel.setCurrentItem(parseHour(startTime));
			minuteWheel.setCurrentItem(parseMinute(startTime));
			
			//根据选择修改文本背景
			fromText.setBackgroundColor(ContextCompat.getColor(this, R.color.time_select_text_bg));
			toText.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			break;
		case R.id.time_picker_to_tv: //点击结束时间选择
			editingSide = 1;
			hourWheel.setCurrentItem(parseHour(endTime));
			minuteWheel.setCurrentItem(parseMinute(endTime));
			
			//修改点选文本背景
			fromText.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
			toText.setBackgroundColor(ContextCompat.getColor(this, R.color.time_select_text_bg)); 
			break;
		}
	}
		
	 private int parseHour(String time){
	    	// "07:30" gives 7. A string without exactly one colon gives 0. The second parseInt's
	    	// result is discarded, so its only effect is to throw NumberFormatException for a
	    	// non-numeric minute part.
	    	String hours[] = time.split(":");
	    	int hour = 0;
	    	if(hours.length == 2){
	    		hour = Integer.parseInt(hours[0]);
				Integer.parseInt(hours[1]);
			}
	    	return hour;
	 }
	    
	 private int parseMinute(String time){
	    	// "07:30" gives 30, with the same rules as parseHour; here the hour part is parsed
	    	// only for that check.
	    	String hours[] = time.split(":");
	    	int min = 0;
	    	if(hours.length == 2){
				Integer.parseInt(hours[0]);
				min = Integer.parseInt(hours[1]);
			}
	   
	    	return min;
	 }
	 
	 private void updateTimeText(){
		 StringBuffer time = new StringBuffer();
		 
		 int hour = hourWheel.getCurrentItem();
		 // Zero-pads both parts, so hour 7 and minute 5 become "07:05".
		 if(hour < 10){
			 time.append("0" + hour);
		 }
		 else{
			 time.append(hour);
		 }
		 time.append(":");
		 
		 int min = minuteWheel.getCurrentItem();
		 if(min < 10){
			 time.append("0" + min);
		 }
		 else{
			 time.append(min);
		 }
		 switch(editingSide){
		 case 0: //正在改变开始时间
			 startTime = time.toString();
			 fromText.setText("从 " + startTime);
			 break;
		 case 1: //正在改变结束时间
			 endTime = time.toString();
			 toText.setText("至 " + endTime);
			 break;
		 }
	 }
}
