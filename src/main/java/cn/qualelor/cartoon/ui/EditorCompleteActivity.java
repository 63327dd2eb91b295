/*
 * Final editor step where a finished comic is reviewed, given a description and a theme, and then
 * saved to the gallery, kept as a draft, or queued for publishing. The intent extras read in
 * initData supply the publish folder, the text and image drafts and any preselected theme, and the
 * image list is loaded from that folder. initViews then wires each button to one of these paths.
 * Theme fields are refreshed both from the theme picker's result and from a new intent, and
 * updateThemeView redraws them. Leaving the page, through back or the finish button, passes
 * through dialogs that decide whether the publish folder is deleted in the background before
 * finish.
 */
package cn.qualelor.cartoon.ui;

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
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.AppPaths;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.editor.EditorConstants;
import cn.qualelor.cartoon.editor.entity.ImageDraft;
import cn.qualelor.cartoon.editor.entity.TextDraft;
import cn.qualelor.cartoon.task.TaskManager;
import cn.qualelor.cartoon.model.PublishTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.ConfirmDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 漫画出炉页面
 * 
 */
public class EditorCompleteActivity extends BaseActivity
{

  /**
   * Selected theme; publish goes ahead only when themeId is non-empty, while the name and image
   * only drive the theme row display.
   */
  private String themeId;
  private String themeName;
  private String themeImage;

  private View backLayout;
  private TextView titleText;
  private EditText descEdit;
  private View finishButton;
  private TextView countText;
  private View saveButton;
  private View publishButton;
  private ImageView imagePreview;
  /**
   * Files found in the publish folder; the first one is the preview, and all of them are copied by
   * save and handed over by publish.
   */
  private ArrayList<String> imagePaths;
  private TextView textCountView;
  private RelativeLayout themeChooseLayout;
  private ImageView themeImageView;
  private FrameLayout themeImageLayout;
  private TextView themeNameText;
  /**
   * Draft entries from the intent; saveDraft rewrites their paths and passes them to the API
   * client, and publish hands them to the task.
   */
  private ArrayList<TextDraft> textItems;
  private ArrayList<ImageDraft> imageItems;

  /**
   * Set when publish sends the user to log in, so that the next onResume checks the bound mobile
   * once and then clears it.
   */
  private boolean needResumeCheck;

  private boolean isSaveDrafts;
  /**
   * Key passed on to both the draft record and the publish task.
   */
  private String draftKey;
  private ConfirmDialog discardDialog;
  private ConfirmDialog leaveDialog;
  private static final int MAX_TEXT_LENGTH = 120;

  /**
   * Time of the last accepted publish tap, read and updated only by isDoubleClick.
   */
  private long lastClickTime;

  private static final int FLAG_ONE = 1;

  private static final int FLAG_TWO = 2;

  /**
   * Set once a publish task has been queued; no code in this class clears it, so later publish
   * taps in this instance return early.
   */
  private boolean publishing;
  /**
   * Working folder of this edit; the image list is read from it and cleanupDraftDir deletes it.
   */
  private String publishPath;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setPageName("EditorCompleteActivity");
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_editor_complete);
    initData();
    initViews();
  }

  private void initData()
  {
    publishPath = getIntent().getStringExtra("publishPath");
    isSaveDrafts = getIntent().getBooleanExtra("isSaveDrafts", false);
    // The draft lists arrive as serializable extras under "edts" and "edbs" and are cast unchecked
    // to lists of TextDraft and ImageDraft.
    textItems = (ArrayList<TextDraft>) getIntent().getSerializableExtra("edts");
    imageItems = (ArrayList<ImageDraft>) getIntent().getSerializableExtra("edbs");

    draftKey = getIntent().getStringExtra("saveKey");
    themeId = getIntent().getStringExtra("themeId");
    themeName = getIntent().getStringExtra("themeName");
    themeImage = getIntent().getStringExtra("themeImage");
    // The image list comes from the folder contents, not from the intent.
    imagePaths = EditorConstants.loadImagePaths(publishPath);
  }

  private void initViews()
  {
    titleText = (TextView) findViewById(R.id.title_txt);
    titleText.setText(R.string.editor_complete_title);
    backLayout = findViewById(R.id.back_layout);
    backLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleBack();
      }
    });
    countText = (TextView) findViewById(R.id.tv_editor_complete_count);
    publishButton = findViewById(R.id.tv_editor_complete_publish);
    publishButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Publish runs only for taps at least a second apart from the last accepted one; see
        // isDoubleClick.
        if (!isDoubleClick())
        {
          publish();
        }
      }
    });
    finishButton = findViewById(R.id.btn_editor_complete_finish);
    finishButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The finish button does not leave directly; it asks whether to keep the work as a draft.
        showLeaveDialog();
      }
    });

    textCountView = (TextView) findViewById(R.id.tv_editor_complete_text_count);
    descEdit = (EditText) findViewById(R.id.et_editor_complete);
    descEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // The counter reads as length over limit, e.g. "37/120". The red colour and shake apply
        // only when the length equals 120 exactly; any other length restores the hint colour.
        textCountView.setText(s.length() + "/" + MAX_TEXT_LENGTH);
        if (s.length() == MAX_TEXT_LENGTH)
        {
          textCountView.setTextColor(getResources().getColor(R.color.red));
          ObjectAnimator colorAnim = createShakeAnimator(textCountView);
          colorAnim.start();
        }
        else
        {
          textCountView.setTextColor(getResources().getColor(R.color.editor_complete_text_hint));
        }
      }
    });

    saveButton = findViewById(R.id.btn_editor_complete_save);
    saveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        saveToLocal();
      }
    });
    imagePreview = (ImageView) findViewById(R.id.iv_editor_complete);
    imagePreview.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(EditorCompleteActivity.this, EditorCompleteImagesActivity.class);
        intent.putStringArrayListExtra("paths", imagePaths);
        intent.putExtra("isLocal", true);
        startActivity(intent);
      }
    });
    // The count label and preview are set only when at least one image exists; with none they keep
    // their layout defaults.
    if (imagePaths != null && imagePaths.size() > 0)
    {
      countText.setText("共" + imagePaths.size() + "张");
      imagePreview.setImageURI(Uri.parse("file://" + imagePaths.get(0)));
    }
    themeImageLayout = (FrameLayout) findViewById(R.id.fl_publish_theme_image);
    themeNameText = (TextView) findViewById(R.id.tv_editor_publish_theme_name);
    themeImageView = (ImageView) findViewById(R.id.iv_publish_theme);
    themeChooseLayout = (RelativeLayout) findViewById(R.id.rl_publish_theme_choose);
    themeChooseLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(baseContext, SquareAllThemeActivity.class);
        // Opens the theme list with type 3; request code 2 is the one matched in onActivityResult.
        intent.putExtra("type", 3);
        startActivityForResult(intent, 2);
      }
    });
    updateThemeView();
  }

  private void updateThemeView()
  {
    // An empty name shows the choose-theme tip, and an empty image hides the thumbnail with
    // INVISIBLE so the row keeps its space.
    if (TextUtils.isEmpty(themeName))
      themeNameText.setText(getResources().getString(R.string.editor_publish_theme_tip));
    else
      themeNameText.setText(themeName);
    if (!TextUtils.isEmpty(themeImage))
    {
      themeImageLayout.setVisibility(View.VISIBLE);
      themeImageView.setImageURI(Uri.parse(themeImage));
    }
    else
      themeImageLayout.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result for request 2 that carries data applies a theme; a cancelled pick
    // keeps the current one.
    if (resultCode == Activity.RESULT_OK)
    {
      switch (requestCode)
      {
        case 2:
          if (data != null)
          {
            applyThemeFromIntent(data);
          }
          break;
      }
    }
  }

  /**
   * Copies each image into the "示例作品" folder under ROOT_DIR, keeping its file name, so an image
   * whose name already exists there is overwritten. Nothing happens with no images, and only a
   * toast is shown when external storage is not mounted.
   */
  private void saveToLocal()
  {
    if (imagePaths == null || imagePaths.size() == 0)
    {
      return;
    }

    String sdStatus = Environment.getExternalStorageState();
    String ROOT_DIR = AppPaths.ROOT_DIR;
    if (!sdStatus.equals(Environment.MEDIA_MOUNTED))
    {
      AppUtils.showToast(EditorCompleteActivity.this, "无法保存图片，请检查SD卡是否挂载");
    }
    else
    {
      String dirName = ROOT_DIR + "示例作品";
      File dir = new File(dirName);
      if (!dir.exists())
      {
        dir.mkdirs();
      }
      // Each file is copied in 1024-byte chunks, and the nested finally blocks close the output
      // and then the input stream even when the copy throws. A failure on one file is printed and
      // the loop goes on to the next.
      for (int i = 0; i < imagePaths.size(); i++)
      {
        try
        {
          File oldfile = new File(imagePaths.get(i));

          String fileName = dirName + File.separator + oldfile.getName();
          File newfile = new File(fileName);
          FileInputStream fis = new FileInputStream(oldfile);
          try
          {
            FileOutputStream fos = new FileOutputStream(newfile);
            try
            {
              byte[] buf = new byte[1024];
              int count = 0;
              while ((count = fis.read(buf)) > 0)
              {
                fos.write(buf, 0, count);
              }
            }
            finally
            {
              fos.close();
            }
          }
          finally
          {
            fis.close();
          }

          // let the gallery pick up the copied image
          Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          intent.setData(Uri.fromFile(newfile));
          sendBroadcast(intent);
        }
        catch (FileNotFoundException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }

      }
      AppUtils.showToast(EditorCompleteActivity.this, "已保存至相册");
    }
  }

  /**
   * Stops with a toast when the draft box is full or storage is not mounted; otherwise it records
   * draftKey with the publish folder and hands every draft to the API client.
   */
  private void saveDraft()
  {
    if (EditorConstants.isDraftFull())
    {
      AppUtils.showToast(EditorCompleteActivity.this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
      return;
    }
    String sdStatus = Environment.getExternalStorageState();
    if (!sdStatus.equals(Environment.MEDIA_MOUNTED))
    {
      AppUtils.showToast(EditorCompleteActivity.this, "无法保存图片，请检查SD卡是否挂载");
      return;
    }
    else
    {
      EditorConstants.saveDraftRecord(draftKey, publishPath);

      ApiClient apiClient = AppUtils.getAppContext(this).getApiClient();
      for (ImageDraft draft : imageItems)
      {
        // Every "publish" in a path becomes "drafts" and every ".jpg" becomes ".d", e.g.
        // ".../publish/a.jpg" turns into ".../drafts/a.d". The entries are changed in place, so
        // the lists held here now carry the draft paths.
        draft.setPath(draft.getPath().replace("publish", "drafts").replace(".jpg", ".d"));
        draft.setThumbPath(draft.getThumbPath().replace("publish", "drafts").replace(".jpg", ".d"));
        apiClient.saveImageDraft(draft);
      }
      for (TextDraft draft : textItems)
      {
        draft.setPath(draft.getPath().replace("publish", "drafts").replace(".jpg", ".d"));
        apiClient.saveTextDraft(draft);
      }

      Toast.makeText(EditorCompleteActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Built once and reused. The positive choice sets RESULT_OK, saves a draft, deletes the publish
   * folder and finishes; the negative choice deletes and finishes without saving.
   */
  private void showLeaveDialog()
  {
    if (leaveDialog == null)
    {
      leaveDialog = new ConfirmDialog(this, true);
      leaveDialog.setMessage(getString(R.string.editor_complete_dialog_leave));
      leaveDialog.setPositiveText(getString(R.string.editor_complete_dialog_leave_yes));
      leaveDialog.setNegativeText(getString(R.string.editor_complete_dialog_leave_no));
      leaveDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
      {
        // Set by onCancel; the next onNegative then neither deletes nor finishes. The flag is
        // reset after every onNegative, so only that one call is skipped.
        Boolean cancelled = false;

        @Override
        public void onPositive(ConfirmDialog dialog)
        {
          setResult(Activity.RESULT_OK);
          saveDraft();
          cleanupDraftDir();
          finish();
        }

        @Override
        public void onNegative(ConfirmDialog dialog)
        {
          if (!cancelled)
          {
            cleanupDraftDir();
            finish();
          }
          cancelled = false;

        }

        @Override
        public void onDismiss(ConfirmDialog dialog)
        {
        }

        @Override
        public void onCancel(ConfirmDialog dialog)
        {
          cancelled = true;

        }
      });
    }
    leaveDialog.show();
  }

  private ObjectAnimator createShakeAnimator(View v)
  {
    // translationX alternates between -20 and +20 px at the keyframes from 0.1 to 0.9 and returns
    // to 0 at 1. Over 1000 ms this shakes the view and leaves it where it started.
    PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X, Keyframe.ofFloat(0, 0), Keyframe.ofFloat(0.1f, -20),
        Keyframe.ofFloat(0.26f, 20), Keyframe.ofFloat(0.42f, -20), Keyframe.ofFloat(0.58f, 20), Keyframe.ofFloat(0.74f, -20),
        Keyframe.ofFloat(0.90f, 20), Keyframe.ofFloat(1, 0));

    ObjectAnimator colorAnim = ObjectAnimator.ofPropertyValuesHolder(v, pvh).setDuration(1000);
    return colorAnim;
  }

  @Override
  protected void onPrepareData()
  {
    super.onPrepareData();
  }

  /**
   * Checked in priority order: an open leave dialog is dismissed, then an open discard dialog,
   * then a non-empty description asks for confirmation. Only with an empty description does the
   * page delete its folder and finish at once.
   */
  public void handleBack()
  {
    if (leaveDialog != null && leaveDialog.isShowing())
    {
      leaveDialog.dismiss();
    }
    else if (discardDialog != null && discardDialog.isShowing())
    {
      discardDialog.dismiss();
    }
    else if (!TextUtils.isEmpty(descEdit.getText().toString()))
    {
      showDiscardDialog();
    }
    else
    {
      cleanupDraftDir();
      finish();
    }
  }

  private void cleanupDraftDir()
  {
    // The deletion runs on a background AsyncTask, and callers call finish right after, so the
    // folder may still be deleted after the page is gone. The returned value is not read.
    new AsyncTask<Void, Void, Boolean>()
    {

      @Override
      protected Boolean doInBackground(Void... arg0)
      {
        EditorConstants.deleteDirectory(new File(publishPath));
        return true;
      }

    }.execute();
  }

  /**
   * Built once and reused; only the positive choice deletes the folder and finishes, while
   * negative and cancel keep the user on the page.
   */
  private void showDiscardDialog()
  {
    if (discardDialog == null)
    {
      discardDialog = new ConfirmDialog(this, true);
      Resources res = getResources();
      discardDialog.setMessage(getString(R.string.editor_complete_dialog));
      discardDialog.setPositiveText(res.getString(R.string.yes));
      discardDialog.setNegativeText(res.getString(R.string.no));
      discardDialog.setListener(new ConfirmDialog.ConfirmDialogListener()
      {

        @Override
        public void onPositive(ConfirmDialog dialog)
        {
          cleanupDraftDir();
          finish();
        }

        @Override
        public void onNegative(ConfirmDialog dialog)
        {

        }

        @Override
        public void onDismiss(ConfirmDialog dialog)
        {
        }

        @Override
        public void onCancel(ConfirmDialog dialog)
        {

        }
      });
    }
    discardDialog.show();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Runs once after the user returns from the login prompt; if now logged in, checkBindMobile
    // may open phone registration. Publishing is not retried, so the user has to tap publish
    // again.
    if (needResumeCheck)
    {
      if (AppUtils.getAppContext(this).isLogin())
      {
        checkBindMobile();
      }
      needResumeCheck = false;
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    applyThemeFromIntent(intent);
  }

  /**
   * All three theme fields are overwritten, so an extra missing from the intent resets that field
   * to null, and updateThemeView then shows the tip or hides the image.
   */
  private void applyThemeFromIntent(Intent intent)
  {
    themeId = intent.getStringExtra("themeId");
    themeName = intent.getStringExtra("themeName");
    themeImage = intent.getStringExtra("themeImage");
    updateThemeView();
  }

  /**
   * Checks run in order: images present, theme chosen, not already publishing, logged in, mobile
   * bound; the first that fails shows a toast or opens a screen and stops. When all pass, a
   * PublishTask is queued and MainActivity is brought up with "square" and CLEAR_TOP.
   */
  private void publish()
  {
    if (imagePaths == null || imagePaths.size() == 0)
    {
      AppUtils.showToast(this, "上传图片为空,请确认");
      return;
    }
    if (TextUtils.isEmpty(themeId))
    {
      Toast.makeText(this, getResources().getString(R.string.editor_publish_theme_tip), Toast.LENGTH_SHORT).show();
      return;
    }
    if (publishing)
    {
      return;
    }
    // TaskManager is initialised with the context before getInstance is used below.
    TaskManager.init(baseContext);
    final AppContext appContext = AppUtils.getAppContext(this);
    if (appContext.isLogin())
    {
      if (checkBindMobile())
      {
        publishing = true;
        PublishTask task = new PublishTask(getApplicationContext());
        task.setBaseInfo(appContext.getUserId(), descEdit.getText().toString(), themeId);
        task.setFiles(imagePaths, publishPath, draftKey);
        task.setDrafts(textItems, imageItems);
        TaskManager.getInstance(baseContext).addTask(task);
        Intent intent = new Intent(baseContext, MainActivity.class);
        intent.putExtra("square", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }
    else
    {
      AppUtils.showToast(this, "请先登录");
      AppUtils.openActivity(this, LoginUI.class);
      // Without login, the login screen opens and the resume check is flagged instead of
      // publishing.
      needResumeCheck = true;
    }
  }

  /**
   * Returns true when a mobile number is bound; otherwise it shows a toast, opens RegistPhoneUI
   * with "regist_from" 1, and returns false.
   */
  private boolean checkBindMobile()
  {
    if (!AppUtils.getAppContext(this).isBindMobile())
    {
      AppUtils.showToast(this, getResources().getString(R.string.editor_complete_bind_mobile_toast));
      Intent openIntent = new Intent(this, RegistPhoneUI.class);
      openIntent.putExtra("regist_from", 1);
      AppUtils.openActivity(this, RegistPhoneUI.class, openIntent);
      return false;
    }
    return true;
  }

  /**
   * A tap less than 1000 ms after the last accepted tap counts as double and leaves lastClickTime
   * unchanged, so the window is measured from the accepted tap. Taps at 5000, 5600 and 6200 ms
   * give false, true, false; a zero or negative gap counts as not double.
   */
  private boolean isDoubleClick()
  {
    long time = System.currentTimeMillis();
    long timeD = time - lastClickTime;
    if (0 < timeD && timeD < 1000)
    {
      return true;
    }
    lastClickTime = time;
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key is consumed and routed through handleBack, so it never reaches the default
    // handling that would finish the page.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    {
      handleBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

}
