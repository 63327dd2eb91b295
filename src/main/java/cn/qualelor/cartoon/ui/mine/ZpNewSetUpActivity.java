/*
 * Shows three on/off message options for the current user and a link to the blocked list, loading
 * the options from the server on start and saving each toggle back. loadSetting fills the three
 * boolean flags and check boxes from CommentOptionManager once its load succeeds. onClick flips a
 * flag, mirrors it on its box and passes it to saveSetting with a type code of 1, 2 or 3. The
 * flags, not the boxes, supply each new value, and the same type codes link onClick to the
 * rollback in saveSetting.
 */
package cn.qualelor.cartoon.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.listener.LoadCallback;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.presenter.CommentOptionManager;
import cn.qualelor.cartoon.ui.newsquare.ZpBlockedList;
import cn.qualelor.cartoon.widget.CollapsingToolbarActivity;

public class ZpNewSetUpActivity extends CollapsingToolbarActivity implements View.OnClickListener{

    private CheckBox network_checkBox, download_checkBox;
    /**
     * Last known state of each option; every toggle is computed from these flags, so they have to
     * stay in step with their check boxes.
     */
    private boolean isNetworkSetting = false;
    private boolean isDownLoadSetting = false;
    private CommentOptionManager commentOptionManager;
    private AppContext appContext;

    private CheckBox chat_CheckBox;
    private boolean isChatSetting = false;
    private LinearLayout ll_block;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_new_setup);
        setTitle("设置");
        appContext = AppUtils.getAppContext(this);
        // Kept in a field because loadSetting's callback reads the fetched option values back from
        // this same manager.
        commentOptionManager = new CommentOptionManager();
        initViews();
        loadSetting();
    }

    private void initViews() {
        ll_block = (LinearLayout) findViewById(R.id.ll_blockedlist);
        network_checkBox = (CheckBox) findViewById(R.id.network_setting);
        download_checkBox = (CheckBox) findViewById(R.id.download_setting);
        chat_CheckBox = (CheckBox) findViewById(R.id.chat_setting);
        ((TextView)findViewById(R.id.text1)).setText("@我");

        network_checkBox.setOnClickListener(this);
        download_checkBox.setOnClickListener(this);
        chat_CheckBox.setOnClickListener(this);
        ll_block.setOnClickListener(this);
    }

    private void loadSetting() {
        commentOptionManager.loadCommentOption(appContext.getUserId(), new LoadCallback() {
            @Override
            public void onSuccess(String vtype) {
                // An option counts as on when its stored value is nonzero, so 0 shows as unchecked
                // and any other number as checked.
                isNetworkSetting = commentOptionManager.getOptionComment() != 0;
                network_checkBox.setChecked(isNetworkSetting);
                isDownLoadSetting = commentOptionManager.getOptionAt() != 0;
                download_checkBox.setChecked(isDownLoadSetting);
                isChatSetting = commentOptionManager.getOptionTalking() != 0;
                chat_CheckBox.setChecked(isChatSetting);
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.network_setting:
                // A CheckBox toggles itself before its click listener runs; setting it from the
                // flag keeps the box matching the flag even if the two had drifted apart.
                network_checkBox.setChecked(!isNetworkSetting);
                isNetworkSetting = !isNetworkSetting;
                // Type 1 is the option read by getOptionComment, 2 the one read by getOptionAt,
                // and 3 the one read by getOptionTalking; saveSetting's rollback uses the same
                // codes.
                saveSetting(1, isNetworkSetting ? 1 : 0);
                break;
            case R.id.download_setting:
                download_checkBox.setChecked(!isDownLoadSetting);
                isDownLoadSetting = !isDownLoadSetting;
                saveSetting(2, isDownLoadSetting ? 1 : 0);
                break;
            case R.id.chat_setting:
                chat_CheckBox.setChecked(!isChatSetting);
                isChatSetting = !isChatSetting;
                saveSetting(3, isChatSetting ? 1 : 0);
                break;
            case R.id.ll_blockedlist:
                // Only a logged-in user reaches the blocked list; anyone else is sent to the login
                // screen.
                if (appContext.isUserLogged()) {
                    AppUtils.startActivity(this, ZpBlockedList.class);
                } else
                    AppUtils.startLogin(this);
                break;
            default:
                break;
        }
    }

    private void saveSetting(final int type, final int value) {

        // A failed save puts the box and flag back to the value from before the toggle.
        commentOptionManager.updateMessageOption(appContext.getUserId(), type, value, new LoadCallback() {
            @Override
            public void onSuccess(String vtype) {

            }

            @Override
            public void onFailure(String msg) {
                // Example: a toggle that sent value 1 rolls back to false, and one that sent 0
                // rolls back to true.
                boolean previous = value == 0;
                if (type == 1) {
                    isNetworkSetting = previous;
                    network_checkBox.setChecked(previous);
                } else if (type == 2) {
                    isDownLoadSetting = previous;
                    download_checkBox.setChecked(previous);
                } else if (type == 3) {
                    isChatSetting = previous;
                    chat_CheckBox.setChecked(previous);
                }
            }
        });
    }

}
