/*
 * Builds this toast's view from the dashang_custom_toast layout and fills its text_message view
 * with a fixed prefix followed by the message given through setMessage; setScore stores a score
 * string that the shown methods never read.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.qualelor.cartoon.R;

public class DaShangToast extends BaseToast {
	private Context mContext;
	private String mMessage;
	private String mScore;

	public DaShangToast(Context context) {
		super(context);
		mContext = context;
	}

	public void setScore(String score) {
		mScore = score;
	}

	public void setMessage(String msg) {
		this.mMessage = msg;
	}

	@Override
	protected View getCustomView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		return inflater.inflate(R.layout.dashang_custom_toast, null);
	}

	@Override
	protected void setContent(View v) {
		TextView mTextView = (TextView) v.findViewById(R.id.text_message);
		// Without a message the text view keeps whatever text the inflated layout gives it.
		if(mMessage != null){
			mTextView.setText("感谢你的打赏~~-"+mMessage);
		}
	}

}
