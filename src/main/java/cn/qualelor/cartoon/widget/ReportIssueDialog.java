/*
 * A dialog anchored to the bottom of the window, spanning the full display width, that offers a
 * non-cyclic wheel of IssueTypeInfo entries. setTypeList fills the wheel, and getCurrentType
 * returns the entry at the wheel's current index. Both buttons only dismiss the dialog, so the
 * chosen type has to be read through getCurrentType.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.bean.IssueTypeInfo;
import cn.qualelor.cartoon.ui.base.BaseDialog;
import com.bigkoo.pickerview.lib.WheelView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;

import java.util.ArrayList;

public class ReportIssueDialog extends BaseDialog implements
		View.OnClickListener {

	private final Context mContext;
	private Display display;

	private TextView tv_cancel, tv_finish;
	private WheelView wl_issueType;
	private ArrayList<IssueTypeInfo> mList = new ArrayList<>();
	private int mSelectedPos = -1;
	public ReportIssueDialog(Context context) {
		this(context, R.style.ActionSheetDialogStyle);
	}

	public ReportIssueDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		// Gravity is set on the window attributes before the content is built, which anchors the
		// dialog to the bottom of the screen.
		getWindow().getAttributes().gravity = Gravity.BOTTOM;
		initView();
	}
	public void setTypeList(ArrayList<IssueTypeInfo> data) {
		mList = data;
		// The list is kept so that getCurrentType can look up the wheel's index in it.
		wl_issueType.setAdapter(new ArrayWheelAdapter<>(mList,mList.size()));
	}

	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_report_issue, null);
		// Setting the minimum width to the display width makes the sheet fill the screen
		// horizontally.
		view.setMinimumWidth(display.getWidth());
		setContentView(view);
		setCanceledOnTouchOutside(false);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_finish = (TextView) view.findViewById(R.id.tv_finish);
		wl_issueType = (WheelView) view.findViewById(R.id.wl_issueType);
		wl_issueType.setCyclic(false);
		initListener();

	}

	public IssueTypeInfo getCurrentType(){
		// On an empty list, or before setTypeList is called, ArrayList.get throws
		// IndexOutOfBoundsException.
		return mList.get(wl_issueType.getCurrentItem());
	}

	private void initListener() {
		tv_cancel.setOnClickListener(this);
		tv_finish.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Cancel and finish both just close the dialog; no result is passed to the caller here.
		if(v.getId()==R.id.tv_cancel || v.getId()==R.id.tv_finish){
			dismiss();
		}
	}
}
