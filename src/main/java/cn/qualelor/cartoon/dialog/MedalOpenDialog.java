/*
 * Shows a congratulations dialog for an activated fan medal, using the ConfirmPayInfo given at
 * construction; a close icon dismisses it.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.qcbean.ConfirmPayInfo;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class MedalOpenDialog extends BaseDialog implements View.OnClickListener {

	private TextView medalText;
	private ConfirmPayInfo medalInfo;
	private ImageView closeButton;

	public MedalOpenDialog(Context context, ConfirmPayInfo medalInfo) {
		super(context, R.style.Dialog);
		this.medalInfo = medalInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_medal_open);
		medalText = (TextView) findViewById(R.id.medal_tv);
		closeButton = (ImageView) findViewById(R.id.dialog_close_iv);
		// Builds the text from the fan name, then "Lv" with no space before it, then getCur_title.
		// medalInfo is read here, so it must be set before the dialog is created.
		medalText.setText("恭喜你，激活勋章 " + medalInfo.getFans_name() + "Lv" + medalInfo.getCur_title());
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_close_iv :
				dismiss();
				break;

			default :
				break;
		}
	}

}
