/*
 * Hosts the comic page editor: it builds up to MAX_PAGES pages, each either a free image page or a
 * template page of polygon modules, keeps them in pageGroups and shows them in a ViewPager through
 * EditorPagerAdapter. onCreate reads the intent and wires the toolbar. It then loads pages from
 * image paths, a saved draft or template points, partly on a background task. Text items, bubbles,
 * colours and module images are edited on the page the pager reports as primary, and each edit
 * clears isSaved. Saving and publishing first lay out unmeasured pages in mainLayout, then run on
 * AsyncTask threads that pass every view access to the main thread through onMainThread and write
 * bitmaps and item records to disk and to the draft store.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppConstants;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ImageStripAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.editor.DragZoomImageView;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.editor.EditorPageView;
import cn.qualelor.cartoon.editor.EditorTextView;
import cn.qualelor.cartoon.editor.TemplateEditorView;
import cn.qualelor.cartoon.editor.canvas.Bubble;
import cn.qualelor.cartoon.editor.canvas.EditImageItem;
import cn.qualelor.cartoon.editor.canvas.EditTextItem;
import cn.qualelor.cartoon.editor.canvas.PolygonCanvas;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.EditorChooseImageDialog;
import cn.qualelor.cartoon.widget.EditorTemplateDialog;
import cn.qualelor.cartoon.widget.LoadingAnimDialog;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.PromptDialog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class EditorMainActivity extends BaseActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The
	 * PICK_IMAGE, CAPTURE_IMAGE and PATHS results fill the chosen template module, while
	 * PICK_PAINT and CAPTURE_PHOTO add a new image page.
	 */
	public static final int REQUEST_PICK_IMAGE = 0;
	public static final int REQUEST_CAPTURE_IMAGE = 1;
	public static final int REQUEST_PICK_PAINT = 2;
	public static final int REQUEST_CAPTURE_PHOTO = 3;
	public static final int REQUEST_TEMPLATE = 4;
	public static final int REQUEST_UNUSED_5 = 5;
	public static final int REQUEST_PATHS = 6;
	public static final int REQUEST_MATERIALS = 7;
	/**
	 * Values of the intent's "type" extra that choose how loadEntry builds the first pages; an
	 * absent extra means ENTRY_PATHS.
	 */
	private static final int ENTRY_PATHS = 0;
	private static final int ENTRY_DRAFT = 1;
	private static final int ENTRY_TEMPLATE = 2;
	private static final int ENTRY_DEFAULT = 3;
	private static final String PAGE_NAME = "MainEditorActivity";
	/**
	 * Upper bound on pages; the add button, the page-adding loops and the material picker's
	 * maxSize are all measured against it.
	 */
	private static final int MAX_PAGES = 9;

	/**
	 * Container that ensureMeasured attaches unmeasured pages to; it is emptied after each save or
	 * publish so the pages can be added to the pager again.
	 */
	private FrameLayout mainLayout;
	private View danmaLayout;
	private CheckBox controlCheck;
	private CheckBox sizeCheck;
	private CheckBox addTextCheck;
	private CheckBox eraserCheck;
	private View undoButton;
	private View textSizeLayout;
	private View sizePlusButton;
	private View sizeMinusButton;
	private View addButton;
	private View deleteButton;
	private View saveButton;
	private View prevButton;
	private View nextButton;
	private RecyclerView bubbleList;
	private EditText danmaInput;

	private ViewPager viewPager;
	private TextView countLabel;
	private EditorPagerAdapter pagerAdapter;
	/**
	 * One inflated view group per page, in pager order; the adapter's count and every page loop
	 * read this list directly.
	 */
	private List<ViewGroup> pageGroups;

	/**
	 * True while the text panel was opened by the add-text button, so confirm creates a new item;
	 * false means confirm rewrites editingText.
	 */
	private Boolean textEditMode = false;
	/**
	 * Kept in step with the pager by onPageSelected; updatePageIndicator, applyImageToModule and
	 * the save loops use it to find or spare the visible page.
	 */
	private int currentPage = 0;
	private ArrayList<ArrayList<PointF>> templatePoints;
	/**
	 * Fixed when the activity is created; every draft save writes under it, and it is also part of
	 * file and item names in both save paths.
	 */
	private String draftTimestamp;
	protected int previousColor;
	/**
	 * Index into colors of the chosen text colour; -1 until selectColor runs, and passed to text
	 * items along with their content.
	 */
	protected int colorIndex;
	protected View[] colorButtons = new View[5];
	protected View[] colorMarks = new View[5];
	protected int[] colors = new int[5];
	private LoadingDialog loadingDialog;
	private LoadingAnimDialog animDialog;
	private EditorFileUtils editorUtils;
	/**
	 * True when nothing changed since the draft was opened or last saved; editing actions set it
	 * false, and handleBack asks before leaving while it is false.
	 */
	private boolean isSaved;
	/**
	 * Called directly from the publish task's onPostExecute, so it runs on the main thread;
	 * msg.obj carries the Boolean result of doPublish.
	 */
	Handler publishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			boolean result = (Boolean) msg.obj;
			loadingDialog.dismiss();
			if (result) {
				Intent completeIntent = new Intent(EditorMainActivity.this,
						EditorCompleteActivity.class);
				completeIntent.putExtra("publishPath", publishPath);
				completeIntent.putExtra("isSaveDrafts", isSaved);
				completeIntent.putExtra("saveKey", publishTimestamp);
				completeIntent.putExtra("themeId", themeId);
				completeIntent.putExtra("themeName", themeName);
				completeIntent.putExtra("themeImage", themeImage);
				completeIntent.putExtra("edts", textDrafts);
				completeIntent.putExtra("edbs", imageDrafts);
				startActivity(completeIntent);
			} else {
				AppUtils.showToast(EditorMainActivity.this, "保存数据出错,请重试");
			}
			// Detaches the pages that ensureMeasured attached, and clearing publishing lets the
			// next complete tap start a new run.
			mainLayout.removeAllViews();
			publishing = false;
		}
	};
	/**
	 * Module and its index in the current template view picked by the last module click; image
	 * results and the module menu act on this pair.
	 */
	private PolygonCanvas currentModule;
	private int moduleIndex;
	private View headView;
	private EditorTemplateDialog templateDialog;
	private ImageView cameraButton;
	private ImageView paintButton;
	private ImageView templateButton;
	private String saveKey;
	private View addPhotoLayout;
	/**
	 * Guards publish against a second start until publishHandler finishes the first run.
	 */
	private boolean publishing;
	/**
	 * File URI that createCameraUri gave the camera; onActivityResult reads it back because the
	 * capture result carries no path.
	 */
	private Uri cameraUri;
	private ApiClient draftApi;
	/**
	 * Set once at creation when the store already holds 12 or more drafts and no draft was opened;
	 * it blocks saving and makes back leave without asking.
	 */
	private boolean draftFull;
	private String draftDir;
	private EditorTextView editingText;
	/**
	 * True after a save succeeded in this activity; handleBack then deletes the draft opened
	 * through saveKey.
	 */
	private boolean draftSaved;
	private String publishTimestamp;
	private String publishPath;
	private ArrayList<EditTextItem> textDrafts;
	private ArrayList<EditImageItem> imageDrafts;
	/**
	 * Set by the back dialog's dismiss callback so that its cancel callback can tell a dismiss
	 * apart from a plain cancel.
	 */
	private boolean backDialogDismissed;
	protected PromptDialog deleteDialog;
	protected PromptDialog backDialog;
	private TextView titleText;
	private View backLayout;
	private View addMaterialButton;
	private View completeButton;
	/**
	 * Tells onNewIntent whether delivered material paths fill the current module (true) or become
	 * new pages (false).
	 */
	private boolean pickingMaterial;
	private int entryType;
	private List<Bubble> bubbleItems;
	private ImageStripAdapter bubbleAdapter;
	/**
	 * Paths from the intent; loading replaces them with resolved paths or with draft page
	 * directories, and the default entry sets it to null once its first image is placed.
	 */
	private List<String> imagePaths;
	private boolean isBlank;
	private String srcUrl;
	/**
	 * Read from the intent, stored with the draft info and passed on to the complete screen.
	 */
	private String themeId, themeName, themeImage;

	/**
	 * Order matters: initData sets entryType, the paths and draftApi that initViews and loadEntry
	 * read, and initViews creates the adapter and labels that page loading updates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(PAGE_NAME);
		setContentView(R.layout.activity_editor_main);
		initData();
		initViews();
		loadEntry();
		checkDraftFull();
	}

	/**
	 * Only a new edit can count as full, since a draft opened through saveKey already has a slot.
	 * Example: 12 stored drafts and no saveKey give draftFull true; 11 drafts, or any saveKey,
	 * give false.
	 */
	private void checkDraftFull() {
		int numDrafts = draftApi.getDraftList().size();
		draftFull = (numDrafts >= 12 && TextUtils.isEmpty(saveKey));
		if (draftFull) {
			AppUtils.showToast(this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
		}
	}

	private void initData() {
		draftApi = AppUtils.getInstance(this).getApiClient();
		editorUtils = new EditorFileUtils(this);
		Intent intent = getIntent();
		themeId = getIntent().getStringExtra("themeId");
		themeName = getIntent().getStringExtra("themeName");
		themeImage = getIntent().getStringExtra("themeImage");
		entryType = intent.getIntExtra("type", ENTRY_PATHS);
		imagePaths = intent.getStringArrayListExtra("paths");
		srcUrl = intent.getStringExtra("srcUrl");
		// getExtras() is dereferenced here, so this activity expects to be started with at least
		// one extra.
		templatePoints = (ArrayList<ArrayList<PointF>>) intent.getExtras()
				.getSerializable("points");
		draftTimestamp = String.valueOf(System.currentTimeMillis());
		saveKey = intent.getStringExtra("saveKey");
		isBlank = intent.getBooleanExtra("isBlank", false);
		// A non-empty saveKey means the editor opened an existing draft, which starts out counted
		// as saved.
		if (!TextUtils.isEmpty(saveKey)) {
			isSaved = true;
		}
		textDrafts = new ArrayList<EditTextItem>();
		imageDrafts = new ArrayList<EditImageItem>();
		pageGroups = new ArrayList<ViewGroup>();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Paths arriving through a new intent get the intent's srcUrl as prefix, or no prefix when
		// it is empty.
		List<String> paths = intent.getStringArrayListExtra("paths");
		String mSrcUrl = intent.getStringExtra("srcUrl");
		if (paths != null && paths.size() != 0) {
			// pickingMaterial picks the target: only the first path fills the current module,
			// otherwise each path becomes an image page.
			if (pickingMaterial) {
				applyImageToModule((TextUtils.isEmpty(mSrcUrl) ? ""
						: mSrcUrl) + paths.get(0));
			} else {
				for (int i = 0; i < paths.size(); i++) {
					String path = (TextUtils.isEmpty(mSrcUrl) ? ""
							: mSrcUrl) + paths.get(i);
					ViewGroup pageGroup = (ViewGroup) View.inflate(this,
							R.layout.layout_editor_tuya, null);
					setupImagePage(pageGroup, path, null);
					pageGroups.add(pageGroup);
					// Stops adding once the page count reaches MAX_PAGES; any further paths are
					// ignored.
					if (pageGroups.size() == MAX_PAGES) {
						break;
					}
				}
				pagerAdapter.notifyDataSetChanged();
				// Jumps to the last page, which is the last one just added, and refreshes the
				// counter.
				viewPager.setCurrentItem(pageGroups.size() - 1);
				updatePageIndicator();
			}
		}

	}

	/**
	 * Rebuilds pageGroups from the entry data on the main thread, after loadPagesAsync has
	 * resolved paths for the entry types that need it.
	 */
	private void loadPages() {
		pageGroups.clear();
		if (entryType == ENTRY_PATHS) {
			if (imagePaths == null) {
				return;
			}
			for (int i = 0; i < imagePaths.size(); i++) {
				ViewGroup pageGroup = (ViewGroup) View.inflate(this,
						R.layout.layout_editor_tuya, null);
				setupImagePage(pageGroup, imagePaths.get(i), null);
				pageGroups.add(pageGroup);
				if (pageGroups.size() == MAX_PAGES) {
					break;
				}
			}
		} else if (entryType == ENTRY_DRAFT) {
			// For a draft, imagePaths holds one directory per page, filled in by loadPagesAsync
			// from the draft store.
			if (imagePaths == null || imagePaths.size() == 0) {
				return;
			}
			for (int i = 0; i < imagePaths.size(); i++) {
				String pageDir = imagePaths.get(i);
				List<EditImageItem> images = draftApi.getImageItems(pageDir);
				List<EditTextItem> texts = draftApi.getTextItems(pageDir);
				ViewGroup pageGroup = null;
				if (images != null && images.size() > 0) {
					// One image item that is not type 1 restores a plain image page with its saved
					// matrix. Several items, or a single type 1 item, restore a template page with
					// one module per item. A directory with no image items is skipped together
					// with its text items.
					if (images.size() == 1 && images.get(0).getType() != 1) {
						EditImageItem edb = images.get(0);
						pageGroup = (ViewGroup) View.inflate(this,
								R.layout.layout_editor_tuya, null);
						setupImagePage(pageGroup, edb.getImagePath(), edb.getMatrix());
					} else if (images.size() > 1
							|| (images.size() == 1 && images.get(0).getType() == 1)) {
						pageGroup = (ViewGroup) getLayoutInflater().inflate(
								R.layout.layout_editor_template, null);
						setupTemplatePage(images, pageGroup);
					}
					// Text items are re-created over the page and get the same listeners as newly
					// added text.
					for (EditTextItem edt : texts) {
						EditorTextView textItem = new EditorTextView(this);
						bindTextItem(pageGroup, textItem);
						textItem.setDraft(edt);
						pageGroup.addView(textItem);
					}
					pageGroups.add(pageGroup);
				}
			}
		} else if (entryType == ENTRY_TEMPLATE) {
			// Template and default entries add a single template page; selected is false because
			// the adapter is notified just below.
			addTemplatePage(templatePoints, false);
		} else if (entryType == ENTRY_DEFAULT) {
			addTemplatePage(defaultTemplatePoints(), false);
		}
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
		updatePageIndicator();
		// For the default entry the first picked image is also applied to module moduleIndex of
		// the visible template page.
		if (entryType == ENTRY_DEFAULT) {
			if (imagePaths != null && imagePaths.size() > 0) {
				applyImageToModule(imagePaths.get(0));
			}
		}
	}

	/**
	 * Path, draft and default entries need file or store access, so their data is resolved off the
	 * main thread first; a template entry only needs the points from the intent.
	 */
	private void loadEntry() {
		if (entryType == ENTRY_PATHS || entryType == ENTRY_DRAFT
				|| entryType == ENTRY_DEFAULT) {
			loadPagesAsync();
		} else {
			loadPages();
		}
	}

	/**
	 * Points are fractions of the view's width and height, with one inner list per polygon;
	 * buildPolygons scales them once the view is measured. This default has one rectangle.
	 */
	private ArrayList<ArrayList<PointF>> defaultTemplatePoints() {
		ArrayList<ArrayList<PointF>> points = new ArrayList<ArrayList<PointF>>();
		ArrayList<PointF> pontList = new ArrayList<PointF>();
		PointF topL = new PointF(0.072222225f, 0.048148148f);
		PointF topR = new PointF(0.92777777f, 0.048148148f);
		PointF bottomR = new PointF(0.92777777f, 0.95185184f);
		PointF bottomL = new PointF(0.072222225f, 0.95185184f);
		pontList.add(topL);
		pontList.add(topR);
		pontList.add(bottomR);
		pontList.add(bottomL);
		points.add(pontList);
		return points;
	}

	/**
	 * Shows the loading dialog, resolves data in the background, then builds the pages and hides
	 * the dialog on the main thread.
	 */
	private void loadPagesAsync() {
		new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> result = new ArrayList<String>();
				// Each path gets srcUrl as prefix and goes through resolveImagePath; paths that
				// resolve to empty are dropped.
				if (entryType == ENTRY_PATHS || entryType == ENTRY_DEFAULT) {
					if (imagePaths != null) {
						for (String path : imagePaths) {
							String mSrcUrl = TextUtils.isEmpty(srcUrl) ? "" : srcUrl;
							path = EditorFileUtils.resolveImagePath(mSrcUrl
									+ path);
							if (!TextUtils.isEmpty(path)) {
								result.add(path);
							}
						}
					}
				} else if (entryType == ENTRY_DRAFT) {
					// For a draft, the page directories replace imagePaths here and result stays
					// empty.
					imagePaths = draftApi.loadDraftImagePaths(saveKey);
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<String> result) {
				// An empty result keeps the current imagePaths, which covers the draft entry and
				// the case where every path failed to resolve.
				if (result != null && result.size() > 0) {
					imagePaths = result;
				}
				loadPages();
				hideLoading();
			}

		}.execute();
	}

	/**
	 * Creates the dialog once and reuses it; its finish callback dismisses it if it is still
	 * showing.
	 */
	private void showLoading() {
		if (animDialog == null) {
			animDialog = new LoadingAnimDialog(this, true, false);
			animDialog
					.setMyCallBacklistener(new LoadingAnimDialog.MyCallBacklistener() {

						@Override
						public void finish() {
							if (animDialog != null && animDialog.isShowing()) {
								animDialog.dismiss();
							}

						}
					});
		}
		animDialog.show();
	}

	/**
	 * Expects showLoading to have created animDialog first.
	 */
	private void hideLoading() {
		if (animDialog.isShowing()) {
			animDialog.disdialog();
		}
	}

	/**
	 * Loads the image into the page's editor view and restores a saved transform only when a
	 * matrix string is given; the undo button follows the view's undo state.
	 */
	private void setupImagePage(ViewGroup pageGroup, String path, String matrix) {
		EditorPageView pageView = (EditorPageView) pageGroup
				.findViewById(R.id.editorView);
		pageView.setBitmap(path);
		if (!TextUtils.isEmpty(matrix)) {
			pageView.setMatrix(matrix);
		}
		pageView.setOnCanUndoListener(new EditorPageView.OnCanUndoListener() {

			@Override
			public void onCanUndoChanged(boolean canUndo) {
				undoButton.setEnabled(canUndo);
			}

		});
	}

	/**
	 * Rebuilds a template page from saved items, each giving one polygon's points, image and
	 * matrix as strings.
	 */
	private void setupTemplatePage(List<EditImageItem> images, ViewGroup pageGroup) {
		final List<PolygonCanvas> shapes = new ArrayList<PolygonCanvas>();
		for (final EditImageItem drafts : images) {
			PolygonCanvas shape = new PolygonCanvas();
			shape.setPointsFromString(drafts.getPoints());
			shape.loadImage(drafts.getImagePath());
			shape.setMatrixValues(drafts.getMatrix());
			shapes.add(shape);
		}
		final TemplateEditorView templateView = (TemplateEditorView) pageGroup
				.findViewById(R.id.templateView);
		// Shapes are set again on the first pre-draw, after the view has been laid out; later
		// pre-draws pass straight through.
		templateView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					boolean hasDrawn = false;

					@Override
					public boolean onPreDraw() {
						if (!hasDrawn) {
							templateView.setShapes(shapes);
							hasDrawn = true;
						}
						return true;
					}
				});
		templateView.setShapes(shapes);
		bindTemplateCallbacks(templateView);
	}

	/**
	 * Finds and wires every control. The text-size, add-photo and bubble panels share one area,
	 * and each toggle hides the other panels before showing its own.
	 */
	private void initViews() {
		View ll_editor_mask = (View) findViewById(R.id.ll_editor_mask);
		ll_editor_mask.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				AppUtils.getInstance(EditorMainActivity.this)
						.setMaskDismissed();
			}
		});

		// The instruction mask stays hidden after it has been tapped once, because AppUtils
		// remembers the dismissal.
		if (AppUtils.getInstance(this).isMaskDismissed()) {
			ll_editor_mask.setVisibility(View.GONE);
		} else {
			ll_editor_mask.setVisibility(View.VISIBLE);
		}

		headView = (View) findViewById(R.id.cartoon_book_head);
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.title_editor_doujin);
		countLabel = (TextView) findViewById(R.id.tv_editor_count);
		backLayout = findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.vp_editor_images);
		pagerAdapter = new EditorPagerAdapter(this);
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// currentPage must follow the pager before updatePageIndicator reads it.
				currentPage = position;
				updatePageIndicator();
			}

		});
		prevButton = findViewById(R.id.iv_editor_pre);
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pager clamps indices, so prev on the first page or next on the last page
				// changes nothing.
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
		});
		nextButton = findViewById(R.id.iv_editor_next);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		});
		viewPager.setAdapter(pagerAdapter);

		eraserCheck = (CheckBox) findViewById(R.id.btn_eraser);
		eraserCheck
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Acts on the page the adapter last set as primary; when that page has no
						// editor view nothing changes and isSaved is kept.
						ViewGroup pageGroup = pagerAdapter.getCurrentPage();
						EditorPageView pageView = findPageView(pageGroup);
						if (pageView != null) {
							if (isChecked) {
								pageView.enableEraser();
							} else {
								pageView.disableEraser();
							}
							isSaved = false;
						}
					}
				});
		undoButton = findViewById(R.id.btn_undo);
		undoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewGroup pageGroup = pagerAdapter.getCurrentPage();
				if (pageGroup != null) {
					// Undo goes to every editor view on the current page, and each one marks the
					// edit unsaved.
					for (int j = 0; j < pageGroup.getChildCount(); j++) {
						View child = pageGroup.getChildAt(j);
						if (child instanceof EditorPageView) {
							((EditorPageView) child).undo();
							isSaved = false;
						}
					}
				}
			}
		});

		controlCheck = (CheckBox) findViewById(R.id.btn_control_dialog);
		controlCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						addPhotoLayout.setVisibility(View.INVISIBLE);
						textSizeLayout.setVisibility(View.INVISIBLE);
						bubbleList.setVisibility(isChecked ? View.VISIBLE
								: View.INVISIBLE);
					}
				});

		textSizeLayout = findViewById(R.id.layout_control_text_size);
		addPhotoLayout = findViewById(R.id.layout_add_photo);
		addMaterialButton = addPhotoLayout
				.findViewById(R.id.iv_add_material);
		addMaterialButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				openMaterialPicker();
				// Cleared so that paths the material picker delivers through onNewIntent become
				// new pages rather than a module image.
				pickingMaterial = false;
			}

		});

		templateButton = (ImageView) addPhotoLayout
				.findViewById(R.id.iv_add_template);
		templateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(EditorMainActivity.this,
						TemplateListActivity.class);
				intent.putExtra("isNeedRequest", true);
				// The chosen template comes back as "points" in onActivityResult and is added as a
				// new page.
				startActivityForResult(intent, REQUEST_TEMPLATE);
			}
		});
		paintButton = (ImageView) addPhotoLayout
				.findViewById(R.id.iv_add_paint);
		paintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				pickImage(REQUEST_PICK_PAINT);
			}
		});
		cameraButton = (ImageView) addPhotoLayout
				.findViewById(R.id.iv_add_camera);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				startCamera(REQUEST_CAPTURE_PHOTO);
			}
		});
		sizeCheck = (CheckBox) findViewById(R.id.btn_control_size);
		sizeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				addPhotoLayout.setVisibility(View.GONE);
				bubbleList.setVisibility(View.INVISIBLE);
				textSizeLayout.setVisibility(isChecked ? View.VISIBLE
						: View.GONE);
			}
		});

		sizePlusButton = textSizeLayout.findViewById(R.id.btn_size_plus);
		sizePlusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Size changes apply only to the focused text item; setTextSize(true) enlarges it
				// and false shrinks it.
				EditorTextView focusedTextView = findFocusedTextView();
				if (focusedTextView != null) {
					focusedTextView.setTextSize(true);
					isSaved = false;
				}
			}
		});
		sizeMinusButton = textSizeLayout.findViewById(R.id.btn_size_minus);
		sizeMinusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditorTextView focusedTextView = findFocusedTextView();
				if (focusedTextView != null) {
					focusedTextView.setTextSize(false);
					isSaved = false;
				}
			}
		});
		addButton = findViewById(R.id.iv_editor_add);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At MAX_PAGES pages a toast replaces the action; otherwise a new page is added
				// through the template picker.
				if (pageGroups.size() >= MAX_PAGES) {
					Toast.makeText(EditorMainActivity.this, "最多编辑9个!",
							Toast.LENGTH_LONG).show();
				} else {
					templateButton.performClick();
				}
			}
		});
		deleteButton = findViewById(R.id.iv_editor_delete);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePage();
			}
		});
		danmaLayout = findViewById(R.id.danma_edit_layout);
		danmaLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				danmaLayout.setVisibility(View.GONE);
				hideKeyboard();
			}
		});
		danmaInput = (EditText) danmaLayout.findViewById(R.id.danma_edit);
		View confirmBtn = danmaLayout.findViewById(R.id.confirm_btn);
		initColorButtons();
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input keeps the panel open. textEditMode chooses between a new item on the
				// current page and rewriting editingText with the new content and colour.
				String text = danmaInput.getText().toString();
				if (StringUtils.isEmpty(text)) {
					AppUtils.showToast(EditorMainActivity.this, "请输入内容");
				} else {
					hideKeyboard();
					addTextCheck.setChecked(false);
					danmaLayout.setVisibility(View.INVISIBLE);
					if (textEditMode) {
						ViewGroup pageGroup = pagerAdapter.getCurrentPage();
						addTextItem(pageGroup, danmaInput.getText().toString());
					} else {
						if (editingText != null) {
							editingText.setContent(danmaInput.getText()
									.toString(), colorIndex);
							editingText.requestFocus();
							editingText.requestFocusFromTouch();
							isSaved = false;
						}
					}
					textEditMode = false;
				}
			}
		});
		View closeBtn = danmaLayout.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				addTextCheck.setChecked(false);
				danmaLayout.setVisibility(View.INVISIBLE);
				if (editingText != null) {
					editingText.setLockFocus(false);
					editingText.requestFocus();
					editingText.requestFocusFromTouch();
				}
				textEditMode = false;
			}
		});
		// Uses a click listener, not a checked listener: it only opens the panel, and confirm or
		// close unchecks the box.
		addTextCheck = (CheckBox) findViewById(R.id.btn_add_textview);
		addTextCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (danmaLayout.getVisibility() != View.VISIBLE) {
					danmaLayout.setVisibility(View.VISIBLE);
					// New text always starts with the first colour and an empty input.
					selectColor(0);
					danmaInput.requestFocus();
					danmaInput.requestFocusFromTouch();
					danmaInput.setText("");
					textEditMode = true;
				}
			}
		});
		saveButton = findViewById(R.id.editor_save);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveDraft(false);
			}
		});
		completeButton = findViewById(R.id.tv_editor_main_complete);
		completeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				viewPager.requestFocus();
				publish();
			}
		});
		bubbleList = (RecyclerView) findViewById(R.id.recycle_bubble);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		bubbleList.setLayoutManager(layoutManager);
		bubbleItems = createBubbleItems();
		bubbleAdapter = new ImageStripAdapter(bubbleItems);
		bubbleAdapter
				.setClickListener(new ImageStripAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View item, int position) {
						applyBubble(position);
					}
				});
		bubbleList.setAdapter(bubbleAdapter);
		// No pages are loaded yet at this point, so the arrows start hidden; updatePageIndicator
		// shows them later.
		if (pageGroups.size() <= 1) {
			nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
		}
		mainLayout = (FrameLayout) findViewById(R.id.fl_editor_main);
	}

	/**
	 * Fills the three parallel arrays so that index i holds button i, its selection mark and its
	 * colour; that index is the colour value text items store.
	 */
	private void initColorButtons() {
		ColorButtonListener listener = new ColorButtonListener();
		Resources resources = getResources();
		int index = 0;
		int id = R.id.color_btn1;
		colorButtons[index] = findViewById(id);
		colorMarks[index] = findViewById(R.id.color_k1);
		colors[index] = resources.getColor(R.color.white);
		colorButtons[index].setOnClickListener(listener);
		index++;
		id = R.id.color_btn2;
		colorButtons[index] = findViewById(id);
		colorMarks[index] = findViewById(R.id.color_k2);
		colors[index] = resources.getColor(R.color.blue_danmu);
		colorButtons[index].setOnClickListener(listener);
		index++;
		id = R.id.color_btn3;
		colorButtons[index] = findViewById(id);
		colorMarks[index] = findViewById(R.id.color_k3);
		colors[index] = resources.getColor(R.color.gree_danmu);
		colorButtons[index].setOnClickListener(listener);
		index++;
		id = R.id.color_btn4;
		colorButtons[index] = findViewById(id);
		colorMarks[index] = findViewById(R.id.color_k4);
		colors[index] = resources.getColor(R.color.yellow_danmu);
		colorButtons[index].setOnClickListener(listener);
		index++;
		id = R.id.color_btn5;
		colorButtons[index] = findViewById(id);
		colorMarks[index] = findViewById(R.id.color_k5);
		colors[index] = resources.getColor(R.color.red_danmu);
		colorButtons[index].setOnClickListener(listener);

		// -1 makes the first selectColor call update the marks, whatever index it gets.
		previousColor = -1;
		colorIndex = -1;

	}

	/**
	 * Maps each of the five colour button ids to its index in colors.
	 */
	protected class ColorButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.color_btn1:
				selectColor(0);
				break;
			case R.id.color_btn2:
				selectColor(1);
				break;
			case R.id.color_btn3:
				selectColor(2);
				break;
			case R.id.color_btn4:
				selectColor(3);
				break;
			case R.id.color_btn5:
				selectColor(4);
				break;
			default:

				break;
			}

		}

	}

	/**
	 * Shows only the mark at index and hides the rest, and does nothing when index is already
	 * selected. Example: colorIndex 2 and index 4 make mark 4 visible and marks 0 to 3 invisible.
	 */
	protected void selectColor(int index) {
		if (colorIndex != index) {
			colorIndex = index;
			int len = colorMarks.length;
			for (int i = 0; i < len; i++) {
				colorMarks[i]
						.setVisibility(i == index ? View.VISIBLE
								: View.INVISIBLE);
			}
		}
	}

	/**
	 * Asks before removing the page the pager shows. The dialog is built once, and its confirm
	 * removes whichever page is primary at that moment.
	 */
	private void deletePage() {
		if (pageGroups.size() == 0) {
			return;
		}
		if (deleteDialog == null) {
			deleteDialog = new PromptDialog(this, true);
			Resources resources = getResources();
			String prompt = "是否删除当前页?";
			deleteDialog.setPromptText(prompt);
			String confirmText = resources.getString(R.string.yes);
			deleteDialog.setConfirmText(confirmText);
			String cancelText = resources.getString(R.string.no);
			deleteDialog.setCancelText(cancelText);
			deleteDialog.setOnPromptListener(new PromptDialog.OnPromptListener() {

				@Override
				public void cancel(PromptDialog dialog) {

				}

				@Override
				public void confirm(PromptDialog dialog) {
					if (pageGroups.size() > 0) {
						pageGroups.remove(pagerAdapter.getCurrentPage());
						pagerAdapter.notifyDataSetChanged();
						updatePageIndicator();
						Toast.makeText(EditorMainActivity.this, "删除成功",
								Toast.LENGTH_SHORT).show();
						isSaved = false;
					}
				}

				@Override
				public void createDialog(PromptDialog dialog) {

				}

				@Override
				public void dismiss(PromptDialog dialog) {

				}

			});
		}
		deleteDialog.show();

	}

	/**
	 * Shows a one-based counter and hides each arrow that has no page beyond it. Example:
	 * currentPage 2 of 5 pages gives "3/5" with both arrows shown, and currentPage 4 gives "5/5"
	 * with next hidden.
	 */
	private void updatePageIndicator() {
		if (pageGroups.size() == 0) {
			countLabel.setText("0/0");
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			countLabel.setText(currentPage + 1 + "/" + pageGroups.size());
			prevButton
					.setVisibility(currentPage == 0 ? View.INVISIBLE
					: View.VISIBLE);
			nextButton
					.setVisibility(currentPage != pageGroups.size() - 1 ? View.VISIBLE
					: View.INVISIBLE);
		}
		// Each page change turns the eraser off and makes the page interactive again, which also
		// restores the interaction renderPage turned off.
		EditorPageView editorView = getPageView(currentPage);
		if (editorView != null) {
			editorView.setInteractive(true);
			editorView.disableEraser();
			eraserCheck.setChecked(false);
			undoButton.setEnabled(editorView.canUndo());
		} else {
			undoButton.setEnabled(false);
		}
		// Eraser and add-text need a page editor view, so both are disabled when there is none.
		eraserCheck.setEnabled(editorView != null);
		addTextCheck.setEnabled(editorView != null);
	}

	/**
	 * position is an index into bubbleItems, which the strip adapter shows in the same order.
	 */
	private void applyBubble(int position) {
		EditorTextView focusedTextView = findFocusedTextView();
		if (focusedTextView != null) {
			focusedTextView.setBubble(bubbleItems.get(position));
			isSaved = false;
		} else {
			Toast.makeText(this, "请选择文字输入框！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each call passes the text area's top-left offset, its width and height, the bubble image's
	 * full width and height, the drawable and a scale. Only the first bubble starts selected.
	 */
	private List<Bubble> createBubbleItems() {
		List<Bubble> bubbles = new ArrayList<Bubble>();
		Bubble none = new Bubble();
		none.setSelected(true);
		addBubble(bubbles, none, new PointF(32, 32), 526, 340, 592, 402,
				R.mipmap.bubble0, 0.3f);
		addBubble(bubbles, null, new PointF(32, 32), 526, 340, 592, 402,
				R.mipmap.bubble1, 0.3f);
		addBubble(bubbles, null, new PointF(74, 124), 520, 293, 737, 532,
				R.mipmap.bubble2, 0.3f);
		addBubble(bubbles, null, new PointF(198, 208), 380, 160, 774, 561,
				R.mipmap.bubble3, 0.3f);
		addBubble(bubbles, null, new PointF(83, 162), 605, 309, 850, 642,
				R.mipmap.bubble4, 0.3f);
		addBubble(bubbles, null, new PointF(37, 56), 230, 128, 364, 241,
				R.mipmap.bubble5, 0.6f);
		addBubble(bubbles, null, new PointF(106, 86), 406, 248, 587, 429,
				R.mipmap.bubble6, 0.4f);
		addBubble(bubbles, null, new PointF(83, 92), 404, 256, 598, 543,
				R.mipmap.bubble7, 0.4f);
		addBubble(bubbles, null, new PointF(99, 143), 561, 311, 774, 629,
				R.mipmap.bubble8, 0.3f);
		addBubble(bubbles, null, new PointF(102, 94), 426, 283, 652, 517,
				R.mipmap.bubble9, 0.4f);
		addBubble(bubbles, null, new PointF(86, 104), 500, 297, 756, 512,
				R.mipmap.bubble10, 0.4f);
		return bubbles;
	}

	// Stores the bubble's text area as corners relative to the image size
	private void addBubble(List<Bubble> bubbles, Bubble bubble, PointF pt,
						   int width, int height, int imageWidth, int imageHeight, int resId,
						   float scale) {
		if (bubble == null) {
			bubble = new Bubble();
		}
		if (bubbles == null) {
			bubbles = new ArrayList<Bubble>();
		}
		bubble.setResId(resId);
		// Example for bubble2: offset (74, 124), area 520 by 293 and image 737 by 532 give top
		// left (74/737, 124/532) = (0.100, 0.233) and bottom right (594/737, 417/532) = (0.806,
		// 0.784).
		bubble.setTopLeft(new PointF(pt.x / imageWidth, pt.y / imageHeight));
		bubble.setTopRight(new PointF((pt.x + width) / imageWidth, pt.y / imageHeight));
		bubble.setBottomRight(new PointF((pt.x + width) / imageWidth, (pt.y + height) / imageHeight));
		bubble.setBottomLeft(new PointF(pt.x / imageWidth, (pt.y + height) / imageHeight));
		bubble.setScale(scale);
		bubbles.add(bubble);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Adds a template page whose polygons are built from relative points once the view is
	 * measured; selected also refreshes the pager and jumps to the new page. Null or empty points
	 * add nothing.
	 */
	private void addTemplatePage(final ArrayList<ArrayList<PointF>> params,
								 boolean selected) {
		if (params == null || params.size() == 0) {
			return;
		}
		final ViewGroup pageGroup = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_editor_template, null);
		final TemplateEditorView templateView = (TemplateEditorView) pageGroup
				.findViewById(R.id.templateView);
		templateView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					private boolean done;

					@Override
					public boolean onPreDraw() {
						if (!done) {
							// Measured sizes are 0 before layout, so scaling waits for the first
							// pre-draw, and done keeps it from running again.
							int h = templateView.getMeasuredHeight();
							int w = templateView.getMeasuredWidth();
							List<PolygonCanvas> shapes = buildPolygons(params, h,
									w);
							// For the default entry the first polygon gets the first picked image
							// and becomes currentModule; setting imagePaths to null makes this
							// happen only once.
							if (entryType == ENTRY_DEFAULT
									&& imagePaths != null
									&& imagePaths.size() > 0
									&& shapes != null
									&& shapes.size() > 0) {
								PolygonCanvas shape = shapes.get(0);
								currentModule = shape;
								shape.loadImage(imagePaths.get(0));
								imagePaths = null;
							}
							templateView.setShapes(shapes);
							done = true;
						}
						return true;
					}
				});
		bindTemplateCallbacks(templateView);
		pageGroups.add(pageGroup);
		if (selected) {
			pagerAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(pageGroups.size() - 1);
			updatePageIndicator();
		}
	}

	/**
	 * Each module callback records the module and its index before opening a picker or menu,
	 * because the results arrive later and read that pair.
	 */
	private void bindTemplateCallbacks(TemplateEditorView templateView) {
		templateView
				.setOnCanUndoListener(new EditorPageView.OnCanUndoListener() {

					@Override
					public void onCanUndoChanged(boolean canUndo) {
						undoButton.setEnabled(canUndo);
					}
				});
		templateView
				.setOnModuleClickListener(new TemplateEditorView.OnModuleClickListener() {

					@Override
					public void onModuleClick(int index, PolygonCanvas shape) {
						moduleIndex = index;
						currentModule = shape;
						pickModuleImage();

					}
				});
		templateView
				.setOnModuleMoreClickListener(new TemplateEditorView.OnModuleMoreClickListener() {
					@Override
					public void onModuleMoreClick(int index, PolygonCanvas shape) {
						moduleIndex = index;
						currentModule = shape;
						showModuleMenu();
					}
				});
		templateView
				.setOnModuleLongClickListener(new TemplateEditorView.OnModuleLongClickListener() {
					@Override
					public void onModuleLongClick(View view, int index,
												  PolygonCanvas shape) {
						moduleIndex = index;
						currentModule = shape;
						showModuleMenu();
					}
				});
		templateView.requestFocus();
		templateView.requestFocusFromTouch();
	}

	/**
	 * Menu entries 0, 1 and 2 open the image in an adjust popup, pick a new image, and clear the
	 * image with an empty path. Needs currentModule, which a module click sets.
	 */
	private void showModuleMenu() {
		String[] contents = getResources().getStringArray(
				R.array.editor_template_dialog_content);
		if (templateDialog == null) {
			templateDialog = new EditorTemplateDialog(EditorMainActivity.this,
					contents,
					new EditorTemplateDialog.OnPromptSelectDialogListener() {

						@Override
						public void autoChangeSelected(int index) {
							switch (index) {
								case 0:
									showModulePopup();
									break;
								case 1:
									pickModuleImage();
									break;
								case 2:
									applyImageToModule("");
									break;
								default:
									break;
							}
						}

						@Override
						public void back() {
						}
					});
			String title = getString(R.string.editor_template_dialog_title);
			templateDialog.setTitleTxt(title);
		}
		// Without an image only the "choose image" and "cancel" entries are active
		if (currentModule.getBitmap() == null) {
			String[] newContents = { "", "选择图片", "", "取消" };
			templateDialog.setClickable(newContents);
		} else {
			templateDialog.setClickable(contents);
		}

		templateDialog.show();
	}

	/**
	 * Appends a free image page, shows it and updates the counter; callers check for an empty path
	 * first.
	 */
	private void addImagePage(String path) {
		ViewGroup pageGroup = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_editor_tuya, null);
		setupImagePage(pageGroup, path, null);
		pageGroups.add(pageGroup);
		pagerAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(pageGroups.size() - 1);
		updatePageIndicator();
	}

	/**
	 * Opens a full-screen popup where the module's image can be dragged and zoomed. The header and
	 * image area take the module's width, and the image area also takes its height. A module
	 * without an image opens nothing.
	 */
	private void showModulePopup() {
		if (currentModule != null && currentModule.getBitmap() != null) {
			ViewGroup dragGroup = (ViewGroup) getLayoutInflater().inflate(
					R.layout.editor_template_single_view, null);
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			final PopupWindow popup = new PopupWindow(dragGroup,
					outMetrics.widthPixels, outMetrics.heightPixels);
			DragZoomImageView dragImage = (DragZoomImageView) dragGroup
					.findViewById(R.id.drag_zoom_view);
			View head = dragGroup.findViewById(R.id.cartoon_book_head);
			View confirm = dragGroup.findViewById(R.id.editor_edit_confirm);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TemplateEditorView templateView = findTemplateView(pagerAdapter
							.getCurrentPage());
					if (templateView != null) {
						// Confirm commits the popup's changes to the module at moduleIndex on the
						// page that is primary now.
						templateView.confirmModule(moduleIndex);
					}
					popup.dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) currentModule.getWidth(),

					LinearLayout.LayoutParams.WRAP_CONTENT);
			head.setLayoutParams(params);

			LinearLayout.LayoutParams paramsd = new LinearLayout.LayoutParams(
					(int) currentModule.getWidth(),
					(int) currentModule.getHeight());
			dragImage.setLayoutParams(paramsd);
			dragImage.setShape(currentModule);
			// The negative offset of the header's height makes the popup start at the top of the
			// header rather than below it.
			popup.showAsDropDown(headView, 0, 0 - headView.getHeight());
		}
	}

	/**
	 * selectType 1 opens the gallery, 0 the camera and 2 the material picker; results come back in
	 * onActivityResult or onNewIntent and fill currentModule.
	 */
	private void pickModuleImage() {
		EditorChooseImageDialog dialog = new EditorChooseImageDialog(
				EditorMainActivity.this,
				R.style.EditorChooseImageDialog,
				new EditorChooseImageDialog.OnHeaderSelectDialogListener() {
					@Override
					public void headerSelectedType(final int selectType) {
						if (selectType == 1) {
							pickImage(REQUEST_PICK_IMAGE);
						} else if (selectType == 0) {
							startCamera(REQUEST_CAPTURE_IMAGE);
						} else if (selectType == 2) {
							openMaterialPicker();
							// Set after starting the picker; it is only read when paths come back.
							pickingMaterial = true;
						}

					}
				});
		dialog.show();
	}

	/**
	 * maxSize is the number of free page slots, for example 9 - 4 = 5 with four pages.
	 */
	private void openMaterialPicker() {
		Intent i = new Intent(this, ColleaguesMaterialActivity.class);
		i.putExtra("maxSize", MAX_PAGES - pageGroups.size());
		i.putExtra("isNeedRequest", true);
		startActivityForResult(i, REQUEST_MATERIALS);
	}

	private void startCamera(int request) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A null URI from createCameraUri is passed as the output extra as is.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraUri());
		startActivityForResult(intent, request);
	}

	/**
	 * Names the photo "ksPhone_camera_" plus a yyyyMMddHHmmss stamp of the current time plus
	 * ".jpg", and keeps its URI in cameraUri. Without mounted external storage it shows a toast
	 * and returns null.
	 */
	private Uri createCameraUri() {
		Uri u = null;
		String phoneDir = "";
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			phoneDir = AppConstants.CAMERA_DIR;
			File f = new File(phoneDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String newTime = format.format(new Date());
			String pictureName = "ksPhone_camera_" + newTime + ".jpg";
			String path = phoneDir + pictureName;
			cameraUri = Uri.fromFile(new File(path));
			u = cameraUri;
		} else {
			AppUtils.showToast(this, "无法保存编辑的照片，请检查SD卡是否挂载");
		}

		return u;
	}

	private void pickImage(int pick) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent = Intent.createChooser(intent, "选择图片");
		startActivityForResult(intent, pick);
	}

	/**
	 * Only template pages take module images; on a plain image page, or with no page, nothing
	 * happens and isSaved is kept. The loading dialog covers the view's own image loading.
	 */
	private void applyImageToModule(String path) {
		EditorPageView pageView = getPageView(currentPage);
		if (pageView != null && pageView instanceof TemplateEditorView) {
			TemplateEditorView templateView = (TemplateEditorView) pageView;
			templateView.applyImage(moduleIndex, path,
					new TemplateEditorView.OnTemplateApplyListener() {
						@Override
						public void onApplyStarted() {
							showLoading();
						}

						@Override
						public void onApplyFinished() {
							hideLoading();
						}
					});
			isSaved = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			Uri uri;
			switch (requestCode) {
				// Camera results are read back from cameraUri.
				case REQUEST_CAPTURE_IMAGE:
					if (cameraUri != null) {
						path = EditorFileUtils.getPathFromUri(EditorMainActivity.this,
								cameraUri);
						applyImageToModule(path);
					}
					break;
				case REQUEST_PICK_IMAGE:
					uri = data.getData();
					path = EditorFileUtils.getPathFromUri(this, uri);
					applyImageToModule(path);
					break;
				case REQUEST_PICK_PAINT:
					uri = data.getData();
					path = EditorFileUtils.getPathFromUri(this, uri);
					if (!TextUtils.isEmpty(path)) {
						addImagePage(path);
						isSaved = false;
					}
					break;
				case REQUEST_CAPTURE_PHOTO:
					if (cameraUri != null) {
						path = EditorFileUtils.getPathFromUri(this, cameraUri);
						if (!TextUtils.isEmpty(path)) {
							addImagePage(path);
							cameraUri = null;
							isSaved = false;
						}
					}
					break;
				case REQUEST_PATHS:
					List<String> paths = data.getStringArrayListExtra("paths");
					if (paths != null && paths.size() > 0) {
						// Only the first returned path fills the module.
						applyImageToModule(paths.get(0));
					}
					break;
				case REQUEST_TEMPLATE:
					ArrayList<ArrayList<PointF>> pointFs = (ArrayList<ArrayList<PointF>>) data
							.getExtras().getSerializable("points");
					addTemplatePage(pointFs, true);
					isSaved = false;
					break;
				case REQUEST_MATERIALS:
					List<String> mpaths = data.getStringArrayListExtra("paths");
					String srcUrl = data.getStringExtra("srcUrl");
					// Material paths are prefixed with the returned srcUrl and become image pages
					// until MAX_PAGES is reached; then the last page is shown.
					for (int i = 0; i < mpaths.size(); i++) {
						path = srcUrl + mpaths.get(i);
						ViewGroup pageGroup = (ViewGroup) View.inflate(this,
								R.layout.layout_editor_tuya, null);
						setupImagePage(pageGroup, path, null);
						pageGroups.add(pageGroup);
						if (pageGroups.size() == MAX_PAGES) {
							break;
						}
					}
					pagerAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(pageGroups.size() - 1);
					updatePageIndicator();
					break;
				default:
					break;

			}

		}

	}


	// Converts relative template points into pixel coordinates of the measured view
	private List<PolygonCanvas> buildPolygons(
			ArrayList<ArrayList<PointF>> pointFs, int h, int w) {
		// Example: (0.5, 0.25) on a view 720 wide and 1280 high becomes (360, 320). Note that h
		// comes before w in the parameters.
		List<PolygonCanvas> shapes = new ArrayList<PolygonCanvas>();
		for (ArrayList<PointF> p : pointFs) {
			PolygonCanvas shape = new PolygonCanvas();
			ArrayList<PointF> actures = new ArrayList<PointF>();
			for (PointF pt : p) {
				actures.add(new PointF(Math.round(pt.x * w), Math.round(pt.y
						* h)));
			}
			shape.setPoints(actures);
			shapes.add(shape);
		}
		return shapes;
	}

	/**
	 * Writes the draft under draftTimestamp, which is fixed for the life of this activity.
	 * Repeated saves therefore reuse one directory rather than the draft opened through saveKey.
	 * Returns false if any page failed to be written.
	 */
	private boolean prepareDraftFiles() {
		boolean saved = true;
		EditorFileUtils.createDraftDir(draftTimestamp);
		draftDir = EditorFileUtils.getDraftDir(draftTimestamp);
		// The draft key derived from saveKey is stored with the theme in the draft info.
		String relativePath = draftApi.getDraftKey(saveKey);
		draftApi.saveDraftInfo(draftDir, relativePath, themeId);
		DecimalFormat df = new DecimalFormat("00");
		for (int i = 0; i < pageGroups.size(); i++) {
			try {
				ViewGroup pageGroup = pageGroups.get(i);
				// Only the first page is drawn as a whole image, saved as "0" plus draftTimestamp
				// plus ".d".
				if (i == 0) {
					final int page = i;
					// renderPage touches views, so it runs on the main thread while this worker
					// waits for it.
					Bitmap bitmap = onMainThread(() -> renderPage(page));
					EditorFileUtils.saveBitmap(draftDir, i + draftTimestamp
							+ ".d", bitmap);
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				String draftPath = draftDir + File.separator + i + ".d";
				// Old layer and item records for this page path are cleared before the current
				// ones are written, so a repeated save does not duplicate them.
				draftApi.clearDraftLayer(draftPath);
				draftApi.clearDraftItems(draftPath);
				for (int j = 0; j < pageGroup.getChildCount(); j++) {
					View child = pageGroup.getChildAt(j);
					if (child instanceof EditorTextView) {
						// Example: draftTimestamp T, page 3 and child 5 give T + "03" + "5"; the
						// two-digit page number keeps names of different pages apart.
						String draftName = draftTimestamp + df.format(i) + j;
						EditTextItem edt = ((EditorTextView) child)
								.getEditorDraftsText();
						edt.setDraftPath(draftPath);
						edt.setDraftName(draftName);
						draftApi.saveTextItem(edt);
					}
					if (child instanceof EditorPageView) {
						List<EditImageItem> edbs = onMainThread(() -> ((EditorPageView) child)
								.getDraftsBitmapInfo());
						List<Bitmap> bitmaps = onMainThread(() -> ((EditorPageView) child)
								.getDraftsBitmap());
						// Item k pairs with bitmap k; each bitmap is written as page_k.d, and the
						// item records that file.
						for (int k = 0; k < edbs.size(); k++) {
							EditImageItem edb = edbs.get(k);
							edb.setDraftPath(draftPath);
							String draftFile = draftDir + File.separator + i
									+ "_" + k + ".d";
							EditorFileUtils.saveBitmap(draftDir, i + "_" + k + ".d",
									bitmaps.get(k));
							edb.setDraftFile(draftFile);
							edb.setDraftName(draftTimestamp + df.format(i) + k);
							draftApi.saveImageItem(edb);
						}
						// Editor views of pages other than the visible one release their resources
						// once their data has been read.
						if (i != currentPage) {
							runOnUiThread(() -> ((EditorPageView) child).release());
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}
		return saved;
	}

	/**
	 * Saves the current pages as a draft in the background. When finish is true, the draft opened
	 * through saveKey is also deleted and the activity closes once the save succeeds.
	 */
	private void saveDraft(final boolean finish) {
		// Checks run in this order: full store, no pages, unmounted storage, unmeasured pages;
		// each shows a toast and stops.
		if (draftFull) {
			AppUtils.showToast(this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
			return;
		}
		if (pageGroups.size() == 0) {
			AppUtils.showToast(this, "编辑内容空，无法保存至草稿箱");
			return;
		}
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			AppUtils.showToast(this, "无法保存至草稿箱，请检查SD卡是否挂载");
			return;
		}
		if (!ensureMeasured()) {
			AppUtils.showToast(this,
					getString(R.string.editor_no_measure_toast));
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(EditorMainActivity.this, true);
				}
				loadingDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				if (!prepareDraftFiles()) {
					return false;
				}
				// The opened draft is deleted only after the new files were written.
				if (finish) {
					deleteDraft();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean aVoid) {
				loadingDialog.dismiss();
				if (!aVoid) {
					AppUtils.showToast(EditorMainActivity.this, "保存数据出错,请重试");
					// mainLayout is emptied in both outcomes to detach the pages that
					// ensureMeasured attached.
					mainLayout.removeAllViews();
					return;
				}
				Toast.makeText(EditorMainActivity.this, "保存成功！", Toast.LENGTH_LONG)
						.show();
				isSaved = true;
				draftSaved = true;
				mainLayout.removeAllViews();
				if (finish) {
					finish();
				}
			}
		}.execute();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Removes the files at saveKey when it is set, then asks draftApi to delete that draft.
	 */
	public void deleteDraft() {
		if (!TextUtils.isEmpty(saveKey)) {
			File f = new File(saveKey);
			EditorFileUtils.deleteFile(f);
		}
		draftApi.deleteDraft(saveKey);
	}

	private void publish() {
		// The publishing flag, checked and set under the activity lock, drops repeated taps until
		// publishHandler clears it; each early return clears it too.
		synchronized (this) {
			if (!publishing) {
				publishing = true;
				if (pageGroups.size() == 0) {
					AppUtils.showToast(this, "编辑内容空，无法发布");
					publishing = false;
					return;
				}
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(this, true);
				}
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				if (!ensureMeasured()) {
					AppUtils.showToast(this,
							getString(R.string.editor_no_measure_toast));
					loadingDialog.dismiss();
					publishing = false;
					return;
				}

				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						return doPublish();
					}

					@Override
					protected void onPostExecute(Boolean result) {
						Message msg = Message.obtain();
						msg.obj = result;
						// handleMessage is called directly, not through a message queue, on the
						// thread running onPostExecute.
						publishHandler.handleMessage(msg);
					}
				}.execute();
			}
		}

	}

	private void hideKeyboard() {
		// Uses the window's decor view token, so the keyboard hides whichever view holds focus.
		View focusView = EditorMainActivity.this.getWindow().peekDecorView();
		if (null != focusView) {
			InputMethodManager imm = (InputMethodManager) EditorMainActivity.this
					.getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

	/**
	 * Writes each page as a JPEG, plus its image layers, into a new directory named by a fresh
	 * timestamp, and collects text and image items in textDrafts and imageDrafts for the complete
	 * screen. Returns false only on an IOException.
	 */
	private boolean doPublish() {
		boolean result = false;
		publishTimestamp = String.valueOf(System.currentTimeMillis());
		try {
			EditorFileUtils.createPublishDir(publishTimestamp);
			publishPath = EditorFileUtils.getPublishDir(publishTimestamp);
			DecimalFormat df = new DecimalFormat("00");
			// The lists are cleared so that a second publish does not carry items from the first.
			textDrafts.clear();
			imageDrafts.clear();
			Bitmap bitmap = null;
			for (int i = 0; i < pageGroups.size(); i++) {
				ViewGroup pageGroup = pageGroups.get(i);
				final int page = i;
				// Every page is rendered, unlike in the draft save; a page that renders to null
				// writes no JPEG.
				bitmap = onMainThread(() -> renderPage(page));
				if (bitmap != null) {
					EditorFileUtils.saveJpeg(publishPath, "p" + i + draftTimestamp
							+ ".jpg", bitmap);
				}
				String draftPath = publishPath + File.separator + "p" + i
						+ ".jpg";
				for (int j = 0; j < pageGroup.getChildCount(); j++) {
					View child = pageGroup.getChildAt(j);
					if (child instanceof EditorTextView) {
						// Names use "p" and publishTimestamp; for example, page 1 child 2 gives
						// "p" + timestamp + "01" + "2".
						String draftName = "p" + publishTimestamp + df.format(i) + j;
						EditTextItem edt = ((EditorTextView) child)
								.getEditorDraftsText();
						edt.setDraftPath(draftPath);
						edt.setDraftName(draftName);
						textDrafts.add(edt);
					}
					if (child instanceof EditorPageView) {
						List<EditImageItem> edbs = onMainThread(() -> ((EditorPageView) child)
								.getDraftsBitmapInfo());
						List<Bitmap> bitmaps = onMainThread(() -> ((EditorPageView) child)
								.getDraftsBitmap());
						for (int k = 0; k < edbs.size(); k++) {
							EditImageItem edb = edbs.get(k);
							edb.setDraftPath(draftPath);
							String draftFile = publishPath + File.separator + "p"
									+ i + "_" + k + ".jpg";
							EditorFileUtils.saveBitmap(publishPath, "p" + i + "_" + k + ".jpg",
									bitmaps.get(k));
							edb.setDraftFile(draftFile);
							edb.setDraftName("p" + publishTimestamp + df.format(i) + k);
							imageDrafts.add(edb);
						}
						if (i != currentPage) {
							runOnUiThread(() -> ((EditorPageView) child).release());
						}
					}
				}
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// The save tasks' worker threads run their view work here, on the main thread that lays out and
	// draws the same views, and wait for its result
	private <T> T onMainThread(Callable<T> work) {
		// When called on the main thread itself, runOnUiThread runs the task at once, so get
		// returns without waiting. Any failure, including an exception thrown by the work, comes
		// back wrapped in a RuntimeException.
		FutureTask<T> task = new FutureTask<T>(work);
		runOnUiThread(task);
		try {
			return task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Pages that were never laid out are attached to the hidden container and laid out at its size
	private boolean ensureMeasured() {
		// Measures with EXACTLY specs at mainLayout's current size, so each page matches the
		// container. Pages stay attached until mainLayout is emptied, and instantiateItem does not
		// add a page that still has a parent.
		for (ViewGroup pageGroup : pageGroups) {
			if (pageGroup.getWidth() == 0 || pageGroup.getHeight() == 0) {
				mainLayout.addView(pageGroup);
				pageGroup.measure(View.MeasureSpec.makeMeasureSpec(mainLayout.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(mainLayout.getHeight(), View.MeasureSpec.EXACTLY));
				pageGroup.layout(0, 0, mainLayout.getWidth(), mainLayout.getHeight());
			}
		}
		return true;
	}

	/**
	 * Must run on the main thread. Returns null for a page with zero width or height.
	 */
	private Bitmap renderPage(int position) {
		Bitmap result = null;
		ViewGroup pageGroup = pageGroups.get(position);
		TemplateEditorView.ShowParams param = null;
		if (pageGroup.getWidth() != 0 && pageGroup.getHeight() != 0) {
			EditorPageView current = null;
			for (int j = 0; j < pageGroup.getChildCount(); j++) {
				View child = pageGroup.getChildAt(j);
				if (child instanceof EditorPageView) {
					current = (EditorPageView) child;
					// Interaction and the "more" controls are turned off, and text items stop
					// adjusting layout, so the drawing shows only content; the loop below restores
					// only the "more" controls and text layout.
					current.setInteractive(false);
					current.setShowMore(false);
					if ((current instanceof TemplateEditorView)) {
						param = ((TemplateEditorView) current).getShowParams();
					}
				}
				if (child instanceof EditorTextView) {
					((EditorTextView) child).setCanAdjustLayout(false);
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pageGroup.getWidth(),
					pageGroup.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			pageGroup.draw(canvas);
			// Template pages are cropped to their shown area. Example: show point (36, 60), width
			// 648 and height 1160 on a 720 by 1280 page keep x 36 to 684 and y 60 to 1220.
			if (param != null) {
				Bitmap clip = Bitmap.createBitmap(bitmap, (int) param.point.x,
						(int) param.point.y, (int) param.width,
						(int) param.height);
				bitmap.recycle();
				result = clip;
			} else {
				result = bitmap;
			}
			// Only the last editor view found is released, and only when it is not on the visible
			// page.
			if (current != null && position != currentPage) {
				current.release();
			}
			for (int j = 0; j < pageGroup.getChildCount(); j++) {
				View child = pageGroup.getChildAt(j);
				if (child instanceof EditorTextView) {
					((EditorTextView) child).setCanAdjustLayout(true);
				}
				if (child instanceof EditorPageView) {
					((EditorPageView) child).setShowMore(true);
				}
			}
		}
		return result;
	}

	/**
	 * New text takes the current colour and gets focus; then the size and bubble toggles are
	 * updated.
	 */
	protected void addTextItem(ViewGroup pageGroup, String content) {
		EditorTextView textItem = new EditorTextView(this);
		bindTextItem(pageGroup, textItem);
		textItem.setContent(content, colorIndex);
		textItem.requestFocus();
		textItem.requestFocusFromTouch();
		pageGroup.addView(textItem);
		refreshTextButtons();
		isSaved = false;
	}

	/**
	 * Delete removes the item from its own page. Edit reopens the text panel with the item's
	 * content and colour and makes it editingText. Any focus change updates the toggles and marks
	 * the edit unsaved.
	 */
	private void bindTextItem(final ViewGroup pageGroup,
							  final EditorTextView textItem) {
		textItem.setFocusable(true);
		textItem.setFocusableInTouchMode(true);
		textItem.setOnDeleteListener(new EditorTextView.OnDeleteListener() {
			@Override
			public void onDelete() {
				pageGroup.removeView(textItem);
			}
		});
		textItem.setOnEditClickListener(new EditorTextView.OnEditClickListener() {

			@Override
			public void onEditClick(String content, int color) {
				editingText = textItem;
				danmaLayout.setVisibility(View.VISIBLE);
				danmaInput.setText(content);
				danmaInput.selectAll();
				selectColor(color);
				danmaInput.requestFocus();
				danmaInput.requestFocusFromTouch();
			}
		});
		textItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				refreshTextButtons();
				isSaved = false;
			}
		});
	}

	/**
	 * Returns the first focused EditorTextView child of the primary page, or null when there is
	 * none or no page.
	 */
	private EditorTextView findFocusedTextView() {
		ViewGroup pageGroup = pagerAdapter.getCurrentPage();
		if (pageGroup != null) {
			for (int i = 0; i < pageGroup.getChildCount(); i++) {
				View child = pageGroup.getChildAt(i);
				if (child.isFocused() && child instanceof EditorTextView) {
					return (EditorTextView) child;
				}
			}
		}
		return null;
	}

	/**
	 * The size and bubble toggles work only on a focused text item. Without one they are disabled,
	 * and unchecking a checked toggle runs its listener, which hides its panel.
	 */
	private void refreshTextButtons() {
		if (findFocusedTextView() != null) {
			sizeCheck.setEnabled(true);
			controlCheck.setEnabled(true);
		} else {
			sizeCheck.setEnabled(false);
			controlCheck.setEnabled(false);
			sizeCheck.setChecked(false);
			controlCheck.setChecked(false);
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * With a full store it leaves without saving, and with no pages it just leaves. Unsaved
	 * changes open a dialog whose confirm saves and then closes; otherwise it leaves, first
	 * deleting the opened draft if a save succeeded here.
	 */
	private void handleBack() {
		if (draftFull) {
			AppUtils.showToast(this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
			finish();
		} else {
			if (pageGroups.size() == 0) {
				finish();
			} else {
				if (!isSaved) {
					if (backDialog == null) {
						backDialog = new PromptDialog(this, true);
						Resources resources = getResources();
						String prompt = getString(R.string.editor_main_dialog_back);
						backDialog.setPromptText(prompt);
						String confirmText = resources
								.getString(R.string.editor_main_dialog_back_yes);
						backDialog.setConfirmText(confirmText);
						String cancelText = resources
								.getString(R.string.editor_main_dialog_back_no);
						backDialog.setCancelText(cancelText);
						backDialog
								.setOnPromptListener(new PromptDialog.OnPromptListener() {

									@Override
									public void cancel(PromptDialog dialog) {
										// Leaves only on a cancel that no dismiss callback came
										// before; the flag is then reset so the next showing
										// starts clean.
										if (!backDialogDismissed) {
											finish();
										}
										backDialogDismissed = false;
									}

									@Override
									public void confirm(PromptDialog dialog) {
										backDialog.dismiss();
										saveDraft(true);
									}

									@Override
									public void createDialog(PromptDialog dialog) {

									}

									@Override
									public void dismiss(PromptDialog dialog) {
										backDialogDismissed = true;
									}
								});
					}
					backDialog.show();
				} else {
					if (draftSaved) {
						deleteDraft();
					}
					finish();
				}
			}
		}
	}

	/**
	 * Returns the last EditorPageView child, or null for a null group or a group without one.
	 */
	private EditorPageView findPageView(ViewGroup pageGroup) {
		EditorPageView result = null;
		if (pageGroup != null) {
			for (int i = 0; i < pageGroup.getChildCount(); i++) {
				View child = pageGroup.getChildAt(i);
				if (child instanceof EditorPageView) {
					result = (EditorPageView) child;
				}
			}
		}
		return result;
	}

	private TemplateEditorView findTemplateView(ViewGroup pageGroup) {
		TemplateEditorView result = null;
		if (pageGroup != null) {
			for (int i = 0; i < pageGroup.getChildCount(); i++) {
				View child = pageGroup.getChildAt(i);
				if (child instanceof TemplateEditorView) {
					result = (TemplateEditorView) child;
				}
			}
		}
		return result;
	}

	/**
	 * Positions at or past the page count give null.
	 */
	private EditorPageView getPageView(int position) {
		if (pageGroups != null && pageGroups.size() > position) {
			return findPageView(pageGroups.get(position));
		}
		return null;
	}

	/**
	 * Serves pageGroups directly as pager pages, with each page view acting as its own key object,
	 * and remembers the primary page so toolbar actions can find it.
	 */
	class EditorPagerAdapter extends PagerAdapter {
		private Context context;
		private ViewGroup primary;

		public EditorPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return pageGroups.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Releases the editor view of the page now at this position before detaching the view.
			EditorPageView pageView = getPageView(position);
			if (pageView != null) {
				pageView.release();
			}
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page that already has a parent, such as one still in mainLayout after
			// ensureMeasured, is returned without being added.
			ViewGroup pageGroup = pageGroups.get(position);
			ViewGroup group = (ViewGroup) pageGroup.getParent();
			if (group == null) {
				container.addView(pageGroup);
			}
			return pageGroup;
		}

		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be re-created on notifyDataSetChanged
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
								   Object object) {
			super.setPrimaryItem(container, position, object);
			// getCurrentPage returns null until the pager sets a primary item.
			primary = (ViewGroup) object;
		}

		public ViewGroup getCurrentPage() {
			return primary;
		}
	}

}
