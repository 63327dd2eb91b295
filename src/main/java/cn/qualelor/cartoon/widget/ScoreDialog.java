/*
 * Rating dialog for one book: it shows the book's average score and rating count, lets the user
 * submit a star score, and reports a successful submit when the dialog closes. The constructor
 * inflates and positions the view and starts a book-score load. show() reloads the book score and
 * the user's own score, and the own-score result decides whether the rating bar is editable.
 * Submitting caches the score locally, updates the average and count, and sets a flag that dismiss
 * consumes. totalScore and totalNum are shared between the loader callbacks.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BookScoreLoader;
import cn.qualelor.cartoon.request.SelfScoreLoader;
import cn.qualelor.cartoon.request.ScoreRequest;
import cn.qualelor.cartoon.ui.base.BaseDialog;

import java.text.DecimalFormat;

public class ScoreDialog extends BaseDialog {
	// 上下文环境
	private Context mContext;
	private DisplayMetrics outMetrics;
	// 屏幕类
	private Display display;
	private WindowManager.LayoutParams lp;
	private TextView score_num, score_tip, score_txt;
	private TextView commit_btn;
	private ImageView ibtn_close_dialog;
	private RatingBar room_ratingbar;
	private Window window = null;
	/**
	 * Taken from the constructor's position argument and sent as the book id in all three
	 * requests.
	 */
	private int mCurBookId;
	private AppContext appContext;
	/**
	 * Set after a successful submit; dismiss reads it and resets it.
	 */
	private boolean isSuccess = false;
	/**
	 * The average shown. It is set by the book-score load and by the submit response, and the
	 * self-score callback reads it to refresh the text.
	 */
	private double totalScore;
	private int totalNum;
	private String averageScore;

	public interface onSendSuccessListener {
		public void onsendsuccess();
	}

	private onSendSuccessListener onSendSuccessListener;

	public void setOnSendSuccessListener(
			ScoreDialog.onSendSuccessListener onSendSuccessListener) {
		this.onSendSuccessListener = onSendSuccessListener;
	}

	/**
	 * @param context
	 *            上下文环境
	 * @param cancelable
	 *            点击BACK键时,对话框是否被取消
	 * @param cancelListener
	 *            BACK键取消监听，在cancelable为true时有效
	 */
	protected ScoreDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// Stores only the context; the layout, book id and appContext are set only by the other
		// constructor.
		super(context, cancelable, cancelListener);
		this.mContext = context;
	}

	/**
	 * The view is built here, so the setters work before show.
	 */
	public ScoreDialog(Context context, int position) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mCurBookId = position;
		this.appContext = AppUtils.getAppContext(mContext);
		display = AppUtils.getDisplay(context);
		outMetrics = new DisplayMetrics();
		// Metrics are read once, for the vertical offset in setDialogSize.
		display.getMetrics(outMetrics);
		initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * 控件定义
	 */
	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.score_dialog, null);
		setContentView(view);
		// Only the close icon or back can close the dialog.
		setCanceledOnTouchOutside(false);
		score_tip = (TextView) view.findViewById(R.id.score_tip);
		score_txt = (TextView) view.findViewById(R.id.score_txt);
		score_num = (TextView) view.findViewById(R.id.score_num);
		commit_btn = (TextView) view.findViewById(R.id.commit_btn);
		room_ratingbar = (RatingBar) view.findViewById(R.id.room_ratingbar);
		ibtn_close_dialog = (ImageView) view
				.findViewById(R.id.ibtn_close_dialog);
		ibtn_close_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setDialogSize();
		commit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int score = room_ratingbar.getProgress();
				// A progress of 0 means no stars are chosen, so a toast is shown instead of a
				// request.
				if (score == 0) {
					AppUtils.showToastWithDuration(mContext, "评分不能为空哦", Toast.LENGTH_SHORT);
				} else {
					sendScore(room_ratingbar.getProgress());
				}

			}
		});
		// The book score loads here and again in show, so it is fetched twice on first display.
		getBookScore();

	}

	public void setTaskName(String name) {
		score_tip.setText(name);
	}

	public void setScore_txt(String num) {
		score_txt.setText(num);
	}

	public void setScore_num(String num) {
		// For example, "12" becomes "12人评分".
		score_num.setText(num + "人评分");
	}

	@Override
	public void show() {
		super.show();
		getBookScore();
		// The self-score text reuses totalScore from the latest book load or submit.
		getSelfScore();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The listener fires once per successful submit; the reset stops later dismissals from
		// repeating it.
		if (onSendSuccessListener != null && isSuccess) {
			onSendSuccessListener.onsendsuccess();
			isSuccess = false;
		}

	}

	/**
	 * 获取自己已经评分的分数
	 */
	private void getSelfScore() {
		new SelfScoreLoader(mContext, appContext.getUserId(),
				mCurBookId, new SelfScoreLoader.SelfScoreCallback() {

					@Override
					public void success(int totle, int fanSum, int score) {
						System.out.println("score-----" + score);
						DecimalFormat decimalFormat = new DecimalFormat(
								"######0.0");
						// A score of -1 means the user has not rated yet, so the bar is editable
						// and commit is shown. Otherwise the bar is read-only, shows the user's
						// score, and commit is hidden.
						if (score == -1) {
							setTaskName("给作品评个分吧");
							setScore_txt(decimalFormat.format(totalScore) + "");
							room_ratingbar.setIsIndicator(false);
							commit_btn.setVisibility(View.VISIBLE);
						} else {
							setTaskName("你已经评过分啦");
							setScore_txt(decimalFormat.format(totalScore) + "");
							room_ratingbar.setIsIndicator(true);
							room_ratingbar.setProgress(score);
							commit_btn.setVisibility(View.GONE);

						}

					}
				}).start();
	}

	/**
	 * 获取作品的总分
	 */
	protected void getBookScore() {
		new BookScoreLoader(mContext, appContext.getUserId(),
				mCurBookId, new BookScoreLoader.BookScoreCallback() {

					@Override
					public void success(int count, int fanTime, int status,
							int total, double sum) {
						totalNum = total;
						totalScore = sum;
						setScore_num(totalNum + "");
						setScore_txt(new DecimalFormat("######0.0").format(totalScore));
					}
				}).start();
	}

	/**
	 * 提交评分
	 * 
	 * @param score
	 */
	private void sendScore(int score) {
		new ScoreRequest(mContext, appContext.getUserId(), mCurBookId,
				score, new ScoreRequest.ScoreCallback() {

					@Override
					public void success(int totle, int bid, int score,
							int fanTime, int total, double avg) {
						// On success the score is cached, the server's average is adopted, and the
						// self score is re-queried, which locks the bar. The count is incremented
						// locally instead of being fetched again.
						saveStarToLocal(bid, score);
						AppUtils.showToastRes(mContext, R.string.grade_ok);
						isSuccess = true;
						totalScore = avg;
						getSelfScore();
						totalNum++;
						setScore_num(totalNum + "");
					}
				}).start();
	}

	protected void saveStarToLocal(int bid, int score) {
		AppContext ac = AppUtils.getAppContext(mContext);
		ac.getApiClient().saveBookStar(bid, score);
	}

	/**
	 * 设置弹窗位置
	 */
	private void setDialogSize() {
		Window window = ScoreDialog.this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// For example, a 1920 px tall screen at density 3 gives (960 - 82) / 3 + 0.5 = 293.2, so y
		// = 293.
		lp.y = px2dip(mContext, outMetrics.heightPixels / 2 - 82);
		window.setAttributes(lp);
	}

	public static int px2dip(Context mContext, float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Divides by density, and adding 0.5 before truncation rounds to the nearest value; for
		// example, 300 px at density 2.0 gives 150.
		return (int) (pxValue / scale + 0.5f);
	}
}
