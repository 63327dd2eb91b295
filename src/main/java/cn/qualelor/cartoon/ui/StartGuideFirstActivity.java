/*
 * First onboarding step: checking the man or woman button records sex code 1 or 2, and skipping
 * records 0; each choice opens the second guide step straight away and passes the code as an
 * extra.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.common.AppUtils;

/**
 * 引导页面1，用户选择性别
 */
public class StartGuideFirstActivity extends BaseActivity {

	public static final String TAG = "StartGuideFirstActivity";

	/**
	 * Intent key for the chosen code; StartGuideSecondActivity reads it with a default of 0.
	 */
	public static final String EXTRA_SEX = "sex";

	/** 性别选择 */
	protected RadioGroup sexGroup;

	protected RadioButton manButton;

	protected RadioButton womanButton;

	protected ImageView skipButton;

	protected int sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPageName(TAG);

		setContentView(R.layout.start_guide_item1);

		sexGroup = (RadioGroup) findViewById(R.id.sex_group);

		manButton = (RadioButton) findViewById(R.id.man_btn);
		manButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the newly checked button acts, so the uncheck event on the other button in
				// the group does not trigger a second navigation.
				if (isChecked) {
					sex = 1;
					openSecondGuide();
				}

			}
		});
		womanButton = (RadioButton) findViewById(R.id.woman_btn);
		womanButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					sex = 2;
					openSecondGuide();
				}
			}
		});

		skipButton = (ImageView) findViewById(R.id.skip_btn);
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sex = 0;
				// Clearing the group sends only uncheck events, which both listeners ignore, so
				// skipping opens the next step once.
				sexGroup.clearCheck();
				openSecondGuide();
			}
		});
	}

	protected void openSecondGuide() {
		Intent intent = new Intent(this, StartGuideSecondActivity.class);
		intent.putExtra(EXTRA_SEX, sex);
		AppUtils.openActivity(this, StartGuideSecondActivity.class, intent);
	}

}
