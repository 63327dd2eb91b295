/*
 * Shows the finished work of an editing session: it lists the rendered images in the publish
 * directory named by the launching intent, counts typed text against a limit, lets the user pick a
 * theme, copy the images to a gallery folder or view them full screen, and then publish or leave.
 * initData fills the session fields once from intent extras, and every later action reads them.
 * Publishing needs images, a theme id, a logged-in user and a bound mobile number; it then queues
 * a WorkUploader with SquareUploadManager and opens MainActivity. Leaving goes through handleBack
 * and two lazily built prompt dialogs, which may save a draft before the publish directory is
 * deleted in the background.
 */
package cn.qualelor.cartoon.ui.square;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api2.WorkUploader;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.editor.canvas.EditImageItem;
import cn.qualelor.cartoon.editor.canvas.EditTextItem;
import cn.qualelor.cartoon.ui.MainActivity;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.ui.login.LoginUI;
import cn.qualelor.cartoon.ui.login.RegistPhoneUI;
import cn.qualelor.cartoon.util.SquareUploadManager;
import cn.qualelor.cartoon.widget.PromptDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Edit complete activity
 */
public class EditorCompleteActivity extends BaseActivity {

	/**
	 * Only the counter uses this: the text watcher turns it red and shakes it when the length is
	 * exactly this value.
	 */
	private static final int MAX_TEXT_LENGTH = 120; // 最大输入字数
	private static final int STATUS_PENDING = 1;

	private static final int REQUEST_THEME_CHOOSE = 2; // 选择主题请求码
	private boolean isSaveDrafts;
	/**
	 * Editor items received as serializable extras; saveDrafts rewrites their paths and stores
	 * them, and publish hands them to the uploader.
	 */
	private ArrayList<EditImageItem> editBeans;
	private ArrayList<EditTextItem> editDrafts;
	/**
	 * Passed unchanged to EditorFileUtils.saveToDrafts and to WorkUploader.setImages.
	 */
	private String saveKey;
	/**
	 * Directory that imagePaths is listed from; deleteTempFiles removes it whenever the user
	 * leaves through a dialog or an empty back press.
	 */
	private String publishPath;
	private TextView titleText;
	private View backLayout;
	private TextView countLabel;
	private ImageView coverImage;
	private View publishButton;
	private View finishButton;
	private TextView countText;
	private EditText contentInput;
	private View saveButton;
	/**
	 * May be null or empty; publish and saveToAlbum return early then, and the first entry is used
	 * as the cover.
	 */
	private ArrayList<String> imagePaths;
	/**
	 * Time of the last accepted publish tap, compared by isDoubleClick.
	 */
	private long lastClickTime;
	/**
	 * Built on first use and reused; handleBack closes whichever one is showing before doing
	 * anything else.
	 */
	private PromptDialog leaveDialog;
	private PromptDialog exitDialog;

	/**
	 * Set from the launching intent and replaced by applyThemeFromIntent; publish refuses to start
	 * while themeId is empty.
	 */
	private String themeId;
	private String themeName;
	private String themeImage;

	private FrameLayout themeImageLayout;
	private TextView themeNameText;
	private ImageView themeImageView;
	private RelativeLayout themeChooser;

	/**
	 * Set once an upload task is queued and not reset in this class, so any later publish call on
	 * this instance returns early.
	 */
	private boolean publishing; // 是否处于发布过程中
	/**
	 * Set when publish sends the user to LoginUI; onResume consumes it once to continue with the
	 * mobile-number check.
	 */
	private boolean pendingLogin; // 待登录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("EditorCompleteActivity");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_editor_complete);
		// initData() must run first because initViews() reads imagePaths and the theme fields it
		// fills.
		initData();
		initViews();
	}

	/**
	 * An absent extra leaves its field null, or false for isSaveDrafts.
	 */
	@SuppressWarnings("unchecked")
	private void initData() {
		publishPath = getIntent().getStringExtra("publishPath");
		isSaveDrafts = getIntent().getBooleanExtra("isSaveDrafts", false);
		editDrafts = (ArrayList<EditTextItem>) getIntent()
				.getSerializableExtra("edts");
		editBeans = (ArrayList<EditImageItem>) getIntent()
				.getSerializableExtra("edbs");
		saveKey = getIntent().getStringExtra("saveKey");
		themeId = getIntent().getStringExtra("themeId");
		themeName = getIntent().getStringExtra("themeName");
		themeImage = getIntent().getStringExtra("themeImage");

		imagePaths = EditorFileUtils.listImagePaths(publishPath); // 图片列表
	}


	/**
	 * The cover and count label are only filled when imagePaths has entries, so an empty session
	 * keeps the layout defaults.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.editor_complete_title);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		
		countLabel = (TextView) findViewById(R.id.tv_editor_complete_count);
		// 发布
		publishButton = findViewById(R.id.tv_editor_complete_publish);
		publishButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps less than a second apart are dropped, so one quick double press cannot
				// reach publish twice.
				if (!isDoubleClick()) {
					publish();
				}
			}
		});
		
		finishButton = findViewById(R.id.btn_editor_complete_finish);
		finishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLeaveDialog();
			}
		});
		
		countText = (TextView) findViewById(R.id.tv_editor_complete_text_count);
		contentInput = (EditText) findViewById(R.id.et_editor_complete);
		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: 37 characters shows 37/120.
				countText.setText(s.length() + "/" + MAX_TEXT_LENGTH);
				// Only the exact limit triggers the alert, and each edit that lands on 120 starts
				// a new shake.
				if(s.length() == MAX_TEXT_LENGTH) {
					countText.setTextColor(getResources().getColor(R.color.red));
					createShakeAnimator(countText).start();
				}
				else {
					countText.setTextColor(getResources().getColor(R.color.editor_complete_text_hint));
				}
			}
		});
		
		saveButton = findViewById(R.id.btn_editor_complete_save);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveToAlbum();
			}
		});
		coverImage = (ImageView) findViewById(R.id.iv_editor_complete);
		coverImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent globa = new Intent(EditorCompleteActivity.this, EditorCompleteImagesActivity.class);
				globa.putStringArrayListExtra("paths", imagePaths);
				globa.putExtra("isLocal", true);
				startActivity(globa);
			}
		});
		if (imagePaths != null && imagePaths.size() > 0) {
			countLabel.setText("共" + imagePaths.size() + "张");
			// Paths are plain file system paths, so the scheme is added before parsing.
			String uri = "file://" + imagePaths.get(0);
			coverImage.setImageURI(Uri.parse(uri));
		}
		
		themeImageLayout = (FrameLayout) findViewById(R.id.fl_publish_theme_image);
		themeNameText =  (TextView) findViewById(R.id.tv_editor_publish_theme_name);
		themeImageView = (ImageView) findViewById(R.id.iv_publish_theme);
		themeChooser = (RelativeLayout) findViewById(R.id.rl_publish_theme_choose);
		themeChooser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mThis, SquareAllThemeActivity.class);
				intent.putExtra("type", 3);
				// The chosen theme comes back through onActivityResult under REQUEST_THEME_CHOOSE.
				startActivityForResult(intent, REQUEST_THEME_CHOOSE);
			}
		});
		
		// Shows the theme passed in the intent, or the hint when none was passed.
		refreshTheme();
	}

	/**
	 * An empty name shows the prompt text, and an empty image hides the frame with INVISIBLE,
	 * which keeps its space in the layout.
	 */
	private void refreshTheme() {
		if(TextUtils.isEmpty(themeName)) {
			themeNameText.setText(getResources().getString(R.string.editor_publish_theme_tip));
		}
		else {
			themeNameText.setText(themeName);
		}
		
		if(!TextUtils.isEmpty(themeImage)) {
			themeImageLayout.setVisibility(View.VISIBLE);
			themeImageView.setImageURI(Uri.parse(themeImage));
		}
		else {
			themeImageLayout.setVisibility(View.INVISIBLE);
		}
		
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, null data and other request codes leave the current theme unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_THEME_CHOOSE:
					if(data != null) {
						applyThemeFromIntent(data);
					}
					break;
			}
		}
	}

	/** 保存到相册 */
	private void saveToAlbum() {
		// Copies each image byte for byte into a folder under AppConstants.SDCARD_PATH, keeping
		// its file name, so saving again overwrites the earlier copies.
		if (imagePaths == null || imagePaths.size() == 0)
			return;
		String sdStatus = Environment.getExternalStorageState();
		String sdPath = AppConstants.SDCARD_PATH;
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			String dirPath = sdPath + "示例作品";
			File dir = new File(dirPath);
			if (!dir.exists())
				dir.mkdirs();
			// A failure on one image is printed and the loop moves on; the success toast is still
			// shown afterwards.
			for (int i = 0; i < imagePaths.size(); i++) {
				FileInputStream fis = null;
				FileOutputStream fios = null;
				try {
					File f = new File(imagePaths.get(i));
					File target = new File(dirPath + File.separator
							+ f.getName());

					fis = new FileInputStream(f);
					fios = new FileOutputStream(target);
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies in 1 KB chunks until read reports no more bytes.
					while ((len = fis.read(buffer)) > 0) {
						fios.write(buffer, 0, len);
					}
					fis.close();
					fios.close();
					// 扫描图库
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					// The broadcast asks the media scanner to index the new copy so it shows up in
					// the gallery.
					intent.setData(Uri.fromFile(target));
					sendBroadcast(intent);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// These closes release the streams when the copy throws part way; closing an
					// already closed file stream has no effect.
					try {
						if (fis != null)
							fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (fios != null)
							fios.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			AppUtils.showToast(this, "已保存至相册");
		} else
			AppUtils.showToast(this, "无法保存图片，请检查SD卡是否挂载");
	}

	/** 保存到草稿箱(路径中的publish换成drafts) */
	private void saveDrafts() {
		// Stops with a toast, before anything is written, when the draft box is full or external
		// storage is not mounted.
		if (EditorFileUtils.isDraftsFull()) {
			AppUtils.showToast(this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
			return;
		}
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			AppUtils.showToast(this, "无法保存图片，请检查SD卡是否挂载");
			return;
		}
		// The directory is handed over first; the stored items below are then pointed at the
		// drafts location.
		EditorFileUtils.saveToDrafts(saveKey, publishPath);
		ApiClient api = AppUtils.getAppContext(this).getApiClient();
		for (EditImageItem inIt : editBeans) {
			// Example: a path ending publish/2.jpg becomes drafts/2.d; every occurrence of publish
			// and .jpg in the path is replaced, not only the folder and extension.
			inIt.setImagePath(inIt.getImagePath().replace("publish", "drafts").replace(".jpg", ".d"));
			inIt.setSourcePath(inIt.getSourcePath().replace("publish", "drafts").replace(".jpg", ".d"));
			api.saveImageItem(inIt);
		}
		for (EditTextItem txt : editDrafts) {
			txt.setImagePath(txt.getImagePath().replace("publish", "drafts").replace(".jpg", ".d"));
			api.saveTextItem(txt);
		}
		Toast.makeText(EditorCompleteActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
	}

	/** 是否保存对话框 */
	private void showLeaveDialog() {
		if (leaveDialog == null) {
			leaveDialog = new PromptDialog(this, true);
			leaveDialog.setPromptText(getString(R.string.editor_complete_dialog_leave));
			leaveDialog.setConfirmText(getString(R.string.editor_complete_dialog_leave_yes));
			leaveDialog.setCancelText(getString(R.string.editor_complete_dialog_leave_no));
			leaveDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

				// The flag is reset on every cancel, so only the single cancel call that follows a
				// dismiss is skipped.
				Boolean dismissed= false; //dismiss后不执行cancel的操作
				@Override
				public void createDialog(PromptDialog dialog) {
				}
				
				@Override
				public void dismiss(PromptDialog dialog) {
					dismissed = true;
				}
				
				@Override
				public void confirm(PromptDialog dialog) {
					// RESULT_OK is set only on this path; the draft is written before
					// deleteTempFiles starts removing the publish directory.
					setResult(Activity.RESULT_OK);
					saveDrafts();
					deleteTempFiles();
					finish();
				}

				@Override
				public void cancel(PromptDialog dialog) {					
					if (!dismissed) {
						// Leaving without saving discards the publish directory.
						deleteTempFiles();
						finish();
					}
					dismissed = false;
				}
			});
		}
		leaveDialog.show();
	}

	//自定义抖动效果动画
	private ObjectAnimator createShakeAnimator(View view) {
		// Eight keyframes swing translationX between -20 and 20 pixels over 1000 ms and end at 0,
		// so the view comes back to rest; at fraction 0.1 it sits 20 px left, at 0.26 20 px right.
		Keyframe kf0 = Keyframe.ofFloat(0f, 0f);
		Keyframe kf1 = Keyframe.ofFloat(.1f, -20f);
		Keyframe kf2 = Keyframe.ofFloat(.26f, 20f);
		Keyframe kf3 = Keyframe.ofFloat(.42f, -20f);
		Keyframe kf4 = Keyframe.ofFloat(.58f, 20f);
		Keyframe kf5 = Keyframe.ofFloat(.74f, -20f);
		Keyframe kf6 = Keyframe.ofFloat(.9f, 20f);
		Keyframe kf7 = Keyframe.ofFloat(1f, 0f);
		PropertyValuesHolder pvhRoatation = PropertyValuesHolder.ofKeyframe(
				View.TRANSLATION_X, kf0, kf1, kf2, kf3, kf4, kf5, kf6, kf7);
		return ObjectAnimator.ofPropertyValuesHolder(view, pvhRoatation)
				.setDuration(1000);
	}

	@Override
	protected void onBackKeyDown() {
		super.onBackKeyDown();
	}

	/**
	 * Both the on-screen back button and the back key land here. With no dialog open, empty text
	 * leaves at once and deletes the publish directory, while typed text asks for confirmation
	 * first.
	 */
	public void handleBack() {
		if(leaveDialog != null && leaveDialog.isShowing()) {
			leaveDialog.dismiss();
		}
		else if(exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		else {
			if(TextUtils.isEmpty(contentInput.getText().toString())) {
				deleteTempFiles();
				finish();
			}
			else {
				showExitDialog();
			}
			
		}
	}
	
	/**
	 * The delete runs on a background thread, so a finish() right after this call does not wait
	 * for it.
	 */
	private void deleteTempFiles() {
		new AsyncTask<Void, Void, Boolean>(){
			protected Boolean doInBackground(Void... params) {
				EditorFileUtils.deleteDir(new File(publishPath));
				return true;
			};
		}.execute();
	}
	
	/**
	 * Only confirm acts, discarding the publish directory without saving a draft and closing; the
	 * other callbacks leave the user on this screen.
	 */
	private void showExitDialog() {
		if(exitDialog == null) {
			exitDialog = new PromptDialog(this, true);
			Resources resources = getResources();
			exitDialog.setPromptText(getString(R.string.editor_complete_dialog));
			exitDialog.setConfirmText(resources.getString(R.string.yes));
			exitDialog.setCancelText(resources.getString(R.string.no));
			exitDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {
				@Override
				public void createDialog(PromptDialog dialog) {
				}

				@Override
				public void dismiss(PromptDialog dialog) {
				}

				@Override
				public void confirm(PromptDialog dialog) {
					deleteTempFiles();
					finish();
				}

				@Override
				public void cancel(PromptDialog dialog) {
				}
			});
		}
		exitDialog.show();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs once after returning from LoginUI: if login succeeded, the mobile check may open
		// RegistPhoneUI; publish itself is not retried, so the user must tap it again.
		if(pendingLogin) {
			AppContext appContext = AppUtils.getAppContext(this);
			if(appContext.isUserLogged()) {
				checkBindMobile();
			}
			// Cleared even when login did not happen, so the check does not repeat on later
			// resumes.
			pendingLogin = false;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance takes its theme from the new intent; a missing extra sets that field
		// to null.
		applyThemeFromIntent(intent);
	}

	
	private void applyThemeFromIntent(Intent data) {
		themeId = data.getStringExtra("themeId");
		themeName = data.getStringExtra("themeName");
		themeImage = data.getStringExtra("themeImage");
		refreshTheme();
	}

	/** 发布 */
	private void publish() {
		// Checks run in order: images, theme, an upload already queued, then login and mobile
		// binding.
		if (imagePaths == null || imagePaths.size() == 0) {
			AppUtils.showToast(this, "上传图片为空,请确认");
			return;
		}
		
		if(TextUtils.isEmpty(themeId)) {
			Toast.makeText(this, getResources().getString(R.string.editor_publish_theme_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (publishing)
			return;
		
		// The manager is initialised before getInstance is used below.
		SquareUploadManager.init(mThis);
		AppContext appContext = AppUtils.getAppContext(this);
		if(appContext.isUserLogged()) {
			if(checkBindMobile()){
				// Set before the task is queued, so a second call cannot add a duplicate task.
				publishing = true;

				/* 添加上传任务 */
				WorkUploader uploader = new WorkUploader(getApplicationContext());  
				// The current input text goes with the user id and theme id.
				uploader.setUserAndTheme(appContext.getUserId(), contentInput.getText().toString(), themeId);
				uploader.setImages(imagePaths, publishPath, saveKey);
				uploader.setEditorItems(editDrafts, editBeans);
				
				/* 启动上传 */
				SquareUploadManager.getInstance(mThis).addTask(uploader);  
				
				/* 前往广场 */
				Intent intent = new Intent(mThis, MainActivity.class);
				intent.putExtra("square", true);
				// CLEAR_TOP brings back an existing MainActivity in the task and closes the
				// activities above it, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		else {
			AppUtils.showToast(this, "请先登录");
			AppUtils.startActivity(this, LoginUI.class);
			pendingLogin = true;
		}
	}
	
	/**
	 * Returns true when the account has a mobile number; otherwise it shows a toast, opens
	 * RegistPhoneUI with regist_from 1 and returns false, so publish stops without queuing.
	 */
	private boolean checkBindMobile() {
		/** 判断是否已绑定手机  */
		AppContext appContext = AppUtils.getAppContext(this);
		if(!appContext.hasMobile()) {
			AppUtils.showToast(this, getResources().getString(R.string.editor_complete_bind_mobile_toast));
			Intent intent = new Intent(this, RegistPhoneUI.class);
			intent.putExtra("regist_from", 1);
			AppUtils.startActivityWithIntent(this, RegistPhoneUI.class, intent);
			return false;
		}
		return true;
	}


	private boolean isDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// Example: taps at 5000 and 5600 ms give a gap of 600, so the second is ignored and
		// lastClickTime stays 5000; a tap at 6100 gives 1100 and is accepted. A zero or negative
		// gap counts as a new tap.
		if (0 < timeD && timeD < 1000) {
			return true;
		}
		lastClickTime = time;
		return false;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the on-screen back button before the base class
		// handles the event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
