/*
 * Menu screen with four entry tiles and a back button. The draft box, colleagues and template
 * tiles open their activities through AppUtils.startActivity, while the "myself" tile calls
 * start() on a MaterialController built with this activity. Every result that reaches
 * onActivityResult is passed on to that controller, which is how it receives results from whatever
 * it launches.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.controller.MaterialController;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.ScreenUtils;
import cn.qualelor.cartoon.ui.square.ColleaguesMaterialActivity;
import cn.qualelor.cartoon.ui.square.TemplateListActivity;

public class CartoonEditActivity extends BaseActivity implements View.OnClickListener{
	
	private RelativeLayout colleaguesRelative;
	private RelativeLayout myselfRelative;
	private RelativeLayout templateRelative;
	private RelativeLayout draftBoxRelative;
	private ImageView colleaguesIcon;
	private ImageView myselfIcon;
	private ImageView templateIcon;
	private View backLayout;
	private MaterialController draftController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews looks views up in this layout, so it has to run after setContentView.
		setContentView(R.layout.activity_cartoon_edit);

		initViews();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initViews(){
		TextView titleText = ((TextView)findViewById(R.id.title_txt));
		backLayout = findViewById(R.id.back_layout);
		
		titleText.setText(R.string.cartoon_edit);
		
		colleaguesRelative = (RelativeLayout) findViewById(R.id.cartoon_edit_colleagues_relative);
		myselfRelative = (RelativeLayout) findViewById(R.id.cartoon_edit_myself_relative);
		templateRelative = (RelativeLayout) findViewById(R.id.cartoon_edit_template_relative);
		draftBoxRelative = (RelativeLayout) findViewById(R.id.draft_box);
		
		colleaguesIcon = (ImageView) findViewById(R.id.cartoon_edit_colleagues);
		myselfIcon = (ImageView) findViewById(R.id.cartoon_edit_myself);
		templateIcon = (ImageView) findViewById(R.id.cartoon_edit_template);
		// Created before bindListeners, so the "myself" click and onActivityResult always find a
		// controller.
		draftController = new MaterialController(this);
		bindListeners();
	}
	
	private void bindListeners(){
		backLayout.setOnClickListener(this);
		colleaguesRelative.setOnClickListener(this);
		myselfRelative.setOnClickListener(this);
		templateRelative.setOnClickListener(this);
		draftBoxRelative.setOnClickListener(this);
	}
	
	/**
	 * Decodes the three tile icons from resources and sets each one scaled to the screen width.
	 */
	private void loadIcons(ImageView colleaguesView, ImageView myselfView, ImageView templateView){
		float sw = ScreenUtils.getScreenWidth(this);
		Bitmap colleaguesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_colleagues);
		Bitmap myselfBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_myself);
		Bitmap templateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_template);
		colleaguesView.setImageBitmap(scaleBitmap(sw, colleaguesBitmap)); 
		myselfView.setImageBitmap(scaleBitmap(sw, myselfBitmap)); 
		templateView.setImageBitmap(scaleBitmap(sw, templateBitmap)); 
	}
	
	/**
	 * Scales both axes by screen width divided by bitmap width, which keeps the aspect ratio. For
	 * example, a 360×240 icon on a 1080-wide screen gets a factor of 3.0 and becomes 1080×720,
	 * filtered because the last argument is true.
	 */
	private Bitmap scaleBitmap(float sw, Bitmap bitmap){
		float sc = sw / bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(sc, sc);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; any id not listed falls to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.draft_box:
			AppUtils.startActivity(this, DraftBoxActivity.class);
			break;
		case R.id.cartoon_edit_colleagues_relative:
			AppUtils.startActivity(this, ColleaguesMaterialActivity.class);
			break;
		case R.id.cartoon_edit_myself_relative:
			draftController.start();
			break;
		case R.id.cartoon_edit_template_relative:
			AppUtils.startActivity(this, TemplateListActivity.class);
			break;
		case R.id.back_layout:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code is passed through without a check; deciding which results belong to
		// it is left to the controller.
		draftController.onActivityResult(requestCode, resultCode, data);
	}

}
