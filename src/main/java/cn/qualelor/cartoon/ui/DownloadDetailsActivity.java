/*
 * Shows one book's downloaded and in-progress chapters and lets the user open, pause, resume or
 * delete them. onCreate reads the book id and gets the book's DownloadTask from DownloadManager2.
 * It then registers a listener whose callbacks rebuild or redraw the list, and wires the adapter,
 * the row clicks and the bottom bars. loadChapters clears and refills the same chapters list that
 * was passed to the adapter, drawing it from the task's finished and unfinished lists. The
 * deleteMode flag and the selectedChapters map are shared by the checkbox, list and adapter
 * handlers, and refreshSelectionUi and updateButtonStates redraw the screen after each change.
 */
package cn.qualelor.cartoon.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.ActivityStack;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.ChapterAdapter2;
import cn.qualelor.cartoon.api.BookNavigator;
import cn.qualelor.cartoon.api.CacheUtils;
import cn.qualelor.cartoon.bean.CartoonBookChapterInfo;
import cn.qualelor.cartoon.imagepages.ChapterPageCache;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.model.ChapterItem;
import cn.qualelor.cartoon.model.DownloadChapter;
import cn.qualelor.cartoon.model.DownloadTask;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadDetailsActivity extends BaseActivity {

	public static int requestCode = 333;
	// 书Id
	public static final String EXTRA_ID = "id";
	// 下载管理器
	private DownloadManager2 downloadManager;
	// 下载任务对象
	private DownloadTask downloadTask = null;
	// 章节列表
	private List<DownloadChapter> chapters;
	private ChapterAdapter2 chapterAdapter;
	// 删除模式
	private boolean deleteMode;
	// 书籍Id
	private int bookId;
	// 返回按钮
	protected View backLayout;
	protected TextView titleText;

	// 底部布局
	private View startPauseLayout;
	private View allStartLayout;
	private View allPauseLayout;

	// 按钮状态
	private ImageButton allStartButton;
	private ImageButton allPauseButton;

	// 确认删除Dialog
	protected ConfirmDialog deleteDialog;

	// 章节列表
	private ListView listView;

	// 已经选择的
	private SparseIntArray selectedChapters = null;

	// 删除操作区
	private View delLayout;
	private CheckBox delCheckBox;
	private CheckBox allSelCheckBox;
	private Button delButton;
	/**
	 * Chapter info rows for the book, read from the download database only when viewType is 1;
	 * their count decides whether an opened chapter is flagged as the last one for the strip
	 * reader.
	 */
	ArrayList<CartoonBookChapterInfo> chapterInfos;
	/**
	 * 0 opens chapters in the page-turning reader and any other value in the strip reader; it
	 * comes from the view_type extra and defaults to 0.
	 */
	int viewType;
	/**
	 * Time in milliseconds of the last accepted start-all click; it starts at 0, so the first
	 * click always passes the 5000 ms check.
	 */
	long lastStartClickTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("DownloadDetailsActivity");
		this.setContentView(R.layout.download_details);

		// 返回键
		backLayout = this.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleExit();
			}
		});
		// 设置标题
		titleText = (TextView) this.findViewById(R.id.title_txt);
		titleText.setText("");

		delCheckBox = (CheckBox) this
				.findViewById(R.id.download_del_checkbox);
		delCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The checkbox state is what sets deleteMode; updateDeleteMode then swaps the
				// bottom bars and clears the selection.
				deleteMode = isChecked;
				updateDeleteMode();
			}
		});

		delLayout = this.findViewById(R.id.dl_del_layout);
		allSelCheckBox = (CheckBox) this.findViewById(R.id.dl_del_allsel);
		allSelCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Selecting all stores every listed chapter id with the marker 100;
						// SparseIntArray.get returns 0 for an absent key, so any nonzero value
						// means selected. Unchecking, including a setChecked(false) made elsewhere
						// in this class, empties the map.
						if (isChecked && (chapters != null)) {
							selectedChapters.clear();
							for (int myi = 0; myi < chapters.size(); myi++) {
								DownloadChapter chapterEntity = chapters
										.get(myi);
								selectedChapters.put(chapterEntity.getChapterId(), 100);
							}
							refreshSelectionUi();
							allSelCheckBox.setText(R.string.bsAllCancel);
						} else {
							selectedChapters.clear();
							refreshSelectionUi();
							allSelCheckBox.setText(R.string.bsAllSel);
						}
					}
				});
		delButton = (Button) this.findViewById(R.id.dl_del_delbtn);
		delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected the button does nothing and no dialog appears.
				if (selectedChapters.size() > 0) {
					confirmDelete();
				}
			}
		});

		startPauseLayout = this.findViewById(R.id.dl_startpause_layout);

		allStartLayout = this.findViewById(R.id.dl_allstart_layout);
		allStartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				// A start-all within 5000 ms of the last accepted one only shows a toast; for
				// example, clicks at 10000 and 13000 ms reject the second, while one at 15000 ms
				// is accepted. Pause-all has no such limit.
				if (currentTime - lastStartClickTime >= 5000) {
					toggleAllDownloads(true);
					lastStartClickTime = currentTime;
				} else {
					Toast.makeText(DownloadDetailsActivity.this,
							"操作过于频繁，请休息一下", Toast.LENGTH_SHORT).show();
				}
			}
		});

		allPauseLayout = this.findViewById(R.id.dl_allpause_layout);
		allPauseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAllDownloads(false);
			}
		});

		allStartButton = (ImageButton) this.findViewById(R.id.allstart_btn);
		allPauseButton = (ImageButton) this.findViewById(R.id.allpause_btn);

		listView = (ListView) this.findViewById(R.id.dl_details_lst);

		Intent intent = getIntent();
		// If the extra is absent, bookId keeps its field default of 0 and setup goes ahead. Only a
		// value of -1 shows the error toast and skips creating the task, list, selection map and
		// adapter, which leaves chapters and selectedChapters null.
		if (intent.hasExtra(EXTRA_ID))
			bookId = intent.getIntExtra(EXTRA_ID, -1);

		if (bookId == -1) {
			// 提示书籍Id错误
			AppUtils.showToast(this, R.string.CartoonBookId_Error);
		} else {
			downloadManager = DownloadManager2.getInstance();
			downloadTask = downloadManager.getDownloadTask(bookId, this);
			// Removal, adding and finishing change which chapters exist or which task list holds
			// them, so those callbacks rebuild chapters through loadChapters. The other callbacks
			// only change state or progress, so a redraw and a button refresh are enough.
			downloadTask.setListener(new DownloadTask.DownloadListener() {
				@Override
				public void onChapterRemoved(int type, DownloadChapter chapterEntity) {
					loadChapters();
					refreshSelectionUi();
					updateButtonStates();
				}

				@Override
				public void onChapterStart(int chapterCount,
						int successCount, ChapterItem item,
						DownloadChapter chapterEntity) {
					refreshSelectionUi();
					updateButtonStates();
				}

				@Override
				public void onProgress(int type, int max, long current,
						DownloadChapter chapterEntity, int totalSize) {
					refreshSelectionUi();
					updateButtonStates();
				}

				@Override
				public void onChapterAdded(int type,
						int max, CartoonBookChapterInfo chapterInfo,
						ChapterPageCache bookChapter, DownloadChapter chapterEntity) {
					loadChapters();
					refreshSelectionUi();
				}

				@Override
				public void onChapterUpdate(int chapterCount,
						int successCount, ChapterItem item,
						DownloadChapter chapterEntity, int totalSize) {
					refreshSelectionUi();
					updateButtonStates();
				}

				@Override
				public void onChapterCacheUpdate(int chapterCount,
						int successCount, ChapterItem item,
						DownloadChapter chapterEntity, ChapterPageCache chapterCache) {
					refreshSelectionUi();
					updateButtonStates();
				}

				@Override
				public void onChapterFinished(int chapterCount,
						int successCount, ChapterItem item,
						DownloadChapter chapterEntity, boolean success) {
					loadChapters();
					refreshSelectionUi();
					updateButtonStates();
				}

				@Override
				public void onDownloadCountChanged(final DownloadChapter chapterEntity,
						final int taskType) {
					// A taskType of 1 posts a new notification for the book, and tapping it
					// reopens this screen with that book's id. Larger values update the
					// notification keyed by the same book id and append the "etc" string to its
					// text.
					if (taskType == 1) {
						Resources resources = getResources();
						String notice = resources.getString(R.string.down_loading)
								+ " " + chapterEntity.getBookName();
						Intent intent1 = new Intent(DownloadDetailsActivity.this, DownloadDetailsActivity.class);
						intent1.putExtra(EXTRA_ID,
								chapterEntity.getBookId());
						CacheUtils.showNotification(DownloadDetailsActivity.this,
								chapterEntity.getBookId(), notice, notice,
								100, 0, true, intent1);
					} else if (taskType > 1) {
						Resources resources = getResources();
						String notice = resources.getString(R.string.down_loading)
								+ " " + chapterEntity.getBookName();
						notice += " " + resources.getString(R.string.etc);
						CacheUtils.updateNotification(chapterEntity.getBookId(), notice, 0,
								0, 3);
					}
				}
			});

			// 0 为翻页阅读，其它为条漫阅读
			viewType = getIntent().getIntExtra("view_type", 0);

			// The list must exist before loadChapters, which only clears and fills it.
			chapters = new ArrayList<DownloadChapter>();
			// 加载有下载的数据
			loadChapters();
			// The title comes from the first chapter's book name; with no chapters it stays empty.
			if (chapters.size() > 0) {
				DownloadChapter firstChapter = chapters.get(0);
				titleText.setText(firstChapter.getBookName());
			}

			// The map is keyed by chapter id and created before the adapter, so setSelectedMap
			// hands the rows the same map the handlers edit.
			selectedChapters = new SparseIntArray();
			selectedChapters.clear();

			chapterAdapter = new ChapterAdapter2(chapters,
					this, new ChapterAdapter2.ChapterClickListener() {
						@Override
						public void onActionClick(
								DownloadChapter chapterEntity) {
							// The action button works only outside delete mode and acts on chapter
							// state. A finished chapter opens a reader, a downloading one is
							// paused through its live cache's handle, a paused one is restarted
							// through BookNavigator, and a waiting one is moved out of the queue
							// into the paused list.
							if (!DownloadDetailsActivity.this.deleteMode) {
								final int myBookid = chapterEntity.getBookId();
								final int myChapterid = chapterEntity.getChapterId();
								if (chapterEntity.isFinished()) {
									if (!deleteMode) {
										if (viewType == 0) {
											ImagePagerActivity
													.start(chapterEntity.getBookId(), chapterEntity.getChapterId(),
															chapterEntity.getChapterIndex(),
															DownloadDetailsActivity.this,
                                                            chapterEntity.getBookName(), chapterEntity.getChapterName(),
															null, true);

										} else {
											// isLast is true when the chapter index equals the
											// number of chapter infos; for example, with 20 infos,
											// index 20 gives true and index 19 gives false.
											boolean isLast = chapterEntity.getChapterIndex() == chapterInfos.size();
											TiaomanReadActivity.start(chapterEntity.getBookId(),chapterEntity.getChapterId(), chapterEntity.getChapterIndex(), isLast,DownloadDetailsActivity.this,
                                                    chapterEntity.getBookName(), chapterEntity.getChapterName(),
                                                    null, true);
										}

									}
								} else if (chapterEntity.isDownloading()) {
									ChapterPageCache chapterCache = (ChapterPageCache) downloadManager
											.getDownloadingCache(myBookid, myChapterid);
									if (chapterCache != null) {
										DownloadHandle handle = chapterCache
												.getDownloadHandle();
										handle.pause();
									}
								} else if (chapterEntity.isPaused()) {
									// 章节未下载
									BookNavigator.startDownload(
											DownloadDetailsActivity.this,
											chapterEntity, downloadManager,
											downloadTask);
								} else if (chapterEntity.isWaiting()) {
									// A waiting chapter becomes paused in three steps: the entity
									// is marked paused, it is dropped from the manager's waiting
									// queue, and its cache is registered with the task as a paused
									// chapter so a later start can pick it up.
									final ChapterPageCache chapterCache = (ChapterPageCache) downloadManager
											.getWaitingCache(myBookid,
                                                    myChapterid);
									if (chapterCache != null) {
										chapterEntity.markPaused();
										downloadManager.removeWaiting(
                                                myBookid, myChapterid);
										downloadTask.addPausedChapter(chapterCache.getChapterInfo(),
												chapterCache, DownloadDetailsActivity.this);
									}
								}
							}
						}

						@Override
						public void onItemSelect(
								DownloadChapter chapterEntity) {
							if (DownloadDetailsActivity.this.deleteMode) {
								int selKey = chapterEntity.getChapterId();
								// Tapping the row toggles its selection; get returns 0 when the id
								// is unselected, so the first tap stores 100 and the second
								// deletes the key.
								if (selectedChapters.get(selKey) == 0) {
									selectedChapters.put(selKey, 100);
								} else {
									selectedChapters.delete(selKey);
								}
								refreshSelectionUi();
							}
						}
					});
			chapterAdapter.setSelectedMap(selectedChapters);

			listView.setAdapter(chapterAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// In delete mode a row tap toggles selection. Otherwise it opens the reader
					// whatever the chapter's download state, unlike the action button.
					if (deleteMode) {
						DownloadChapter chapterEntity = chapters
								.get(position);
						int selKey = chapterEntity.getChapterId();
						if (selectedChapters.get(selKey) == 0) {
							selectedChapters.put(selKey, 100);
						} else {
							selectedChapters.delete(selKey);
						}
						refreshSelectionUi();
					} else {
						DownloadChapter chapterEntity = chapters
								.get(position);
						System.out.println("---id----------"+chapterEntity.getChapterIndex());

                        if (viewType == 0) {
                            ImagePagerActivity.start(chapterEntity.getBookId(), chapterEntity.getChapterId(), chapterEntity.getChapterIndex(), DownloadDetailsActivity.this,
                                    chapterEntity.getBookName(), chapterEntity.getChapterName(), null, true);

                        } else {
                            boolean isLast = false;
                            // Without chapter infos, isLast stays false.
                            if (chapterInfos != null) {
                                isLast = chapters.get(position).getChapterIndex() == chapterInfos.size();
                            }
                            TiaomanReadActivity.start(chapterEntity.getBookId(),chapterEntity.getChapterId(), chapterEntity.getChapterIndex(), isLast,DownloadDetailsActivity.this,
                                    chapterEntity.getBookName(),chapterEntity.getChapterName(),
                                    null, true);
                        }
					}
				}
			});

			deleteMode = false;
			ActivityStack.getInstance().addActivity(this);

			// Chapter infos are loaded only for the strip reader, since only that path computes
			// isLast.
			if (viewType == 1) {
				chapterInfos = ((AppContext) getApplicationContext())
						.getDownloadDb().getChapterInfos(bookId);

			}
		}
	}

	@Override
	protected void onResume() {
		// chapters is null when the book id check failed, and the redraw is skipped then.
		if (chapters != null) {
			refreshSelectionUi();
			updateButtonStates();
		}
		super.onResume();
	}

	/**
	 * 暂停或者开始所有的下载任务
	 * 
	 * @param doStart
	 *            是否开始下载
	 */
	public void toggleAllDownloads(boolean doStart) {
		// Starting restarts each paused chapter and leaves the others alone. Pausing stops each
		// downloading chapter through its cache handle and turns each waiting chapter into a
		// paused one, the same way the action button does. Finished chapters are untouched either
		// way.
		int i = 0;
		DownloadChapter chapterEntity;
		DownloadHandle downloadHandle = null;
		ChapterPageCache chapterCache;
		if (doStart) {
			for (i = 0; i < chapters.size(); i++) {
				chapterEntity = chapters.get(i);
				if (chapterEntity.isPaused()) {
					BookNavigator.startDownload(
							DownloadDetailsActivity.this, chapterEntity,
							downloadManager, downloadTask);
				}
			}
		} else {
			for (i = 0; i < chapters.size(); i++) {
				chapterEntity = chapters.get(i);
				if (chapterEntity.isDownloading()) {
					chapterCache = (ChapterPageCache) downloadManager.getDownloadingCache(chapterEntity.getBookId(),
                            chapterEntity.getChapterId());
					if (chapterCache != null) {
						downloadHandle = chapterCache.getDownloadHandle();
						downloadHandle.pause();
					}
				} else if (chapterEntity.isWaiting()) {
					chapterCache = (ChapterPageCache) downloadManager.getWaitingCache(
							chapterEntity.getBookId(),
                            chapterEntity.getChapterId());
					if (chapterCache != null) {
						chapterEntity.markPaused();
						downloadManager.removeWaiting(
								chapterEntity.getBookId(),
                                chapterEntity.getChapterId());
						downloadTask.addPausedChapter(chapterCache.getChapterInfo(),
								chapterCache, DownloadDetailsActivity.this);
					}
				}
			}
		}
	}

	/**
	 * 刷新按钮状态
	 */
	public void updateButtonStates() {
		// Downloading and waiting chapters count as pending, and paused chapters are counted by
		// countFinished. For example, one downloading, one paused and one finished chapter give 1
		// and 1, so the last rule enables both buttons. If every chapter is finished, both counts
		// are 0, so both buttons are disabled and the bar is hidden.
		if ((countPending() == 0) && (countFinished() == 0)) {
			allPauseButton.setEnabled(false);
			allStartButton.setEnabled(false);
			startPauseLayout.setVisibility(View.GONE);
		} else if (!deleteMode) {
			startPauseLayout.setVisibility(View.VISIBLE);
		}
		// The checks run in order and a later match overrides an earlier one; when pending is 0
		// and paused is 0, none of the last three applies.
		if ((getChapterCount() > 0) && (countFinished() == 0)
				&& (countPending() > 0)) {
			allPauseButton.setEnabled(true);
			allStartButton.setEnabled(false);
		}
		if ((countFinished() > 0) && (countPending() == 0)) {
			allPauseButton.setEnabled(false);
			allStartButton.setEnabled(true);
		}
		if ((countFinished() > 0) && (countPending() > 0)) {
			allPauseButton.setEnabled(true);
			allStartButton.setEnabled(true);
		}
	}

	/**
	 * 获取章节个数
	 */
	public int getChapterCount() {
		return this.chapters.size();
	}

	/**
	 * 获取进行中的任务的个数
	 */
	public int countPending() {
		// Counts chapters that are downloading or waiting in the queue.
		int result = 0;
		DownloadChapter chapterEntity;
		for (int i = 0; i < this.chapters.size(); i++) {
			chapterEntity = this.chapters.get(i);
			if (chapterEntity.isDownloading()
					|| chapterEntity.isWaiting()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * 获取已暂停任务的个数
	 */
	public int countFinished() {
		// Counts chapters whose state is paused; finished chapters are not included.
		int result = 0;
		DownloadChapter chapterEntity;
		for (int i = 0; i < this.chapters.size(); i++) {
			chapterEntity = this.chapters.get(i);
			if (chapterEntity.isPaused()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * 确认删除所有选择的章节
	 */
	public void confirmDelete() {
		// The dialog is built once and reused on later calls; only the confirm button leads to
		// deleteSelected.
		if (deleteDialog == null) {
			deleteDialog = new ConfirmDialog(this, true);
			Resources resources = this.getResources();
			String deleteMessage = resources
					.getString(R.string.download_alert_suredelete);
			// 设置提醒信息
			deleteDialog.setMessage(deleteMessage);
			String yesMessage = resources.getString(R.string.yes);
			deleteDialog.setPositiveText(yesMessage);
			String noMessage = resources.getString(R.string.no);
			deleteDialog.setNegativeText(noMessage);
			deleteDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onCancel(ConfirmDialog dlg) {
				}

				@Override
				public void onConfirm(ConfirmDialog dlg) {
					deleteSelected();
				}

				@Override
				public void onDismiss(ConfirmDialog dlg) {
				}

				@Override
				public void onShow(ConfirmDialog dlg) {
				}
			});
		}
		deleteDialog.show();
	}

	/**
	 * 删除所有选择的章节
	 */
	public void deleteSelected() {
		int i, max;
		AppContext appContext = ((AppContext) this
				.getApplicationContext());
		ArrayList<DownloadChapter> deleteChapters = new ArrayList<DownloadChapter>();
		deleteChapters.clear();
		DownloadChapter tempChapterEntity;
		int selKey;
		// The first pass walks the listed chapters in order, collects each selected one and
		// removes its id from the selection, so no deleted id stays selected.
		for (i = 0; i < chapters.size(); i++) {
			tempChapterEntity = chapters.get(i);
			selKey = tempChapterEntity.getChapterId();
			if (selectedChapters.get(selKey) != 0) {
                deleteChapters.add(tempChapterEntity);
				selectedChapters.delete(selKey);
			}
		}
		ChapterPageCache chapterCache = null;
		int taskId = -1;
		max = deleteChapters.size();
		for (i = 0; i < max; i++) {
			tempChapterEntity = deleteChapters.get(i);
			// A finished chapter is located in the task's finished list by chapter id and removed
			// from there and from the manager, and then its finished row is deleted from the
			// database.
			if (tempChapterEntity.isFinished()) {
				taskId = downloadTask.getFinishedList().indexOfChapter(
                        tempChapterEntity.getChapterId());
				if (taskId > -1) {
                    downloadTask.removeFinished(taskId);
					downloadManager.removeTask(tempChapterEntity.getBookId(), tempChapterEntity.getChapterId());
				}
				appContext.getDownloadDb().deleteFinishedChapter(tempChapterEntity.getBookId(),
                        tempChapterEntity.getChapterId());
			} else if (tempChapterEntity.isPaused()) {
				taskId = downloadTask.getUnfinishedList().indexOfChapter(
                        tempChapterEntity.getChapterId());
				if (taskId > -1) {
                    downloadTask.removeUnfinished(taskId, this);
					downloadManager.removeTask(tempChapterEntity.getBookId(), tempChapterEntity.getChapterId());
				}

				appContext.getDownloadDb().deleteUnfinishedChapter(tempChapterEntity.getBookId(),
                        tempChapterEntity.getChapterId());
			} else {
				chapterCache = (ChapterPageCache) downloadManager.getDownloadingCache(
						tempChapterEntity.getBookId(), tempChapterEntity.getChapterId());
				if (chapterCache != null) {
					DownloadHandle downloadHandle = chapterCache
							.getDownloadHandle();
					if (downloadHandle != null) {
						downloadHandle.cancel();
					}
				} else {
					downloadManager.deleteChapter(
							tempChapterEntity.getBookId(), tempChapterEntity.getChapterId(), null, this);
				}
			}
			// The download record is removed for every selected chapter, whatever its state.
			appContext.getDownloadDb().deleteDownloadRecord(tempChapterEntity.getBookId(),
                    tempChapterEntity.getChapterId());
		}
		// After the list is rebuilt the screen leaves delete mode. setChecked only fires its
		// listener when the state changes, so updateDeleteMode is also called directly.
		loadChapters();
		deleteMode = false;
		delCheckBox.setChecked(this.deleteMode);
		updateDeleteMode();
		refreshSelectionUi();
		updateButtonStates();
	}

	/**
	 * 载入正在下载的章节列表
	 */
	public void loadChapters() {
		// With no task, the book id check failed in onCreate and there is nothing to load.
		if (this.downloadTask == null)
			return;
		this.chapters.clear();
		// Finished chapters are added first and unfinished ones after, each skipping entries
		// flagged as deleted; the sort then orders the merged list by chapter id.
		int pendingCount = this.downloadTask.getFinishedList().size();
		int i = 0;
		DownloadChapter chapterEntity;
		for (i = 0; i < pendingCount; i++) {
			chapterEntity = this.downloadTask.getFinishedList().get(i);
			if (!chapterEntity.isDeleted()) {
				this.chapters.add(chapterEntity);
			}
		}
		int finishedCount = this.downloadTask.getUnfinishedList().size();
		for (i = 0; i < finishedCount; i++) {
			chapterEntity = this.downloadTask.getUnfinishedList().get(i);
			if (!chapterEntity.isDeleted()) {
				this.chapters.add(chapterEntity);
			}
		}
		Collections.sort(this.chapters, new ChapterComparator());
	}

	/**
	 * 刷新列表
	 */
	public void refreshSelectionUi() {
		if (chapterAdapter != null) {
			chapterAdapter.notifyDataSetChanged();
		}
		// The delete label shows the selection size, for example "删除(3)" for three chapters, and
		// is highlighted only when something is selected.
		int selCount = selectedChapters.size();
		if (selCount > 0) {
			delButton.setTextColor(getResources().getColor(
					R.color.fun_del_txt_color_hover));
			delButton.setText("删除(" + selCount + ")");
		} else {
			delButton.setTextColor(getResources().getColor(
					R.color.recommend_plrecom_color));
			delButton.setText("删除");
		}
		// An empty or missing list disables select-all and unchecks it, and unchecking it through
		// its listener also clears the selection.
		if (chapters != null) {
			if (chapters.size() > 0) {
				allSelCheckBox.setEnabled(true);
			} else {
				allSelCheckBox.setEnabled(false);
				allSelCheckBox.setChecked(false);
			}
		} else {
			allSelCheckBox.setEnabled(false);
			allSelCheckBox.setChecked(false);
		}
	}

	/**
	 * 切换删除模式
	 */
	public void updateDeleteMode() {
		if (chapterAdapter != null) {
			chapterAdapter.setDeleteMode(deleteMode);
			// notifyDataSetInvalidated makes the list redraw every row in the new mode.
			chapterAdapter.notifyDataSetInvalidated();
		}
		if (deleteMode) {
			// Entering delete mode starts with an empty selection and replaces the start/pause bar
			// with the delete bar.
			selectedChapters.clear();
			startPauseLayout.setVisibility(View.GONE);
			delLayout.setVisibility(View.VISIBLE);
			delButton.setTextColor(getResources().getColor(
					R.color.recommend_plrecom_color));
			delButton.setText("删除");
		} else {
			// On leaving, the start/pause bar comes back only if some chapter is pending or
			// paused, which matches the hiding rule in updateButtonStates.
			if ((countPending() != 0) || (countFinished() != 0)) {
				startPauseLayout.setVisibility(View.VISIBLE);
			}
			delLayout.setVisibility(View.GONE);
			// Unchecking select-all also clears any remaining selection through its listener.
			allSelCheckBox.setChecked(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The activity is removed from ActivityStack, matching the addActivity call in onCreate.
		chapters.clear();
		ActivityStack.getInstance().removeActivity(this);
	}

	/**
	 * 按回退键时处理退出
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; handleExit may then also send the
		// user to the home screen.
		super.onBackPressed();
		handleExit();
	}

	/**
	 * 处理退出
	 */
	private void handleExit() {
		//判断是否为桌面启动
		if(ActivityStack.getInstance().getActivityCount() < 2){
			AppUtils.goHome(this);
		}else{
			finish();
		}
	}

	// 排序使用的类
	public class ChapterComparator implements Comparator<Object> {
		@Override
		public int compare(Object lhs, Object rhs) {
			DownloadChapter li = (DownloadChapter) lhs;
			DownloadChapter ri = (DownloadChapter) rhs;
			// Chapters sort by ascending chapter id; for ids 7 and 12 the result is -5, so 7 comes
			// first.
			return li.getChapterId() - ri.getChapterId();
		}
	}

}
