/*
 * Screen for entering an invite code and for copying the text shown in the invite area. Submitting
 * hides the keyboard, rejects empty input, and otherwise sends the code with the current user id
 * through an InviteCodeTask. Tapping the invite area copies the displayed invite text to the
 * clipboard.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.task.InviteCodeTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

public class InviteActivity extends BaseActivity {
	protected EditText inviteEdit;
	protected Button submitButton;
	protected View inviteLayout;
	protected TextView inviteText;
	protected TextView inviteNumText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.invite_ui);
		
		this.findViewById(R.id.back_layout).setOnClickListener(AppUtils.getBackClickListener(this));
		TextView titleText = (TextView)this.findViewById(R.id.title_txt);
		titleText.setText(R.string.invite_code);
		
		inviteEdit = (EditText) this.findViewById(R.id.invite_edit);
		submitButton = (Button) this.findViewById(R.id.submit_btn);
		inviteText = (TextView)this.findViewById(R.id.invite_txt);
		inviteLayout = this.findViewById(R.id.invite_layout);
		inviteNumText = (TextView)this.findViewById(R.id.invite_num_txt);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the empty check, so it closes even when the input
				// is rejected.
				AppUtils.hideSoftInput(mThis);
				String content = inviteEdit.getText().toString();
				if(StringUtils.isEmpty(content)){
					AppUtils.showToast(mThis,R.string.CONTENT_IS_NULL);
				}else{
					submitInvite(content);
				}
			}
		});
		// Copies whatever text the invite TextView currently shows; the third argument is passed
		// as true to copyToClipboard.
		inviteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = inviteText.getText().toString();
				AppUtils.copyToClipboard(mThis,content,true);
			}
		});
	}
	
	protected void submitInvite(String content) {
		AppContext ac = AppUtils.getAppContext(this);
		// The callback runs only when the task reports the code verified; it then clears the field
		// so the same code is not left in place for another submit.
		InviteCodeTask invite = new InviteCodeTask(InviteActivity.this,ac.getUserId(),content,new InviteCodeTask.Callback() {
			@Override
			public void onVerified(String data) {
				AppUtils.hideSoftInput(mThis);
				inviteEdit.setText("");
				AppUtils.showToast(mThis,R.string.verify_ok);
			}
		});
		invite.start();
	}
}
