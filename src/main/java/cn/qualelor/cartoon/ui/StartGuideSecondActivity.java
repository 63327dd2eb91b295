/*
 * Second onboarding step: the user picks favourite categories before entering the app.
 * initSelectItems adds one checkbox per entry of the guide name and type arrays, each centred in
 * selectLayout. When the window gains focus, computePositions turns the design coordinates into
 * pixel targets, but only if the layout size has changed, and playEnterAnimation then moves each
 * child to its target over one second. onCheckedChanged keeps selectedTypes up to date, and
 * finishGuide saves it with the sex code from the first step and opens the main screen.
 */
package cn.qualelor.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.common.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 选择喜好的界面
 */
public class StartGuideSecondActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	public static final String TAG = "StartGuideSecondActivity";

	/** 设计背景图宽度 */
	protected static final int DESIGN_WIDTH = 600;

	/** 按设计背景图比例坐标 */
	private static final Point[] positions = { new Point(86, 20),
			new Point(330, 24), new Point(218, 128), new Point(474, 158),
			new Point(50, 218), new Point(350, 290), new Point(134, 384),
			new Point(380, 470) };

	protected ImageView skipButton;

	protected RelativeLayout selectLayout;

	protected Button enterButton;

	/**
	 * Last measured size of selectLayout; both start at 0, so the first focus with a real size
	 * triggers the layout.
	 */
	protected int layoutWidth;

	protected int layoutHeight;

	private AnimPoints[] animPoints;

	protected int sex;

	/**
	 * Keys are the type ids of checked items and every value is 1, so the map works as a set.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Integer> selectedTypes = new HashMap<Integer, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPageName(TAG);

		setContentView(R.layout.start_guide_item2);

		Intent intent = getIntent();
		sex = intent.getIntExtra(StartGuideFirstActivity.EXTRA_SEX, 0);

		skipButton = (ImageView) findViewById(R.id.skip_btn);
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the button first stops a second tap from saving and opening the main
				// screen again.
				skipButton.setEnabled(false);
				finishGuide();
			}
		});

		selectLayout = (RelativeLayout) findViewById(R.id.select_layout);
		enterButton = (Button) findViewById(R.id.enter_btn);
		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterButton.setEnabled(false);
				finishGuide();
			}
		});

		initSelectItems();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs on every focus gain, but the animation replays only when computePositions reports a
		// size change.
		if (hasFocus) {
			if (computePositions()) {
				playEnterAnimation();
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	protected void initSelectItems() {
		String[] names = getResources()
				.getStringArray(R.array.start_guide_select_name);

		// Names and types are paired by index, so types needs at least as many entries as names.
		int[] types = getResources().getIntArray(R.array.start_guide_select_type);

		int count = names.length;
		SelectItemHolder holder = null;
		LayoutInflater inflater = AppUtils.getInflater(this);
		View view = null;
		RelativeLayout.LayoutParams layoutParams;
		int padding = (int) getResources().getDimension(R.dimen.space_5);

		for (int i = 0; i < count; i++) {
			view = inflater.inflate(R.layout.start_guide_select_item, null);
			holder = new SelectItemHolder();
			holder.checkBox = (CheckBox) view.findViewById(R.id.select_btn);
			holder.typeId = types[i];
			holder.checkBox.setText(names[i]);

			if (view.getLayoutParams() != null) {
				layoutParams = new RelativeLayout.LayoutParams(
						view.getLayoutParams());
			} else {
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			// Every item starts centred with no margins, so all of them sit stacked in the middle
			// until the animation moves them.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);

			// The holder is stored as the tag so onCheckedChanged can get back the item's type id.
			holder.checkBox.setTag(holder);
			holder.checkBox.setOnCheckedChangeListener(this);

			view.setPadding(padding, padding, padding, padding);

			view.setLayoutParams(layoutParams);
			// Adding at index i keeps child order the same as array order, which
			// playEnterAnimation relies on to match positions.
			selectLayout.addView(view, i);
		}
	}

	/**
	 * 计算控件位置
	 * 
	 * @return 是否需要重新排布
	 */
	protected boolean computePositions() {
		int currentWidth = selectLayout.getWidth();

		int currentHeight = selectLayout.getHeight();

		if (layoutWidth != currentWidth || layoutHeight != currentHeight) {
			// 更新布局尺寸
			layoutWidth = currentWidth;
			layoutHeight = currentHeight;
		} else {
			return false;
		}
		int halfLayoutWidth = layoutWidth / 2;
		int halfLayoutHeight = layoutHeight / 2;

		// 按单个按钮的大小换算目标坐标
		View view = selectLayout.getChildAt(0);
		int width = view.getWidth();
		int height = view.getHeight();
		int halfIconWidth = width / 2;
		int halfIconHeight = height / 2;

		// Offset of a centred item's top-left corner from the layout's top-left; a 1080 px layout
		// with a 200 px item gives dx 440.
		int dx = halfLayoutWidth - halfIconWidth;
		int dy = halfLayoutHeight - halfIconHeight;
		int len = positions.length;

		animPoints = new AnimPoints[len];
		AnimPoints point;
		Point fromPoint, animPoint;

		for (int i = 0; i < len; i++) {
			point = new AnimPoints();
			fromPoint = new Point();
			animPoint = new Point();
			// Multiplying before dividing keeps integer precision. For point (86, 20) on a
			// 1080x1200 layout this gives x 154 and y 40, and with dx 440 fromPoint.x becomes
			// -286; y is also divided by DESIGN_WIDTH.
			animPoint.x = positions[i].x * layoutWidth / DESIGN_WIDTH;
			fromPoint.x = animPoint.x - dx;
			animPoint.y = positions[i].y * layoutHeight / DESIGN_WIDTH;
			fromPoint.y = animPoint.y - dy;
			point.fromPoint = fromPoint;
			point.toPoint = animPoint;
			animPoints[i] = point;
		}

		return true;
	}

	/**
	 * 启动进入动画
	 */
	protected void playEnterAnimation() {

		// 启动动画
		int count = selectLayout.getChildCount();
		View view;
		AnimPoints point;
		Animation animation = null;
		// Each child uses the animPoints entry at its own index and moves for 1000 ms.
		for (int i = 0; i < count; i++) {
			view = selectLayout.getChildAt(i);
			point = animPoints[i];

			animation = BookNavigator.translateAnimation(point.fromPoint.x,
					point.fromPoint.y, point.toPoint.x, point.toPoint.y, 1000L,
					view, new BookNavigator.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation, View view) {

						}

						@Override
						public void onAnimationStart(Animation animation, View view) {

						}

						@Override
						public void onAnimationRepeat(Animation animation, View view) {

						}
					});

			view.startAnimation(animation);
		}
	}

	protected void finishGuide() {
		// Saves the sex code and the set of selected type ids, then opens the main screen.
		AppUtils.getAppContext(this).saveGuidePreference(sex, selectedTypes);
		AppUtils.openMain(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SelectItemHolder holder = (SelectItemHolder) buttonView.getTag();
		if (isChecked) {
			// Checking adds the type id and highlights the text; unchecking removes the id and
			// turns the text black again.
			selectedTypes.put(holder.typeId, 1);
			buttonView.setTextColor(getResources().getColor(
					R.color.circle_text_select));
		} else {
			selectedTypes.remove(Integer.valueOf(holder.typeId));
			buttonView.setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * Start and end points for one item's translation.
	 */
	private class AnimPoints {

		Point fromPoint;

		Point toPoint;
	}

	/**
	 * Connects a checkbox to the type id it stands for.
	 */
	private class SelectItemHolder {
		public CheckBox checkBox;

		int typeId;
	}
}
