/*
 * Shows a circle's detail page: its name, introduction, owner and members, plus moderation rows
 * for owners that link to the report, banned and application screens. onCreate reads the circle
 * id, and CircleDetailLoader then fetches the details and pushes each piece back through the
 * CircleDataView setters. Whether the loader calls setOwnerStats or setReportNum decides which
 * management rows appear and whether the member adapter switches from mode 1 to mode 0. Tapping a
 * member or the owner opens the personal home page for that user id. Screens started with request
 * code 1 can return a "requ" flag, which clears the members and loads the details again.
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
import cn.qualelor.cartoon.callback.CircleDataView;
import cn.qualelor.cartoon.listener.ItemClickListener;
import cn.qualelor.cartoon.presenter.CircleDetailLoader;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.mine.PersonalNewHomeActivity;
import cn.qualelor.cartoon.widget.ZpLinearLayoutManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ZpInsectCircleDataActivity extends BaseActivity implements View.OnClickListener, CircleDataView {

    private TextView nameView;
    private SimpleDraweeView avatarView;
    private TextView introView;
    private TextView usernameView;
    private TextView noViewText;
    private TextView viewMoreView;

    private SimpleDraweeView authorAvatarView;

    private RecyclerView recyclerView;
    private CircleMembersAdapter adapter;
    /**
     * The adapter receives this same list, so setCircleUsers only has to add to it and notify.
     */
    private List<ZpInsectCircleDataBean.CircleUserInfo> userList = null;

    private int circleId;
    private int isMaster;
    private AppContext appContext;

    /**
     * Created in onCreate and reused by onActivityResult to load the details again.
     */
    private CircleDetailLoader presenter = null;

    private LinearLayout applyLayout;
    private RelativeLayout reportLayout, bannedLayout , applyRelayout;
    private TextView reportNumView;
    private TextView bannedNumView;
    private TextView applyNumView;
    /**
     * An empty value means joining is allowed. Otherwise the text is shown as a toast instead of
     * opening the apply screen.
     */
    private String applyMessage = "";
    /**
     * Stays 0 until setMasterId runs. While it is 0, taps on the owner row are ignored.
     */
    private int targetUserId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_insect_circle_data);
        // Views are bound before the intent is read, and appContext is set before
        // loadCircleDetail, which needs the user id.
        initViews();
        readIntent();
        appContext = (AppContext) getApplicationContext();
        presenter = new CircleDetailLoader(this, this, 0);
        presenter.loadCircleDetail(circleId, appContext.getUserId());
    }

    private void readIntent() {
        if (getIntent() == null) {
            AppUtils.showToast(ZpInsectCircleDataActivity.this, "请用正确的方式打开");
            finish();
        }
        // A missing extra leaves circleId and isMaster at 0.
        circleId = getIntent().getIntExtra("cid", 0);
        isMaster = getIntent().getIntExtra("is_master", 0);
    }

    public void initViews() {
        TextView title = (TextView) findViewById(R.id.title_txt);
        viewMoreView = (TextView) findViewById(R.id.view_gosn);
        noViewText = (TextView) findViewById(R.id.t_noview);
        nameView = (TextView) findViewById(R.id.t_cqname);
        introView = (TextView) findViewById(R.id.t_t_introduction);
        avatarView = (SimpleDraweeView) findViewById(R.id.i_userimage);
        authorAvatarView = (SimpleDraweeView) findViewById(R.id.author_img);
        reportLayout = (RelativeLayout) findViewById(R.id.ll_report_manager);
        bannedLayout = (RelativeLayout) findViewById(R.id.ll_banned_post);
        applyRelayout = (RelativeLayout) findViewById(R.id.ll_apply);
        reportNumView = (TextView) findViewById(R.id.tv_report_num);
        bannedNumView = (TextView) findViewById(R.id.tv_banned_post);
        applyNumView = (TextView) findViewById(R.id.tv_apply);
        RelativeLayout authorLayout = (RelativeLayout) findViewById(R.id.r_user);
        usernameView = (TextView) findViewById(R.id.t_username);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        applyLayout = (LinearLayout) findViewById(R.id.l_apply);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new ZpLinearLayoutManager(ZpInsectCircleDataActivity.this));
        if (userList == null) {
            userList = new ArrayList<>();
        }
        adapter = new CircleMembersAdapter(userList, ZpInsectCircleDataActivity.this, ZpInsectCircleDataActivity.this);
        // Starts in mode 1. setOwnerStats switches it to mode 0.
        adapter.setMode(1);
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v) {
                // The position comes from the tapped child view. NO_POSITION, which the view can
                // report while its layout changes, ends the click.
                int position = recyclerView.getChildAdapterPosition(v);
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int userId = userList.get(position).getUserid();
                openUserHome(userId);
            }

            @Override
            public void onItemLongClick(View v) {

            }
        });

        title.setText(R.string.square_insect_circle_data);

        backLayout.setOnClickListener(this);
        authorLayout.setOnClickListener(this);
        applyLayout.setOnClickListener(this);
        nameView.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        bannedLayout.setOnClickListener(this);
        applyRelayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;

            case R.id.l_apply:
                // A stored hint message blocks opening the apply screen.
                if (!TextUtils.isEmpty(applyMessage)) {
                    AppUtils.showToast(this, applyMessage);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ZpInsectCircleDataActivity.this, ZpApplyMainActivity.class);
                    intent.putExtra("cid", circleId);
                    // Request code 1 routes the result to onActivityResult, which may reload the
                    // page.
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.ll_apply:
                Intent intent = new Intent();
                intent.setClass(ZpInsectCircleDataActivity.this, ZpApplyListActivity.class);
                intent.putExtra("cid", circleId);
                // Uses the same request code, so a "requ" result from the application list reloads
                // the page as well.
                startActivityForResult(intent, 1);
                break;
            case R.id.r_user:
                if (targetUserId != 0) {
                    openUserHome(targetUserId);
                }
                break;
            case R.id.ll_report_manager:
                Intent toReportIntent = new Intent(this, ZpToReportActivity.class);
                toReportIntent.putExtra("circleid", circleId);
                // Unlike the other screens, this one receives the id under the "circleid" key.
                AppUtils.launchActivityWithFlag(ZpInsectCircleDataActivity.this, ZpToReportActivity.class, toReportIntent,
                        false);
                break;
            case R.id.ll_banned_post:
                Intent listIntent = new Intent();
                listIntent.setClass(ZpInsectCircleDataActivity.this, ZpBannedListActivity.class);
                listIntent.putExtra("cid", circleId);
                // Started without a result, so changes made on the banned list do not trigger a
                // reload.
                startActivity(listIntent);
                break;
            default:
                break;
        }
    }

    public void openUserHome(int targetId) {
        Intent intent = new Intent();
        intent.setClass(ZpInsectCircleDataActivity.this, PersonalNewHomeActivity.class);
        intent.putExtra("targetid", targetId);
        AppUtils.launchActivity(ZpInsectCircleDataActivity.this, PersonalNewHomeActivity.class,
                intent);
    }

    @Override
    public void setCircleName(String name) {
        nameView.setText(name);
    }

    @Override
    public void setIntroduction(String introduction) {
        introView.setText(StringUtils.toDisplayText(introduction));
    }

    @Override
    public void setMasterName(String username) {
        usernameView.setText(username);
    }

    @Override
    public void setMasterAvatar(String circleAvator, String authorAvator) {
        avatarView.setImageURI(Uri.parse(circleAvator));
        authorAvatarView.setImageURI(Uri.parse(authorAvator));
    }

    @Override
    public void setCircleUsers(List<?> users) {
        if (userList == null) {
            userList = new ArrayList<>();
        }
        // Users are appended, not replaced. Before any reload the list has to be cleared, as
        // onActivityResult does.
        userList.addAll((Collection<? extends ZpInsectCircleDataBean.CircleUserInfo>) users);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError(String message) {

    }

    @Override
    public void setApplyNum(int code) {

    }

    @Override
    public void setMasterId(int targetId) {
        this.targetUserId = targetId;
    }

    @Override
    public void setOwnerStats(int reportCount, int bannedCount, int applyCount) {
        reportLayout.setVisibility(View.VISIBLE);
        bannedLayout.setVisibility(View.VISIBLE);
        applyRelayout.setVisibility(View.VISIBLE);
        // Owners get adapter mode 0. A setReportNum caller never changes the mode.
        adapter.setMode(0);
        // A zero count hides its badge rather than showing "0". For example, counts of (3, 0, 1)
        // show "3" on reports, hide the banned badge and show "1" on applications.
        if (reportCount == 0) {
            reportNumView.setVisibility(View.GONE);
        } else {
            reportNumView.setVisibility(View.VISIBLE);
            reportNumView.setText(String.valueOf(reportCount));
        }

        if (bannedCount == 0) {
            bannedNumView.setVisibility(View.GONE);
        } else {
            bannedNumView.setVisibility(View.VISIBLE);
            bannedNumView.setText(String.valueOf(bannedCount));
        }

        if (applyCount == 0) {
            applyNumView.setVisibility(View.GONE);
        } else {
            applyNumView.setVisibility(View.VISIBLE);
            applyNumView.setText(String.valueOf(applyCount));
        }
    }

    @Override
    public void setReportNum(int reportCount) {
        // Shows the reports row alone and hides the banned and application rows.
        reportLayout.setVisibility(View.VISIBLE);
        bannedLayout.setVisibility(View.GONE);
        applyRelayout.setVisibility(View.GONE);
        if (reportCount == 0) {
            reportNumView.setVisibility(View.GONE);
        } else {
            reportNumView.setVisibility(View.VISIBLE);
            reportNumView.setText(String.valueOf(reportCount));
        }
    }

    @Override
    public void showDefaultMaster() {
        avatarView.setVisibility(View.INVISIBLE);
        noViewText.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideJoinHint() {
        applyLayout.setVisibility(View.GONE);
    }

    @Override
    public void showJoinHint(String msg) {
        // Only stores the text. It is shown when the apply row is tapped.
        applyMessage = msg;
    }

    @Override
    public void setEmptyState(boolean empty) {
        // Visibility follows the argument. The list is shown again when it is no longer empty.
        if (empty) {
            recyclerView.setVisibility(View.GONE);
            viewMoreView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            viewMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen that closes without result data leaves the page as it is.
        if (data != null) {
            if (requestCode == 1) {
                boolean needRefresh = data.getBooleanExtra("requ", false);
                if (needRefresh) {
                    // The list is cleared first because setCircleUsers appends, and a reload would
                    // otherwise duplicate every member.
                    userList.clear();
                    adapter.notifyDataSetChanged();
                    presenter.loadCircleDetail(circleId, appContext.getUserId());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userList != null) {
            userList.clear();
            userList = null;
        }
        // After clearing the list, calls cancelTag with this activity on the shared HttpClient
        // instance.
        HttpClient.getInstance().cancelTag(this);
    }
}
