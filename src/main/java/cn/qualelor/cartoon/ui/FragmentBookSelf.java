/*
 * Hosts the bookshelf screen, where a radio group swaps one of three child fragments (favorites,
 * history, downloads) into a single container and slides an arrow image to the chosen button. The
 * favorites fragment is built and shown first in onActivityCreated, before the radio listener is
 * bound. The other two are created on first selection and then reused. Edit mode is one flag,
 * editMode, shared by all tabs: child fragments raise it through _OnEditListener, and
 * notifyTabEditMode pushes it only to the fragment named by currentTab.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.collect.CollectManager;
import cn.qualelor.cartoon.ui.collect.FavorFragment;
import cn.qualelor.cartoon.ui.collect.HistoryFragment;

/**
  * 我的漫画
  */
public class FragmentBookSelf extends FragmentBase{

	/**
	 * The three tab indexes match the literal cases 0, 1 and 2 in notifyTabEditMode, so changing a
	 * value here means changing that switch too.
	 */
	static  int TAB_FAVOR = 0;
	static  int TAB_HISTORY = 1;
	static  int TAB_DOWNLOAD = 2;
	
	private RadioGroup  menuGroup;
	private RadioButton selectedButton = null;
	/**指示箭头**/
	private ImageView arrowImg;
	/**收藏按钮**/
	RadioButton favorBtn;
	/**历史纪录按钮**/
	RadioButton historyBtn;
	/**下载按钮**/
	RadioButton downloadBtn;
	/**
	 * Holds only the most recent transaction; each tab change begins and commits a fresh one, so
	 * nothing is carried between uses.
	 */
	FragmentTransaction fragmentTransaction;
	
	/**
	 * Each fragment is created once and reused on later tab switches, so the same instance is
	 * shown again when the user returns to its tab.
	 */
	FavorFragment favorFragment = null;
	 HistoryFragment historyFragment = null;
	 DownloadFragment downloadFragment = null;
	
	 /**tab 序列**/
    int currentTab = TAB_FAVOR;
    
    /**
     * True while a child fragment has asked for batch editing; set through _OnEditListener and
     * cleared by exitEditMode.
     */
    boolean editMode = false;
    
    /**删除确认勾**/
    CheckBox deleteCheckBox ;
    
    /**头部 title栏**/
    TextView titleText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	  View view = inflater.inflate( 
					R.layout.fragmentbookself, container, false );
	  setPageName("FragmentBookSelf");
	  menuGroup = (RadioGroup) view.findViewById(R.id.bs_menu_group);
	  favorBtn = (RadioButton) view.findViewById(R.id.favor_btn);
	  historyBtn = (RadioButton) view.findViewById(R.id.history_btn);
	  downloadBtn = (RadioButton) view.findViewById(R.id.download_btn);
	  arrowImg = (ImageView) view.findViewById(R.id.bs_arrow_img);
	  
	  deleteCheckBox = (CheckBox) view.findViewById(R.id.bs_delete_checkbox);
	  titleText = (TextView) view.findViewById(R.id.bs_title_name);
	  
      // listenersBound keeps the two tab-updater registrations to one per fragment instance, since
      // onCreateView runs again each time the view is rebuilt; each listener is registered under
      // its own key, 1 or 2.
      if(!this.listenersBound){
          CollectManager.tabUpdater.register(1, new BookSelfModEvtListener(this), null);
          CollectManager.tabUpdater.register(2, new BookSelfChangeContentObserver(this), null);
          this.listenersBound = true;
      }
	  
	  return view;
	}
    
    @Override
    public void onStart() {
	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// showFavorTab must run before bindListeners. It creates favorFragment, which the
    	// favorites case of the radio listener replaces without a null check. It also sets
    	// selectedButton, which moveIndicatorTo reads for the arrow's start position.
    	showFavorTab();
    	bindListeners();
    }
    
    /**
     * 显示 收藏 tab
     */
    private void showFavorTab(){
	    // commitAllowingStateLoss lets the swap go through even after the host's state has been
	    // saved, at the cost of the swap being lost if that saved state is restored.
	    fragmentTransaction = getFragmentManager().beginTransaction();
		if (favorFragment == null) {
			favorFragment = new FavorFragment();
			favorFragment.setSelectionListener(new _OnEditListener());
		}
		fragmentTransaction.replace(R.id.bs_fragmentcontainer, favorFragment);
		fragmentTransaction.commitAllowingStateLoss();
		// Moves the arrow 15 pixels down from its laid-out spot; setFillAfter keeps it there after
		// the 100 ms animation ends instead of snapping back.
		TranslateAnimation animation = new TranslateAnimation(0, 
				        0, 0, 15);
		animation.setDuration(100);
		animation.setFillAfter(true);
		arrowImg.startAnimation(animation);
		// Recording favorBtn as the selected button gives the first moveIndicatorTo call its
		// starting point.
		selectedButton = favorBtn;
		currentTab = TAB_FAVOR;
		titleText.setText(R.string.bookselfTitle_Favor);
    }
    
    public void uncheckDeleteBox(){
    	deleteCheckBox.setChecked(false);
    }
    
    /**
     * Does nothing outside edit mode. Otherwise it unchecks the delete box, then clears the flag,
     * then notifies the current tab. Notifying last means notifyTabEditMode reads editMode as
     * false.
     */
    public void exitEditMode(){
    	if(isEditMode()){
    		//未勾选删除框
    		uncheckDeleteBox();
    		editMode  = false;
    		
    		notifyTabEditMode();
    	}
    }
    
    protected boolean isEditMode(){
    	return editMode;
    	
    }
    
    /**
     * Sends the shared editMode flag to the fragment of currentTab only; a tab whose fragment
     * hasn't been created yet is skipped, and the other tabs aren't told.
     */
    protected void notifyTabEditMode(){
    	switch(currentTab){
    	case 0:
    		if(favorFragment!=null)favorFragment.setEditMode(editMode);
    		break;
    	case 1:
    		if(historyFragment!=null)historyFragment.setEditMode(editMode);
    		break;
    	case 2:
    		if(downloadFragment!=null)downloadFragment.setEditMode(editMode);
    		break;
    	}
    }
    
    /**
     * Reselecting the bookshelf footer tab while favorites are shown calls loadFavorites(0, true)
     * on the favorites fragment. Any other footer id, or another current tab, does nothing. It
     * relies on showFavorTab having created favorFragment.
     */
    public void onFooterTabSelected(int tabresid){
		switch(tabresid){
		case R.id.main_footer_btn_bookself:
			if(currentTab == TAB_FAVOR){
				favorFragment.loadFavorites(0, true);
			}
			break;
		}
    }
    
    /**
     * Both values are the Y at which the arrow's center lines up with a button's center: top plus
     * half the button height minus half the arrow height. With a button top of 100, height 60 and
     * arrow height 20 this is 100 + 30 - 10 = 120. The animation slides from the old value to the
     * new one and stays there, and selectedButton becomes the start for the next move.
     */
    private void moveIndicatorTo(RadioButton button) {
    	int oldY = selectedButton.getTop() + selectedButton.getHeight() / 2
    			- arrowImg.getHeight() / 2;
    	int newY = button.getTop() + button.getHeight() / 2 - arrowImg.getHeight() / 2;
		TranslateAnimation animation = new TranslateAnimation(0, 0, oldY, newY);
		animation.setDuration(100);
		animation.setFillAfter(true);
		arrowImg.startAnimation(animation);
    	selectedButton = button;
    }
    

    /**
     * Called once from onActivityCreated. Any tab change first leaves edit mode. It then swaps in
     * the chosen fragment and updates currentTab and the title. Last, it moves the arrow to the
     * checked button.
     */
    public void bindListeners() {
    	menuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(RadioGroup group,
					int id) {
				// Here currentTab still names the old tab. So leaving edit mode on a
				// tab switch notifies the old tab, not the new one.
				if(isEditMode()){
					       exitEditMode();
				}
				switch(id){
					case R.id.favor_btn:
						fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.bs_fragmentcontainer, favorFragment);
						fragmentTransaction.commitAllowingStateLoss();
						currentTab = TAB_FAVOR ;
						titleText.setText(R.string.bookselfTitle_Favor);
						break;
						
					case R.id.history_btn:
						//历史纪录
						if(historyFragment== null){
							// Created on first selection only; it gets its own _OnEditListener so
							// its edit requests reach the shared flag.
							historyFragment = new HistoryFragment();
							historyFragment.setEditModeListener(new _OnEditListener());
						}
						fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.bs_fragmentcontainer, historyFragment);
						fragmentTransaction.commitAllowingStateLoss();
						currentTab = TAB_HISTORY ;
						titleText.setText(R.string.bookselfTitle_History);
						break;
						
					case R.id.download_btn:
						//下载
						if(downloadFragment== null){
							// Created lazily like the history fragment, but wired through
							// setCallback instead of a listener setter.
							downloadFragment = new DownloadFragment();
							downloadFragment.setCallback(new _OnEditListener());
						}
						fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.bs_fragmentcontainer, downloadFragment);
						fragmentTransaction.commitAllowingStateLoss();
						currentTab = TAB_DOWNLOAD ;
						titleText.setText(R.string.bookselfTitle_Down);
						break;
					
				}
				// Runs for every id, so the arrow moves even for an id the switch doesn't handle;
				// id is the newly checked button in the group.
				moveIndicatorTo((RadioButton) menuGroup.findViewById(id));
			}
		});
    	
    	
    	//确认删除勾选框
    	deleteCheckBox.setOnCheckedChangeListener(new BookSelfDeleteCheckListener(this));
    }
    
    /**编辑模式**/
    class _OnEditListener implements FragmentBase.OnEditListener{
    	/**
    	 * Sets the shared flag first so notifyTabEditMode passes the new value to the current
    	 * tab's fragment.
    	 */
    	@Override
		public void onBatchEdit(boolean isEdit) {
    		editMode = isEdit;
    		notifyTabEditMode();
		}
    }
    
    /** 观察者是否已注册 **/
    protected boolean listenersBound ;
}
