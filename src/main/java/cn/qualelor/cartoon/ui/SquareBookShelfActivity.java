/*
 * Shows a single colleague-list fragment, created with the "ColleaguesFavor" argument, and keeps
 * an edit toggle in the title bar in step with it. The edit icon and the "complete" text are never
 * visible together: the icon enters edit mode and the text leaves it, and each click pushes the
 * new state into the fragment. The fragment can also report edit changes back, so the state can
 * change from either side.
 */
package cn.qualelor.cartoon.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseFragmentActivity;

/**
 * 广场书架的页面
 */
public class SquareBookShelfActivity extends BaseFragmentActivity {

	private ColleagueListFragment favorFragment;
	private ImageView editIcon;
	private TextView editComplete;
	/**
	 * Copy of the fragment's edit state. The title-bar clicks and the fragment callbacks write it;
	 * it is read only to pass the value back to the fragment.
	 */
	private boolean editMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_square_book_shelf);
		this.findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		favorFragment = ColleagueListFragment.newInstance("ColleaguesFavor");
		favorFragment.setOnEditChangeListener(new ColleagueListFragment.OnEditChangeListener() {
			@Override
			public void onEditChange(boolean editMode) {
				// A change reported by the fragment updates the title bar, and the same value is
				// then sent back into the fragment.
				SquareBookShelfActivity.this.editMode = editMode;
				SquareBookShelfActivity.this.setEditMode(editMode);
				favorFragment.setEditMode(SquareBookShelfActivity.this.editMode);
			}
		});
		favorFragment.setOnEditClickListener(new ColleagueListFragment.OnEditClickListener() {
			@Override
			public void onEditClick() {
				// This path only switches the title-bar controls; the fragment is not told about
				// the change.
				editMode = true;
				setEditMode(editMode);
			}
		});
		getSupportFragmentManager().beginTransaction().add(R.id.fl_content, favorFragment).commit();
		
		editIcon = (ImageView) findViewById(R.id.edit_icon);
		editIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMode = true;
				setEditMode(editMode);
				favorFragment.setEditMode(editMode);
			}
		});
		editComplete = (TextView) findViewById(R.id.edit_complete);
		// Starts hidden so the title bar matches the initial editMode of false.
		editComplete.setVisibility(View.GONE);
		editComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMode = false;
				setEditMode(editMode);
				favorFragment.setEditMode(editMode);
			}
		});
	}
	
	/**
	 * Tab hooks required by the base class. This page has no tabs, so they do nothing and
	 * createTabInfo returns null.
	 */
	@Override
	protected void initTabHost() {
	}

	@Override
	protected TabInfo createTabInfo(int type) {
		return null;
	}

	@Override
	protected void onTabSelected(int position, TabInfo item) {
	}
	
	/**
	 * Only swaps which title-bar control is visible. It neither stores the flag nor informs the
	 * fragment, so callers do both.
	 */
	public void setEditMode(boolean editMode) {
		if(editMode) {
			editIcon.setVisibility(View.GONE);
			editComplete.setVisibility(View.VISIBLE);
		} else {
			editIcon.setVisibility(View.VISIBLE);
			editComplete.setVisibility(View.GONE);
		}
	}
	
}
