/*
 * Screen for writing and submitting an application to the circle whose id arrives in the "cid"
 * extra. An ApplySubmitter built with this activity does the work. The activity answers its
 * ApplyContentListener calls by handing over the trimmed text, showing the character count and
 * toasts, and closing with a result on success. The text watcher forwards every edit to that
 * presenter, so the presenter has to exist before the watcher is bound, which is the order
 * onCreate follows.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.NetworkUtils;
import cn.qualelor.cartoon.presenter.ApplySubmitter;
import cn.qualelor.cartoon.callback.ApplyContentListener;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.List;
import com.http.HttpClient;

public class ZpApplyMainActivity extends BaseActivity implements View.OnClickListener, ApplyContentListener {
    private LinearLayout rootLayout;
    private EditText contentEdit;
    private TextView counterText;
    /**
     * Circle id from the "cid" extra, 0 when absent, passed unchanged to submitApply.
     */
    private int circleId;
    private ApplySubmitter applyPresenter = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.zp_apply_main);
        initViews();
        readIntentExtras();
        applyPresenter = new ApplySubmitter(this);
        bindTextWatcher();
    }

    private void readIntentExtras() {
        circleId = getIntent().getIntExtra("cid", 0);
    }

    public void initViews() {
        TextView titleLablel = (TextView) findViewById(R.id.title_txt);
        RelativeLayout rlBackLayout = (RelativeLayout) findViewById(R.id.back_layout);
        contentEdit = (EditText) findViewById(R.id.editText);
        counterText = (TextView) findViewById(R.id.textnumber);
        rootLayout = (LinearLayout) findViewById(R.id.ll_rootLayout);
        Button submitButton = (Button) findViewById(R.id.b_submi);
        titleLablel.setText(R.string.square_apply_main);
        rootLayout.setOnClickListener(this);
        rlBackLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    public void bindTextWatcher() {
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit asks the presenter to recount, and the new count comes back through
                // onContentLength.
                applyPresenter.updateContentCount();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                hideKeyboard();
                finish();
                break;
            case R.id.ll_rootLayout:
                hideKeyboard();
                break;
            case R.id.b_submi:
                // When the network check fails, nothing is sent and the keyboard stays open.
                if (NetworkUtils.checkNetwork(this)) {
                    applyPresenter.submitApply(this, circleId);
                    hideKeyboard();
                }
                break;
        }
    }

    @Override
    public void onApplySuccess() {
        Intent intent = new Intent(this, ZpInsectCircleDataActivity.class);
        intent.putExtra("requ", true);
        // Returns result code 1, not RESULT_OK (-1), with "requ" set to true, so the caller must
        // test for code 1.
        setResult(1, intent);
        finish();
    }

    @Override
    public String getContent() {
        // The text is trimmed, so surrounding spaces and line breaks are not submitted, and
        // whitespace-only input gives an empty string.
        return contentEdit.getText().toString().trim();
    }

    @Override
    public void onContentLength(int count) {
        // For a count of 37 this shows "37/200"; the 200 is only displayed here and no limit is
        // enforced in this class.
        counterText.setText(count + "/200");
    }

    public void onListLoaded(List<?> list) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending HTTP requests tagged with this activity.
        HttpClient.getInstance().cancelTag(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is cleared first so the edit field drops its cursor along with the keyboard.
        contentEdit.clearFocus();
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }

    public void onRequestFailed(String error) {
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
