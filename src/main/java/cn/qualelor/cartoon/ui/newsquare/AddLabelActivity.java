/*
 * Lets the user edit a list of tags received in the "card_label" extra and return it to the
 * caller. Existing tags fill the main TagGroup, and hot tags from the API client fill a second
 * group; tapping a hot tag only puts its text into the input tag. The finish button writes the
 * current tags back into the launching intent and returns RESULT_OK, or returns RESULT_CANCELED if
 * no tag list was passed in. The keyboard is shown when the tag group is tapped and hidden on
 * pause and on finish. Each tag change re-enables the send button.
 */
package cn.qualelor.cartoon.ui.newsquare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.TagGroup;

import java.util.ArrayList;
import java.util.List;

public class AddLabelActivity extends BaseActivity implements View.OnClickListener,
        TagGroup.OnTagChangeListener {
    private TagGroup tagGroup;
    private TextView titleText;
    private Button sendButton;
    private Intent intent;
    private InputMethodManager inputMethodManager;
    private ArrayList<String> initialTags;
    private View rootView;
    private TagGroup hotTagGroup;
    private List<String> hotTags = new ArrayList<>();
    /**
     * The same key is used to read the initial tags and to return the edited ones.
     */
    public final static String EXTRA_CARD_LABEL = "card_label";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AddLabelActivity");
        setContentView(R.layout.ac_add_label);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        intent = getIntent();
        // This is null when the caller passed no list, and in that case finishing returns
        // RESULT_CANCELED instead of tags.
        initialTags = intent.getStringArrayListExtra(EXTRA_CARD_LABEL);
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus goes back to the input tag on every resume, so typing always goes into a new tag.
        tagGroup.getInputTag().requestFocus();
    }

    private void initViews() {
        tagGroup = (TagGroup) findViewById(R.id.tag_group);
        titleText = (TextView) findViewById(R.id.title_txt);
        sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setText(getResources().getString(R.string.finish));
        rootView = findViewById(R.id.rootView);
        titleText.setText(getResources().getString(R.string.add_label));
        tagGroup.setTags(initialTags);

        // The send button starts enabled even with no tags, and onAppend, onDelete and onInput
        // keep it that way.
        sendButton.setEnabled(true);
        sendButton.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));

        // hot tags
        hotTagGroup = (TagGroup)findViewById(R.id.hotTag);
        loadHotTags();
        hotTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag, int position) {
                // A hot tag is only placed into the input field, not added to the list; the user
                // still has to confirm it.
                tagGroup.setInputText(tag);
            }
        });
    }

    /**
     * 加载热门标签
     */
    private void loadHotTags() {
        hotTags.clear();
        AppContext app = AppUtils.getAppContext(this);
        // The hot tags are read synchronously from the API client; a null result leaves the hot
        // tag group empty.
        List<String> tempTags = app.getApiClient().getHotTags();
        if (tempTags != null) {
            hotTags.addAll(tempTags);
        }
        hotTagGroup.setTags(hotTags);
    }

    private void bindListeners() {
        findViewById(R.id.back_img).setOnClickListener(this);
        tagGroup.setOnClickListener(this);
        tagGroup.setOnTagChangeListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tag_group:
                TagGroup.TagView tagView = tagGroup.getInputTag();
                inputMethodManager.showSoftInput(tagView, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.back_img:
                finish();
                break;
            case R.id.btn_send:
                List<String> tags = tagGroup.getTagList(false);
                if (initialTags != null) {
                    // The list received from the intent is refilled in place, and the launching
                    // intent is reused as the result data.
                    initialTags.clear();
                    initialTags.addAll(tags);
                    intent.putStringArrayListExtra(EXTRA_CARD_LABEL, initialTags);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
                // The keyboard is hidden with the root view's window token after finish() has been
                // requested.
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                break;
        }
    }

    @Override
    public void onAppend(TagGroup tagGroup, String tag, List<String> list) {
        sendButton.setEnabled(true);
        sendButton.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
    }

    @Override
    public void onDelete(TagGroup tagGroup, String tag, List<String> list) {
        sendButton.setEnabled(true);
        sendButton.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is cleared before the keyboard is hidden, so the input tag does not keep it.
        tagGroup.clearFocus();
        inputMgr.hideSoftInputFromWindow(tagGroup.getWindowToken(), 0);
    }

    @Override
    public void onInput(CharSequence input) {
        sendButton.setEnabled(true);
        sendButton.setTextColor(getResources().getColor(R.color.square_detail_bottom_text));

        // Input longer than 15 characters only shows a toast; the text is not cut here.
        if (input.length() > 15)
            AppUtils.showToast(AddLabelActivity.this, "标签最多输入15个字");
    }
}
