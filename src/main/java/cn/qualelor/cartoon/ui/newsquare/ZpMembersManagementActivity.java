/*
 * Shows one circle's details and its member list for management, and opens the screens for pending
 * applications, banned users and user home pages. onCreate builds the views, reads the circle id
 * from the "cid" extra and asks a CircleDetailLoader to load that circle. The loader answers
 * through the CircleDataView setters, which fill the header text, images, application count and
 * member rows. The members list is refilled in place by setCircleUsers and the adapter is then
 * notified. When the application screen returns result code 1 with its flag set, the details are
 * loaded again.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CircleMembersAdapter;
import cn.qualelor.cartoon.bean.ZpInsectCircleDataBean;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.presenter.CircleDetailLoader;
import cn.qualelor.cartoon.callback.CircleDataView;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.widget.ZpLinearLayoutManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ZpMembersManagementActivity extends BaseActivity implements
		View.OnClickListener, CircleDataView {
	private TextView emptyText;
	private RecyclerView membersList;
	private CircleMembersAdapter adapter;
	/**
	 * Given to the adapter in initViews; setCircleUsers clears and refills this same list, and the
	 * click handler indexes into it by adapter position.
	 */
	private List<ZpInsectCircleDataBean.CircleUserInfo> members = null;
	private TextView nameText;
	private TextView introText;
	private TextView usernameText;
	private TextView numberText;
	private SimpleDraweeView avatarImage;
	private SimpleDraweeView authorImage;
	private AppContext appContext;
	private CircleDetailLoader presenter = null;
	private int circleId = 0;
	/**
	 * -1 means setMasterId has not been called yet; tapping the user row is ignored until then.
	 */
	private int pendingPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zp_members_management);
		initViews();
		// Runs before the loader is created, so circleId is set before loadCircleDetail; a missing
		// "cid" extra gives 0.
		readCircleId();
		appContext = (AppContext) getApplicationContext();
		presenter = new CircleDetailLoader(this, this, 1);
		presenter.loadCircleDetail(circleId, appContext.getUserId());

	}

	private void readCircleId() {
		if (getIntent() == null) {
			AppUtils.showToast(this, "请用正确的方式打开");
			finish();
		}
		circleId = getIntent().getIntExtra("cid", 0);
	}

	public void initViews() {
		TextView title = (TextView) findViewById(R.id.title_txt);
		emptyText = (TextView) findViewById(R.id.view_gosn);
		LinearLayout llUser = (LinearLayout)findViewById(R.id.l_user);
		nameText = (TextView) findViewById(R.id.t_name);
		introText = (TextView) findViewById(R.id.t_introduction);
		usernameText = (TextView) findViewById(R.id.t_username);
		numberText = (TextView) findViewById(R.id.t_number);
		avatarImage = (SimpleDraweeView) findViewById(R.id.i_usetimage);
		authorImage = (SimpleDraweeView) findViewById(R.id.author_img);
		RelativeLayout back = (RelativeLayout) findViewById(R.id.back_layout);
		TextView bannedName = (TextView) findViewById(R.id.t_banned_username);
		RelativeLayout circle = (RelativeLayout) findViewById(R.id.r_circle_main);
		membersList = (RecyclerView) findViewById(R.id.recyclerview);
		membersList.setLayoutManager(new ZpLinearLayoutManager(this));
		if (members == null) {
			members = new ArrayList<ZpInsectCircleDataBean.CircleUserInfo>();
		}
		adapter = new CircleMembersAdapter(members, this, this);
		membersList.setAdapter(adapter);
		adapter
				.setItemClickListener(new ItemClickListener() {
					@Override
					public void onItemLongClick(View view) {

					}

					@Override
					public void onItemClick(View view) {
						int itemPosition = membersList
								.getChildAdapterPosition(view);
						// NO_POSITION comes back when the view has no adapter position, and
						// returning avoids members.get(-1).
						if (itemPosition == RecyclerView.NO_POSITION) {
							return;
						}
						// Adapter positions index members directly, so the rows map one-to-one
						// onto the list with no header offset.
						openUserHome(members.get(itemPosition).getUserid());
					}
				});

		title.setText(R.string.square_members_management);
		back.setOnClickListener(this);
		bannedName.setOnClickListener(this);
		circle.setOnClickListener(this);
		llUser.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.back_layout:
			finish();
			break;
		case R.id.r_circle_main:
			intent.setClass(ZpMembersManagementActivity.this,
					ZpApplyListActivity.class);
			intent.putExtra("cid", circleId);
			// The result is handled in onActivityResult, which checks only the result code, not
			// this request code.
			startActivityForResult(intent, 1);
			break;
		case R.id.t_banned_username:
			intent.setClass(ZpMembersManagementActivity.this,
					ZpBannedListActivity.class);
			intent.putExtra("cid", circleId);
			startActivity(intent);
			break;
		case R.id.l_user:
			if (pendingPosition != -1)
				openUserHome(pendingPosition);
			break;
		}
	}

	/**
	 * The given id is sent as the "targetid" extra to the personal home screen.
	 */
	public void openUserHome(int userId) {
		Intent intent = new Intent();
		intent.setClass(this, PersonalNewHomeActivity.class);
		intent.putExtra("targetid", userId);
		AppUtils.openActivity(this, PersonalNewHomeActivity.class, intent);
	}

	@Override
	public void setCircleName(String name) {
		nameText.setText(name);
	}

	@Override
	public void setIntroduction(String introduction) {
		introText.setText(StringUtils.formatText(introduction));
	}

	@Override
	public void setMasterName(String username) {
		usernameText.setText(username);
	}

	@Override
	public void setMasterAvatar(String avatarUrl, String authorUrl) {
		avatarImage.setImageURI(Uri.parse(avatarUrl));
		authorImage.setImageURI(Uri.parse(authorUrl));
	}

	@Override
	public void showDefaultMaster() {

	}

	@Override
	public void setMasterId(int position) {
		this.pendingPosition = position;
	}

	@Override
	public void setApplyNum(int count) {
		// Worked example: 150 shows "99+" on the big background, 12 shows "12" on the big
		// background, 5 shows "5" on the small one, and 0 hides the badge.
		if (count > 99) {
			numberText.setText("99+");
		} else {
			numberText.setText("" + count);
		}
		if (count > 0) {
			numberText.setVisibility(View.VISIBLE);
		} else {
			numberText.setVisibility(View.GONE);
		}
		if (count > 9) {
			numberText.setBackgroundResource(R.drawable.shape_blue_big2);
		} else {
			numberText.setBackgroundResource(R.drawable.shape_blue_02);
		}
	}

	@Override
	public void setOwnerStats(int status, int whichList, int count) {

	}

	@Override
	public void setEmptyState(boolean showEmptyPage) {
		// The argument is not read; visibility depends only on whether members has any rows.
		if (members == null || members.size() == 0) {
			membersList.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			membersList.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}
	}

	@Override
	public void setCircleUsers(List<?> members) {
		if (this.members == null) {
			this.members = new ArrayList<ZpInsectCircleDataBean.CircleUserInfo>();
		}
		// Clearing before addAll means a repeated load replaces the rows instead of appending
		// duplicates.
		this.members.clear();
		this.members.addAll((Collection<? extends ZpInsectCircleDataBean.CircleUserInfo>) members);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setReportNum(int count) {

	}

	@Override
	public void hideJoinHint() {

	}

	@Override
	public void showError(String error) {
		if (!TextUtils.isEmpty(error)) {
			AppUtils.showToast(this, error);
		}
		// After an error the empty view is shown only if no members have been loaded.
		setEmptyState(true);
	}

	@Override
	public void showJoinHint(String content) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1) {
			if (data != null) {
				boolean isPending = data.getExtras().getBoolean("reuqer");
				// A true flag in the returned extras triggers a fresh load of the circle details,
				// which refills the member list through setCircleUsers.
				if (isPending) {
					if (members == null) {
						members = new ArrayList<ZpInsectCircleDataBean.CircleUserInfo>();
					}
					presenter.loadCircleDetail(circleId, appContext.getUserId());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (members != null) {
			members.clear();
			members = null;
		}
		// Cancels HTTP requests registered under this activity as their tag.
		HttpClient.getInstance().cancelTag(this);
	}

}
