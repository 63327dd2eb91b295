/*
 * Shows the user's saved drafts in a grid and lets them reopen one in the editor or delete several
 * at once. On each resume, the activity reloads the draft directory paths from the API client. It
 * turns each non-empty directory into a list of its file paths, and the grid adapter reads that
 * list. The adapter also shares the position-keyed selection map. A long press or the multi-select
 * checkbox turns on edit mode, where taps toggle selection instead of opening a draft. The delete
 * button asks for confirmation first. It then removes each selected directory from disk and from
 * the API client's draft list, and leaves edit mode.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.DraftBoxAdapter;
import cn.qualelor.cartoon.api.ApiClient;
import cn.qualelor.cartoon.editor.EditorFileUtils;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.ui.square.EditorMainActivity;
import cn.qualelor.cartoon.widget.ConfirmDialog;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DraftBoxActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,
			CompoundButton.OnCheckedChangeListener,ConfirmDialog.ConfirmDialogListener {
	
    /**
     * While true, grid taps toggle selection instead of opening the editor. Changed only through
     * setEditMode so the function bar and adapter stay in step.
     */
    private boolean inEditMode = false;
    private  OnSelectionChangeListener selectionListener = null;
    
    /**
     * Keys are grid positions into draftFiles, and the value 100 only marks presence. The adapter
     * receives this same map in initViews, so any change here shows in the grid after a notify.
     */
    private HashMap<Integer, Integer> selectedMap = new HashMap<Integer, Integer>();	
    
	private View backLayout;
	private CheckBox delCheckBox;//多选
	private LinearLayout funLayout;
	private CheckBox allSelCheckBox;//全选
	private Button delButton;//删除
	private GridView draftGrid;
	/**
	 * 确认删除的Dialog
	 */
	protected ConfirmDialog confirmDialog;
	
	/**
	 * Set true once in initViews and cleared after the "full" toast, so that toast appears at most
	 * once per activity instance.
	 */
	private boolean fullWarned;
	private DraftBoxAdapter draftAdapter;
    /**
     * Raw directory paths from the API client. Only their count is used, to decide whether
     * select-all is enabled.
     */
    ArrayList<String> draftPaths = new ArrayList<String>();
    /**
     * One entry per non-empty draft directory, holding the paths of its files. Because empty or
     * unlistable directories are skipped, this can be shorter than draftPaths.
     */
    ArrayList<ArrayList<String>> draftFiles = new ArrayList<ArrayList<String>>();
	private AppContext appContext;

	 String draftRootDir = EditorFileUtils.getDraftDir("");
	 String draftSaveDir = EditorFileUtils.getPublishDir("");


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draft_box);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both lists are cleared before refilling because the adapter holds draftFiles itself, not
		// a copy.
		draftPaths.clear();
		draftFiles.clear();
		List<String> paths = loadDraftPaths();
		if (paths != null) {
			draftPaths.addAll(paths);
		}
        // The warning fires at 12 or more drafts, counted from the raw path list.
        if(draftPaths.size()>=12 && fullWarned) {
        	AppUtils.showToast(this,"草稿箱已满", Toast.LENGTH_LONG);
        	fullWarned = false;
        }
		draftFiles.addAll(collectDraftFiles(draftPaths));
		if (draftAdapter != null) {
			draftAdapter.notifyDataSetChanged();
		}
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.title_txt);
		backLayout = findViewById(R.id.back_layout);
		draftGrid = (GridView) findViewById(R.id.draft_box_grid);
		
		/********多选******/
		delCheckBox = (CheckBox)findViewById(R.id.draft_del_checkbox);
		funLayout = (LinearLayout)findViewById(R.id.draft_funbtn_layout);
		allSelCheckBox = (CheckBox)findViewById(R.id.draft_allsel);
		delButton = (Button)findViewById(R.id.draft_delbtn);
		
		title.setText(R.string.draft_box);
		initImageLoader();
		fullWarned = true;
		// The adapter is built on the live draftFiles list, so onResume only needs to refill it
		// and notify.
		draftAdapter = new DraftBoxAdapter(DraftBoxActivity.this, draftFiles);
		draftAdapter.setCheckedMap(selectedMap);
		draftGrid.setAdapter(draftAdapter);
		bindListeners();
	}

	private void initImageLoader() {
		// Sets up the shared ImageLoader singleton with default settings before the adapter can
		// load thumbnails.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
				ImageLoaderConfiguration
						.createDefault(this));
		com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true)
				.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(30));
		builder.build();
	}

	private void bindListeners() {
		backLayout.setOnClickListener(this);
		delCheckBox.setOnCheckedChangeListener(this);
		allSelCheckBox.setOnCheckedChangeListener(this);
		
		draftGrid.setOnItemClickListener(this);
		draftGrid.setOnItemLongClickListener(this);
		delButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void onDraftUpdated(String draftSaveKey) {
	}
	
	/**
	 * 读取草稿列表
	 */
	private List<String> loadDraftPaths() {
		ApiClient apiClient = AppUtils.getAppContext(this).getApiClient();
		return apiClient.getDraftList();
	}
	
	/**
	 * 收集草稿下面的文件
	 */
	private ArrayList<ArrayList<String>> collectDraftFiles(ArrayList<String> draftPaths) {
		ArrayList<ArrayList<String>> draftFilesPaths = new ArrayList<ArrayList<String>>();
		if(draftPaths!=null){		
		    for(int i=0;i<draftPaths.size();i++){
		    	ArrayList<String> fileNames = new ArrayList<String>();
			    File draftDir = new File(draftPaths.get(i));
			    if (draftDir.isFile()) continue;
			    File[] draftFiles = draftDir.listFiles();
			    if(draftFiles!=null && draftFiles.length==0){
			    	draftDir.delete();
			    }
			    else if (draftFiles != null) {
			    	for(int j=0;j<draftFiles.length;j++){
			    		fileNames.add(draftFiles[j].getPath());//如果需要解析路径下的图片文件在这个地方把图片文件加入即可使用里面
			    	}
			    	draftFilesPaths.add(fileNames);
			    }			    
		    }
		 }
	    return draftFilesPaths;	
	}
	
	/**
	 * Returns null when the directory cannot be listed. Otherwise it returns the files whose
	 * suffix after the last dot matches an image type, compared case-insensitively, so "pic.PNG"
	 * gives ".png" and is kept. A dot at index 0 gives pos 0 and is skipped.
	 */
	public ArrayList<String> listImageFiles(String dir) {
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(dir);
		File[] tempList = file.listFiles();
		if (tempList == null)
			return null;

		for (int i = 0; i < tempList.length; i++) {
			if (tempList[i].isFile()) {

				int pos = tempList[i].getPath().lastIndexOf(".");
				if (pos > 0) {
					System.out.println("------------->" + tempList[i].getPath());
					String type = tempList[i].getPath().substring(pos);
					if (type.toLowerCase().equals(".jpg")
							|| type.toLowerCase().equals(".jpeg")
							|| type.toLowerCase().equals(".bmp")
							|| type.toLowerCase().equals(".png")
							|| type.toLowerCase().equals(".gif")
							|| type.toLowerCase().equals(".d")) {
						list.add(tempList[i].getPath());
					}

				}

			}
		}

		return list;
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			this.finish();
			break;
		case R.id.draft_delbtn:
			// With nothing selected, the button does nothing, even though refreshDelButton also
			// makes it unclickable.
			if(selectedMap.size()>0){
				showDeleteDialog();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (inEditMode){
			// Tapping toggles the position: absent means add with the marker 100, present means
			// remove. The button count is then refreshed.
			if(this.selectedMap.get(position)==null)
				this.selectedMap.put(position,100);
			else
				this.selectedMap.remove(position);  
			refreshDelButton();
		}else{
			Intent intent = new Intent(DraftBoxActivity.this, EditorMainActivity.class);
			ArrayList<String> listImgs = new ArrayList<String>();
			// Every list in draftFiles comes from a non-empty listing, so get(0) exists. Cutting
			// at the last '/' gives the draft directory, e.g. "/d/drafts/a1/p.png" becomes
			// "/d/drafts/a1", which is passed as the editor's save key.
			int length = draftFiles.get(position).get(0).lastIndexOf("/");
			String dicPath = draftFiles.get(position).get(0).substring(0,length);
			intent.putExtra("type", 1);
			intent.putExtra("saveKey", dicPath);
			startActivity(intent);
		}
	}
	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Outside edit mode, the long press is consumed and turns on edit mode. Checking
		// delCheckBox already reaches setEditMode(true) through onCheckedChanged. In edit mode, it
		// returns false and leaves the press unconsumed.
		boolean result = true;
		if(inEditMode){
			result = false;
		}else{
			delCheckBox.setChecked(true);
			setEditMode(true);
		}
		return result;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		// The checkboxes drive the state: calling setChecked elsewhere in this class reaches these
		// branches as well.
		case R.id.draft_del_checkbox:			
			setEditMode(isChecked);			
			break;
		case R.id.draft_allsel:
				selectAll(isChecked);
			break;
		}
	}
	
	public void showDeleteDialog() {
		// The dialog is built once, on first use, and reused afterwards.
		if (confirmDialog == null) {
			confirmDialog = new ConfirmDialog(this,true);
			Resources resources = getResources();
			String dialogTitle = resources.getString(R.string.draft_box_suredelete);
			confirmDialog.setTitle(dialogTitle);		
			String confirmText = resources.getString(R.string.yes);
			confirmDialog.setConfirmText(confirmText);
			String cancelText = resources.getString(R.string.no);
			confirmDialog.setCancelText(cancelText);
			confirmDialog.setListener(this);
		}
		confirmDialog.show();
	}
	
	/**
	 * Selected entries are gathered first so draftFiles is not changed while it is indexed. Each
	 * draft directory is taken as the parent of its first file, deleted from disk, then removed
	 * from the API client's list. Unchecking both checkboxes runs the listeners, which clear the
	 * remaining selection and leave edit mode.
	 */
	private void deleteSelected() {
		appContext = AppUtils.getAppContext(this);
		List<List<String>> delList = new ArrayList<List<String>>();
		delList.clear();
		for (int i = 0; i < draftFiles.size(); i++) {
			List<String> currentItem = draftFiles.get(i);
			if (this.selectedMap.get(i) != null) {
				delList.add(currentItem);
				this.selectedMap.remove(i);
			}
		}
		System.out.println("---------------------------sel_map.size:" + selectedMap.size());

		for (List<String> currentItem : delList) {	
			if(currentItem.get(0)!=null){
				int length = currentItem.get(0).lastIndexOf("/");
				String delDrId = currentItem.get(0).substring(0,length);
				deleteRecursively(new File(delDrId));
				appContext.getApiClient().deleteDraft(delDrId);
			}
			
		}
		// removeAll compares lists by their contents, and each list holds paths from a different
		// directory.
		draftFiles.removeAll(delList);
		allSelCheckBox.setChecked(false);
		delCheckBox.setChecked(false);
		setEditMode(false);
		
		refreshDelButton();	
		this.funLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Children are deleted before their directory because File.delete fails on a non-empty
	 * directory. A directory that lists as null or empty is deleted directly.
	 */
	public void deleteRecursively(File file){
		if(file.isFile()){
			file.delete();
		}
		else if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if(childFiles==null || childFiles.length==0){
				file.delete();
		        return;
			}
			
		    for(int i=0; i<childFiles.length; i++){
		        deleteRecursively(childFiles[i]);
		    }
		    file.delete();
		}
	}	
	
	 private void selectAll(boolean select){	    	
			// Paths are reloaded first; positions 0 to size-1 of draftFiles cover the grid's items.
			if (select && draftPaths!=null){	
				draftPaths.clear();
				List<String> paths = loadDraftPaths();
				if (paths != null) {
					draftPaths.addAll(paths);
				}	
					this.selectedMap.clear();
					// Every current grid position is marked, e.g. 5 drafts give keys 0 to 4.
					for(int i=0;i<draftFiles.size();i++)									
					    selectedMap.put(i, 100);					
					refreshDelButton();
					allSelCheckBox.setText(R.string.bsAllCancel);
			}else {
				this.selectedMap.clear();
				refreshDelButton();
				allSelCheckBox.setText(R.string.bsAllSel);
			}
	}
	 
	 private void setEditMode(boolean inEditMode){
			this.inEditMode = inEditMode;
			if(inEditMode)
				this.funLayout.setVisibility(View.VISIBLE);
			else{
				this.funLayout.setVisibility(View.GONE);
				// Unchecking select-all runs selectAll(false) through the listener, so leaving
				// edit mode also clears the selection.
				this.allSelCheckBox.setChecked(false);
			}
			if(this.draftAdapter!=null){
				this.draftAdapter.setEditMode(inEditMode);
				// The data set is invalidated, not just changed, so every cell is rebuilt for the
				// new mode.
				this.draftAdapter.notifyDataSetInvalidated();
			}
		}
	 
	 private void refreshDelButton() {
			// 刷新删除标签
			if (this.draftAdapter != null)
				this.draftAdapter.notifyDataSetChanged();
			int selCount = this.selectedMap.size();
			System.out.println("----------------------------222:" + selectedMap.size());
			// With n selections, the button reads "删除(n)", e.g. "删除(3)", and uses the hover color.
			// With zero, it is plain and unclickable.
			if (selCount > 0) {
				this.delButton.setClickable(true);
				this.delButton.setText("删除" + "(" + selCount + ")");
				int selectColor = this.getResources().getColor(
						R.color.fun_del_txt_color_hover);
				delButton.setTextColor(selectColor);
			} else {
				this.delButton.setClickable(false);
				this.delButton.setText("删除");
				int selectColor = this.getResources().getColor(
						R.color.recommend_plrecom_color);
				delButton.setTextColor(selectColor);
			}
			// Select-all is enabled only when at least one draft path was loaded.
			if (this.draftPaths!=null) {
				if (this.draftPaths.size()>0) {
					/***如果有选择项全选可用*****/
					this.allSelCheckBox.setEnabled(true);

				} else {

					/********************如果没有选择项全选不可以用********************/
					allSelCheckBox.setEnabled(false);
				}
			} else {
				/********************如果没有选择项全选不可以用********************/
				allSelCheckBox.setEnabled(false);
			}

		}

	@Override
	public void onShow(ConfirmDialog confirmDialog) {
		
	}

	/**
	 * Deletion happens only after the user confirms in the dialog.
	 */
	@Override
	public void onConfirm(ConfirmDialog confirmDialog) {
		deleteSelected();		
	}

	@Override
	public void onCancel(ConfirmDialog confirmDialog) {
		
	}

	@Override
	public void onDismiss(ConfirmDialog confirmDialog) {
		
	}
	
	/**
	 * Callback for selection changes, taking whether anything is selected.
	 */
	public interface OnSelectionChangeListener {

		/**
		 * 选择状态改变回调
		 * 
		 */
		public abstract void onSelectionChanged(boolean hasSelected);

	}

}
