package cn.qualelor.cartoon.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.MessageCountTask;
import cn.qualelor.cartoon.request.UnreadCountTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.comment.MySquareCommentActivity;
import cn.qualelor.cartoon.ui.comment.NovelMyCommentActivity;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.http.HttpClient;

public class MessageCenterActivity extends BaseActivity {
	
	protected Activity activity;
	private TextView commentNumTxt, noticeNumTxt, noticeStateImg, commentStateImg,
			commentNovelNumTxt, commentSquareNumTxt, commentNovelStateImg, 
			commentSquareStateImg,commentZanStateImg,commentNovelZanStateImg;
	
	private AppContext appContext;
	
	private boolean noticeLoaded, commentLoaded, commentNovelLoaded, squareLoaded, commentZanLoaded, commentNovelZanLoaded;

	protected String pageName = "MessageCenterActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center);
		setPageName(pageName);
		activity = this;
		appContext = AppUtils.getAppContext(this);
		if (!appContext.mReady) {
			appContext.loadGifDrawables();
			appContext.mReady = true;
		}

		if (loadingDialog == null)
			loadingDialog = new LoadingDialog(this);

		TextView titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText("消息中心");
		titleText.setVisibility(View.INVISIBLE);
		RelativeLayout backButton = (RelativeLayout) findViewById(R.id.back_layout);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		noticeNumTxt = (TextView) findViewById(R.id.notice_num_txt);
		commentNumTxt = (TextView) findViewById(R.id.comment_num_txt);
		commentNovelNumTxt = (TextView) findViewById(R.id.comment_novel_num_txt);
		commentSquareNumTxt = (TextView) findViewById(R.id.comment_square_num_txt);
		
		noticeStateImg = (TextView) findViewById(R.id.notice_state_img);
		commentStateImg = (TextView) findViewById(R.id.comment_state_img);
		commentZanStateImg = (TextView) findViewById(R.id.comment_state_zan_img);
		commentNovelStateImg = (TextView) findViewById(R.id.comment_novel_state_img);
		commentSquareStateImg = (TextView) findViewById(R.id.comment_square_state_img);
		commentNovelZanStateImg = (TextView) findViewById(R.id.comment_novel_zan_state_img);
		
		noticeStateImg.setVisibility(View.GONE);
		commentStateImg.setVisibility(View.GONE);
		commentZanStateImg.setVisibility(View.GONE);
		commentNovelStateImg.setVisibility(View.GONE);
		commentSquareStateImg.setVisibility(View.GONE);
		commentNovelZanStateImg.setVisibility(View.GONE);

		RelativeLayout noticeRelay = (RelativeLayout) findViewById(R.id.notice_relay);
		RelativeLayout commentMessageRelay = (RelativeLayout) findViewById(R.id.comment_message_relay);
		RelativeLayout commentMessageZanRelay = (RelativeLayout) findViewById(R.id.comment_message_zan_relay);//点赞
		RelativeLayout commentSquareRelay = (RelativeLayout) findViewById(R.id.comment_square_relay);
		RelativeLayout commentNovelRelay = (RelativeLayout) findViewById(R.id.comment_novel_relay);
		RelativeLayout commentNovelZanRelay = (RelativeLayout) findViewById(R.id.comment_novel_zan_relay);
		
		noticeRelay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.openActivity(MessageCenterActivity.this,
						NoticeActivity.class, false);
			}
		});

		commentMessageRelay
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						commentStateImg.setVisibility(View.GONE);
						AppUtils.openActivity(MessageCenterActivity.this,
								CommentMessageActivity.class, false);
					}
				});
		
		commentMessageZanRelay
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentZanStateImg.setVisibility(View.GONE);
				Intent intent=new Intent(MessageCenterActivity.this,CommentPraiseActivity.class);
				intent.putExtra("CommentType", 1);
				AppUtils.openActivityWithIntent(MessageCenterActivity.this,
						CommentPraiseActivity.class,intent, false);
			}
		});
		
		commentSquareRelay
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentSquareStateImg.setVisibility(View.GONE);
				AppUtils.openActivity(MessageCenterActivity.this,
						MySquareCommentActivity.class, false);
			}
		});
		commentNovelRelay
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentNovelStateImg.setVisibility(View.GONE);
				AppUtils.openActivity(MessageCenterActivity.this,
						NovelMyCommentActivity.class, false);
			}
		});
		
		commentNovelZanRelay
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentNovelZanStateImg.setVisibility(View.GONE);
				Intent intent=new Intent(MessageCenterActivity.this,CommentPraiseActivity.class);
				intent.putExtra("CommentType",2);
				AppUtils.openActivityWithIntent(MessageCenterActivity.this,
						CommentPraiseActivity.class,intent, false);
			}
		});
		
		
	}

	private LoadingDialog loadingDialog;
	public void loadMessageCounts() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		if (appContext != null) {
			int userId = appContext.getUserId();
			new UnreadCountTask(this, userId, new UnreadCountTask.UnreadCallback() {
						@Override
						public void onCountLoaded(int count) {
							noticeNumTxt.setText(count + "条新的通知");
							noticeStateImg.setText(String.valueOf(count));
							if (count > 0) {
								noticeStateImg.setVisibility(View.VISIBLE);
								noticeStateImg
									.setBackgroundResource(count > 9 ? R.drawable.shape_blue_big2
											: R.drawable.shape_blue_02);
							} else {
								noticeStateImg.setVisibility(View.GONE);
							}
							noticeLoaded = true;
							checkAllLoaded();
						}

						@Override
						public void onFinished() {
							noticeLoaded = true;
							checkAllLoaded();
						}
					}).start();
			new MessageCountTask(this, userId, new MessageCountTask.CountCallback() {
						@Override
						public void onCountLoaded(int count) {
							commentNumTxt.setText(count + "条新的评论消息");
							commentStateImg.setText(String.valueOf(count));
							if (count > 0) {
								commentStateImg.setVisibility(View.VISIBLE);
								commentStateImg
									.setBackgroundResource(count > 9 ? R.drawable.shape_blue_big2
											: R.drawable.shape_blue_02);
							} else {
								commentStateImg.setVisibility(View.GONE);
							}
							commentLoaded = true;
							checkAllLoaded();
						}

						@Override
						public void onFinished() {
							commentLoaded = true;
							checkAllLoaded();
						}
					}).start();
			MessageCountTask commentNovelTask = new MessageCountTask(this, userId, new MessageCountTask.CountCallback() {
					@Override
					public void onCountLoaded(int count) {
						commentNovelNumTxt.setText(count + "条新的评论消息");
						commentNovelStateImg.setText(String.valueOf(count));
						if (count > 0) {
							commentNovelStateImg.setVisibility(View.VISIBLE);
							commentNovelStateImg
								.setBackgroundResource(count > 9 ? R.drawable.shape_blue_big2
										: R.drawable.shape_blue_02);
						} else {
							commentNovelStateImg.setVisibility(View.GONE);
						}
						commentNovelLoaded = true;
						checkAllLoaded();
					}

					@Override
					public void onFinished() {
						commentNovelLoaded = true;
						checkAllLoaded();
					}
			});
			commentNovelTask.setType(1);
			commentNovelTask.start();
			MessageCountTask commentZanTask = new MessageCountTask(this, userId, new MessageCountTask.CountCallback() {
							@Override
							public void onCountLoaded(int count) {
								commentZanStateImg.setText(String.valueOf(count));
								if (count > 0) {
									commentZanStateImg.setVisibility(View.VISIBLE);
									commentZanStateImg
										.setBackgroundResource(count > 9 ? R.drawable.shape_blue_big2
												: R.drawable.shape_blue_02);
								} else {
									commentZanStateImg.setVisibility(View.GONE);
								}
								commentZanLoaded = true;
								checkAllLoaded();
							}

							@Override
							public void onFinished() {
								commentZanLoaded = true;
								checkAllLoaded();
							}
			});
			commentZanTask.setType(3);
			commentZanTask.start();
			MessageCountTask commentNovelZanTask = new MessageCountTask(this, userId, new MessageCountTask.CountCallback() {
				@Override
				public void onCountLoaded(int count) {
					commentNovelZanStateImg.setText(String.valueOf(count));
					if (count > 0) {
						commentNovelZanStateImg.setVisibility(View.VISIBLE);
						commentNovelZanStateImg
							.setBackgroundResource(count > 9 ? R.drawable.shape_blue_big2
									: R.drawable.shape_blue_02);
					} else {
						commentNovelZanStateImg.setVisibility(View.GONE);
					}
					commentNovelZanLoaded = true;
					checkAllLoaded();
				}

				@Override
				public void onFinished() {
					commentNovelZanLoaded = true;
					checkAllLoaded();
				}
			});
			commentNovelZanTask.setType(4);
			commentNovelZanTask.start();
		}
	}
	
	public void checkAllLoaded() {
		if (noticeLoaded && commentLoaded &&
				commentNovelLoaded && commentZanLoaded && commentNovelZanLoaded) {
			if (loadingDialog != null)
				loadingDialog.dismiss();
			noticeLoaded = false;
			commentLoaded = false;
			commentNovelLoaded = false;
			squareLoaded=false;//社区
			commentZanLoaded = false;
			commentNovelZanLoaded = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadMessageCounts();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpClient.getInstance().cancelTag(this);
	}
}
