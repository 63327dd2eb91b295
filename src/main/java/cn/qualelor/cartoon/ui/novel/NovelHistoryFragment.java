/*
 * Shows the current user's novel reading history in a vertical list, with an edit mode for
 * deleting several items at once and taps that open a novel's detail page or its reader. Each
 * onResume reloads history through ReadHistoryManager, and its callbacks fill the adapter and
 * switch the empty tip on or off. The selectedPositions map (adapter position to book id) is
 * handed to the adapter and changed by the select-all view, item taps and deleteSelected. Opening
 * the reader uses the locally stored chapter list or, when none is stored and the device is
 * online, downloads it first; the appContext and chapters fields carry state between those steps.
 * newInstance keeps one shared instance until onDestroy clears it.
 */
package cn.qualelor.cartoon.ui.novel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.HistoryAdapter;
import cn.qualelor.cartoon.api.CartoonHelper;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcRead.ReadActivity;
import cn.qualelor.cartoon.qcbean.BaseBean;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.qcbean.ChapterInfo;
import cn.qualelor.cartoon.ui.base.BaseFragment;
import cn.qualelor.cartoon.ui.collect.ReadHistoryManager;
import cn.qualelor.cartoon.util2.LockType;
import cn.qualelor.cartoon.widget.DeleteTipDialog;
import cn.qualelor.cartoon.widget.LoadingDialog;

import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestError;
import com.netlib.http.core.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment containing the user reading history for novels.
 */
public class NovelHistoryFragment extends BaseFragment {
    /**
     * Context reference for the fragment.
     */
    public Context context;
    /**
     * Page identifier used for statistics / navigation purposes.
     */
    protected String pageName = "FragmentNovelHistory";
    /**
     * Request queue used for network requests.
     */
    private RequestQueue requestManager;
    /**
     * Whether edit mode is currently active.
     */
    private boolean editMode = false;
    /**
     * Layout containing the edit-mode action buttons (select all / delete).
     */
    private LinearLayout funBtnLayout = null;
    /**
     * "Select all" TextView.
     */
    private TextView selectAllView = null;
    /**
     * "Delete" TextView used to remove selected history items.
     */
    private TextView deleteButton = null;
    /**
     * Empty-state text (no data).
     */
    private TextView emptyText = null;
    /**
     * RecyclerView that displays the reading history.
     */
    private RecyclerView recyclerView;

    /**
     * Assigned in the item click handler before downloadChapters or openReader run, and both of
     * those read it, so neither may be called before a click has set it.
     */
    private AppContext appContext;
    /**
     * Chapter list of the book being opened: read from local storage on click, replaced by the
     * downloaded list in parseResponse, and read by openReader, which expects it non-null.
     */
    private ArrayList<ChapterInfo> chapters;
    /**
     * Adapter for the reading history list.
     */
    private HistoryAdapter adapter = null;
    /**
     * Loading dialog shown while fetching history data.
     */
    protected LoadingDialog loadingDialog = null;
    /**
     * Confirmation dialog for deleting selected history items.
     */
    protected DeleteTipDialog deleteDialog;
    /**
     * Mapping of selected adapter positions to book IDs.
     */
    private HashMap<Integer, Integer> selectedPositions = new HashMap<Integer, Integer>();
    /**
     * History items currently loaded in the view.
     */
    private List<BookHistoryBean> histories = null;
    /**
     * Callback invoked when the data set changes (e.g., after deletion).
     */
    private DataChangeListener dataChangeListener = null;
    /**
     * Layout shown when the history list is empty.
     */
    private RelativeLayout tipLayout;
    /**
     * Callback invoked when the list transitions between empty and non-empty.
     */
    private EmptyStateListener emptyStateListener = null;
    /**
     * Singleton instance of this fragment.
     */
    public static volatile NovelHistoryFragment instance =null;

    private RefreshListener refreshListener;

    /**
     * Listener that can be set by the host.
     */
    public interface RefreshListener {
        void onLoaded();
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Creates or returns the singleton instance of the fragment.
     * @param title   The title of the Fragment
     * @return    The specific instance of the fragment
     */
    public static NovelHistoryFragment newInstance(String title){

        // Double-checked creation: the outer check avoids locking once an instance exists, the
        // inner one keeps two threads from each creating one, and volatile makes the assigned
        // instance visible to other threads.
        if (instance == null) {

            synchronized (NovelHistoryFragment.class){
                if (instance==null)
                    instance = new NovelHistoryFragment();
            }

            // Arguments are set only on a call that found no instance, so a later call with a
            // different title returns the existing fragment still carrying the first title.
            Bundle bundle = new Bundle();
            bundle.putString("fragmenttitle", title);
            instance.setArguments(bundle);

        }
        return instance;
    }


    /**
     * Callback when the visible data set changes.
     */
    public interface DataChangeListener {
        void onDataChanged(boolean visible);
    }

    /**
     * Sets the callback when the visible data set changes.
     * @param listener The DataChangeListener.
     */
    public void setDataChangeListener(DataChangeListener listener) {
        this.dataChangeListener = listener;
    }

    /**
     * Callback when empty state changes (true -> show empty view).
     */
    public interface EmptyStateListener {
        void onEmptyChanged(boolean isEmpty);
    }

    /**
     * Sets the callback when empty state changes.
     * @param listener The EmptyStateListener.
     */
    public void setEmptyStateListener(EmptyStateListener listener) {
        this.emptyStateListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for openBook, which reads the application context through it.
        context =  getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setPageName(pageName);
        View root = inflater.inflate(R.layout.fragment_fragment_novel_history, container, false);
        // Created only once per fragment; onDestroy cancels, stops and drops it.
        if (requestManager == null){
            requestManager = new RequestQueue(getActivity());
        }

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);


        funBtnLayout = (LinearLayout) root.findViewById(R.id.history_funbtn_layout);
        // Edit buttons start hidden; only setEditMode(true) shows them.
        if (funBtnLayout.getVisibility() == View.VISIBLE){
            funBtnLayout.setVisibility(View.GONE);
        }
        selectAllView = (TextView) root.findViewById(R.id.history_allsel);
        deleteButton = (TextView) root.findViewById(R.id.history_delbtn);
        emptyText = (TextView) root.findViewById(R.id.no_history_txt);

        tipLayout = (RelativeLayout) root.findViewById(R.id.tip_layout);
        // Both calls dereference the views found above, so they must stay after the findViewById
        // lines; histories is normally still null here, which leaves select-all disabled until
        // data arrives.
        setupList();
        resetEditState();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the shared instance only if it still points at this fragment, so the next
        // newInstance builds a fresh one.
        if (instance == this){
            instance = null;
        }

        if (loadingDialog != null){
            if (loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }

        if (deleteDialog != null){
            if (deleteDialog.isShowing()){
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }

        // Cancel and stop queued requests and drop the queue so nothing more is sent through this
        // fragment's queue.
        if (requestManager != null){
            requestManager.cancelAll();
            requestManager.stop();
            requestManager = null;
        }
    }

    /**
     * Loads the reading history.
     * @return    Whether the loading started successfully
     */
    public boolean loadHistories() {
        // Returns false without showing the dialog when no AppContext is available; otherwise
        // returns true as soon as the load is started, not when data arrives.
        AppContext ac = AppUtils.getAppContext(getActivity());
        if (ac == null){
            return false;
        }
        // One dialog is reused across every load.
        if (loadingDialog == null){
            loadingDialog = new LoadingDialog(getActivity(), true);
        }
        loadingDialog.show();

        ReadHistoryManager.loadReadHistory(ac, ac.getUserId(), new ReadHistoryManager.ReadHistoryCallback() {
            @Override
            public void onHistoryLoaded(List<BookHistoryBean> list) {
                // The callback may arrive after the fragment has been detached; then no view or
                // adapter is touched.
                if (getActivity() == null) {
                    return;
                }
                histories = list;
                adapter.setData(histories);
                // The same selection map is handed over again along with the new list.
                adapter.setSelectedPositions(selectedPositions);
                adapter.notifyDataSetChanged();

                // Zero items shows the tip and tells the host the list is empty; any items hide it
                // and report non-empty.
                if (adapter.getItemCount() == 0) {
                    tipLayout.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.you_not_have_colleagues_tip);
                    if (emptyStateListener != null) emptyStateListener.onEmptyChanged(true);
                } else {
                    tipLayout.setVisibility(View.GONE);
                    emptyText.setText("");
                    if (emptyStateListener != null) emptyStateListener.onEmptyChanged(false);
                }
                ReadHistoryManager.enabled = false;
            }

            @Override
            public void onFinished() {
                // Dismisses the dialog and recomputes the empty state from what the adapter holds,
                // so the tip is right even when onHistoryLoaded returned early for a detached
                // fragment.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Ensure empty tip visibility is derived from current adapter state
                if (adapter != null) {
                    if (adapter.getItemCount() == 0) {
                        tipLayout.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.you_not_have_colleagues_tip);
                        if (emptyStateListener != null) emptyStateListener.onEmptyChanged(true);
                    } else {
                        tipLayout.setVisibility(View.GONE);
                        emptyText.setText("");
                        if (emptyStateListener != null) emptyStateListener.onEmptyChanged(false);
                    }
                } else {
                    // If the adapter is not set, show the empty tip
                    tipLayout.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.you_not_have_colleagues_tip);
                    if (emptyStateListener != null) emptyStateListener.onEmptyChanged(true);
                }
            }
        });
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Enables or disables edit mode (shows selection UI).
     * @param isEdit Whether to enable edit mode
     */
    public void setEditMode(boolean isEdit){
        editMode = isEdit;
        if (editMode){
            // Entering edit mode always starts from an empty selection and reset labels; leaving
            // it only hides the buttons, and the selection is cleared on the next entry or by
            // deleteSelected.
            resetEditState();
            if (funBtnLayout != null){
                funBtnLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (funBtnLayout != null){
                funBtnLayout.setVisibility(View.GONE);
            }
        }
        if (adapter != null) {
            // The adapter gets the mode and a full rebind, then the empty tip is recomputed as
            // after a load.
            adapter.setEditMode(isEdit);
            adapter.notifyDataSetChanged();

            if (adapter.getItemCount() == 0) {
                tipLayout.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.you_not_have_colleagues_tip);
                if (emptyStateListener != null) emptyStateListener.onEmptyChanged(true);
            } else {
                tipLayout.setVisibility(View.GONE);
                emptyText.setText("");
                if (emptyStateListener != null) emptyStateListener.onEmptyChanged(false);
            }
        }
    }

    /**
     * Resets edit-mode UI states and selection.
     */
    public void resetEditState(){
        // Must run after the views are inflated and while attached, because the views and
        // getActivity() are dereferenced without checks.
        selectAllView.setText(R.string.bsAllSel);
        deleteButton.setText(R.string.bsDel);
        int color = getActivity().getResources().getColor(R.color.comment_txt_color);
        deleteButton.setTextColor(color);
        deleteButton.setClickable(false);
        selectedPositions.clear();

        // Select-all is enabled only when at least one history is loaded; null and empty lists
        // both disable it.
        if (histories != null){
            if (histories.size() > 0){
                selectAllView.setEnabled(true);
            }else{
                selectAllView.setEnabled(false);
            }
        } else {
            selectAllView.setEnabled(false);
        }

    }

    /**
     * Updates UI (adapter and buttons) based on the current selection set.
     */
    public void updateSelectionState(){
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
        // Delete is clickable and takes the highlight colour only while at least one position is
        // selected; with none it reverts to the muted colour and ignores clicks.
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

        if (histories != null){
            if (histories.size() > 0){
                selectAllView.setEnabled(true);
            }else{
                selectAllView.setEnabled(false);
            }
        }else{
            selectAllView.setEnabled(false);
        }
    }
/**
 * Open the novel detail page
 */
public void openBook(int bid){
    AppContext appContext = (AppContext) context.getApplicationContext();
    // The numeric book id is passed to the detail page as a string.
    CartoonHelper.openNovelDetail(getActivity(), bid+"",false,null);
}

    /**
     * Initializes list behaviors: select all, delete and item callbacks.
     */
    public void setupList() {
        selectAllView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Selection is added only when the label is exactly the literal 全选; any other
                // label takes the clear branch. With three histories the map becomes {0→bid0,
                // 1→bid1, 2→bid2} and the label switches to bsAllCancel.
                if (selectAllView.getText().equals("全选") && histories != null){
                    selectedPositions.clear();
                    for (int i = 0; i < histories.size(); i++){
                        int bid = histories.get(i).getBid();
                        selectedPositions.put(i,bid);
                    }
                    updateSelectionState();
                    selectAllView.setText(R.string.bsAllCancel);
                } else {
                    selectedPositions.clear();
                    updateSelectionState();
                    selectAllView.setText(R.string.bsAllSel);
                }
            }
        });

        // 1. Create LayoutManager (LinearLayoutManager / GridLayoutManager / StaggeredGridLayoutManager)
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL); // Vertical list
        recyclerView.setLayoutManager(layoutManager);

        // 2. Create and set Adapter
        adapter = new HistoryAdapter(histories, getActivity(),R.layout.item_novel_history);
        // The same map the fragment edits is given to the adapter, and each change is followed by
        // a notifyDataSetChanged.
        adapter.setSelectedPositions(selectedPositions);
        recyclerView.setAdapter(adapter);

        deleteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (selectedPositions.size() > 0) {
                    showDeleteDialog();
                }
            }

        });

        deleteButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (selectedPositions.size() > 0){
                    showDeleteDialog();
                }
            }
        });

        adapter.setOnItemSelectListener(new HistoryAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                if (editMode) {
                    // Outside a full select this toggles one position: absent means add it with
                    // its bid, present means remove it.
                    if (selectedPositions.get(position) == null) {
                        int bid = histories.get(position).getBid();
                        selectedPositions.put(position, bid);
                    } else {
                        selectedPositions.remove(position);
                    }
                    //If you select all manually, change the select all text to Unselect All
                    if (selectedPositions.size() == histories.size()){
                        selectAllView.setText(R.string.bsAllCancel);
                    }else {
                        selectAllView.setText(R.string.bsAllSel);
                    }

                    updateSelectionState();
                }else{
                    // Outside edit mode a tap opens the book's detail page instead of selecting.
                    if (histories != null){
                        int bid = histories.get(position).getBid();
                        openBook(bid);
                    }
                }
            }
        });

        adapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // Book id, name and thumbnail are read from the tapped row and passed on to the
                // reader.
                int bid = histories.get(position).getBid();
                String bookname = histories.get(position).getBookname();
                String thumb = histories.get(position).getThumb();

                // Sets the shared appContext field that downloadChapters and openReader depend on.
                appContext = (AppContext) getActivity().getApplicationContext();
                chapters = appContext.getApiClient().getChapters(bid);
                // With no stored chapters the tap is ignored while offline, and the list is
                // downloaded while online; stored chapters open the reader at once.
                if(chapters.size() == 0)
                {
                    if(!appContext.isNetworkConnected())
                    {
                        return;
                    }
                    downloadChapters(bid,bookname,thumb);
                }
                else
                {
                    openReader(bid,bookname,thumb);
                }
            }
        });

    }

    private void downloadChapters(final int bid, final String bookname, final String thumb)
    {
        // LinkedHashMap keeps the parameters in insertion order.
        LinkedHashMap<String,Object> params = new LinkedHashMap<>();
        params.put("id",bid);
        // Anonymous users are sent user id 0.
        params.put("userid", appContext.isUserLogged()?appContext.getUserId():0);
        params.put("ui", "NovelHistoryFragment");
        params.put("ui_id",0);

        RequestBuilder builder = new RequestBuilder(getActivity());
        // Sent as a GET to the chapter list endpoint.
        builder.setPost(false);
        builder.setUrl(ApiEndpoints.chapterListUrl);
        builder.setParams(params);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Object o, RequestError error) {

            }
            @Override
            protected HttpResponse parseResponse(String response, HttpResponse responseObj) throws Exception {
                // The response's data field is read as text and parsed again as a BaseBean
                // wrapping the chapter list.
                JSONObject res = new JSONObject(response);
                String strdata = res.getString("data");
                Type type = new TypeToken<BaseBean<ArrayList<ChapterInfo>>>() {
                }.getType();
                Gson gson = new Gson();
                // Gson fills the generic BaseBean from the TypeToken, so getData yields the
                // ArrayList of ChapterInfo that replaces the chapters field.
                BaseBean baseBean = gson.fromJson(strdata,type);
                chapters = (ArrayList<ChapterInfo>)baseBean.getData();

                JSONObject dataObject = new JSONObject(strdata);
                // Each chapter is saved locally, so the next tap on this book finds them through
                // getChapters and skips the download.
                for (int i = 0; i < chapters.size(); i++) {
                    ChapterInfo c = chapters.get(i);
                    appContext.getApiClient().saveChapter(c);
                }
                // The reader is opened straight from the parse step once all chapters are saved.
                openReader(bid,bookname,thumb);
                return null;

            }

            @Override
            public void onError(HttpResponse response, RequestError error) {
            }

            @Override
            public void onFailure(HttpResponse response, RequestError error) {
            }

            @Override
            public void onStart(RequestError error) {
            }

            @Override
            public void onFinish(boolean isSuccess, RequestError error) {
            }
        };
        requestManager.add(builder,callback);
        requestManager.start();

    }

    private void openReader(int bid, String bookname, String thumb){

        // A stored history entry decides which chapter and position the reader starts from.
        BookHistoryBean history = appContext.getApiClient().getHistory(bid,appContext.getUserId());
        // An empty chapter list opens nothing.
        if(chapters.size() == 0)
        {
			return;
        }
        // Default start is the first chapter, used when there is no history or its chapter id is
        // not in the list.
        ChapterInfo info = chapters.get(0);
        Intent intent = new Intent(getActivity(),ReadActivity.class);
        if(history != null)
        {
            int cid = history.getCid();

            // Finds the chapter whose id matches the history; for example a history cid of 105
            // among chapters 101 to 110 starts at chapter 105, while a cid absent from the list
            // keeps chapter 0 but still passes 105 as the cid extra.
            for (int i = 0; i < chapters.size(); i++) {

                if(chapters.get(i).getCid() == cid)
                {
                    info = chapters.get(i);
                    break;
                }
            }
            int mindex = history.getMindex();

            intent.putExtra("bookName",bookname);
            intent.putExtra("bookThumb",thumb);
            intent.putExtra("cid",cid);
            // The stored position index travels as a string, not an int.
            intent.putExtra("mindex",""+mindex);
        }
        else
        {
            intent.putExtra("bookName",bookname);
            intent.putExtra("bookThumb",thumb);
        }
        intent.putExtra("bookid",bid);
        intent.putExtra("chapterinfo",info);

        // The previous list object is emptied before the shared field is pointed at the new one.
        if(LockType.chapters != null )
        {
            LockType.chapters.clear();
        }

        // ArrayList.clone gives a new list holding the same ChapterInfo objects, so later changes
        // to this fragment's list do not alter the reader's list.
        LockType.chapters = (ArrayList) chapters.clone();
        startActivity(intent);
    }

    /**
     * Shows the delete confirmation dialog and performs deletion upon confirm.
     */
    public void showDeleteDialog(){
        // The dialog and its listener are built once and reused; only confirm has an effect,
        // calling deleteSelected.
        if (deleteDialog == null){
            deleteDialog = new DeleteTipDialog(getActivity(), true);
            deleteDialog.setmListener(new DeleteTipDialog.OnPromptListener() {
                @Override
                public void cancel(DeleteTipDialog promptDialog) {
                }

                @Override
                public void confirm(DeleteTipDialog promptDialog) {
                    deleteSelected();
                }

                @Override
                public void createDialog(DeleteTipDialog promptDialog) {
                }

                @Override
                public void dismiss(DeleteTipDialog promptDialog) {
                }
            });
        }
        deleteDialog.show();
    }

    /**
     * Deletes selected history items and updates visibility states.
     */
    public void deleteSelected(){

        AppContext ac = AppUtils.getAppContext(getActivity());
        // Deletion stops when checkNetworkAndTip returns true.
        if (ac.checkNetworkAndTip()){
            return;
        }

        if (histories == null){
            return;
        }
        List<Integer> deleteBids = new ArrayList<Integer>();
        deleteBids.clear();
        //Get the selected history bid
        for (int index = 0; index < histories.size(); index++){
            if (selectedPositions.get(index) != null){
                deleteBids.add(histories.get(index).getBid());
            }
        }
        int count = deleteBids.size();
        if (count > 0){
            int deleteBid;
            int[] bids = new int[count];
            // Each collected bid removes the first history with that id and is recorded in bids.
            // Example: bids [7, 9, 7] with positions 1 and 2 selected give deleteBids [9, 7];
            // removing 9 leaves [7, 7], then removing the first 7 leaves [7].
            for (int index = 0; index < count; index++){
                deleteBid = deleteBids.get(index);
                for (int historyIndex = 0; historyIndex < histories.size(); historyIndex++){
                    if (histories.get(historyIndex).getBid() == deleteBid){
                        bids[index] = deleteBid;
                        histories.remove(historyIndex);
                        break;
                    }
                }
            }

            //Delete history information
            ReadHistoryManager.removeHistoryItems(ac, bids, ac.getUserId(), true);
            selectedPositions.clear();
            // Leaving edit mode hides the buttons, rebinds the adapter and recomputes the empty
            // tip for the shortened list.
            setEditMode(false);

            // The host is told of the change only while some history remains.
            if (histories.size() != 0 && dataChangeListener != null){
                dataChangeListener.onDataChanged(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // History is reloaded every time the fragment resumes, showing the loading dialog each
        // time.
        loadHistories();
    }




}
