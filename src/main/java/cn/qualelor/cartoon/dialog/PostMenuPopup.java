/*
 * A full-width popup menu for a circle. It offers reporting and, for role 1, member management;
 * each entry opens its activity with the circle id and then dismisses the menu. The constructor
 * builds the content before applying the window settings, then installs the content. The cancel
 * button and the dimmed backdrop both close the menu.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.newsquare.ZpMembersManagementActivity;
import cn.qualelor.cartoon.ui.newsquare.ZpToReportActivity;

public class PostMenuPopup extends PopupWindow implements View.OnClickListener {
	private Context context;
	private int user_role;
	/**
	 * Circle id passed to both target activities.
	 */
	private int circle_id;

	public PostMenuPopup(Context context, int user_role, int circle_id) {
		this.context = context;
		this.user_role = user_role;
		this.circle_id = circle_id;
		View view = createContentView();
		setupWindow();
		setContentView(view);
	}

	private View createContentView() {
		View view = LayoutInflater.from(context).inflate(R.layout.item_popupwindows, null);

		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		// Sets the backdrop drawable's alpha to 150 of 255, leaving it partly see-through.
		parent.getBackground().setAlpha(150);

		LinearLayout ll_chengyuan_manager = (LinearLayout) view.findViewById(R.id.ll_chengyuan_manager);

		// Only role 1 sees the member-management entry.
		if (user_role == 1) {
			ll_chengyuan_manager.setVisibility(View.VISIBLE);
		} else {
			ll_chengyuan_manager.setVisibility(View.GONE);
		}

		Button item_jubao_manager = (Button) view.findViewById(R.id.item_jubao_manager);
		Button item_chengyuan_manager = (Button) view.findViewById(R.id.item_chengyuan_manager);
		Button item_popupwindows_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);

		item_jubao_manager.setOnClickListener(this);
		item_chengyuan_manager.setOnClickListener(this);
		item_popupwindows_cancel.setOnClickListener(this);
		parent.setOnClickListener(this);
		return view;
	}

	protected void setupWindow() {
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// A non-null empty background lets outside touches dismiss the popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.parent :
				this.dismiss();
				break;
			case R.id.item_popupwindows_cancel :
				this.dismiss();
				break;
			case R.id.item_jubao_manager :// 举报
			{
				Intent intent = new Intent(context, ZpToReportActivity.class);
				// The extra keys differ between targets: "circleid" here, "cid" for member
				// management.
				intent.putExtra("circleid", circle_id);
				AppUtils.startActivity(context, ZpToReportActivity.class, intent, false);
				dismiss();

			}
				break;
			case R.id.item_chengyuan_manager :// 成员管理
			{
				Intent intent = new Intent(context, ZpMembersManagementActivity.class);
				intent.putExtra("cid", circle_id);
				// The raw role int is passed as "is_master", so the target receives 1 for a
				// master.
				intent.putExtra("is_master", user_role);

				AppUtils.startActivity(context, ZpMembersManagementActivity.class, intent, false);

			}
				dismiss();
				break;

		}
	}

}
