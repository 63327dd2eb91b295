/*
 * Shows a user's card browsing history as a paged list, with an edit mode for picking and deleting
 * entries. When the user id is positive, pages come from a server endpoint, are sorted by the
 * entries' own ordering and are merged into the adapter; otherwise the whole list is read from a
 * local store taken from the app context. One map from adapter position to work id holds the
 * selection, and the same map object is given to the adapter, so the row clicks, select-all and
 * delete all work on it. Deleting asks for confirmation first. Then entries are removed on the
 * server and, on success, from the adapter and local store, or removed only locally; either way
 * edit mode ends afterwards.
 */
package cn.qualelor.cartoon.ui.collect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.CardHistoryAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.bean.CardHistoryInfo;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.newsquare.CardDetailActivity;
import cn.qualelor.cartoon.util2.EventTracker2;
import cn.qualelor.cartoon.widget.DeleteTipDialog;

import com.arecyclerview.ARecyclerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import com.http.HttpClient;
import com.http.callback.JsonResponseCallback;

public class CardHistoryFragment extends BaseFragment implements View.OnClickListener, CardHistoryAdapter.OnCardClickListener {

    /**
     * Set in onAttach and used as the owner window of the delete dialog.
     */
    private Activity hostActivity;

    private View rootView;
    private ARecyclerView recyclerView;
    private TextView selectAllView;
    private TextView deleteButton;
    private View emptyLayout;
    private View lineView;
    private View funLayout;

    private CardHistoryAdapter adapter;
    private AppContext appContext;
    /**
     * Local history store, fetched lazily from the app context on the first local read or delete,
     * so each of those paths checks it for null first.
     */
    private ApiClient historyStore;

    /**
     * While true, row clicks toggle selection instead of opening the detail screen.
     */
    private boolean editMode = false;
    private SelectionListener selectionListener = null;
    /**
     * Keys are adapter positions and values are work ids; deletion uses only the values, so
     * entries are matched by id even after rows shift.
     */
    private HashMap<Integer, Integer> selectedPositions = new HashMap<Integer, Integer>();
    private DeleteTipDialog deleteDialog;
    /**
     * Next server page to request: loadHistory resets it to 1 and each non-empty response advances
     * it.
     */
    int page = 1;
    private EmptyStateListener emptyListener = null;

    private EventTracker2 statsTracker;
    /**
     * Shared instance handed out by getInstance and cleared in onDestroy.
     */
    public static CardHistoryFragment instance = null;

    /**
     * Creates the shared fragment on first use, checking again inside the class lock so two
     * threads racing here build only one.
     */
    public static CardHistoryFragment getInstance() {
        if (instance == null) {
            synchronized (CardHistoryFragment.class) {
                if (instance == null) {
                    instance = new CardHistoryFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onCreateView, because loadHistory reads the user id from it.
        appContext = AppUtils.getAppContext(getContext());
        statsTracker = new EventTracker2(getContext());
        setPageName("CardHistoryFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still points at this fragment, so a newer
        // instance made after this one is not dropped.
        if (instance == this) {
            instance = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // initViews must run before initListeners and loadHistory, since both use the views and
        // the adapter it creates.
        rootView = inflater.inflate(R.layout.card_fragment_history, container, false);
        initViews(rootView);
        initListeners();
        loadHistory();
        return rootView;
    }

    private void loadHistory() {
        // A positive user id means a logged-in account whose history lives on the server; any
        // other value falls back to the on-device list.
        if (appContext.getUserId() > 0) {
            page = 1;
            loadPage(page);
        } else {
            loadLocalHistory();
        }
    }

    private void initViews(View root) {

        recyclerView = (ARecyclerView) root.findViewById(R.id.aRecyclerView);
        emptyLayout = root.findViewById(R.id.tip_layout);

        selectAllView = (TextView) root.findViewById(R.id.history_allsel);
        deleteButton = (TextView) root.findViewById(R.id.history_delbtn);
        lineView = root.findViewById(R.id.viewLine);
        funLayout = root.findViewById(R.id.history_funbtn_layout);

        // The adapter receives the selection map itself, so later puts and clears in this class
        // change what the adapter reads.
        adapter = new CardHistoryAdapter(getContext());
        adapter.setItemClickListener(this);
        adapter.setCheckedPositions(selectedPositions);
        recyclerView.init(getContext()).setAdapter(adapter);
        recyclerView.enableLoadMore();
    }

    private void initListeners() {
        selectAllView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        recyclerView.setOnLoadMoreListener(new ARecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests whatever page holds now, which the last non-empty response has already
                // moved past the pages loaded so far.
                loadPage(page);
            }
        });
    }

    /**
     * The callback checks the page field, not pageId. For example, the first load has page 1; a
     * non-empty reply is sorted, replaces the list and page becomes 2. Scrolling calls
     * loadPage(2), which appends and re-sorts the whole list, and page becomes 3. An empty reply
     * on page 3 leaves page at 3 and calls setLoadMoreFreshing(false).
     */
    public void loadPage(int pageId) {
        HttpClient.post().url(ApiUrls.CARD_HISTORY_LIST).addParam("userid", appContext.getUserId() + "").addParam("page", pageId + "").sign(true, null).build()
                .execute(new JsonResponseCallback(mBaseAc, new TypeToken<List<CardHistoryInfo>>() {
                }.getType()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                        // A failure counts as an empty history only on the first page; later
                        // failures keep the rows already shown.
                        if (page == 1) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        super.onResponse(response, id);
                        // Hides the empty view first, and only an empty reply on page 1 shows it
                        // again.
                        emptyLayout.setVisibility(View.GONE);
                        List<CardHistoryInfo> list = (List<CardHistoryInfo>) response;
                        if (list != null && list.size() > 0) {
                            if (page > 1) {
                                adapter.getDataList().addAll(list);
                                // Sorts the merged list, not just the new page, so entries from
                                // different pages are placed by CardHistoryInfo's natural order.
                                Collections.sort(adapter.getDataList());
                                adapter.notifyDataSetChanged();
                            } else {
                                Collections.sort(list);
                                adapter.setDataList(list);
                            }
                            recyclerView.setOnLoadFinish(true);
                            page++;
                        } else {
                            if (page == 1) {//异常情况 搜索不到数据
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                emptyLayout.setVisibility(View.GONE);
                            }
                            recyclerView.setLoadMoreFreshing(false);
                        }
                    }
                });
    }

    private void loadLocalHistory() {
        // The local list is loaded whole, so load-more is switched off before reading it.
        recyclerView.setLoadMoreFreshing(false);
        if (historyStore == null) {
            historyStore = appContext.getApiClient();
        }
        List<CardHistoryInfo> list = historyStore.getCardHistoryList();
        if (list != null && list.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            Collections.sort(list);
            adapter.setDataList(list);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_allsel: {
                // Chooses the branch by comparing the current label text with a literal: on a
                // match, every row's position and work id are put into the map; otherwise the map
                // is cleared. Either way the label is then set to the opposite resource string.
                if (selectAllView.getText().equals("全选") && adapter.getDataList() != null) {
                    selectedPositions.clear();
                    for (int i = 0; i < adapter.getDataList().size(); i++) {
                        int work_id = adapter.getDataList().get(i).getWork_id();
                        selectedPositions.put(i, work_id);
                    }
                    refreshState();
                    selectAllView.setText(R.string.bsAllCancel);
                } else {
                    selectedPositions.clear();
                    refreshState();
                    selectAllView.setText(R.string.bsAllSel);
                }
                break;
            }
            case R.id.history_delbtn: {
                // Does nothing when no row is selected, so neither the dialog nor the tracking
                // event happens.
                if (selectedPositions.size() > 0) {
                    showDeleteDialog();
                    if (statsTracker != null) {
                        statsTracker.trackEvent("浏览历史->社区->点击删除", 579);
                    }
                }
                break;
            }
            default:
                break;

        }
    }

    public void showDeleteDialog() {
        // The dialog and its listener are built once and reused; only confirm does anything.
        if (deleteDialog == null) {
            deleteDialog = new DeleteTipDialog(hostActivity, true);
            deleteDialog.setmListener(new DeleteTipDialog.OnPromptListener() {
                @Override
                public void createDialog(DeleteTipDialog dialog) {

                }

                @Override
                public void confirm(DeleteTipDialog dialog) {
                    confirmDelete();
                }

                @Override
                public void cancel(DeleteTipDialog dialog) {

                }

                @Override
                public void dismiss(DeleteTipDialog dialog) {

                }
            });
        }
        // Shows the dialog from a posted task on the root view, so it opens after the current
        // click has been handled.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                deleteDialog.show();
            }
        });
    }

    public void confirmDelete() {
        List<CardHistoryInfo> list = adapter.getDataList();
        AppContext appContext = AppUtils.getAppContext(getActivity());
        // When the network check returns true, the method stops before any deletion. The check
        // runs for both the remote and the local path.
        if (appContext.checkNetworkAndTip()) {
            return;
        }

        if (list != null) {
            List<Integer> worksIds = new ArrayList<>();
            worksIds.clear();
            // Order follows the map's iteration, not row order. For example, {0→12, 3→40} can give
            // [12, 40], which is sent as the JSON text "[12,40]".
            for (Map.Entry<Integer, Integer> entry : selectedPositions.entrySet()) {
                worksIds.add(entry.getValue());
            }

            if (appContext.getUserId() > 0) {
                deleteRemote(new Gson().toJson(worksIds), worksIds);
            } else {
                deleteLocally(worksIds);
            }
        }
    }

    /**
     * For each id, scans the adapter list for the first entry with that work id, removes it and
     * notifies the adapter. Then it deletes the recorded ids from the local store and leaves edit
     * mode.
     */
    private void deleteLocally(List<Integer> ids) {
        int length = ids.size();
        if (length > 0) {
            int[] arr = new int[length];
            int workId = 0;
            for (int i = 0; i < length; i++) {
                workId = ids.get(i);
                for (int j = 0; j < adapter.getDataList().size(); j++) {
                    if (adapter.getDataList().get(j).getWork_id() == workId) {
                        arr[i] = workId;
                        adapter.getDataList().remove(j);
                        adapter.notifyItemRemoved(j);
                        // For example, with 5 rows, removing index 4 leaves size 4, equal to j, so
                        // nothing follows. Removing index 1 instead rebinds the 3 rows from index
                        // 1 on, so their positions stay correct.
                        if (j != adapter.getDataList().size()) { // 如果移除的是最后一个，忽略，否则更新后面的item
                            adapter.notifyItemRangeChanged(j, adapter.getDataList().size() - j);
                        }
                        break;
                    }
                }
            }
            if (historyStore == null) {
                historyStore = appContext.getApiClient();
            }
            for (int i = 0; i < arr.length; i++) {
                historyStore.deleteCardHistory(arr[i]);
            }

            // The selection is cleared before leaving edit mode. The selection listener hears
            // false only when rows remain.
            selectedPositions.clear();
            setEditMode(false);
            if (adapter.getDataList().size() != 0) {
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(false);
                }
            }
        }
    }

    /**
     * Sends the ids as del_arr. Only a successful reply removes rows from the adapter and the
     * local store, resets the selection and leaves edit mode; on error the list, the selection and
     * edit mode stay as they were.
     */
    public void deleteRemote(String delStr, final List<Integer> ids) {

        HttpClient.post().url(ApiUrls.CARD_HISTORY_DELETE).addParam("userid", appContext.getUserId() + "").addParam("del_arr", delStr).sign(true, null).build()
                .execute(new JsonResponseCallback(getContext()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        super.onResponse(response, id);
                        int length = ids.size();
                        if (length > 0) {
                            int[] arr = new int[length];
                            int workId = 0;
                            for (int i = 0; i < length; i++) {
                                workId = ids.get(i);
                                for (int j = 0; j < adapter.getDataList().size(); j++) {
                                    if (adapter.getDataList().get(j).getWork_id() == workId) {
                                        arr[i] = workId;
                                        // The break stops the scan after the first match, so a
                                        // duplicated work id removes only one row per id.
                                        adapter.removeItem(j);
                                        break;
                                    }
                                }
                            }
                            for (int i = 0; i < arr.length; i++) {
                                removeFromStore(arr[i]);
                            }

                            selectedPositions.clear();
                            setEditMode(false);

                            if (adapter.getDataList().size() != 0) {
                                if (selectionListener != null) {
                                    selectionListener.onSelectionChanged(false);
                                }
                            }
                        }
                    }
                });


    }

    /**
     * Deletes one work id from the local store, fetching the store first if needed.
     */
    public void removeFromStore(int workId) {
        if (historyStore == null) {
            historyStore = appContext.getApiClient();
        }
        historyStore.deleteCardHistory(workId);
    }

    @Override
    public void onItemClick(final CardHistoryInfo entity, final int position) {
        if (editMode) {
            // Toggles this position: it is added with its work id when absent and removed when
            // present.
            if (selectedPositions.get(position) == null) {
                int work_id = adapter.getDataList().get(position).getWork_id();
                selectedPositions.put(position, work_id);
            } else {
                selectedPositions.remove(position);
            }
            // The label tracks whether every row is selected. For example, 3 of 3 shows the cancel
            // label and 2 of 3 shows select-all.
            if (selectedPositions.size() == adapter.getDataList().size()) {
                selectAllView.setText((R.string.bsAllCancel));
            } else {
                selectAllView.setText((R.string.bsAllSel));
            }
            refreshItem(position);
        } else {

            if (adapter.getDataList() != null) {
                if (null != statsTracker) {
                    statsTracker.trackEvent("浏览历史->社区->点击记录", 578);
                }
                CardHistoryInfo clickHistory = adapter.getDataList().get(position);
                Intent intent = new Intent(getContext(), CardDetailActivity.class);
                intent.putExtra("work_id", clickHistory.getWork_id());
                intent.putExtra("position", position);
                intent.putExtra("show_circle", true);
                ((Activity) getContext()).startActivityForResult(intent, 12);
            }
        }
    }

    /**
     * Marks the entry as topped and sets its insert time to the current epoch seconds, then
     * re-sorts and redraws the whole list.
     */
    private void moveToTop(CardHistoryInfo cardHistoryInfo) {
        cardHistoryInfo.setTop(1);
        cardHistoryInfo.setInsert_time(System.currentTimeMillis() / 1000);
        Collections.sort(adapter.getDataList());
        adapter.notifyDataSetChanged();
    }

    /**
     * The requestCode is not read. The row is found by the position extra from the returned
     * intent, defaulting to 0, so that index must still point at the entry that was opened.
     */
    public void onDetailResult(int requestCode, Intent data) {
        int position = data.getIntExtra("position", 0);
        moveToTop(adapter.getDataList().get(position));
    }


    /**
     * Redraws every row, for select-all changes; refreshItem redraws one row for a single toggle.
     * Both recompute the empty view and the buttons.
     */
    private void refreshState() {
        if (adapter != null) {
            updateEmptyView();
            adapter.notifyDataSetChanged();
        }
        updateButtons();
    }

    private void refreshItem(int position) {
        if (adapter != null) {
            updateEmptyView();
            adapter.notifyItemChanged(position);
        }
        updateButtons();
    }

    /**
     * Delete is clickable and uses the delete colour only while something is selected. Select-all
     * is enabled only when the list is non-null and non-empty.
     */
    private void updateButtons() {
        if (selectedPositions.size() > 0) {
            deleteButton.setClickable(true);
            int curColor = getActivity().getResources().getColor(R.color.collect_delete_color);
            deleteButton.setTextColor(curColor);
        } else {
            deleteButton.setClickable(false);
            int curColor = getActivity().getResources().getColor(R.color.comment_txt_color);
            deleteButton.setTextColor(curColor);
        }
        if (adapter.getDataList() != null) {
            if (adapter.getDataList().size() > 0) {
                selectAllView.setEnabled(true);
            } else {
                selectAllView.setEnabled(false);
            }
        } else {
            selectAllView.setEnabled(false);
        }
    }

    private void updateEmptyView() {
        // Uses the adapter's item count and reports every change to the empty-state listener, if
        // one is set.
        if (adapter.getItemCount() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            if (emptyListener != null) {
                emptyListener.onEmptyStateChanged(true);
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
            if (emptyListener != null) {
                emptyListener.onEmptyStateChanged(false);
            }
        }
    }

    /**
     * Entering edit mode resets the labels, the delete button and the selection, then shows the
     * function bar. Leaving only hides the bar, so the deletion paths clear the selection
     * themselves before calling this.
     */
    public void setEditMode(boolean isEdit) {
        editMode = isEdit;
        if (editMode) {
            resetEditState();
            if (funLayout != null) {
                funLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (funLayout != null) {
                funLayout.setVisibility(View.GONE);
            }
        }
        if (adapter != null) {
            adapter.setSelectMode(isEdit);
            adapter.notifyDataSetChanged();
            // Recomputes empty state from the data list size, and the listener hears the result on
            // every call.
            if (adapter.getDataList().size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                if (emptyListener != null) {
                    emptyListener.onEmptyStateChanged(false);
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                if (emptyListener != null) {
                    emptyListener.onEmptyStateChanged(true);
                }
            }
        }
    }

    /**
     * Every view access is null-checked, so this can run before onCreateView has found the views.
     */
    public void resetEditState() {
        if (selectAllView != null) {
            selectAllView.setText(getActivity().getResources().getString(R.string.bsAllSel));
        }
        if (deleteButton != null) {
            deleteButton.setText(getActivity().getResources().getString(R.string.bsDel));
            int curColor = getActivity().getResources().getColor(R.color.comment_txt_color);
            deleteButton.setTextColor(curColor);
            deleteButton.setClickable(false);
        }
        if (selectedPositions != null) {
            selectedPositions.clear();
        }
        if (adapter != null && adapter.getDataList() != null) {
            if (adapter.getDataList().size() > 0) {
                if (selectAllView != null) {
                    selectAllView.setEnabled(true);
                }
            } else {
                if (selectAllView != null) {
                    selectAllView.setEnabled(false);
                }
            }
        } else {
            if (selectAllView != null) {
                selectAllView.setEnabled(false);
            }
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setEmptyListener(EmptyStateListener listener) {
        emptyListener = listener;
    }


    public interface SelectionListener {
        /**
         * Called with false after a deletion that leaves rows in the list.
         */
        public void onSelectionChanged(boolean isEmpty);
    }

    public interface EmptyStateListener {
        /**
         * Receives true when the list has no rows and false otherwise.
         */
        public void onEmptyStateChanged(boolean isEmpty);
    }


    /**
     * Orders newer insert times first.
     */
    class InsertTimeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByInsertTime((CardHistoryInfo) lhs,
                    (CardHistoryInfo) rhs);
        }

        public int compareByInsertTime(CardHistoryInfo t1, CardHistoryInfo t2) {
            // For example, t1 = 100 and t2 = 250 give 150, which is positive, so t1 is placed
            // after t2.
            long v = t2.getInsert_time() - t1.getInsert_time();
            return (int) v;
        }

    }

}
