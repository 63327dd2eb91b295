/*
 * Shows downloaded books in a grid and manages deleting them. loadDownloadList rebuilds
 * downloadList from the DAO's finished and queued chapters, with one item per book id. It hooks a
 * progress listener onto each book's DownloadManager2 task, so the grid and the size total update
 * as downloads run. Edit mode is entered through the edit icon or a long press. selectedMap,
 * shared with the adapter and keyed by grid position, records the chosen books. After a
 * confirmation dialog, deleteSelected stops their tasks, clears caches, files and DAO rows, then
 * rebuilds the list. onResume reloads everything, and onDestroy detaches the progress listeners.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.DownloadGridAdapter;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.api.CacheUtils;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.model.ChapterItem;
import cn.qualelor.cartoon.model.DownloadChapter;
import cn.qualelor.cartoon.model.DownloadItem;
import cn.qualelor.cartoon.model.DownloadTask;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.util.FileUtils;
import cn.qualelor.cartoon.widget.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 下载后的界面(网格视图)
 */
public class OffLineDownLoadActivity extends BaseActivity {
	/**
	 * Tip shown by setEditMode only when the adapter has no items.
	 */
	private RelativeLayout emptyTipLayout;

	// 当前操作模式：编辑模式、普通模式
	private boolean editMode = false;

	// 书本清单列表
	private List<DownloadItem> downloadList;

	// 下载任务管理器
	private DownloadManager2 downloadManager;

	// 网格视图容器
	private GridView gridView = null;

	// 编辑模式工具条
	private LinearLayout funLayout = null;

	// 选中全部勾选框
	private CheckBox allSelCheck = null;

	// 删除按钮
	private Button deleteBtn = null;

	private ActionListener actionListener;

	// 是否正在编辑状态
	private boolean editing = false;

	// 网格视图适配器
	private DownloadGridAdapter adapter = null;

	// 所选取的项置
	private HashMap<Integer, Integer> selectedMap = null;

	// 模式切换监听器
	private ModeChangeListener modeListener = null;

	// 空内容切换监听器
	private EmptyStateListener emptyListener = null;

	// 空内容提示TextView
	private TextView emptyText = null;

	// 下载信息条显示
	private View infoLayout;

	/**
	 * Shows the formatted sum computed by getTotalSize.
	 */
	private TextView totalText;
	// 编辑图标
	private ImageView editIcon;

	/**
	 * Visible only while editing; it takes turns with editIcon, and tapping it returns to normal
	 * mode.
	 */
	private TextView editCompleteText;

	/**
	 * Reusable buffer that deleteSelected fills with one book's queued chapters at a time, so it
	 * loops over its own list rather than the queue's collection.
	 */
	private List<DownloadChapter> chapterList = new ArrayList<DownloadChapter>();

	/**
	 * Built on first use by showDeleteConfirm and reused afterwards; onDestroy dismisses it and
	 * drops the reference.
	 */
	protected ConfirmDialog deleteDialog;

	public void setActionListener(ActionListener l) {
		this.actionListener = l;
	}

	/**
	 * loadDownloadList calls this listener with the current mode after each rebuild.
	 */
	public void setModeListener(ModeChangeListener l) {
		modeListener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_off_line_down_load);
		TextView textView = (TextView) findViewById(R.id.title_txt);
		// 先设置标题文字
		textView.setText("离线下载 ");
		// 标题文字颜色
		textView.setTextColor(getResources().getColor(R.color.update_txt_color));
		// 返回按钮
		RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initViews must run after setContentView, because every view lookup depends on the
		// inflated layout.
		initViews();
	}

	/**
	 * 初始化变量
	 */
	private void initViews() {
		downloadList = new ArrayList<DownloadItem>();
		// Tasks are looked up from this manager by book id whenever a size or listener is needed.
		downloadManager = DownloadManager2.getInstance();
		selectedMap = new HashMap<Integer, Integer>();
		gridView = (GridView) findViewById(R.id.downloadGridView);
		funLayout = (LinearLayout) findViewById(R.id.download_funbtn_layout);
		allSelCheck = (CheckBox) findViewById(R.id.download_allsel);
		deleteBtn = (Button) findViewById(R.id.download_delbtn);
		emptyText = (TextView) findViewById(R.id.no_downloadbook_txt);
		emptyTipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
		infoLayout = findViewById(R.id.infoExtraLayout);
		totalText = (TextView) findViewById(R.id.downloadbook_total_txt);

		editIcon = (ImageView) findViewById(R.id.edit_icon);
		// The click handler uses editCompleteText, which is assigned a few lines below; that works
		// because clicks can only arrive after initViews returns.
		editIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editIcon.setVisibility(View.GONE);
				editCompleteText.setVisibility(View.VISIBLE);
				editing = true;
				setEditMode(editing);
			}

		});
		editCompleteText = (TextView) findViewById(R.id.edit_complete);
		editCompleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editIcon.setVisibility(View.VISIBLE);
				editCompleteText.setVisibility(View.GONE);
				editing = false;
				setEditMode(editing);
			}

		});

		// resetBottomBar relies on allSelCheck, deleteBtn and selectedMap being assigned above.
		// downloadList is still empty at this point, so the select-all box starts disabled.
		bindListeners();

		resetBottomBar();

		// 显示适配器
		adapter = new DownloadGridAdapter(downloadList,
				OffLineDownLoadActivity.this, R.layout.downloadgridviewitem);
		// The adapter and the activity share one selection map, so toggles made here appear after
		// the next notify.
		adapter.setSelectedMap(selectedMap);
		adapter.setGridView(gridView);
		gridView.setAdapter(adapter);

	}

	/**
	 * 根据id查询项数据
	 */
	public DownloadItem findItemById(int id) {
		// Linear search by book id; returns the first match, or null when no item has that id.
		DownloadItem item = null;
		for (int i = 0; i < downloadList.size(); i++) {
			if (id == downloadList.get(i).getBookId()) {
				item = downloadList.get(i);
				break;
			}
		}
		return item;
	}

	/**
	 * 加载下载清单
	 */
	public boolean loadDownloadList() {
		// Returns true only when both downloadList and the DAO are present; otherwise the list is
		// left as it was, or just cleared.
		boolean result = false;
		if (downloadList != null) {
			downloadList.clear();
			AppContext context = AppUtils.getAppContext(OffLineDownLoadActivity.this);
			if (context.getDownloadDao() != null) {
				// 重绘下载目录
				ChapterItem chapterCaches = context.getDownloadDao().getChapters();
				if (chapterCaches != null && !chapterCaches.isEmpty()) {
					int size = chapterCaches.getCount();
					for (int i = 0; i < size; i++) {
						DownloadChapter chapter = chapterCaches.getChapter(i);
						// The book-id lookup removes duplicates. With no match it returns null,
						// and contains(null) is false because no null items are ever added. For
						// example, three chapters of book 7 yield one item.
						boolean contains = downloadList
								.contains(findItemById(chapter.getBookId()));
						if (!contains) {
							DownloadItem item = new DownloadItem();
							item.setBookId(chapter.getBookId());
							item.setBookName(chapter.getBookName());
							item.setCoverUrl(chapter.getCoverUrl());
							item.setViewType(chapter.getViewType());
							downloadList.add(item);
						}
					}
				}
				// Queued chapters are merged the same way, so a book whose chapters are all still
				// queued still gets a tile.
				chapterCaches = context.getDownloadDao().getQueuedChapters();
				if (chapterCaches != null && !chapterCaches.isEmpty()) {
					int size = chapterCaches.getCount();
					for (int i = 0; i < size; i++) {
						DownloadChapter chapter = chapterCaches.getChapter(i);
						boolean contains = downloadList
								.contains(findItemById(chapter.getBookId()));
						if (!contains) {
							DownloadItem item = new DownloadItem();
							item.setBookId(chapter.getBookId());
							item.setBookName(chapter.getBookName());
							item.setCoverUrl(chapter.getCoverUrl());
							item.setViewType(chapter.getViewType());
							downloadList.add(item);
						}
					}
				}
				// 为各项设置下载监视器
				for (int i = 0; i < downloadList.size(); i++) {
					DownloadItem item = downloadList.get(i);
					// Each book's task gets a new listener, replacing any set by an earlier load.
					DownloadTask download = downloadManager.getTask(item.getBookId(),
							OffLineDownLoadActivity.this);
					download
							.setProgressListener(new DownloadTask.DownloadProgressListener() {

								@Override
								public void onProgress(int bookId,
										long downloadSize, long downloadVipSize,
										long totalSize) {
									// The index is found by book id inside the callback, because
									// positions can change between the time the listener is set
									// and the time it fires.
									int clickIndex = -1;
									for (int i = 0; i < downloadList.size(); i++) {
										DownloadItem item = downloadList.get(i);
										if (bookId == item.getBookId()) {
											item.setDownloadSize(downloadSize);
											item.setDownloadVipSize(downloadVipSize);
											item.setTotalSize(totalSize);
											clickIndex = i;
											break;
										}
									}
									// 下载后更新界面
									if (-1 != clickIndex && null != adapter) {
										adapter.updateItem(clickIndex);
									}
									// The total is recomputed only when the reported VIP size
									// reaches the total size.
									if (downloadVipSize == totalSize) {
										// 下载完成后更新下载数量
										long size = getTotalSize();
										updateTotalInfo(true, size);
									}
								}
							});
					// Sizes are copied from the task now, so a tile shows progress before the
					// first callback arrives.
					item.setDownloadSize(download.getDownloadSize());
					item.setDownloadVipSize(download.getDownloadVipSize());
					item.setTotalSize(download.getTotalSize());
				}

				// 初始为普通模式
				setEditMode(false);
				if (null != modeListener) {
					modeListener.onModeChanged(editMode);
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up chapters added or removed while another screen was in front.
		loadDownloadList();
		// 下载数量更新
		long size = getTotalSize();
		updateTotalInfo(true, size);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so its window does not outlive the activity.
		if (deleteDialog != null) {
			if (deleteDialog.isShowing()) {
				deleteDialog.dismiss();
			}
			deleteDialog = null;
		}
		if (downloadList != null && downloadManager != null) {
			// Listeners are cleared so the tasks stop calling into this destroyed activity and its
			// adapter.
			for (int i = 0; i < downloadList.size(); i++) {
				DownloadTask download = downloadManager.getTask(
						downloadList.get(i).getBookId(), OffLineDownLoadActivity.this);
				if (download != null) {
					download.setProgressListener(null);
				}
			}
		}
	}

	/**
	 * 更新全部
	 */
	public boolean reload() {
		return loadDownloadList();
	}

	/**
	 * 监听进入详情页面的回订
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the details screen trigger a recount of the total size.
		if (requestCode == DownloadDetailsActivity.requestCode) {
			// 下载后更新下载数量
			long size = getTotalSize();
			updateTotalInfo(true, size);
		}

	}

	/**
	 * 查询全部
	 */
	public long getTotalSize() {
		// Adds up getDownloadVipSize of each listed book's task. For example, tasks at 3 MB and 5
		// MB give 8 MB, which FileUtils.formatSize turns into display text.
		long size = 0;
		for (int i = 0; i < downloadList.size(); i++) {
			DownloadItem item = downloadList.get(i);
			DownloadTask download = downloadManager.getTask(item.getBookId(),
					OffLineDownLoadActivity.this);
			size += download.getDownloadVipSize();
		}
		return size;
	}

	/**
	 * 更新下载数量
	 * 
	 * @param totalSize
	 */
	public void updateTotalInfo(boolean visibility, long totalSize) {
		// With visibility false the bar becomes INVISIBLE, so it keeps its space in the layout.
		showTotalInfo(visibility, totalSize);
	}

	/**
	 * 设置选择模式或普通模式
	 * 
	 * @param edit
	 */
	public void setEditMode(boolean edit) {
		// Entering edit mode resets the bottom bar, which clears the selection. Leaving it only
		// hides the toolbar. notifyDataSetInvalidated makes the grid rebuild every cell for the
		// new mode.
		this.editMode = edit;
		if (editMode) {
			resetBottomBar();
			if (funLayout != null) {
				funLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (funLayout != null) {
				funLayout.setVisibility(View.GONE);
			}
		}

		if (adapter != null) {
			adapter.setEditMode(editMode);
			adapter.notifyDataSetInvalidated();
		}

		if (adapter != null) {
			// The empty state is checked on every mode change, so it also updates after each
			// reload and delete.
			if (adapter.getCount() == 0) {
				emptyTipLayout.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.you_not_have_downloadbook);
				if (null != emptyListener) {// 通知界面没有书籍状态
					emptyListener.onEmptyChanged(true);
				}
			} else {
				emptyTipLayout.setVisibility(View.GONE);
				emptyText.setText("");
				if (null != emptyListener) {// 通知界面没有书籍状态
					emptyListener.onEmptyChanged(false);
				}
			}
		}
	}

	/**
	 * 复位底栏各项
	 */
	public void resetBottomBar() {
		// If the box was checked, setChecked(false) fires its change listener, which clears
		// selectedMap and refreshes the UI before the lines below run.
		allSelCheck.setChecked(false);
		allSelCheck.setText(R.string.bsAllSel);
		deleteBtn.setText(R.string.bsDel);
		int color = getResources().getColor(R.color.comment_txt_color);

		deleteBtn.setTextColor(color);
		deleteBtn.setClickable(false);

		selectedMap.clear();

		if (downloadList != null) {
			if (downloadList.size() > 0) {
				allSelCheck.setEnabled(true);
			} else {
				allSelCheck.setEnabled(false);
			}
		} else {
			allSelCheck.setEnabled(false);
		}
	}

	/**
	 * 刷新选择UI
	 */
	public void refreshSelectionUi() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		if (editMode) {
			// The delete label shows the count, for example three picks give "删除(3)"; with none
			// picked the button is greyed and not clickable.
			int selected = selectedMap.size();
			if (selected > 0) {
				deleteBtn.setClickable(true);
				deleteBtn.setText("删除" + "(" + selected + ")");
				int color = getResources().getColor(R.color.update_txt_color);

				deleteBtn.setTextColor(color);
			} else {
				deleteBtn.setClickable(false);
				deleteBtn.setText("删除");
				int color = getResources().getColor(R.color.comment_txt_color);

				deleteBtn.setTextColor(color);
			}
			if (downloadList != null) {
				if (downloadList.size() > 0) {
					allSelCheck.setEnabled(true);
				} else {
					allSelCheck.setEnabled(false);
				}
			} else {
				allSelCheck.setEnabled(false);
			}
		}
	}

	/**
	 * 绑定监听器
	 */
	public void bindListeners() {

		// 项点击,在普通模式进入详情页面，在编辑模式勾选此项
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (editMode) {
					// Only whether a key is present matters; the value 100 is a marker. Each tap
					// in edit mode toggles one position.
					if (selectedMap.get(position) == null) {
						selectedMap.put(position, 100);
					} else {
						selectedMap.remove(position);
					}
					refreshSelectionUi();
				} else {
					Intent intent = new Intent(OffLineDownLoadActivity.this,
							DownloadDetailsActivity.class);
					// The grid position indexes downloadList directly, because the adapter shows
					// that list in the same order.
					intent.putExtra("id", downloadList.get(position).getBookId());
					intent.putExtra("view_type", downloadList.get(position).getViewType());
					startActivityForResult(intent,
							DownloadDetailsActivity.requestCode);
				}
			}
		});

		// 项长按,进入编辑模式
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean result = false;
				// A long press acts only in normal mode. It enters edit mode, which clears any old
				// selection, selects the pressed tile, and returns true to consume the event. In
				// edit mode it returns false and leaves the event unconsumed.
				if (!editMode) {
					editIcon.setVisibility(View.GONE);
					editCompleteText.setVisibility(View.VISIBLE);
					editing = true;
					setEditMode(editing);
					if (selectedMap.get(position) == null) {
						selectedMap.put(position, 100);
					} else {
						selectedMap.remove(position);
					}
					refreshSelectionUi();
					result = true;
				}
				return result;
			}
		});

		// 全部选择CheckBox
		allSelCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Select-all stores every index from 0 to size-1. Unchecking, including
						// through resetBottomBar, empties the map.
						if (isChecked && downloadList != null) {
							selectedMap.clear();
							for (int i = 0; i < downloadList.size(); i++) {
								selectedMap.put(i, 100);
							}
							refreshSelectionUi();
							allSelCheck.setText(R.string.bsAllCancel);
						} else {
							selectedMap.clear();
							refreshSelectionUi();
							allSelCheck.setText(R.string.bsAllSel);
						}
					}
				});

		// 删除按钮
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation opens only when at least one book is selected.
				if (selectedMap.size() > 0) {
					showDeleteConfirm();
				}
			}
		});

	}

	/**
	 * 显示删除确认窗口
	 */
	public void showDeleteConfirm() {
		// The dialog and its listener are built once; only onConfirm does any work, by calling
		// deleteSelected.
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDialog(OffLineDownLoadActivity.this, true);
			final Resources resources = getResources();
			String message = resources
					.getString(R.string.download_alert_suredelete);
			deleteDialog.setMessage(message);
			String yButton = resources.getString(R.string.yes);
			deleteDialog.setConfirmText(yButton);
			String nButton = resources.getString(R.string.no);
			deleteDialog.setCancelText(nButton);
			deleteDialog
					.setListener(new ConfirmDialog.ConfirmDialogListener() {
						public void onCancel(ConfirmDialog dialog) {
						}

						public void onConfirm(ConfirmDialog dialog) {
							deleteSelected();
						}

						public void onDismiss(ConfirmDialog dialog) {
						}

						public void onShow(ConfirmDialog dialog) {
						}
					});
		}
		deleteDialog.show();
	}

	/**
	 * 删除选择好的数据
	 */
	public void deleteSelected() {
		AppContext context = AppUtils.getAppContext(OffLineDownLoadActivity.this);
		List<DownloadItem> selectItems = new ArrayList<DownloadItem>();
		selectItems.clear();
		// Selected items are gathered first and deleted afterwards. Removing keys inside this loop
		// does not disturb it, because the map is keyed by index and downloadList is not changed
		// here.
		for (int i = 0; i < downloadList.size(); i++) {
			DownloadItem item = downloadList.get(i);
			if (selectedMap.get(i) != null) {
				selectItems.add(item);
				selectedMap.remove(i);
			}
		}

		// 删除完任务
		for (int j = 0; j < selectItems.size(); j++) {
			DownloadItem item = selectItems.get(j);
			int bookId = item.getBookId();
			DownloadTask task = downloadManager.getTask(item.getBookId(),
					OffLineDownLoadActivity.this);
			// The chapter count is read before the task is stopped, and that count bounds the loop
			// that follows.
			final int freeCapSize = task.getChapters().getCount();
			task.stop();
			for (int i = 0; i < freeCapSize; i++) {
				DownloadChapter bagItem = task.getChapters().getChapter(i);
				// Chapters already marked deleted are skipped. For each other chapter, its memory
				// and disk cache, its entry in the manager and its DAO row are removed.
				if (!bagItem.isDeleted()) {
					CacheUtils.clearMemoryCache(bagItem.getBookId());
					CacheUtils.clearDiskCache(bagItem.getBookId());
					downloadManager.removeChapter(bagItem.getBookId(), bagItem.getChapterId());
					context.getDownloadDao().deleteChapter(bagItem.getBookId(), bagItem.getChapterId());
				}
			}
			chapterList.clear();
			chapterList.addAll(task.getQueue().getChapters());
			final int cSize = chapterList.size();
			for (int i = 0; i < cSize; i++) {
				DownloadChapter bagItem = (DownloadChapter) chapterList.get(i);
				if (!bagItem.isDeleted()) {
					CacheUtils.clearMemoryCache(bagItem.getBookId());
					CacheUtils.clearDiskCache(bagItem.getBookId());
					// A queued chapter that finished downloading is just removed from the manager.
					// One still in progress has its page cache stopped and its handle cancelled;
					// if it has no cache, it is removed through removePageCache instead.
					if (bagItem.isDownloaded()) {
						downloadManager.removeChapter(bagItem.getBookId(),
								bagItem.getChapterId());
					} else {
						ChapterPageCache cache = (ChapterPageCache) downloadManager
								.getPageCache(bagItem.getBookId(), bagItem.getChapterId());
						if (null != cache) {
							cache.stop();
							DownloadHandle handle = cache.getHandle();
							if (null != handle) {
								handle.cancel();
							}
						} else {
							downloadManager.removePageCache(
									bagItem.getBookId(), bagItem.getChapterId(), null,
									context);
						}
					}
					context.getDownloadDao().deleteQueuedChapter(bagItem.getBookId(), bagItem.getChapterId());
				}
			}
			// -------------任务
			downloadManager.removeTask(bookId);
			// -------------文件
			BookNavigator.deletePath(bookId + File.separator);
			// ---删除书籍
			context.getDownloadDao().deleteBook(bookId);

		}
		// 自动更新
		loadDownloadList();
		// loadDownloadList switches back to normal mode, so edit mode is turned on again here.
		// This leaves the user editing, with the bottom bar reset, and the total is then recounted
		// from the remaining tasks.
		setEditMode(true);
		updateTotalInfo(true, getTotalSize());
	}

	/**
	 * 显示下载大小信息
	 */
	public void showTotalInfo(boolean visibility, long size) {
		// The size is formatted only when the bar is shown.
		if (visibility) {
			infoLayout.setVisibility(View.VISIBLE);
			String value = FileUtils.formatSize(size);
			totalText.setText(value);
		} else {
			infoLayout.setVisibility(View.INVISIBLE);
		}
	}

	public interface ActionListener {
		public void onAction();
	}

	/**
	 * Receives the current mode each time loadDownloadList rebuilds the list.
	 */
	public interface ModeChangeListener {
		public void onModeChanged(boolean editMode);
	}

	/**
	 * Receives true when the grid has no items and false otherwise, on every setEditMode call that
	 * has an adapter.
	 */
	public interface EmptyStateListener {
		public void onEmptyChanged(boolean empty);
	}

}
