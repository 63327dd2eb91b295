/*
 * Runs a multi-page comic editor. Each page is either a drawing page over one picture or a
 * template page whose polygon modules hold pictures, and both kinds can carry movable text boxes.
 * onCreate reads the intent, wires the toolbar, and then builds the pages list from file paths,
 * stored drafts or normalized template points, mostly on a background task. The pager adapter
 * serves that list, and every tool reaches its page through the adapter's current view. Saving a
 * draft and exporting for publishing both attach unmeasured pages to a measuring layer first, then
 * render and record each page off the UI thread.
 */
package cn.qualelor.cartoon.ui;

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
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppPaths;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.BubbleAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.editor.DragZoomImageView;
import cn.qualelor.cartoon.editor.EditorConstants;
import cn.qualelor.cartoon.editor.EditorTextView;
import cn.qualelor.cartoon.editor.PageEditorView;
import cn.qualelor.cartoon.editor.TemplateEditorView;
import cn.qualelor.cartoon.editor.model.BubbleShape;
import cn.qualelor.cartoon.editor.model.ImageDraft;
import cn.qualelor.cartoon.editor.model.TemplateShape;
import cn.qualelor.cartoon.editor.model.TextDraft;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.widget.ActionListDialog;
import cn.qualelor.cartoon.widget.ConfirmDialog;
import cn.qualelor.cartoon.widget.ImageChooserDialog;
import cn.qualelor.cartoon.widget.LoadingDialog;
import cn.qualelor.cartoon.widget.LoadingDialog2;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Editing actions set isSaved to false, and a successful draft save sets it to true.
 * handleBackPressed reads it to choose between exiting at once and asking first.
 */
public class EditorMainActivity extends BaseActivity{
	
	/**
	 * Draft store client taken from the application context in readIntent. checkDraftFull queries
	 * it, so readIntent must run before that check.
	 */
	private ApiClient draftApi;
	private EditorConstants fileHelper;
	private static final String TAG = "MainEditorActivity";
	private List<ViewGroup> pages;
	/**
	 * Holds one of the four MODE_ values, read from the "type" extra with MODE_PATHS as the
	 * default. It decides how loadPages builds the pages.
	 */
	private int editMode;
	private final static int MODE_PATHS = 0;
	private final static int MODE_DRAFT = 1;
	private final static int MODE_POINTS = 2;
	private final static int MODE_TEMPLATE = 3;
	/**
	 * Page cap shared by the add button and by each loop that appends picked pictures as pages.
	 */
	private final static int MAX_PAGES = 9;
	private ViewPager pager;
	private EditorPageAdapter pagerAdapter;
	private LoadingDialog loadingDialog;
	private TextView pageCountText;
	private View prevButton, nextButton;
	/**
	 * File Uri of the last camera launch, set by createCameraUri. The camera cases in
	 * onActivityResult read the picture location from this field, not from the returned intent.
	 */
	private Uri cameraUri;
	private TextView titleText;
	private CheckBox eraserCheck;
	private View undoButton;
	private View addButton, deleteButton;
	private CheckBox sizeCheck, bubbleToggle;
	private View textSizeLayout,addPhotoLayout;
	private View sizePlusButton, sizeMinusButton;
	private View addMaterialButton;
	private ImageView addTemplateButton, addPaintButton, addCameraButton;
	private View saveButton, completeButton;
	private RecyclerView bubbleList;
	private List<BubbleShape> bubbles;
	private BubbleAdapter bubbleAdapter;
	private CheckBox addTextCheck;
	private FrameLayout measureLayer;
	private String srcUrl;
	private String publishPath;
	private String draftDir;
	private ArrayList<TextDraft> textDrafts;
	private ArrayList<ImageDraft> bubbleDrafts;
	/**
	 * Fixed once per activity instance and used to name the draft folder and its keys, so repeated
	 * draft saves in one session reuse the same folder and file names.
	 */
	private String timestamp;
	/**
	 * Polygons for MODE_POINTS. scalePointsToShapes multiplies each coordinate by the measured
	 * view width or height, so the coordinates are fractions of the page size.
	 */
	private ArrayList<ArrayList<PointF>> pointsList;
	private LoadingDialog2 progressDialog;
	protected ConfirmDialog deleteDialog;
	private View backButton;
	private View danmaEditLayout;
	private EditText danmaEditText;
	/**
	 * True from opening the text panel through the add-text checkbox until confirm or close.
	 * Confirm reads it to decide between creating a new text box and updating editingText.
	 */
	private Boolean addingText = false;
	/**
	 * Set while an export is running and cleared by saveHandler, so a second tap on complete
	 * returns early instead of starting a parallel export.
	 */
	private boolean isSaving;
	private EditorTextView editingText;
	/**
	 * Key of a reopened draft. When it is non-empty the session starts as saved, the
	 * full-draft-box check is skipped, and deleteOriginalDraft uses it both as a directory path
	 * and as a record key.
	 */
	private String saveKey;
	private boolean isSaved;
	private boolean isBlank;
	/**
	 * Set by the back dialog's positive and cancel callbacks just before dismissal so that
	 * onDismiss does not finish the activity itself.
	 */
	private boolean exitPending;
	/**
	 * Becomes true after any successful draft save in this session. handleBackPressed then deletes
	 * the draft at saveKey before exiting.
	 */
	private boolean savedOnce;
	private boolean draftSaveFailed;
	protected int colorIndex;
	protected int selectedColorIndex;
	/**
	 * The three arrays below share indices 0 to 4 in the order that ColorClickListener maps button
	 * ids. colorMarks shows which slot is currently selected.
	 */
	protected View[] colorButtons=new View[5];
	protected View[] colorMarks=new View[5];
	protected int[] colorValues=new int[5];
	private String themeId;
	private String themeName;
	private String themeImage;
	/**
	 * Pager position, updated in onPageSelected. editorViewAt uses it to reach the shown page, and
	 * the save and export loops use it to choose which page editors are not released.
	 */
	private int currentPage = 0;
	private ActionListDialog templateDialog;

	//更换模板图片所需
	private List<String> imagePaths;
	/**
	 * Template module last touched on a template page, set together with moduleIndex by the module
	 * listeners. Crop, replace and clear all act on this module.
	 */
	private TemplateShape selectedShape;
	private int moduleIndex;
	private View headView;
	/**
	 * Set when the module image chooser launches the material picker, and cleared by the bottom
	 * material button. onNewIntent reads it to decide whether returned paths replace a module
	 * image or become new pages.
	 */
	private boolean materialPending;
	/**
	 * Computed once in onCreate. While it is true, saveDraft refuses to run and back exits without
	 * the dialog.
	 */
	private boolean draftBoxFull;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int REQUEST_PICK_TEMPLATE_IMAGE = 0;
	public static final int REQUEST_CAMERA_TEMPLATE = 1;
	public static final int REQUEST_PICK_PAINT = 2;
	public static final int REQUEST_CAMERA_PAINT = 3;
	public static final int REQUEST_TEMPLATE_POINTS = 4;
	public static final int REQUEST_RESERVED = 5;
	public static final int REQUEST_PICK_PATHS = 6;
	public static final int REQUEST_MATERIAL = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName(TAG);
		setContentView(R.layout.activity_editor_main);
		// readIntent must run first because initViews, initPages and checkDraftFull read the api,
		// mode, paths and saveKey it sets. initViews must run before initPages because loading
		// uses the adapter, the page counter and the buttons.
		readIntent();
		initViews();
		initPages();
		checkDraftFull();
	}

	private void checkDraftFull() {
		// For example, with 12 stored drafts and no saveKey the box counts as full. A reopened
		// draft, which has a non-empty saveKey, is never marked full by this check.
		draftBoxFull = draftApi.getDrafts().size() >= 12 && TextUtils.isEmpty(saveKey);
		if (draftBoxFull) {
			AppUtils.showToast(EditorMainActivity.this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
		}
	}

	@SuppressWarnings("unchecked")
	private void readIntent() {
		draftApi = AppUtils.getAppContext(this).getApiClient();
		fileHelper = new EditorConstants(this);
		Intent intent = getIntent();
		// The theme extras are only passed on to EditorCompleteActivity when publishing succeeds.
		themeId = getIntent().getStringExtra("themeId");
		themeName = getIntent().getStringExtra("themeName");
		themeImage = getIntent().getStringExtra("themeImage");
		editMode = intent.getIntExtra("type", MODE_PATHS);
		imagePaths = intent.getStringArrayListExtra("paths");
		srcUrl = intent.getStringExtra("srcUrl");
		// The "points" extra is expected to be a serialized list of polygons. The cast is
		// unchecked, and a missing extra leaves pointsList null, which addPointsPage ignores.
		pointsList = (ArrayList<ArrayList<PointF>>) getIntent().getExtras().getSerializable("points");
		timestamp = String.valueOf(System.currentTimeMillis());

		saveKey = intent.getStringExtra("saveKey");
		isBlank = intent.getBooleanExtra("isBlank",false);
		if (!TextUtils.isEmpty(saveKey)) {
			isSaved = true;
		}
		// These two lists are cleared and refilled by exportPublishFiles and then sent to the
		// completion screen.
		textDrafts = new ArrayList<TextDraft>();
		bubbleDrafts = new ArrayList<ImageDraft>();
		pages = new ArrayList<ViewGroup>();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handles pickers that return by starting this activity again with "paths" and an optional
		// "srcUrl" prefix. Each path is the prefix joined to an item, and an empty or missing list
		// does nothing.
		final List<String> paths = intent.getStringArrayListExtra("paths");
		String url = intent.getStringExtra("srcUrl");
		if (paths == null || paths.size() == 0) {
			return;
		}
		// When a template module is waiting for material, only the first path is used, and it goes
		// into the selected module instead of creating a page.
		if (materialPending) {
			String path = TextUtils.isEmpty(url) ? "" : url;
			path += paths.get(0);
			applyTemplateImage(path);
			return;
		}
		// Each path becomes a drawing page. The loop stops once the page count equals MAX_PAGES
		// right after an append.
		for (int i = 0; i < paths.size(); i++) {
			String path = TextUtils.isEmpty(url) ? "" : url;
			path += paths.get(i);
			ViewGroup view = (ViewGroup) View.inflate(this, R.layout.layout_editor_tuya, null);
			addImagePage(view, path, null);
			pages.add(view);
			if (pages.size() == MAX_PAGES) {
				break;
			}
		}
		// The pager refreshes and jumps to the last page, and the indicator follows.
		pagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(pages.size() - 1);
		updatePageIndicator();
	}

	private void loadPages() {
		// Clears pages first so that this method rebuilds the list from scratch whenever it is
		// called.
		pages.clear();
		if (editMode == MODE_PATHS) {
			if (imagePaths == null) {
				return;
			}
			ViewGroup view;
			for (int i = 0; i < imagePaths.size(); i++) {
				view = (ViewGroup) View.inflate(this, R.layout.layout_editor_tuya, null);
				addImagePage(view, imagePaths.get(i), null);
				pages.add(view);
				if (pages.size() == MAX_PAGES) {
					break;
				}
			}
		} else if (editMode == MODE_DRAFT) {
			//查找草稿
			if (imagePaths == null || imagePaths.size() == 0) {
				return;
			}
			for (int i = 0; i < imagePaths.size(); i++) {
				String draftKey = imagePaths.get(i);
				List<ImageDraft> imageDrafts = draftApi.getImageDrafts(draftKey);
				List<TextDraft> textDrafts = draftApi.getTextDrafts(draftKey);
				if (imageDrafts == null || imageDrafts.size() <= 0) {
					continue;
				}
				ViewGroup view = null;
				// One image record whose type is not 1 becomes a drawing page with its saved
				// matrix. Several records, or a single record of type 1, become a template page
				// with one module per record.
				if (imageDrafts.size() ==1 && imageDrafts.get(0).getType() != 1) {
					ImageDraft imageDraft = imageDrafts.get(0);
					//涂鸦页
					view = (ViewGroup) View.inflate(this, R.layout.layout_editor_tuya, null);
					addImagePage(view, imageDraft.getPath(), imageDraft.getMatrix());
				} else if (imageDrafts.size() > 1 || (imageDrafts.size() == 1 && imageDrafts.get(0).getType() == 1)){
					view = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_editor_template, null);
					addTemplatePage(imageDrafts, view);
				}
				// This loop reads the local textDrafts returned by the draft store for this key,
				// not the field of the same name. Each entry is rebuilt as a text box on the page.
				for (TextDraft nextTextDraft : textDrafts) {
					EditorTextView edittext = new EditorTextView(this);
					bindTextListeners(view, edittext);
					edittext.setDraft(nextTextDraft);
					view.addView(edittext);
				}
				pages.add(view);
			}
		} else if (editMode == MODE_POINTS) {
			// A points page is appended without its own refresh, because the notify and the
			// indicator update below cover it.
			addPointsPage(pointsList, false);
		} else if (editMode == MODE_TEMPLATE) {
			// Template mode always starts from the single default rectangle.
			addPointsPage(defaultTemplatePoints(), false);
		}
		// The null check lets this run even if the adapter has not been created.
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
		updatePageIndicator();
		// In template mode the first picked picture is sent to the current page's module at
		// moduleIndex.
		if (editMode == MODE_TEMPLATE && imagePaths != null && imagePaths.size() > 0) {
			applyTemplateImage(imagePaths.get(0));
		}
	}

	private void initPages() {
		// These three modes may need draft-store lookups or path resolution, so they load on a
		// background task. Points mode builds its page directly on the UI thread.
		if (editMode == MODE_PATHS || editMode ==MODE_DRAFT || editMode == MODE_TEMPLATE) {
			loadPagesAsync();
		} else {
			loadPages();
		}
	}
	
	/**
	 * Builds one four-corner rectangle in fractions of a 720 by 540 frame, ordered left-top,
	 * right-top, right-bottom, left-bottom. For example, 52/720 is about 0.072, so a 720 px wide
	 * page maps that x back to 52 px in scalePointsToShapes.
	 */
	private ArrayList<ArrayList<PointF>> defaultTemplatePoints() {
		ArrayList<ArrayList<PointF>> points = new ArrayList<ArrayList<PointF>>();
		ArrayList<PointF> vertexs = new ArrayList<PointF>();
		PointF lt = new PointF(52 / 720f, 26 / 540f);
		PointF rt = new PointF(668 / 720f, 26 / 540f);
		PointF rb = new PointF(668 / 720f, 514 / 540f);
		PointF lb = new PointF(52 / 720f, 514 / 540f);
		vertexs.add(lt);
		vertexs.add(rt);
		vertexs.add(rb);
		vertexs.add(lb);
		points.add(vertexs);
		return points;
	}
	
	/**
	 * Shows the loading dialog, resolves paths in the background, and then builds the pages on the
	 * UI thread before hiding the dialog.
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
				List<String> paths = new ArrayList<String>();
				// Each path gets the srcUrl prefix and is converted by toLocalPath. Entries that
				// come back empty are dropped.
				if (editMode == MODE_PATHS || editMode == MODE_TEMPLATE) {
					if (imagePaths != null) {
						for (String path : imagePaths) {
							path = (TextUtils.isEmpty(srcUrl) ? "" : srcUrl)
									+ path;
							path = EditorConstants.toLocalPath(path);
							if (!TextUtils.isEmpty(path)) {
								paths.add(path);
							}
						}
					}
				} else if (editMode == MODE_DRAFT){
					// In draft mode imagePaths is replaced here from the background thread, and
					// the returned list stays empty, so onPostExecute keeps this assignment.
					imagePaths = draftApi.getDraftPaths(saveKey);
				}
				return paths;
			}

			@Override
			protected void onPostExecute(List<String> result) {
				// An empty result leaves imagePaths unchanged, so loadPages still uses the extras
				// or draft keys.
				if (result != null && result.size() > 0) {
					imagePaths = result;
				}
				loadPages();
				hideLoading();
			}
		}.execute();
	}
	
	private void showLoading() {
		// The dialog is built once and reused. Its cancel listener only dismisses the dialog if it
		// is still showing.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, true, false);
			loadingDialog.setCancelListener(new LoadingDialog.CancelListener() {
				
				@Override
				public void onCancel() {
					if (EditorMainActivity.this.loadingDialog != null
							&& EditorMainActivity.this.loadingDialog
									.isShowing()) {
						EditorMainActivity.this.loadingDialog.dismiss();
					}
				}
			});
		}
		loadingDialog.show();
	}
	
	private void hideLoading() {
		// Expects showLoading to have created the dialog, because loadingDialog is not
		// null-checked here.
		if (loadingDialog.isShowing()) {
			loadingDialog.close();
		}
	}

	// 创建图片涂鸦编辑页
	private void addImagePage(ViewGroup view, String path,
			String diffInfo) {
		// Loads the picture into the page's editor view and, for a draft, restores its saved
		// matrix string. The undo listener keeps the shared undo button in step with this editor.
		PageEditorView editorView = (PageEditorView) view
				.findViewById(R.id.editorView);
		editorView.setBitmap(path);
		if (!TextUtils.isEmpty(diffInfo)) {
			editorView.setMatrix(diffInfo);
		}
		editorView.setOnCanUndoListener(new PageEditorView.UndoListener() {

			@Override
			public void onCanUndoChanged(boolean canUndo) {
				undoButton.setEnabled(canUndo);
			}
		});
	}

	// 创建模板编辑页
	private void addTemplatePage(List<ImageDraft> imageDrafts, ViewGroup view) {
		// Rebuilds one TemplateShape per image record, carrying its shape info, picture path and
		// matrix in record order.
		final List<TemplateShape> shapes = new ArrayList<TemplateShape>();
		TemplateShape shape = null;
		for (ImageDraft draft : imageDrafts) {
			shape = new TemplateShape();
			shape.setShapeInfo(draft.getShapeInfo());
			shape.setImagePath(draft.getPath());
			shape.setMatrix(draft.getMatrix());
			shapes.add(shape);
		}
		final TemplateEditorView editorView = (TemplateEditorView) view
				.findViewById(R.id.templateView);
		// Shapes are set at once and again on the first pre-draw, after the view has been
		// measured. The flag makes later pre-draws no-ops, and returning true lets drawing
		// continue.
		editorView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					boolean shapesApplied;
					@Override
					public boolean onPreDraw() {
						if (!shapesApplied) {
							editorView.setShapes(shapes);
							shapesApplied = true;
						}
						return true;				
					}
				});
		editorView.setShapes(shapes);
		bindTemplateListeners(editorView);
	}

	// 初始化控件监听器
	private void initViews() {
		// 顶部蒙板
		final View mask = findViewById(R.id.ll_editor_mask);
		// The mask shows until tapped once. The tap is stored in the application context, so later
		// launches hide it immediately.
		mask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mask.setVisibility(View.GONE);
				AppUtils.getAppContext(EditorMainActivity.this).setEditorMaskShown();
			}
		});
		if (AppUtils.getAppContext(EditorMainActivity.this).isEditorMaskShown()) {
			mask.setVisibility(View.GONE);
		} else {
			mask.setVisibility(View.VISIBLE);
		}
		headView = findViewById(R.id.cartoon_book_head); //顶部菜单
		titleText = (TextView) findViewById(R.id.title_txt);
		titleText.setText(R.string.title_editor_doujin);
		pageCountText = (TextView) findViewById(R.id.tv_editor_count);
		backButton = findViewById(R.id.back_layout);
		backButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});

		pager = (ViewPager) findViewById(R.id.vp_editor_images);
		pagerAdapter = new EditorPageAdapter(this);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// The pager listener's onPageSelected keeps currentPage in step with the shown page, so
				// the indicator and tools follow it.
				currentPage = arg0;
				updatePageIndicator();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// 上一页
		prevButton = findViewById(R.id.iv_editor_pre);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager clamps out-of-range positions, so these arrows cannot move past the
				// first or last page.
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		// 下一页
		nextButton = findViewById(R.id.iv_editor_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
		// The adapter is attached after the page-change listener, so the first page selection also
		// reaches onPageSelected.
		pager.setAdapter(pagerAdapter);
		// 底部工具条
		// 橡皮擦
		eraserCheck = (CheckBox) findViewById(R.id.btn_eraser);
		eraserCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Acts on the page the adapter reports as current. Toggling the eraser on a page
				// without an editor view does nothing and does not mark the work unsaved.
				ViewGroup view = (ViewGroup) pagerAdapter.getCurrentView();
				PageEditorView editorView = EditorMainActivity.this
						.findEditorView(view);
				if (editorView != null) {
					if (isChecked) {
						editorView.startEraser();
					} else {
						editorView.stopEraser();
					}	
					isSaved = false;
				}
			}
		});
		// 撤销
		undoButton = findViewById(R.id.btn_undo);
		undoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewGroup view = (ViewGroup) pagerAdapter.getCurrentView();
				if (view == null) {
					return;
				}
				// Undoes on every PageEditorView child of the current page, which covers drawing
				// and template editors alike.
				for (int i = 0; i < view.getChildCount(); i++) {
					View child = view.getChildAt(i);
					if (child instanceof PageEditorView) {
						((PageEditorView) child).undo();
						isSaved = false;
					}
				}
			}
		});
		// 对话框
		bubbleToggle = (CheckBox) findViewById(R.id.btn_control_dialog);
		bubbleToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// The bubble, size and photo panels share one area, so opening the bubble
						// list hides the other two.
						addPhotoLayout.setVisibility(View.INVISIBLE);
						textSizeLayout.setVisibility(View.INVISIBLE);
						bubbleList.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
					}
				});
		//文字大小布局
		textSizeLayout = findViewById(R.id.layout_control_text_size);
		//拍照布局
		addPhotoLayout = findViewById(R.id.layout_add_photo);
		addMaterialButton =  addPhotoLayout.findViewById(R.id.iv_add_material);
		// The bottom material button always adds pages, so it clears materialPending to make
		// onNewIntent append pages instead of replacing a module image.
		addMaterialButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				launchMaterialPicker();
				materialPending = false;
			}
		});
		addTemplateButton = (ImageView) addPhotoLayout
				.findViewById(R.id.iv_add_template);
		addTemplateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(EditorMainActivity.this, TemplateListActivity.class);
				intent.putExtra("isNeedRequest", true);
				// Template points come back under REQUEST_TEMPLATE_POINTS and are turned into a
				// new page by addPointsPage.
				startActivityForResult(intent, REQUEST_TEMPLATE_POINTS);
			}
		});
		addPaintButton = (ImageView) addPhotoLayout.findViewById(R.id.iv_add_paint);
		addPaintButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				pickGalleryImage(REQUEST_PICK_PAINT);
			}
		});
		addCameraButton = (ImageView) addPhotoLayout
				.findViewById(R.id.iv_add_camera);
		addCameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPhotoLayout.setVisibility(View.INVISIBLE);
				launchCamera(REQUEST_CAMERA_PAINT);
			}
		});
		// 字体大小
		sizeCheck = (CheckBox) findViewById(R.id.btn_control_size);
		sizeCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						//隐藏主界面相机
						addPhotoLayout.setVisibility(View.GONE);
						bubbleList.setVisibility(View.INVISIBLE);
						textSizeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					}
				});
		sizePlusButton = textSizeLayout.findViewById(R.id.btn_size_plus);
		sizePlusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both size buttons affect only the focused text box on the current page and do
				// nothing when no text box has focus.
				EditorTextView edit = EditorMainActivity.this.getFocusedText();
				if (edit != null) {
					edit.setTextSize(true);
					isSaved = false;
				}
			}
		});
		sizeMinusButton = textSizeLayout.findViewById(R.id.btn_size_minus);
		sizeMinusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditorTextView edit = EditorMainActivity.this.getFocusedText();
				if (edit != null) {
					edit.setTextSize(false);
					isSaved = false;
				}
			}
		});
		// 添加一页
		addButton = findViewById(R.id.iv_editor_add);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Below the cap, adding a page reuses the template button's click path, which
				// opens the template list.
				if (pages.size() >= MAX_PAGES) {
					Toast.makeText(EditorMainActivity.this, "最多编辑"
							+ MAX_PAGES + "个!", Toast.LENGTH_LONG).show();
				} else {
					addTemplateButton.performClick();
				}
			}
		});
		// 删除当前页
		deleteButton = findViewById(R.id.iv_editor_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDeletePage();
			}
		});
		// 添加文本框
		danmaEditLayout = findViewById(R.id.danma_edit_layout);
		danmaEditLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				danmaEditLayout.setVisibility(View.GONE);
				hideKeyboard();
			}
		});
		danmaEditText = (EditText) danmaEditLayout
				.findViewById(R.id.danma_edit);
		View danmaConfirmButton = danmaEditLayout.findViewById(R.id.confirm_btn);
		initColorButtons();
		danmaConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input keeps the panel open and shows a toast. Otherwise the keyboard and
				// panel close before the text is applied.
				String text = danmaEditText.getText().toString();
				if (StringUtils.isEmpty(text)) {
					AppUtils.showToast(EditorMainActivity.this, "请输入内容");
					return;
				}
				hideKeyboard();
				addTextCheck.setChecked(false);
				danmaEditLayout.setVisibility(View.INVISIBLE);
				// A new box goes onto the current page with the chosen colour index. An existing
				// box gets its new text and colour and then takes focus back.
				if (addingText) {
					ViewGroup pageView = (ViewGroup) pagerAdapter
							.getCurrentView();
					addTextItem(pageView, danmaEditText.getText().toString());
				} else if (editingText != null) {
					editingText.setContent(danmaEditText
							.getText().toString(), selectedColorIndex);
					editingText.requestFocus();
					editingText.requestFocusFromTouch();
					isSaved = false;
				}
				addingText =false;
			}
		});
		// Closing unlocks focus on the text box being edited and returns focus to it, so the size
		// and bubble tools stay enabled for that box.
		danmaEditLayout.findViewById(R.id.close_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						addTextCheck.setChecked(false);
						danmaEditLayout.setVisibility(View.INVISIBLE);
						if (editingText != null) {
							editingText.setLockFocus(false);
							editingText.requestFocus();
							editingText.requestFocusFromTouch();
						}
						addingText = false;
					}
				});
		addTextCheck = (CheckBox) findViewById(R.id.btn_add_textview);
		addTextCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the panel for a new box resets the colour to slot 0 and clears old text.
				// A click while the panel is visible is ignored.
				if (danmaEditLayout.getVisibility()!=View.VISIBLE) {
					danmaEditLayout.setVisibility(View.VISIBLE);
					selectColor(0);
					danmaEditText.requestFocus();
					danmaEditText.requestFocusFromTouch();
					danmaEditText.setText("");
					addingText = true;
				} 
			}
		});
		
		saveButton = findViewById(R.id.editor_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing false saves without finishing the activity.
				saveDraft(false);
			}
		});
		
		completeButton = findViewById(R.id.tv_editor_main_complete);
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moving focus to the pager takes focus from any text box first, which fires that
				// box's focus listener before the export starts.
				pager.requestFocus();
				publishWork();
			}
		});
		// 对话框列表
		bubbleList = (RecyclerView) findViewById(R.id.recycle_bubble);

		LinearLayoutManager bubbleManager = new LinearLayoutManager(this);
		// Bubbles scroll horizontally, and the adapter positions match the indices of the bubbles
		// list used by applyBubble.
		bubbleManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		bubbleList.setLayoutManager(bubbleManager);
		bubbles = buildBubbleList();
		bubbleAdapter = new BubbleAdapter(bubbles);
		bubbleAdapter.setOnBubbleClickListener(new BubbleAdapter.BubbleClickListener() {
			
			@Override
			public void onBubbleClick(View view, int position) {
				EditorMainActivity.this.applyBubble(position);
			}
		});
		bubbleList.setAdapter(bubbleAdapter);
		// pages is still empty at this point, so both arrows start hidden until the pages load.
		if (pages.size() <= 1) {
			nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
		}
		measureLayer = (FrameLayout) findViewById(R.id.fl_editor_main);
	}
	
	private void initColorButtons() {
		// The buttons share one listener that maps ids to slots 0 to 4.
		ColorClickListener l=new ColorClickListener();
		Resources r=getResources();
		
		colorButtons[0] = findViewById(R.id.color_btn1);
		colorMarks[0] = findViewById(R.id.color_k1);
		colorValues[0]= r.getColor(R.color.white);
		colorButtons[0].setOnClickListener(l);
		colorButtons[1] = findViewById(R.id.color_btn2);
		colorMarks[1] = findViewById(R.id.color_k2);
		colorValues[1]= r.getColor(R.color.blue_danmu);
		colorButtons[1].setOnClickListener(l);
		colorButtons[2] = findViewById(R.id.color_btn3);
		colorMarks[2] = findViewById(R.id.color_k3);
		colorValues[2]= r.getColor(R.color.gree_danmu);
		colorButtons[2].setOnClickListener(l);
		colorButtons[3] = findViewById(R.id.color_btn4);
		colorMarks[3] = findViewById(R.id.color_k4);
		colorValues[3]= r.getColor(R.color.yellow_danmu);
		colorButtons[3].setOnClickListener(l);
		colorButtons[4] = findViewById(R.id.color_btn5);
		colorMarks[4] = findViewById(R.id.color_k5);
		colorValues[4]= r.getColor(R.color.red_danmu);
		colorButtons[4].setOnClickListener(l);
		
		// Both indices start at -1, so the first selectColor(0) call always differs and updates
		// the marks.
		colorIndex=-1;
		selectedColorIndex=-1;
	}
	
	protected void selectColor(int id) {
		// A call with the already selected index does nothing. Otherwise only the mark at that
		// index becomes visible, and an id outside 0 to 4 hides all five marks.
		if (selectedColorIndex!=id) {
			selectedColorIndex=id;
			int len=colorMarks.length;
			for (int i = 0; i < len; i++) {
				colorMarks[i].setVisibility(i==id?View.VISIBLE:View.INVISIBLE);
			}
		}
	}

	// 确认是否删页
	private void confirmDeletePage() {
		// With no pages there is nothing to delete and no dialog is shown. The dialog is built
		// once and reused.
		if (pages.size() == 0) {
			return;
		}
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDialog(this, true);
			Resources r = getResources();
			String text = "是否删除当前页?";
			deleteDialog.setMessage(text);
			String confirm = r.getString(R.string.yes);
			deleteDialog.setPositiveText(confirm);
			String cancel = r.getString(R.string.no);
			deleteDialog.setNegativeText(cancel);

			deleteDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

				@Override
				public void onDismiss(ConfirmDialog dialog) {

				}

				@Override
				public void onPositive(ConfirmDialog dialog) {
					if (pages.size() > 0) {
						// Removes whichever page object the adapter last made primary. Because
						// getItemPosition always reports a changed position, the pager rebuilds
						// its pages after the notify.
						pages.remove(pagerAdapter.getCurrentView());
						pagerAdapter.notifyDataSetChanged();
						updatePageIndicator();
						Toast.makeText(EditorMainActivity.this,
								"删除成功",
								Toast.LENGTH_SHORT).show();
						isSaved = false;
					}
				}

				@Override
				public void onNegative(ConfirmDialog dialog) {

				}

				@Override
				public void onCancel(ConfirmDialog dialog) {

				}
			});
		}
		deleteDialog.show();
	}

	private void updatePageIndicator() {
		// For example, with currentPage 0 and 3 pages the counter reads "1/3", the previous arrow
		// hides and the next arrow shows.
		if (pages.size() == 0) {
			pageCountText.setText("0/0");
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			pageCountText.setText((currentPage + 1) + "/" + pages.size());
			prevButton.setVisibility(currentPage == 0 ? View.INVISIBLE: View.VISIBLE);
			nextButton.setVisibility(currentPage == pages.size() - 1 ? View.INVISIBLE : View.VISIBLE);
		}
		// The shown page's editor gets its border back and leaves eraser mode, and the undo button
		// reflects that editor's undo state.
		PageEditorView currentEditor = editorViewAt(currentPage);
		if (currentEditor != null) {
			currentEditor.setShowBorder(true);
			currentEditor.stopEraser();
			eraserCheck.setChecked(false);
			undoButton.setEnabled(currentEditor.canUndo());
		} else {
			undoButton.setEnabled(false);
		}
		// The eraser and add-text tools are enabled only when the current page has an editor view.
		eraserCheck.setEnabled(currentEditor != null);
		addTextCheck.setEnabled(currentEditor != null);
	}

	private void applyBubble(int index) {
		// A bubble applies only to a focused text box on the current page. Without one, a toast
		// asks the user to select a box.
		EditorTextView text = getFocusedText();
		if (text == null) {
			Toast.makeText(EditorMainActivity.this, "请选择文字输入框！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		text.setBubble(bubbles.get(index));
		isSaved = false;
	}

	private List<BubbleShape> buildBubbleList() {
		ArrayList<BubbleShape> list = new ArrayList<BubbleShape>();
		// Only the first bubble starts selected. Each call passes the top-left of the text area,
		// its size and the full image size, all in image pixels, plus a ratio.
		BubbleShape shape = new BubbleShape();
		shape.setSelected(true);
		// For example, bubble0 has a text area from (32, 32) of 526 by 340 in a 592 by 402 image.
		// That gives a left-top of about (0.054, 0.080) and a right-bottom of 558/592 by 372/402,
		// about (0.943, 0.925).
		addBubbleShape(list, shape, new PointF(32, 32), 526, 340, 592, 402,
				R.mipmap.bubble0, 0.3f);
		addBubbleShape(list, new BubbleShape(), new PointF(32, 32), 526, 340,
				592, 402, R.mipmap.bubble1, 0.3f);
		addBubbleShape(list, new BubbleShape(), new PointF(74, 124), 520, 293,
				737, 532, R.mipmap.bubble2, 0.3f);
		addBubbleShape(list, new BubbleShape(), new PointF(198, 208), 380, 160,
				774, 561, R.mipmap.bubble3, 0.3f);
		addBubbleShape(list, new BubbleShape(), new PointF(83, 162), 605, 309,
				850, 642, R.mipmap.bubble4, 0.3f);
		addBubbleShape(list, new BubbleShape(), new PointF(37, 56), 230, 128,
				364, 241, R.mipmap.bubble5, 0.6f);
		addBubbleShape(list, new BubbleShape(), new PointF(106, 86), 406, 248,
				587, 429, R.mipmap.bubble6, 0.4f);
		addBubbleShape(list, new BubbleShape(), new PointF(83, 92), 404, 256,
				598, 543, R.mipmap.bubble7, 0.4f);
		addBubbleShape(list, new BubbleShape(), new PointF(99, 143), 561, 311,
				774, 629, R.mipmap.bubble8, 0.3f);
		addBubbleShape(list, new BubbleShape(), new PointF(102, 94), 426, 283,
				652, 517, R.mipmap.bubble9, 0.4f);
		addBubbleShape(list, new BubbleShape(), new PointF(86, 104), 500, 297,
				756, 512, R.mipmap.bubble10, 0.4f);
		return list;
	}

	private void addBubbleShape(List<BubbleShape> list, BubbleShape shape,
			PointF ltPoint, int w, int h, int width, int height, int resId,
			float ratio) {
		// A null shape or list is replaced with a new one. A new list is not returned, so the
		// added shape is then reachable only through the list the caller passed in.
		if (shape == null) {
			shape = new BubbleShape();
		}
		if (list == null) {
			list = new ArrayList<BubbleShape>();
		}
		shape.setResId(resId);
		// ltPoint holds floats, so these are float divisions that produce corners as fractions of
		// the image size.
		shape.setLeftTop(new PointF(ltPoint.x / width, ltPoint.y / height));
		shape.setRightTop(new PointF((ltPoint.x + w) / width, ltPoint.y / height));
		shape.setRightBottom(new PointF((ltPoint.x + w) / width, (ltPoint.y + h) / height));
		shape.setLeftBottom(new PointF(ltPoint.x / width, (ltPoint.y + h) / height));
		shape.setRatio(ratio);
		list.add(shape);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void addPointsPage(final ArrayList<ArrayList<PointF>> pointsList,
			final boolean isPageAdded) {
		// A null or empty polygon list adds no page.
		if (pointsList == null || pointsList.size() == 0) {
			return;
		}
		final ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_editor_template, null);
		final TemplateEditorView editorView = (TemplateEditorView) view
				.findViewById(R.id.templateView);
		// Module positions depend on the measured view size, so the shapes are built on the first
		// pre-draw, not here.
		editorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

							boolean shapesApplied;

							@Override
							public boolean onPreDraw() {
								if (!shapesApplied) {
									int height = editorView
											.getMeasuredHeight();
									int width = editorView.getMeasuredWidth();
									List<TemplateShape> shapes = EditorMainActivity.this
											.scalePointsToShapes(pointsList,
													height, width);
									// 预览结果传入第一张照片
									if (editMode == MODE_TEMPLATE
											&& imagePaths != null && imagePaths.size() > 0
											&& shapes != null && shapes.size() > 0) {
										// In template mode the first module is preselected and
										// given the first picked picture. imagePaths is then
										// cleared so this hand-off happens only once.
										TemplateShape firstShape = shapes.get(0);
										selectedShape = firstShape;
										firstShape.setImagePath(imagePaths.get(0));
										imagePaths = null;
									}
									editorView.setShapes(shapes);
									shapesApplied = true;
								}
								return true;
							}
				});
		bindTemplateListeners(editorView);
		pages.add(view);
		// Only pages added after the initial load refresh the pager here, because loadPages
		// refreshes once itself after building all pages.
		if (isPageAdded) {
			pagerAdapter.notifyDataSetChanged();
			pager.setCurrentItem(pages.size() - 1);
			updatePageIndicator();
		}
	}

	private void bindTemplateListeners(final TemplateEditorView editorView) {
		// All template modules report to the same handlers, which record the touched module and
		// then open either the image source chooser or the module menu.
		editorView.setOnCanUndoListener(new PageEditorView.UndoListener() {

			@Override
			public void onCanUndoChanged(boolean canUndo) {
				undoButton.setEnabled(canUndo);
			}
		});
		editorView
				.setOnModuleClickListener(new TemplateEditorView.ModuleClickListener() {

					@Override
					public void onModuleClick(int index, TemplateShape shape) {
						moduleIndex = index;
						selectedShape = shape;
						showImageSourceDialog();
					}

				});
		editorView
				.setOnModuleMoreClickListener(new TemplateEditorView.ModuleMoreClickListener() {

					@Override
					public void onModuleMoreClick(int index, TemplateShape shape) {
						moduleIndex = index;
						selectedShape = shape;
						showTemplateMenu();
					}
				});
		editorView
				.setOnModuleLongClickListener(new TemplateEditorView.ModuleLongClickListener() {

					@Override
					public void onModuleLongClick(View view, int index,
							TemplateShape shape) {
						moduleIndex = index;
						selectedShape = shape;
						showTemplateMenu();
					}
				});
		// Focus moves to the template editor so that no text box stays focused on the new page.
		editorView.requestFocus();
		editorView.requestFocusFromTouch();
	}

	private void showTemplateMenu() {
		// The dialog is created once, and its items are reset on each show depending on whether
		// the selected module already has a picture.
		String[] texts = getResources().getStringArray(
				R.array.editor_template_dialog_content);
		if (templateDialog == null) {
			templateDialog = new ActionListDialog(this, texts,
					new ActionListDialog.ActionListener() {

						@Override
						public void onSelect(int pos) {
							// Positions follow the item array: 0 crops, 1 picks a new picture, and
							// 2 clears the module by passing an empty path.
							switch (pos) {
							case 0:
								EditorMainActivity.this.showCropPopup();
								break;
							case 1:
								EditorMainActivity.this.showImageSourceDialog();
								break;
							case 2:
								EditorMainActivity.this.applyTemplateImage("");
								break;
							default:
								break;
							}
						}

						@Override
						public void onCancel() {

						}
					});
			templateDialog.setTitleText(getString(R.string.editor_template_dialog_title));
		}
		// Without a picture, positions 0 and 2 get empty labels so that position 1 still maps to
		// choosing a picture in the switch above.
		if (selectedShape.getImage() == null) {
			templateDialog.setItems(new String[] { "", "选择图片", "", "取消" });
		} else {
			templateDialog.setItems(texts);
		}
		templateDialog.show();
	}

	/**
	 * Appends a drawing page for the picture, shows it, and updates the indicator.
	 */
	private void addTuyaPage(String path) {
		ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_editor_tuya, null);
		addImagePage(view, path, null);
		pages.add(view);
		pagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(pages.size() - 1);
		updatePageIndicator();
	}

	// 模板裁剪对话框
	private void showCropPopup() {
		// Cropping needs a selected module that already has a picture. The popup covers the screen
		// and sizes the crop view to the module's width and height.
		if (selectedShape == null || selectedShape.getImage() == null) {
			return;
		}
		ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
				R.layout.editor_template_single_view, null);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final PopupWindow popup = new PopupWindow(view, metrics.widthPixels,
				metrics.heightPixels);
		DragZoomImageView crop = (DragZoomImageView) view
				.findViewById(R.id.drag_zoom_view);
		View head = view.findViewById(R.id.cartoon_book_head);
		view.findViewById(R.id.editor_edit_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirm redraws the edited module on the current template page before
						// closing the popup.
						TemplateEditorView editor = EditorMainActivity.this
								.findTemplateView((ViewGroup) pagerAdapter
										.getCurrentView());
						if (editor != null) {
							editor.refreshModule(moduleIndex);
						}
						popup.dismiss();
					}
				});
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				(int) selectedShape.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(lp1);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) selectedShape.getWidth(), (int) selectedShape.getHeight());
		crop.setLayoutParams(lp);
		crop.setShape(selectedShape);
		// The negative offset equal to the header height places the popup over the header instead
		// of below it.
		popup.showAsDropDown(headView, 0, -headView.getHeight());
	}

	private void showImageSourceDialog() {
		ImageChooserDialog chooser = new ImageChooserDialog(this,
				R.style.EditorChooseImageDialog,
				new ImageChooserDialog.ImageChooserListener() {
					
					@Override
					public void onChoose(int pos) {
						// Chooser positions: 0 opens the camera, 1 opens the gallery, and 2 opens
						// the material picker for this module.
						if (pos == 1) {
							pickGalleryImage(REQUEST_PICK_TEMPLATE_IMAGE);
						} else if (pos == 0) {
							launchCamera(REQUEST_CAMERA_TEMPLATE);
						} else if (pos == 2) {
							// The flag is set right after the launch. The picker's paths arrive
							// later through onNewIntent, which then reads it.
							launchMaterialPicker();
							materialPending = true;
						}
					}
				});
		chooser.show();
	}
	
	private void launchMaterialPicker() {
		Intent intent = new Intent(EditorMainActivity.this,ColleaguesMaterialActivity.class);
		// Requests as many pictures as fit under the page cap. For example, with 4 pages the
		// picker is asked for at most 5.
		intent.putExtra("maxSize",9 - pages.size());
		intent.putExtra("isNeedRequest", true);
		startActivityForResult(intent, REQUEST_MATERIAL);
	}

	private void launchCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// createCameraUri also stores the Uri in cameraUri for the result handler.
		Uri uri = createCameraUri();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, requestCode);
	}

	// 储存拍摄图片的uri
	private Uri createCameraUri() {
		String sdStatus = Environment.getExternalStorageState();
		String directory = AppPaths.CAMERA_DIR; // 临时保存路径
		// Without mounted external storage a toast is shown and null is returned.
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			AppUtils.showToast(EditorMainActivity.this,"无法保存编辑的照片，请检查SD卡是否挂载");
			return null;
		}
		File file = new File(directory);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The file name carries the time to the second and is appended directly to CAMERA_DIR, so
		// that directory string is expected to end with a separator.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String filename = "ksPhone_camera_" + formatter.format(new Date())
				+ ".jpg";
		String filePath = directory + filename;
		cameraUri = Uri.fromFile(new File(filePath));
		return cameraUri;
	}

	private void pickGalleryImage(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent, "选择图片"),requestCode);
	}

	// 替换模板图片
	private void applyTemplateImage(String path) {
		// Acts on the current page's editor, and only template editors take the picture, into
		// module moduleIndex. The callback lets the editor show and hide the activity's loading
		// dialog while it loads.
		PageEditorView editorView = editorViewAt(currentPage);
		if (editorView == null) {
			return;
		}
		if (editorView instanceof TemplateEditorView) {
			((TemplateEditorView) editorView).setModuleImage(moduleIndex, path,new TemplateEditorView.TemplateCallback() {
				
				@Override
				public void hideLoading() {
					EditorMainActivity.this.hideLoading();
				}
				
				@Override
				public void showLoading() {
					EditorMainActivity.this.showLoading();
				}
			});
			isSaved = false;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path;
		switch (requestCode) {
		// The gallery returns a content Uri, which EditorConstants.getPath turns into a file path
		// for the module.
		case REQUEST_PICK_TEMPLATE_IMAGE:
			path = EditorConstants.getPath(this, data.getData());
			applyTemplateImage(path);
			break;
		case REQUEST_CAMERA_TEMPLATE:
			if (cameraUri != null) {
				path = EditorConstants.getPath(this, cameraUri);
				applyTemplateImage(path);
			}
			break;
		case REQUEST_PICK_PAINT: {
			path = EditorConstants.getPath(this, data.getData());
			if (!TextUtils.isEmpty(path)) {
				addTuyaPage(path);
				isSaved = false;
			}
			break;
		}
		case REQUEST_PICK_PATHS: {
			final List<String> paths = data.getStringArrayListExtra("paths");
			if (paths != null && paths.size() > 0) {
				applyTemplateImage(paths.get(0));
			}
			break;
		}
		case REQUEST_MATERIAL: {
			final List<String> paths = data.getStringArrayListExtra("paths");
			String url = data.getStringExtra("srcUrl");
			// Each returned name is joined to the "srcUrl" extra and becomes a drawing page.
			// Adding stops once the count equals MAX_PAGES right after an append.
			for (int i = 0; i < paths.size(); i++) {
				String path2 = url + paths.get(i);
				ViewGroup view = (ViewGroup) View.inflate(this,
						R.layout.layout_editor_tuya, null);
				addImagePage(view, path2, null);
				pages.add(view);
				if (pages.size() == MAX_PAGES) {
					break;
				}
			}
			pagerAdapter.notifyDataSetChanged();
			pager.setCurrentItem(pages.size() - 1);
			updatePageIndicator();
			break;
		}
		case REQUEST_CAMERA_PAINT: {
			if (cameraUri != null) {
				path = EditorConstants.getPath(this, cameraUri);
				if (!TextUtils.isEmpty(path)) {
					addTuyaPage(path);
					// cameraUri is cleared only after a drawing page is added from it.
					cameraUri = null;
					isSaved = false;
				}
			}
			break;
		}
		case REQUEST_TEMPLATE_POINTS: {
			// The returned polygons are fractions of the page size, as in defaultTemplatePoints,
			// and become a new page shown at the end.
			ArrayList<ArrayList<PointF>> pointsList = (ArrayList<ArrayList<PointF>>) data
					.getExtras().getSerializable("points");
			addPointsPage(pointsList, true);
			isSaved = false;
			break;
		}
		}
	}
	
	private List<TemplateShape> scalePointsToShapes(
			ArrayList<ArrayList<PointF>> pointsList, int height, int width) {
		// Scales each fractional point to pixels and rounds it. For example, (52/720, 26/540) on a
		// 720 by 540 view becomes (52, 26).
		List<TemplateShape> shapes = new ArrayList<TemplateShape>();
		TemplateShape shape;
		ArrayList<PointF> points;
		List<PointF> newPoints;
		for (int i = 0; i < pointsList.size(); i++) {
			shape = new TemplateShape();
			points = pointsList.get(i);
			newPoints = new ArrayList<PointF>();
			for (PointF point : points) {
				PointF newPonit = new PointF(Math.round(point.x * width),
						Math.round(point.y * height));
				newPoints.add(newPonit);
			}
			shape.setPoints(newPoints);
			shapes.add(shape);
		}
		return shapes;
	}
	
	/**
	 * Back confirmation dialog, built once by handleBackPressed.
	 */
	protected ConfirmDialog backDialog;//保存编辑回退提醒

	/**
	 * Writes the whole edit as a draft and runs on the save task's background thread. It creates
	 * the timestamp folder, adds a draft record, and then stores each page's text and image
	 * records under a per-page path.
	 */
	private void deleteDraftFiles() {
		draftSaveFailed = false;
		EditorConstants.createDraftDir(timestamp);
		draftDir = EditorConstants.getDraftDir(timestamp);
		//草稿箱草稿Key
		String publishKey = draftApi.getPublishKey(saveKey);
		draftApi.insertDraft(draftDir, publishKey, themeId);
		
		// Two-digit page numbers make keys such as timestamp + "03" + "1" for page 3, child 1.
		DecimalFormat df = new DecimalFormat("00");
		for (int i = 0; i < pages.size(); i++) {
			try {
				ViewGroup view = pages.get(i);
				String path = "";
				String relativePath = "";
				// 保存封面图片
				if (i == 0) {
					// Only page 0 is rendered, as the cover file "0" + timestamp + ".d". A page
					// that renders null still goes to saveBitmap.
					Bitmap bitmap = renderPageBitmap(i);
					EditorConstants.saveBitmap(draftDir,String.valueOf(i) + timestamp
							+ ".d", bitmap);
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				}
				// 保存当前页每个页面元素
				relativePath = String.valueOf(i) + ".d";
				path = draftDir + File.separator + relativePath;
				// Clearing the page's old text and image records first lets a repeated save in the
				// same session replace them instead of adding duplicates.
				draftApi.clearPageTexts(path);
				draftApi.clearPageImages(path);
				//保存页中的每一个编辑元素
				for (int m = 0; m < view.getChildCount(); m++) {
					View child = view.getChildAt(m);
					// 保存文本框
					if (child instanceof EditorTextView) {
						String key = timestamp + df.format(i) + m;
						TextDraft draft = ((EditorTextView) child)
								.getEditorDraftsText();
						draft.setPagePath(path);
						draft.setKey(key);
						draftApi.insertTextDraft(draft);
					}

					if (child instanceof PageEditorView) {
						List<ImageDraft> imageDrafts = ((PageEditorView) child)
								.getDraftsBitmapInfo();
						List<Bitmap> bitmaps = ((PageEditorView) child).getDraftsBitmap();
						ImageDraft draft;
						// 保存模板模块
						for (int k = 0; k < imageDrafts.size(); k++) {
							draft = imageDrafts.get(k);
							draft.setPagePath(path);
							// Module k of page i is written as "i_k.d", and its record points at
							// that file with key timestamp + two-digit page + k.
							String filepath2 = draftDir + File.separator + String.valueOf(i) + "_" + k + ".d";							
							EditorConstants.saveBitmap(draftDir,String.valueOf(i) + "_" + k + ".d",bitmaps.get(k));
							draft.setPath(filepath2);
							draft.setKey(timestamp + df.format(i) + k);
							draftApi.insertImageDraft(draft);
						}
						// Editors on other pages are released after their images are written, and
						// the shown page keeps its editor.
						if (i != currentPage) {
							((PageEditorView) child).release();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				draftSaveFailed = true;
			}
		}
	}
	/**保存草稿 */
	private void saveDraft(final boolean isFinish) {
		// Checks run in order: full draft box, no pages, unmounted storage, then the measuring
		// step. Each failure shows a toast and stops.
		if (draftBoxFull) {
			AppUtils.showToast(EditorMainActivity.this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
			return;
		}
		if (pages.size() == 0) {
			AppUtils.showToast(EditorMainActivity.this, "编辑内容空，无法保存至草稿箱");
			return;
		}
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			AppUtils.showToast(EditorMainActivity.this, "无法保存至草稿箱，请检查SD卡是否挂载");
			return;
		}
		// Attaching unmeasured pages happens here on the UI thread, before the background task
		// renders them.
		if (!attachPagesForMeasure()) {
			AppUtils.showToast(EditorMainActivity.this,getString(R.string.editor_no_measure_toast));
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (progressDialog == null) {
					progressDialog = new LoadingDialog2(
							EditorMainActivity.this, true);
				}
				progressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// When isFinish is true, the original draft is deleted only after the new one has
				// been written.
				deleteDraftFiles();
				if (draftSaveFailed) {
					return false;
				}
				if (isFinish) {
					EditorMainActivity.this.deleteOriginalDraft();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// measureLayer.removeAllViews detaches the pages attached for measuring, whichever
				// way the save ends.
				progressDialog.dismiss();
				if (!result) {
					AppUtils.showToast(EditorMainActivity.this, "保存数据出错,请重试");
					measureLayer.removeAllViews();
					return;
				}
				Toast.makeText(EditorMainActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
				// Marks the session saved, and saved at least once, for the back handling.
				isSaved = savedOnce = true;
				measureLayer.removeAllViews();
				if (isFinish) {
					finish();
				}
			}
		}.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// 删除原有草稿
	public void deleteOriginalDraft() {
		// saveKey is treated as a directory path and deleted recursively when non-empty. The draft
		// record for saveKey is then removed.
		if (!TextUtils.isEmpty(saveKey)) {
			File directory = new File(saveKey);
			EditorConstants.deleteFile(directory);
		}
		draftApi.deleteDraft(saveKey);
	}
	
	/**
	 * Finishes a publish on the UI thread. On success it opens the completion screen with the
	 * export folder, the draft flag, the new key, the theme and the collected text and image
	 * records.
	 */
	Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			boolean isSuccess = (Boolean) msg.obj;
			progressDialog.dismiss();
			if (isSuccess) {
				Intent intent = new Intent(EditorMainActivity.this,EditorCompleteActivity.class);
				intent.putExtra("publishPath", publishPath);
				intent.putExtra("isSaveDrafts", isSaved);
				intent.putExtra("saveKey", draftKey);
				intent.putExtra("themeId", themeId);
				intent.putExtra("themeName", themeName);
				intent.putExtra("themeImage", themeImage);
				intent.putExtra("edts", textDrafts);
				intent.putExtra("edbs", bubbleDrafts);
				startActivity(intent);
			} else {
				AppUtils.showToast(EditorMainActivity.this, "保存数据出错,请重试");
			}
			// Detaches the measured pages and clears isSaving on both outcomes, which allows
			// another publish.
			measureLayer.removeAllViews();
			isSaving = false;
		}
	};
	private String draftKey;

	//发布漫画
	private void publishWork() {
		// isSaving blocks repeated taps while an export runs. With no pages, the method only shows
		// a toast.
		synchronized (this) {
			if (isSaving) {
				return;
			}
			if (pages.size() == 0) {
				AppUtils.showToast(EditorMainActivity.this, "编辑内容空，无法发布");
				isSaving = false;
			} else {
				isSaving = true;
				if (progressDialog == null) {
					progressDialog = new LoadingDialog2(this, true);
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				// A failed measuring step closes the progress dialog and releases the isSaving
				// guard before returning.
				if (!attachPagesForMeasure()) {
					AppUtils.showToast(EditorMainActivity.this,getString(R.string.editor_no_measure_toast));
					progressDialog.dismiss();
					isSaving = false;
					return;
				}
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						return exportPublishFiles();
					}

					@Override
					protected void onPostExecute(Boolean result) {
						Message msg = Message.obtain();
						msg.obj = result;
						// handleMessage is called directly, not posted, so the result is handled
						// at once on the UI thread inside onPostExecute.
						EditorMainActivity.this.saveHandler.handleMessage(msg);
					}
				}.execute();
			}
		}
	}

	private void hideKeyboard() {
		View v = getWindow().peekDecorView();
		if (v != null) {
			// "input_method" is the value of Context.INPUT_METHOD_SERVICE. Without a decor view
			// there is no window token and nothing happens.
			InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	//导出数据到SD卡上
	private boolean exportPublishFiles() {
		boolean isSuccess = false;
		// A fresh millisecond key names the publish folder and prefixes every record key with "p".
		draftKey = String.valueOf(System.currentTimeMillis());
		try {
			EditorConstants.createPublishDir(draftKey);
			publishPath = EditorConstants.getPublishDir(draftKey);
			DecimalFormat df = new DecimalFormat("00");
			textDrafts.clear();
			bubbleDrafts.clear();
			Bitmap bitmap = null;
			for (int i = 0; i < pages.size(); i++) {
				ViewGroup view = pages.get(i);
				// 保存每一页覆盖图片
				bitmap = renderPageBitmap(i);
				if (bitmap != null) {
					EditorConstants
							.saveJpeg(publishPath, "p" + String.valueOf(i)
									+ timestamp + ".jpg", bitmap);
				}
				// 保存当前页每个页面元素
				String path = publishPath + File.separator + "p"
						+ String.valueOf(i) + ".jpg";
				for (int m = 0; m < view.getChildCount(); m++) {
					View child = view.getChildAt(m);
					// 保存生成的文本框
					if (child instanceof EditorTextView) {
						// Text records get keys like "p" + draftKey + "02" + child index and are
						// collected into textDrafts for the completion screen.
						String key = "p" + draftKey + df.format(i) + m;
						TextDraft draft = ((EditorTextView) child)
								.getEditorDraftsText();
						draft.setPagePath(path);
						draft.setKey(key);
						textDrafts.add(draft);
					}
					if (child instanceof PageEditorView) {
						List<ImageDraft> imageDrafts = ((PageEditorView) child)
								.getDraftsBitmapInfo();
						List<Bitmap> bitmaps = ((PageEditorView) child)
								.getDraftsBitmap();
						ImageDraft draft;
						// 保存模板模块
						for (int k = 0; k < imageDrafts.size(); k++) {
							draft = imageDrafts.get(k);
							draft.setPagePath(path);
							String filepath2 = publishPath + File.separator
									+ "p" + String.valueOf(i) + "_" + k + ".jpg";
							EditorConstants.saveBitmap(publishPath,
									"p" + String.valueOf(i) + "_" + k + ".jpg",
									bitmaps.get(k));
							draft.setPath(filepath2);
							draft.setKey("p" + draftKey + df.format(i) + k);
							bubbleDrafts.add(draft);
						}
						// As in the draft save, editors on pages other than the shown one are
						// released after export.
						if (i != currentPage) {
							((PageEditorView) child).release();
						}
					}
				}
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Adds every page whose width or height is still 0 to measureLayer and lays it out at its size
	 * before renderPageBitmap draws it. The caller removes them with measureLayer.removeAllViews()
	 * when done.
	 */
	private boolean attachPagesForMeasure() {
		// Returns true in every case. A page counts as unmeasured when either side is 0, and it is
		// measured and laid out at exactly the layer's size.
		for (ViewGroup view : pages) {
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				measureLayer.addView(view);
				view.measure(View.MeasureSpec.makeMeasureSpec(measureLayer.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(measureLayer.getHeight(), View.MeasureSpec.EXACTLY));
				view.layout(0, 0, measureLayer.getWidth(), measureLayer.getHeight());
			}
		}
		return true;
	}

	/** 将编辑页内容渲染为位图 */
	private Bitmap renderPageBitmap(int index) {
		Bitmap bitmap = null;
		// A page with a zero width or height is not rendered and yields null.
		ViewGroup view = pages.get(index);
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return null;
		}
		TemplateEditorView.ShowParams params = null;
		PageEditorView pageEditorView = null;
		// 取消绘制时的多余矩形框绘制
		for (int m = 0; m < view.getChildCount(); m++) {
			View child = view.getChildAt(m);
			if (child instanceof PageEditorView) {
				pageEditorView = (PageEditorView) child;
				pageEditorView.setShowBorder(false);
				pageEditorView.setShowMore(false);
				if (pageEditorView instanceof TemplateEditorView) {
					params = ((TemplateEditorView) child).getShowParams();
				}
			}
			if (child instanceof EditorTextView) {
				((EditorTextView) child).setCanAdjustLayout(false);
			}
		}

		// The full page is drawn into an ARGB_8888 bitmap at 4 bytes per pixel, so a 1080 by 1200
		// page takes 5,184,000 bytes.
		Bitmap bitmap2 = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap2);
		view.draw(canvas);

		// Template pages are cropped to the show-params rectangle and the full-size bitmap is
		// recycled. Other pages return the full bitmap.
		if (params != null) {
			bitmap = Bitmap.createBitmap(bitmap2, (int) params.origin.x,
					(int) params.origin.y, (int) params.width, (int) params.height);
			bitmap2.recycle();
		} else {
			bitmap = bitmap2;
		}
		// 重绘完毕后使绘制时的矩形框有用

		for (int m = 0; m < view.getChildCount(); m++) {
			View child = view.getChildAt(m);
			if (child instanceof EditorTextView) {
				((EditorTextView) child).setCanAdjustLayout(true);
			}
			if (child instanceof PageEditorView) {
				((PageEditorView) child).setShowMore(true);
			}
		}
		return bitmap;
	}

	protected void addTextItem(ViewGroup pageView, String text) {
		// Creates a box with the selected colour index on the given page, focuses it, and
		// refreshes the text tool buttons.
		EditorTextView edittext = new EditorTextView(this);
		bindTextListeners(pageView, edittext);
		edittext.setContent(text, selectedColorIndex);
		edittext.requestFocus();
		edittext.requestFocusFromTouch();
		pageView.addView(edittext);
		updateTextButtons();
		isSaved = false;
	}

	private void bindTextListeners(final ViewGroup pageView,
			final EditorTextView editText) {
		// Text boxes must be focusable because getFocusedText finds the active box by focus. The
		// delete listener removes the box from its own page.
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		// 植入文本框删除监听
		editText.setOnDeleteListener(new EditorTextView.DeleteListener() {
			@Override
			public void onDelete() {
				pageView.removeView(editText);
			}
		});
		editText.setOnEditClickListener(new EditorTextView.EditClickListener() {

			@Override
			public void onEditClick(String text, int colorIndex) {
				// Editing an existing box opens the panel with its text selected and its colour
				// marked. addingText stays false, so confirm updates this box.
				EditorMainActivity.this.editingText = editText;
				danmaEditLayout.setVisibility(View.VISIBLE);
				danmaEditText.setText(text);
				danmaEditText.selectAll();
				
				selectColor(colorIndex);
				danmaEditText.requestFocus();
				danmaEditText.requestFocusFromTouch();
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change, gained or lost, refreshes the size and bubble tools and marks
				// the work unsaved.
				updateTextButtons();
				isSaved = false;
			}
		});
	}

	/**
	 * Returns the first focused text box on the current page, or null when nothing on it has focus
	 * or no page is current.
	 */
	private EditorTextView getFocusedText() {
		ViewGroup view = (ViewGroup) pagerAdapter.getCurrentView();
		EditorTextView textView = null;
		if (view != null) {
			for (int m = 0; m < view.getChildCount(); m++) {
				View child = view.getChildAt(m);
				if (child.isFocused() && child instanceof EditorTextView) {
					textView = (EditorTextView) child;
					break;
				}
			}
		}
		return textView;
	}

	private void updateTextButtons() {
		EditorTextView textView = getFocusedText();
		if (textView != null) {
			sizeCheck.setEnabled(true);
			bubbleToggle.setEnabled(true);
		} else {
			sizeCheck.setEnabled(false);
			bubbleToggle.setEnabled(false);
			// Unchecking the toggles also fires their listeners, which hide the size panel and the
			// bubble list.
			sizeCheck.setChecked(false);
			bubbleToggle.setChecked(false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The system back key goes through the same path as the on-screen back button.
		handleBackPressed();
	}

	/**
	 * With a full draft box, or with no pages, the activity simply exits. Unsaved work brings up
	 * the dialog. In the dialog, onDismiss closes the activity unless onCancel or onPositive set
	 * exitPending just before, and the flag is reset every time.
	 */
	private void handleBackPressed() {
		// With a full draft box, back exits at once after the toast, because saving is not
		// possible.
		if (draftBoxFull) {
			AppUtils.showToast(EditorMainActivity.this, "您的草稿箱已满，本次编辑将无法存至草稿箱");
			finish();
			return;
		}
		if (pages.size() ==0) {
			finish();
		} else if (!isSaved) {
			if (backDialog == null) {
				backDialog = new ConfirmDialog(this, true);

				Resources r = getResources();
				String text = getString(R.string.editor_main_dialog_back);
				backDialog.setMessage(text);
				String confirm = r
						.getString(R.string.editor_main_dialog_back_yes);
				backDialog.setPositiveText(confirm);
				String cancel = r.getString(R.string.editor_main_dialog_back_no);
				backDialog.setNegativeText(cancel);

				backDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

					@Override
					public void onDismiss(ConfirmDialog dialog) {
						// Finishes only when neither onCancel nor onPositive set the flag. The
						// flag is then reset for the next time the dialog is shown.
						if (!exitPending) {
							EditorMainActivity.this.finish();
						}
						exitPending = false;
					}

					@Override
					public void onPositive(ConfirmDialog dialog) {
						// The flag is set before dismissing, so onDismiss does not finish the
						// activity. saveDraft(true) finishes it after a successful save.
						exitPending = true;
						backDialog.dismiss();
						saveDraft(true);
					}

					@Override
					public void onNegative(ConfirmDialog dialog) {

					}

					@Override
					public void onCancel(ConfirmDialog dialog) {
						exitPending = true;
					}

				});
			}
			backDialog.show();
		} else {//已经保存过草稿,且未改动，直接退出
			// When the session has already saved a draft, the draft at saveKey is deleted before
			// leaving.
			if (savedOnce) {
				this.deleteOriginalDraft();
			}
			finish();
		}
	}

	/**
	 * Serves the views in pages to the pager. The setPrimaryItem override records the
	 * current view for getCurrentView.
	 */
	class EditorPageAdapter extends PagerAdapter {

		private Context context;
		private ViewGroup currentView;

		public EditorPageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Releases the page's editor before detaching the page. The page stays in pages, so it
			// can be added again later.
			PageEditorView editorView = findEditorView((ViewGroup) object);
			if (editorView != null) {
				editorView.release();
			}
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page that already has a parent is not added to the container but is still
			// returned.
			View page = pages.get(position);
			ViewGroup parentView =(ViewGroup)page.getParent();
			if (parentView == null) {
				container.addView(page);
			}
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged makes the pager drop
			// and re-instantiate all pages.
			return -2;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The primary object is the page the pager treats as current, and tools get it through
			// getCurrentView.
			this.currentView = (ViewGroup) object;
		}

		public ViewGroup getCurrentView() {
			return currentView;
		}

	}

	private PageEditorView findEditorView(ViewGroup view) {
		// Scans every child and returns the last PageEditorView found, or null for a null page.
		PageEditorView editorView = null;
		if (view != null) {
			for (int m = 0; m < view.getChildCount(); m++) {
				View child = view.getChildAt(m);
				if (child instanceof PageEditorView) {
					editorView = (PageEditorView) child;
				}
			}
		}
		return editorView;
	}
	
	private TemplateEditorView findTemplateView(ViewGroup view) {
		TemplateEditorView editorView = null;
		if (view != null) {
			for (int m = 0; m < view.getChildCount(); m++) {
				View child = view.getChildAt(m);
				if (child instanceof TemplateEditorView) {
					editorView = (TemplateEditorView) child;
				}
			}
		}
		return editorView;
	}

	private PageEditorView editorViewAt(int index) {
		// Indices at or past the page count, and a null list, yield null instead of throwing.
		if (pages == null || pages.size() <= index) { 
			return null;
		}
		return findEditorView(pages.get(index));
	}

	protected class ColorClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Ids outside the five colour buttons are ignored.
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
}
