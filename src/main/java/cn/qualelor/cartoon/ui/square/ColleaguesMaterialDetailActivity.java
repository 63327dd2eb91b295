/*
 * Shows a book's chapters and, for the chosen chapter, a grid of material images the user can
 * select, then hands the selected image paths to the editor screen. onCreate reads the
 * single-select flag and book id, starts requests for the image URL prefix, the book detail and
 * the chapter list, and binds the views. The chapter-list callback fills chapters and loads the
 * first chapter's materials into the grid. Selection lives in selectionStates, keyed
 * "chapterIndex-gridIndex" and handed to both adapters, while selectedPaths holds the chosen paths
 * and is capped at 9, or 1 in single-select mode. Reversing the chapter order remaps those keys so
 * they follow their chapters.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterSelectAdapter;
import cn.qualelor.cartoon.adapter.MaterialPageAdapter;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.MaterialItem;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.bean.CartoonBookDetailInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.request.BookDetailRequest2;
import cn.qualelor.cartoon.request.ChapterListLoader;
import cn.qualelor.cartoon.request.PageListRequest;
import cn.qualelor.cartoon.request.ShareUrlRequest;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.widget.ScrollGridView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示一个书中所有的素材
 */
public class ColleaguesMaterialDetailActivity extends BaseActivity implements
		View.OnClickListener, Animation.AnimationListener {

	private View backLayout;
	private TextView titleText;
	private SimpleDraweeView coverImage;
	private ListView chapterListView;
	private ScrollGridView materialGridView;
	private TextView chooseCountText;
	/**
	 * Prefix of the "n/limit" count text that toggleMaterial rewrites after each tap.
	 */
	private String selectedPrefix = "已选择素材";
	protected MaterialPageAdapter pageAdapter;
	private TextView editButton;
	/**
	 * Starts as ApiUrls.MATERIAL_SRC_URL and is replaced when loadSourceUrl's request succeeds;
	 * adapters built earlier were constructed with the earlier value.
	 */
	private String srcUrl = ApiUrls.MATERIAL_SRC_URL;
	protected CartoonBookDetailInfo bookDetail;
	/**
	 * Passed to ChapterSelectAdapter at construction and not changed anywhere in this class.
	 */
	protected int currentChapter = -1;
	protected ChapterSelectAdapter chapterAdapter;
	protected List<CartoonBookChapterInfo> chapters = new ArrayList<CartoonBookChapterInfo>();
	/**
	 * Maps "chapterIndex-gridIndex" to whether that material is selected; false entries stay in
	 * the map after a deselect or a refused tap.
	 */
	HashMap<String, Boolean> selectionStates = new HashMap<String, Boolean>();
	/**
	 * Paths in the order they were picked; its size drives the count text, the 9 or 1 limit and
	 * the edit button.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();// 已选素材
	/**
	 * Cleared and refilled in place by loadMaterials rather than replaced, so the same list object
	 * is given to every MaterialPageAdapter.
	 */
	ArrayList<MaterialItem> materials = new ArrayList<MaterialItem>();// 当前选中章节的素材列表
	/**
	 * Read from the "isNeedRequest" extra; when true, only one material may be chosen and the
	 * counter shows "/1".
	 */
	private boolean singleSelect = false;
	/**
	 * Lets updateEditButton play the slide-up only when the button goes from hidden to shown, not
	 * on every later selection.
	 */
	private boolean editButtonHidden = true;
	/**
	 * 章节列表是否为倒序
	 */
	private boolean reversed;
	private RelativeLayout sortLayout;
	private ImageView sortImage;
	/**
	 * Both rotations are created lazily on the first sort tap and reused afterwards.
	 */
	RotateAnimation sortAnimDesc = null;
	RotateAnimation sortAnimAsc = null;

	/**
	 * Grid index, as text, of the latest single-select pick; toggleSort combines it with a chapter
	 * index to rebuild that selection's key.
	 */
	String lastItemPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colleagues_material_detail);
		// Must be read before bindViews, which picks the "/1" or "/9" counter from it.
		singleSelect = getIntent().getBooleanExtra("isNeedRequest", false);
		int bookId = getIntent().getIntExtra("bookid", -1);
		// Created before the requests start because BookDetailRequest2 and ChapterListLoader both
		// receive this object.
		bookDetail = new CartoonBookDetailInfo();
		loadSourceUrl();
		bindViews();
		loadBookDetail(bookId);
		// Runs after bindViews because the chapter-list callback uses chapterAdapter, which
		// bindViews creates.
		loadChapters(bookId, 0);
	}

	private void bindViews() {
		TextView titleTextView = (TextView) findViewById(R.id.title_txt);
		backLayout = findViewById(R.id.back_layout);
		titleText = (TextView) findViewById(R.id.colleagues_material_title);
		coverImage = (SimpleDraweeView) findViewById(R.id.colleagues_material_cover);
		chapterListView = (ListView) findViewById(R.id.meterail_detail_listview);
		materialGridView = (ScrollGridView) findViewById(R.id.colleagues_material_gridview);
		chooseCountText = (TextView) findViewById(R.id.colleagues_material_choose);
		editButton = (TextView) findViewById(R.id.meterail_detail_edit);
		sortLayout = (RelativeLayout) findViewById(R.id.colleagues_material_detail_sort);
		sortImage = (ImageView) findViewById(R.id.colleagues_material_detail_sort_img);

		titleTextView.setText(R.string.colleagues_material);

		// No path is selected at first bind, so the button starts gone, which matches
		// editButtonHidden being true.
		if (selectedPaths.size() == 0) {
			editButton.setVisibility(View.GONE);
		}

		if (singleSelect) {
			chooseCountText.setText("已选择素材" + 0 + "/" + 1);
		} else {
			chooseCountText.setText("已选择素材" + 0 + "/" + 9);
		}
		// The adapter receives the chapters list while it is still empty; the chapter-list
		// callback appends into that same list later.
		chapterAdapter = new ChapterSelectAdapter(this, currentChapter,
				chapters, selectionStates,
				new ChapterSelectAdapter.OnChapterSelectListener() {

					@Override
					public void onChapterSelected(final int position, View v,
							CartoonBookChapterInfo c) {
						// Picking a chapter keeps the flag, so the next sort tap follows the
						// current list order in toggleSort.
						chapterAdapter.setSelectedPosition(position);
						chapterAdapter.notifyDataSetChanged();

						// 刷新gridListView
						pageAdapter = null;
						// Each chapter tap builds a new grid adapter for that chapter index over
						// the shared materials list; the list still holds the previous chapter's
						// items until loadMaterials' callback replaces them.
						pageAdapter = new MaterialPageAdapter(
								ColleaguesMaterialDetailActivity.this, srcUrl,
								materials, position, selectionStates);
						System.gc();
						materialGridView.setAdapter(pageAdapter);
						// Materials are requested only when an image prefix is known.
						if (srcUrl != null) {
							loadMaterials(chapters.get(position).getCid());
						}

						// gridView点击事件
						materialGridView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int gridItemPosition, long id) {
										// Uses the chapter position captured from the tap, so
										// picking chapter 2 and then grid item 3 toggles key
										// "2-3".
										toggleMaterial(position,
												gridItemPosition);
									}
								});
					}
				});
		chapterListView.setAdapter(chapterAdapter);
		bindClickListeners();
	}

	private void bindClickListeners() {
		backLayout.setOnClickListener(this);
		editButton.setOnClickListener(this);
		sortLayout.setOnClickListener(this);
	}

	/**
	 * 选取或取消选择素材
	 */
	private void toggleMaterial(int listPosition, int gridItemPosition) {
		// Builds the selection key, e.g. chapter row 1 and grid cell 5 give "1-5".
		String chapterId = listPosition + "-" + gridItemPosition;
		// Splits first on mode, then on whether the cap is reached; a missing key counts as
		// unselected.
		if (!singleSelect) {
			// Below the cap of 9, a tap flips the stored state and adds or removes this material's
			// path.
			if (selectedPaths.size() < 9) {
				if (selectionStates.containsKey(chapterId)) {
					if (selectionStates.get(chapterId)) {
						selectionStates.put(chapterId, false);
						// ArrayList.remove(Object) drops the first equal path string; the path is
						// looked up from the current materials list at the tapped cell.
						selectedPaths.remove(materials.get(gridItemPosition)
								.getPath());
						chooseCountText.setText(selectedPrefix
								+ selectedPaths.size() + "/9");
					} else {
						selectionStates.put(chapterId, true);
						selectedPaths.add(materials.get(gridItemPosition).getPath());
						chooseCountText.setText(selectedPrefix
								+ selectedPaths.size() + "/9");
					}
				} else {
					selectionStates.put(chapterId, true);
					selectedPaths.add(materials.get(gridItemPosition).getPath());
					chooseCountText.setText(selectedPrefix
							+ selectedPaths.size() + "/9");
				}
			} else {// 已选择9个
				// At the cap, a selected item can still be deselected; any other tap stores false
				// and shows the limit toast.
				if (selectionStates.containsKey(chapterId)) {
					if (selectionStates.get(chapterId)) {
						selectionStates.put(chapterId, false);
						selectedPaths.remove(materials.get(gridItemPosition)
								.getPath());
						chooseCountText.setText(selectedPrefix
								+ selectedPaths.size() + "/9");
					} else {
						selectionStates.put(chapterId, false);
						AppUtils.showToast(this, "素材最多选择9张",
								Toast.LENGTH_LONG);
					}
				} else {
					selectionStates.put(chapterId, false);
					AppUtils.showToast(this, "素材最多选择9张",
							Toast.LENGTH_LONG);
				}
			}
		} else {// 单选
			// Single-select follows the same rules with a cap of 1.
			if (selectedPaths.size() < 1) {
				if (selectionStates.containsKey(chapterId)) {// 已存在
					if (selectionStates.get(chapterId)) {// 已选中
						selectionStates.put(chapterId, false);
						selectedPaths.remove(materials.get(gridItemPosition)
								.getPath());
						chooseCountText.setText(selectedPrefix
								+ selectedPaths.size() + "/1");
					} else {// 没选中
						selectionStates.put(chapterId, true);
						// Keeps only the grid part of the key, e.g. "4-7" stores "7", for
						// toggleSort's remapping.
						lastItemPosition = chapterId.split("-")[1];
						selectedPaths.add(materials.get(gridItemPosition).getPath());
						chooseCountText.setText(selectedPrefix
								+ selectedPaths.size() + "/1");
					}
				} else {
					selectionStates.put(chapterId, true);
					lastItemPosition = chapterId.split("-")[1];
					selectedPaths.add(materials.get(gridItemPosition).getPath());
					chooseCountText.setText(selectedPrefix
							+ selectedPaths.size() + "/1");
				}
			} else {// 单选状态下已选择1个
				if (selectionStates.containsKey(chapterId)) {
					if (selectionStates.get(chapterId)) {
						selectionStates.put(chapterId, false);
						selectedPaths.remove(materials.get(gridItemPosition)
								.getPath());
						chooseCountText.setText(selectedPrefix
								+ selectedPaths.size() + "/1");
					} else {
						selectionStates.put(chapterId, false);
						AppUtils.showToast(this, "素材最多选择1张",
								Toast.LENGTH_LONG);
					}
				} else {
					selectionStates.put(chapterId, false);
					AppUtils.showToast(this, "素材最多选择1张",
							Toast.LENGTH_LONG);
				}
			}
		}
		// Both adapters read selectionStates, so both are refreshed before the edit button is
		// updated.
		pageAdapter.notifyDataSetChanged();
		chapterAdapter.notifyDataSetChanged();
		updateEditButton();
	}

	private void updateEditButton() {
		// The first selection after the button was hidden makes it visible and slides it up from
		// twice its own height to its place; this listener then runs the bounce in onAnimationEnd.
		if (selectedPaths.size() > 0 && editButtonHidden) {
			editButton.setVisibility(View.VISIBLE);
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 2.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setAnimationListener(this);
			animation.setDuration(200);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setFillAfter(true);
			editButton.startAnimation(animation);
			editButtonHidden = false;
		} else if (selectedPaths.size() == 0) {
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 2.0f);
			animation.setDuration(200);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setFillAfter(true);
			editButton.startAnimation(animation);
			editButton.clearAnimation();
			editButton.setVisibility(View.GONE);
			editButtonHidden = true;
		} else if (selectedPaths.size() > 0 && !editButtonHidden) {
			editButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:

			finish();
			break;
		case R.id.meterail_detail_edit: {

			// Sends the selected paths and the current image prefix to EditorMainActivity with
			// type 0.
			Intent intent = new Intent(ColleaguesMaterialDetailActivity.this,
					EditorMainActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("paths", selectedPaths);
			intent.putExtra("srcUrl", srcUrl);
			startActivity(intent);
			break;
		}
		case R.id.colleagues_material_detail_sort:

			toggleSort(reversed);
			break;
		default:
			break;
		}
	}

	/**
	 * 正序反序切换
	 * 
	 * @param reversed
	 */
	private void toggleSort(boolean reversed) {
		// Reverses chapters in place, remaps the selection keys, selects the new first row and
		// reloads its materials, then rotates the sort icon and flips this.reversed.
		if (chapters.size() > 0) {
			if (chapterAdapter != null) {
				Collections.reverse(chapters);
				if (!singleSelect) {
					// Multi-select mirrors every key; single-select instead moves only its one
					// true key further below.
					mirrorSelectionKeys();
				}
				// After reversing, row 0 is the chapter that was last, so the grid is rebuilt for
				// row 0.
				chapterAdapter.setSelectedPosition(0);
				rebuildPageAdapter();
				// Branches on the field this.reversed: when it is true, the icon turns from 180 to
				// 360 degrees and the flag is cleared; otherwise it turns from 0 to 180 and the
				// flag is set.
				if (this.reversed) {
					if (sortAnimDesc == null) {
						sortAnimDesc = new RotateAnimation(180, 360,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
					}
					sortAnimDesc.setDuration(500);
					sortAnimDesc.setFillAfter(true);
					sortLayout.startAnimation(sortAnimDesc);
					// In single-select at most one entry is true, so this loop finds its chapter
					// index; it stays -1 when nothing is selected.
					int fronDirectPosition = -1;
					for (Map.Entry<String, Boolean> entry : selectionStates
							.entrySet()) {
						String[] itemKey = entry.getKey().split("-");
						if (entry.getValue()) {// 此状态已选中
							fronDirectPosition = Integer.parseInt(itemKey[0]);
						}
					}
					// Example: with 5 chapters and selected key "1-3", the mirrored key is (5 - 1
					// - 1) + "-3" = "3-3"; the old key is set to false and the mirrored one to
					// true.
					String itemPosition = String.valueOf(chapters.size() - 1
							- fronDirectPosition)
							+ "-" + lastItemPosition;
					String backDirectKey = String.valueOf(fronDirectPosition) + "-"
							+ lastItemPosition;
					if (selectionStates.containsKey(backDirectKey)) {
						if (selectionStates.get(backDirectKey)) {
							selectionStates.put(backDirectKey, false);
							selectionStates.put(itemPosition, true);
						}
					}
					this.reversed = false;
				} else {
					if (sortAnimAsc == null) {
						sortAnimAsc = new RotateAnimation(0, 180,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
					}
					sortAnimAsc.setDuration(500);
					sortAnimAsc.setFillAfter(true);
					sortLayout.startAnimation(sortAnimAsc);
					int backDirectPosition = -1;
					for (Map.Entry<String, Boolean> entry : selectionStates
							.entrySet()) {
						String[] itemKey = entry.getKey().split("-");
						if (entry.getValue()) {// 此状态已选中
							backDirectPosition = Integer.parseInt(itemKey[0]);
						}
					}
					// Same mirroring as the other branch, e.g. 5 chapters and a selection in
					// chapter 4 give splitKey 0.
					int splitKey = chapters.size() - 1 - backDirectPosition;
					String itemPosition = backDirectPosition + "-"
							+ lastItemPosition;
					String fronDirectKey = String.valueOf(splitKey) + "-"
							+ lastItemPosition;
					if (selectionStates.containsKey(itemPosition)) {
						if (selectionStates.get(itemPosition)) {
							selectionStates.put(itemPosition, false);
							selectionStates.put(fronDirectKey, true);
						}
					}
					this.reversed = true;
				}
				chapterAdapter.notifyDataSetChanged();
				pageAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Moves every selection key to the mirrored chapter index after the list is reversed.
	 */
	private void mirrorSelectionKeys() {
		// Example: with 10 chapters, "2-4" becomes "7-4" and the grid index is kept. Building a
		// separate map first avoids changing the keys of the map while iterating over it.
		HashMap<String, Boolean> mirrored = new HashMap<String, Boolean>();
		for (Map.Entry<String, Boolean> entry : selectionStates.entrySet()) {
			String[] itemKey = entry.getKey().split("-");
			mirrored.put((chapters.size() - 1 - Integer.parseInt(itemKey[0]))
					+ "-" + itemKey[1], entry.getValue());
		}
		// Refills the same map instead of assigning a new one, so every holder of the
		// selectionStates reference sees the remapped keys.
		selectionStates.clear();
		selectionStates.putAll(mirrored);
	}

	/**
	 * 重置pageAdapter
	 */
	private void rebuildPageAdapter() {
		// Grid taps after a rebuild are keyed under chapter 0; toggleSort calls this only when
		// chapters is non-empty, so get(0) has an element.
		if (srcUrl != null && chapters.size() >= 0) {// 加载图片用的前缀地址
			pageAdapter = null;
			pageAdapter = new MaterialPageAdapter(
					ColleaguesMaterialDetailActivity.this, srcUrl,
					materials, 0, selectionStates);
			System.gc();
			materialGridView.setAdapter(pageAdapter);
			loadMaterials(chapters.get(0).getCid());
			// GirdView点击事件
			materialGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					toggleMaterial(0, position);
				}
			});
		}
	}

	// 加载素材图片用的前缀
	protected void loadSourceUrl() {
		// Success replaces srcUrl with the returned prefix; an error leaves the current value.
		ShareUrlRequest.UrlCallback callback = new ShareUrlRequest.UrlCallback() {

			@Override
			public void onUrlReceived(String url) {
				srcUrl = url;
			}

			@Override
			public void onUrlError(String url) {
			}
		};
		ShareUrlRequest urlReq = new ShareUrlRequest(this, 0, callback);
		urlReq.start();
	}

	// 加载书的详情
	protected void loadBookDetail(int id) {
		// An id of -1 means the "bookid" extra was absent; the error is shown and no request is
		// sent.
		if (id == -1) {
			AppUtils.showMessage(this, R.string.CartoonBookId_Error);
		} else {
			final AppContext ctx = AppUtils.getAppContext(this);
			int userid = ctx.getUserId();

			BookDetailRequest2.BookDetailCallback callback = new BookDetailRequest2.BookDetailCallback() {
				@Override
				public void onSuccess(CartoonBookDetailInfo c) {
					if (c != null) {
						showBookDetail(c);
					}
				}

				@Override
				public void onFinish() {
				}
			};

			// The request is given the current user's id along with the shared bookDetail object.
			BookDetailRequest2 req = new BookDetailRequest2(ctx, id,
					bookDetail, callback, true, userid);
			req.start();
		}
	}

	// 加载章节列表
	protected void loadChapters(int id, final int cur) {
		if (id == -1) {
			AppUtils.showMessage(this, R.string.CartoonBookId_Error);
		} else {
			final AppContext ctx = AppUtils.getAppContext(this);

			ChapterListLoader.ChapterListListener callback = new ChapterListLoader.ChapterListListener() {
				@Override
				public void onChapterListLoaded(CartoonBookDetailInfo info) {
					// 章节列表
					int listSize = info.getChapterList().size();
					// Appends to the list the chapter adapter already holds rather than replacing
					// it, so notifyDataSetChanged shows the new rows.
					for (int i = 0; i <= listSize - 1; i++) {
						chapters.add(info.getChapterList().get(i));
					}
					// Marks row 0 as selected, matching the first chapter whose materials are
					// loaded below.
					chapterAdapter.setSelectedPosition(0);
					chapterAdapter.notifyDataSetChanged();

					// pageAdapter数据
					if (srcUrl != null && chapters.size() >= 0) {
						// 加载图片用的前缀地址
						pageAdapter = null;
						pageAdapter = new MaterialPageAdapter(
								ColleaguesMaterialDetailActivity.this, srcUrl,
								materials, 0, selectionStates);
						System.gc();
						materialGridView.setAdapter(pageAdapter);
						// An empty chapter list still gets a grid adapter but requests no
						// materials.
						if (chapters.size() > 0) {
							loadMaterials(chapters.get(0).getCid());// 从列表的第一章加载
						}

						// gridListView点击事件
						materialGridView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										toggleMaterial(0,position);// 从第一章列表加载到pageadapter
									}
								});
					}
				}

				@Override
				public void onChapterListFailed() {
				}

				@Override
				public void onChapterLoaded(int i, int j, CartoonBookChapterInfo c) {
				}
			};

			ChapterListLoader clLoader = new ChapterListLoader(ctx, id,
					bookDetail, callback);
			clLoader.start();
		}
	}

	// 加载每一章素材的网址列表
	protected void loadMaterials(int cid) {
		final AppContext ctx = AppUtils.getAppContext(this);
		PageListRequest.PageListCallback callback = new PageListRequest.PageListCallback() {

			@Override
			public void onSuccess(ArrayList<MaterialItem> list) {
				// Replaces the shared list's contents, then refreshes whichever grid adapter is
				// current at that moment.
				materials.clear();
				materials.addAll(list);
				pageAdapter.notifyDataSetChanged();
			}
		};
		PageListRequest req = new PageListRequest(ctx, cid, callback);
		req.start();
	}

	private void showBookDetail(CartoonBookDetailInfo detail) {
		titleText.setText(detail.getTitle());
		// The thumbnail string is parsed into a Uri, and the Fresco SimpleDraweeView loads the
		// image from it.
		Uri uri = Uri.parse(detail.getThumb());
		coverImage.setImageURI(uri);
	}

	/**
	 * 编辑按钮弹出后的回弹动画
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the show animation registers this listener, so after the slide-up the button moves
		// down 0.3 of its height over 50 ms and stays there, which makes it bounce.
		TranslateAnimation animationUp = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.3f);
		animationUp.setDuration(50);
		animationUp.setFillAfter(true);
		editButton.startAnimation(animationUp);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
