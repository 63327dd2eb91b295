/*
 * Shows the user's reading history in a list, opens a book's detail page or resumes reading, and
 * offers an edit mode for deleting several entries at once. On resume it first loads stored read
 * states for user id 0 and for the current user through ReadStateHelper. Then, for a logged-in
 * user who is online, it fetches the server list, stores it, and shows a merge banner whose
 * records can be sent back. Two pieces of state are shared across these paths: displayList, which
 * every load, merge and delete path reassigns or shrinks, and selectedPositions, a position-to-bid
 * map that the adapter reads for its check marks. Deletion goes to the server for logged-in users
 * and to local storage for guests; both then clear the selection and leave edit mode.
 */
package cn.qualelor.cartoon.ui.collect;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.UserLevelUtil;
import cn.qualelor.cartoon.adapter.ReadHistoryAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.CartoonDownloadData;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.bean.CartoonBookHistoryBean;
import cn.qualelor.cartoon.bean.CartoonBookReadStateInfo;
import cn.qualelor.cartoon.stats.StatsReporter;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.imagepages.ImagePagerActivity;
import cn.qualelor.cartoon.tiaoman.TiaomanReadActivity;
import cn.qualelor.cartoon.ui.ReadStateHelper;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.download.DownCartoonWaitQueue;
import cn.qualelor.cartoon.util2.BookNavigator;
import cn.qualelor.cartoon.util2.GsonUtils;
import cn.qualelor.cartoon.widget.DeleteTipDialog;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

public class HistoryFragment extends BaseFragment {

  /**
   * Shared instance handed out by newInstance. onDestroy resets it to null only when the destroyed
   * fragment is this same object, so a newer instance is not discarded.
   */
  public static HistoryFragment instance = null;

  /**
   * 编辑模式
   */
  private boolean editMode = false;
  /**
   * Created lazily on the first delete request and reused afterwards; onDestroy dismisses it and
   * drops the reference.
   */
  protected DeleteTipDialog deleteTipDialog;

  private LinearLayout funBtnLayout = null;
  private TextView selectAllButton = null;
  private TextView deleteButton = null;

  private TextView noHistoryText = null;
  private ReadHistoryAdapter historyAdapter = null;

  protected LoadingDialog loadingDialog = null;
  /**
   * Maps an adapter position to the book id at that position. The same map object is given to the
   * adapter, so adding or removing keys here changes its check marks after the next notify.
   * Positions go stale once displayList shrinks, which is why every delete clears this map.
   */
  private HashMap<Integer, Integer> selectedPositions = new HashMap<>();

  private AppContext appContext;
  protected DownCartoonWaitQueue downloadManager;
  protected CartoonDownloadData bookDownloader;

  private RecyclerView recyclerView;
  private RelativeLayout tipLayout;

  /**
   * States loaded by refreshData for the current user id, sorted newest first. fetchHistory uses
   * them as the merge payload when the server returns an empty list.
   */
  private List<CartoonBookReadStateInfo> serverReadStates = null;
  /**
   * Records that syncHistory sends when the merge banner is tapped; assigned only in fetchHistory.
   */
  private List<CartoonBookReadStateInfo> syncList = null;
  /**
   * List currently shown. refreshData, fetchHistory and syncHistory reassign it, and the delete
   * paths shrink it in place. Item clicks index into it by adapter position, so it must stay in
   * step with what the adapter displays.
   */
  private List<CartoonBookReadStateInfo> displayList = null;
  /**
   * States stored under user id 0, loaded only when a user is logged in; fetchHistory merges them
   * against the server list.
   */
  private List<CartoonBookReadStateInfo> localReadStates = null;

  private EditModeListener editModeListener = null;

  private EmptyStateListener emptyStateListener = null;

  /**
   * Told false after a deletion that leaves at least one entry, so a host can reset its own edit
   * control.
   */
  public interface EditModeListener {
    public void onEditModeChanged(boolean mode);
  }

  /**
   * Told true or false each time the empty tip is recomputed. The list counts as empty when the
   * adapter reports one item or fewer.
   */
  public interface EmptyStateListener {
    public void onEmptyStateChanged(boolean isEmpty);
  }

  public void setEditModeListener(EditModeListener listener) {
    editModeListener = listener;
  }

  public void setEmptyStateListener(EmptyStateListener listener) {
    emptyStateListener = listener;
  }

  private RefreshListener refreshListener;

  public interface RefreshListener {
    void onRefresh();
  }

  public void setRefreshListener(RefreshListener l) {
    this.refreshListener = l;
  }

  private StatsReporter statsReporter;

  /**
   * Returns the shared instance, creating it under a class lock with a second null check. The
   * title argument is set only when the instance was null on entry; a later call with another
   * title returns the existing fragment unchanged. Example: newInstance("A") then newInstance("B")
   * both return one fragment whose argument is still "A".
   */
  public static HistoryFragment newInstance(String title) {
    if (instance == null) {
      synchronized (HistoryFragment.class) {
        if (instance == null) {
          instance = new HistoryFragment();
        }
      }
      Bundle args = new Bundle();
      args.putString("fragmenttitle", title);
      instance.setArguments(args);
    }
    return instance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    setPageName("FragmentHistory");

    View v = inflater.inflate(R.layout.fragmenthistory, container, false);
    statsReporter = new StatsReporter(getContext());

    recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

    funBtnLayout = (LinearLayout) v.findViewById(R.id.history_funbtn_layout);
    selectAllButton = (TextView) v.findViewById(R.id.history_allsel);
    deleteButton = (TextView) v.findViewById(R.id.history_delbtn);
    noHistoryText = (TextView) v.findViewById(R.id.no_history_txt);
    tipLayout = (RelativeLayout) v.findViewById(R.id.tip_layout);

    downloadManager = DownCartoonWaitQueue.getInstance();

    // The lists are created before setupAdapter and updateBottomBar, which read displayList. The
    // views must be looked up first, because setupAdapter attaches listeners to them without null
    // checks.
    serverReadStates = new ArrayList<>();
    syncList = new ArrayList<>();
    displayList = new ArrayList<>();
    localReadStates = new ArrayList<>();

    setupAdapter();
    updateBottomBar();
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    // refreshData assigns appContext, which fetchHistory reads, so these two calls must stay in
    // this order.
    refreshData();
    fetchHistory();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (instance == this) {
      instance = null;
    }

    // Any dialog still showing is dismissed before its reference is dropped, so a later
    // refreshData or showDeleteDialog builds a new one.
    if (loadingDialog != null) {
      if (loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
      loadingDialog = null;
    }
    if (deleteTipDialog != null) {
      if (deleteTipDialog.isShowing()) {
        deleteTipDialog.dismiss();
      }
      deleteTipDialog = null;
    }
  }

  // 加载数据
  public boolean refreshData() {

    // Loads stored read states in two passes and shows the result of the second. Returns false on
    // every path. When no app context can be obtained, nothing is loaded and no dialog is shown.
    appContext = AppUtils.getAppContext(getActivity());
    if (appContext == null) {
      return false;
    }

    // The loading dialog is built once and reused. It is dismissed only in the second load's
    // onFinish.
    if (loadingDialog == null) {
      loadingDialog = new LoadingDialog(getActivity(), true);
    }

    loadingDialog.show();

    // Only for a logged-in user, states stored under user id 0 go into localReadStates, sorted
    // newest first. This pass points displayList at them but does not call showList; the second
    // pass does the drawing.
    if (appContext.getUserId() > 0) {
      ReadStateHelper.loadReadStates(appContext, 0, -1, new ReadStateHelper.ReadStateCallback() {
        @Override
        public void onLoaded(List<CartoonBookReadStateInfo> states) {
          if(getActivity() != null) {
            if (states != null) {
              Collections.sort(states, new InsertTimeComparator());
              localReadStates = states;
              displayList = localReadStates;
            }
          }
        }

        @Override
        public void onFinish() {
        }
      });
    }
    // Loads states for the current user id; for a guest this is the only pass. A non-null result
    // replaces displayList. A null result leaves displayList as it was, and that earlier list is
    // what showList draws.
    ReadStateHelper.loadReadStates(appContext,
        appContext.getUserId(), -1, new ReadStateHelper.ReadStateCallback() {
          @Override
          public void onLoaded(List<CartoonBookReadStateInfo> states) {

            if(getActivity() != null) {

              if (states != null) {
                Collections.sort(states, new InsertTimeComparator());
                serverReadStates = states;
                displayList = serverReadStates;
              }

              showList(displayList);
            }
          }

          @Override
          public void onFinish() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
              loadingDialog.dismiss();
            }

            // Same empty rule as updateEmptyTip: more than one adapter item counts as having
            // history. Without an adapter the tip is shown as empty.
            if (historyAdapter != null) {
              if (historyAdapter.getItemCount() > 1) {
                tipLayout.setVisibility(View.GONE);
                noHistoryText.setText("");
                if (emptyStateListener != null) {
                  emptyStateListener.onEmptyStateChanged(false);
                }
              } else {
                tipLayout.setVisibility(View.VISIBLE);
                noHistoryText.setText(R.string.you_not_have_colleagues_tip);
                if (emptyStateListener != null) {
                  emptyStateListener.onEmptyStateChanged(true);
                }
              }
            } else {
              tipLayout.setVisibility(View.VISIBLE);
              noHistoryText.setText(R.string.you_not_have_colleagues_tip);
              if (emptyStateListener != null) {
                emptyStateListener.onEmptyStateChanged(true);
              }
            }
          }
        });
    return false;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Entering edit mode calls updateBottomBar, which clears any earlier selection and resets both
   * buttons; leaving edit mode hides the button bar. Either way the adapter is switched to or from
   * check mode, redrawn, and the empty tip is recomputed.
   */
  public void setEditMode(boolean isedit) {
    editMode = isedit;
    if (editMode) {
      updateBottomBar();
      if (funBtnLayout != null) {
        funBtnLayout.setVisibility(View.VISIBLE);
      }
    } else {
      if (funBtnLayout != null) {
        funBtnLayout.setVisibility(View.GONE);
      }
    }
    if (historyAdapter != null) {
      historyAdapter.setCheckMode(isedit);
      historyAdapter.notifyDataSetChanged();

      if (historyAdapter.getItemCount() > 1) {
        tipLayout.setVisibility(View.GONE);
        noHistoryText.setText("");
        if (emptyStateListener != null) {
          emptyStateListener.onEmptyStateChanged(false);
        }
      } else {
        tipLayout.setVisibility(View.VISIBLE);
        noHistoryText.setText(R.string.you_not_have_colleagues_tip);
        if (emptyStateListener != null) {
          emptyStateListener.onEmptyStateChanged(true);
        }
      }
    }
  }

  /**
   * Resets the bottom bar to its idle state: labels go back to select-all and delete, delete is
   * greyed and unclickable, and the selection is cleared. Select-all is enabled only when
   * displayList has at least one entry. Needs an attached activity to read resources.
   */
  public void updateBottomBar() {
    if (selectAllButton != null) {
      selectAllButton.setText(getActivity().getResources().getString(R.string.bsAllSel));
    }
    if (deleteButton != null) {
      deleteButton.setText(getActivity().getResources().getString(R.string.bsDel));
      int color = getActivity().getResources().getColor(R.color.comment_txt_color);
      deleteButton.setTextColor(color);
      deleteButton.setClickable(false);
    }
    if (selectedPositions != null) {
      selectedPositions.clear();
    }
    if (displayList != null) {
      if (displayList.size() > 0) {
        if (selectAllButton != null) {
          selectAllButton.setEnabled(true);
        }
      } else {
        if (selectAllButton != null) {
          selectAllButton.setEnabled(false);
        }
      }
    } else {
      if (selectAllButton != null) {
        selectAllButton.setEnabled(false);
      }
    }
  }

  /**
   * Redraws the list so check marks follow selectedPositions, then makes delete clickable and
   * coloured only while at least one position is selected. Assumes the views from onCreateView
   * exist.
   */
  public void updateDeleteButton() {
    if (historyAdapter != null) {
      updateEmptyTip();
      historyAdapter.notifyDataSetChanged();
    }
    if (selectedPositions.size() > 0) {
      deleteButton.setClickable(true);
      deleteButton.setText("删除");
      int color = getActivity().getResources().getColor(R.color.collect_delete_color);
      deleteButton.setTextColor(color);
    } else {
      deleteButton.setClickable(false);
      deleteButton.setText("删除");
      int color = getActivity().getResources().getColor(R.color.comment_txt_color);
      deleteButton.setTextColor(color);
    }

    if (displayList != null) {
      if (displayList.size() > 0) {
        selectAllButton.setEnabled(true);
      } else {
        selectAllButton.setEnabled(false);
      }
    } else {
      selectAllButton.setEnabled(false);
    }
  }

  /**
   * A view_type of 0 opens the regular detail page; any other value opens the tiaoman detail page.
   */
  public void openBook(int bid, CartoonBookReadStateInfo state) {
    if (state.getView_type() == 0) {
      BookNavigator.openCartoonDetail(getActivity(), bid);
    } else {
      CartoonHelper.startTiaomanDetail(getActivity(), bid);
    }
  }

  public void setupAdapter() {
    // Toggles by comparing the label with the literal "全选", so bsAllSel must render as exactly
    // that text for select-all to work; any other label clears the selection. Select-all maps
    // every position to its bid, e.g. bids [11, 22, 33] give {0:11, 1:22, 2:33}.
    selectAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (selectAllButton.getText().equals("全选") && displayList != null) {
          selectedPositions.clear();
          for (int i = 0; i < displayList.size(); i++) {
            int key = displayList.get(i).getBid();
            selectedPositions.put(i, key);
          }
          updateDeleteButton();
          selectAllButton.setText(R.string.bsAllCancel);
        }

        else {
          selectedPositions.clear();
          updateDeleteButton();
          selectAllButton.setText(R.string.bsAllSel);
        }
      }
    });

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);

    historyAdapter = new ReadHistoryAdapter(getActivity(), R.layout.item_cartoon_history);
    // The adapter receives this very map, so later put and remove calls here show up without
    // handing it over again.
    historyAdapter.setCheckedPositions(selectedPositions);
    recyclerView.setAdapter(historyAdapter);

    // Banner actions. Merging sends the current syncList. Closing clears the API client's merge
    // flag, hides the banner and clears the pending-merge mark for the user.
    historyAdapter.setMergeListener(new ReadHistoryAdapter.MergeActionListener() {
      @Override
      public void onMergeClick() {
        syncHistory(syncList);
      }

      @Override
      public void onCloseClick() {
        appContext.getApiClient().setHistoryMergeFlag(0);
        historyAdapter.setMergeVisible(false);
        UserLevelUtil.setMergePending(AppContext.getInstance().getUserId(), false);
      }
    });

    /** 删除按钮 */
    deleteButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The dialog opens only with a non-empty selection; updateDeleteButton also leaves the
        // button unclickable while nothing is selected.
        int size = selectedPositions.size();
        if (size > 0) {
          showDeleteDialog();
        }
      }
    });

    historyAdapter.setItemClickListener(new ReadHistoryAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(int position) {
        // In edit mode a tap toggles the position in selectedPositions. The select-all label
        // switches to cancel once every row is selected, e.g. 3 rows with all 3 tapped. Outside
        // edit mode the tap is reported to statsReporter with the bid in brackets, such as "[42]".
        // The detail page then opens by view_type, as in openBook.
        if (editMode) {
          if (selectedPositions.get(position) == null) {
            int key = displayList.get(position).getBid();
            selectedPositions.put(position, key);
          } else {
            selectedPositions.remove(position);
          }

          if(selectedPositions.size() == displayList.size()) {
            selectAllButton.setText(R.string.bsAllCancel);
          } else {
            selectAllButton.setText(R.string.bsAllSel);
          }

          updateDeleteButton();
        } else {
          if (displayList != null) {
            CartoonBookReadStateInfo bean = displayList.get(position);

            if(statsReporter != null) {
              String comicId = "[" + bean.getBid()+ "]";
              statsReporter.report(bean.getBid(),comicId,"mh","lishi");
            }
            if (bean.getView_type() == 0) {
              BookNavigator.openCartoonDetail(getActivity(), displayList.get(position).getBid());
            } else {
              CartoonHelper.startTiaomanDetail(getActivity(), displayList.get(position).getBid());
            }
          }
        }
      }
    });

    historyAdapter.setContinueListener(new ReadHistoryAdapter.OnContinueListener() {
      @Override
      public void onClick(int position) {
        if (displayList != null) {
          // Resuming uses the read state the API client holds for this user and book rather than
          // the list entry, so its chapter and position are the stored ones.
          CartoonBookReadStateInfo bean = appContext.getApiClient().getReadState(appContext.getUserId(), displayList.get(position).getBid());

          bookDownloader = downloadManager.getOrCreateDownData(bean.getBid(), appContext);

          // Offline, reading goes ahead only when the stored chapter is among the book's
          // downloaded items; otherwise a toast reports the network failure.
          if(!AppUtils.getAppContext(getActivity()).isNetworkConnected() && !bookDownloader.containsDownloadItem(bean.getCid())){
            Toast.makeText(getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
          }else{

            // A view_type of 1 launches the strip reader; any other value launches the page
            // reader. Both resume at the stored chapter and position.
            if (bean.getView_type() == 1) {
              TiaomanReadActivity.launchReader(bean.getBid(),
                  bean.getCid(),
                  bean.getCpos(),
                  false,
                  getActivity(),
                  bean.getBook_name(),
                  bean.getThumb(),
                  null,
                  false);
            } else {
              ImagePagerActivity.launchWithLogin(bean.getBid(), bean.getCid(), bean.getCpos(),
                      getContext(), bean.getBook_name(), bean.getThumb(), null, false);
            }
          }
        }
      }
    });
  }

  public void showDeleteDialog() {
    // The dialog and its listener are built once. Only confirm does anything: it calls
    // deleteSelected.
    if (deleteTipDialog == null) {
      deleteTipDialog = new DeleteTipDialog(getActivity(), true);
      deleteTipDialog.setmListener(new DeleteTipDialog.OnPromptListener() {

        @Override
        public void createDialog(DeleteTipDialog dialog) {}

        @Override
        public void confirm(DeleteTipDialog dialog) {
          deleteSelected();
        }

        @Override
        public void cancel(DeleteTipDialog dialog) {}

        @Override
        public void dismiss(DeleteTipDialog dialog) {}

      });
    }
    deleteTipDialog.show();
  }

  public void deleteSelected() {
    AppContext appContext = AppUtils.getAppContext(getActivity());
    // Does nothing without a network (a toast says so). Logged-in users delete on the server; guests delete
    // only locally.
    if (!appContext.checkNetworkAndTip()) {
      // Bids are read from displayList at each selected position, in list order, e.g. selection
      // {0, 2} over bids [11, 22, 33] gives [11, 33]. Selected positions past the end of the list
      // are ignored.
      if (displayList != null) {
        List<Integer> bids = new ArrayList<>();
        bids.clear();
        for (int i = 0; i < displayList.size(); i++) {
          if (selectedPositions.get(i) != null) {
            bids.add(displayList.get(i).getBid());
          }
        }
        if(appContext.getUserId() > 0){
          deleteRemote(bids);
        } else {
          deleteLocal(bids);
        }
      }
    }
  }

  private void fetchHistory() {
    // Relies on appContext set by refreshData. Offline, only a toast is shown; a guest sends
    // nothing. For a logged-in user the signed list request runs, and errors are ignored silently.
    if (!appContext.isNetworkConnected()) {
      AppUtils.showToast(getContext(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT);
    } else if(appContext.getUserId() > 0){
      HttpClient.post()
          .url(ApiUrls.HISTORY_LIST)
          .addParam("userid", String.valueOf(appContext.getUserId()))
          .sign(true, "history")
          .build()
          .execute(new ResultCallback2() {
            @Override
            public void onResponse(Object res, int id) {
              handleResponse((String) res, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            public void handleResponse(String response, int id) {
              if (response != null) {
                BaseBean<CartoonBookHistoryBean> baseBean = GsonUtils.fromJsonToBean(response, CartoonBookHistoryBean.class);
                if (baseBean != null && baseBean.getData() != null) {
                  List<CartoonBookReadStateInfo> historyList = baseBean.getData().getData();
                  if (historyList != null) {
                    if (historyList.size() > 0) {
                      // A non-empty server list is saved for the user first; displayList is later
                      // reloaded from that store rather than taken from the response.
                      appContext.getApiClient().saveReadStates(appContext.getUserId(), baseBean.getData().getData(), false);
                      if (localReadStates != null && localReadStates.size() > 0) {
                        // 本地与服务器记录按 bid 合并，保留较新的一条
                        List<CartoonBookReadStateInfo> list = new ArrayList<>();
                        // Builds one entry per local state. It takes the server record with the
                        // same bid when that record's insert_time is equal or newer, else the
                        // local one; local bids absent on the server are kept as they are, and
                        // server-only bids are not added. Example: local bid 5 at 100 and server
                        // bid 5 at 120 give the server record, and a tie also picks the server
                        // one.
                        for (CartoonBookReadStateInfo localState : localReadStates) {
                          boolean add = true;
                          for (CartoonBookReadStateInfo serverState : historyList) {
                            if (serverState.getBid() == localState.getBid()) {
                              if (serverState.getInsert_time() >= localState.getInsert_time()) {
                                list.add(serverState);
                              } else {
                                list.add(localState);
                              }
                              add = false;
                              break;
                            }
                          }
                          if (add) {
                            list.add(localState);
                          }
                        }
                        // localReadStates is non-empty on this path, so the list always holds at
                        // least one entry and the banner is shown.
                        if (list.size() > 0) {
                          syncList = list;
                          historyAdapter.setMergeVisible(true);
                        }
                      } else {
                        historyAdapter.setMergeVisible(false);
                      }

                      displayList = appContext.getApiClient().getReadStates(appContext.getUserId(), -1);
                      showList(displayList);
                    } else {
                      // The server list is empty, so the banner offers to merge what is on the
                      // device. States loaded for the current user are preferred, with user id 0
                      // states as the fallback. The displayed list is left unchanged.
                      if (appContext.getUserId() > 0) {
                        if (serverReadStates != null && serverReadStates.size() > 0) {
                          syncList = serverReadStates;
                          historyAdapter.setMergeVisible(true);
                        } else if (localReadStates != null && localReadStates.size() > 0) {
                          syncList = localReadStates;
                          historyAdapter.setMergeVisible(true);
                        }
                      }
                    }
                  }
                }
              }
            }
          });
    }
  }

  /**
   * Sends the given records as JSON under cid_arr with the user id. Success means a code of 0 with
   * a data list. The returned list then replaces displayList, is saved for the user and shown, and
   * the banner and merge flags are cleared. Offline or failed calls change nothing.
   */
  public void syncHistory(List<CartoonBookReadStateInfo> syncList) {
    if (appContext.isNetworkConnected()) {
      HttpClient.post()
          .url(ApiUrls.HISTORY_MERGE)
          .addParam("userid", String.valueOf(appContext.getUserId()))
          .addParam("cid_arr", new Gson().toJson(syncList))
          .sign(true, "history")
          .build()
          .execute(new ResultCallback2() {
            @Override
            public void onResponse(Object res, int id) {
              handleResponse((String) res, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            public void handleResponse(String response, int id) {
              if (response != null) {
                BaseBean<CartoonBookHistoryBean> bean = GsonUtils.fromJsonToBean(response, CartoonBookHistoryBean.class);
                if (bean != null && bean.getCode() == 0) {
                  if (bean.getData() != null && bean.getData().getData() != null) {
                    UserLevelUtil.setMergePending(appContext.getUserId(), false);

                    displayList = bean.getData().getData();

                    appContext.getApiClient().saveReadStates(appContext.getUserId(), displayList, true);
                    showList(displayList);
                    historyAdapter.setMergeVisible(false);
                    appContext.getApiClient().setHistoryMergeFlag(0);
                  }
                }
              }
            }
          });
    }
  }

  /**
   * Sends the bids as a JSON array to the delete endpoint and is skipped entirely offline. A
   * transport error shows the network toast if the fragment is still attached; a non-zero code
   * shows the server's message.
   */
  private void deleteRemote(List<Integer> bids) {
    if (appContext.isNetworkConnected()) {
      HttpClient.post()
          .url(ApiUrls.HISTORY_DELETE)
          .addParam("userid", String.valueOf(appContext.getUserId()))
          .addParam("del_arr", new Gson().toJson(bids))
          .sign(true, "history")
          .build()
          .execute(new ResultCallback2() {
            @Override
            public void onResponse(Object res, int id) {
              handleResponse((String) res, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
              if (getActivity() != null) {
                AppUtils.showToast(getActivity(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT);
              }
            }

            public void handleResponse(String response, int id) {
              if (response != null) {
                BaseBean bean = GsonUtils.fromJsonToBean(response, null);
                if (bean != null) {
                  if(bean.getCode() == 0){
                    // On success the first displayList entry for each bid is removed. removedBids
                    // keeps each bid at the same index, or 0 when no row matched, and is passed to
                    // markChaptersRead with the user id. Example: bids [11, 33] over [11, 22, 33]
                    // leave [22] and pass [11, 33].
                    int size = bids.size();
                    if (size > 0) {
                      int[] removedBids = new int[size];
                      for (int i = 0; i < size; i++) {
                        int bid = bids.get(i);
                        for (int j = 0; j < displayList.size(); j++) {
                          if (displayList.get(j).getBid() == bid) {
                            removedBids[i] = bid;
                            displayList.remove(j);
                            break;
                          }
                        }
                      }

                      ReadStateHelper.markChaptersRead(appContext, removedBids,
                          appContext.getUserId(), true);
                      // The removals shifted the positions, so the selection is dropped before
                      // leaving edit mode. The listener is told only while rows remain.
                      selectedPositions.clear();

                      setEditMode(false);
                      if (displayList.size() != 0 && editModeListener != null) {
                        editModeListener.onEditModeChanged(false);
                      }
                    }
                  } else {
                    AppUtils.showToast(getActivity(), bean.getMsg(), 0);
                  }
                }
              }
            }
          });
    }
  }

  /**
   * Runs at once for guests and repeats the server delete's success path: the same removal, the
   * same array with 0 for unmatched bids, and the same reset of selection and edit mode.
   */
  private void deleteLocal(List<Integer> bids) {
    int size = bids.size();
    if (size > 0) {
      int[] bs = new int[size];
      for (int i = 0; i < size; i++) {
        int bid = bids.get(i);
        for (int j = 0; j < displayList.size(); j++) {
          if (displayList.get(j).getBid() == bid) {
            bs[i] = bid;
            displayList.remove(j);
            break;
          }
        }
      }

      ReadStateHelper.markChaptersRead(appContext, bs,
          appContext.getUserId(), true);
      selectedPositions.clear();

      setEditMode(false);
      if (displayList.size() != 0 && editModeListener != null) {
        editModeListener.onEditModeChanged(false);
      }
    }
  }

  private void showList(List<CartoonBookReadStateInfo> list) {
    // A null list is shown as empty. The shared selection map is passed again, the empty tip is
    // recomputed, and ReadStateHelper.enabled is set to false on every call.
    if (list == null) {
      list = new ArrayList<>();
    }
    historyAdapter.setHistoryList(list);
    historyAdapter.setCheckedPositions(selectedPositions);
    historyAdapter.notifyDataSetChanged();
    updateEmptyTip();
    ReadStateHelper.enabled = false;
  }

  /**
   * More than one adapter item counts as non-empty. With one item or none, the tip and its text
   * are shown and the listener is told true.
   */
  private void updateEmptyTip() {
    if (historyAdapter.getItemCount() > 1) {
      tipLayout.setVisibility(View.GONE);
      noHistoryText.setText("");
      if (emptyStateListener != null) {
        emptyStateListener.onEmptyStateChanged(false);
      }
    } else {
      tipLayout.setVisibility(View.VISIBLE);
      noHistoryText.setText(R.string.you_not_have_colleagues_tip);
      if (emptyStateListener != null) {
        emptyStateListener.onEmptyStateChanged(true);
      }
    }
  }

  /**
   * Raw Comparator that sorts loaded states newest first by insert_time.
   */
  class InsertTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
      return compareInsertTime((CartoonBookReadStateInfo) o1, (CartoonBookReadStateInfo) o2);
    }

    // 按插入时间倒序排列
    public int compareInsertTime(CartoonBookReadStateInfo first,
                                 CartoonBookReadStateInfo second) {
      // Returns second minus first, so a later time sorts earlier: first 100 and second 250 give
      // 150, a positive value that places first after second.
      return (int) (second.getInsert_time() - first.getInsert_time());
    }
  }
}
