/*
 * Hosts a two-tab collection screen, cartoon favourites and novel collections, in a ViewPager with
 * a TabLayout, and keeps one shared edit mode and one edit/finish button in step with whichever
 * tab is current. The child fragments are created lazily by ensureCartoonFragment and
 * ensureNovelFragment, which also wire listeners so the children report edit-mode and empty-state
 * changes back; those listeners show, hide and relabel the button only when their own tab is
 * current. A page change records currentPosition, logs an analytics event when that tab's local
 * collection is empty or absent, resets edit mode and calls refreshPage. A registered
 * EditStateListener is told of each edit-mode change.
 */
package cn.qualelor.cartoon.ui.collect;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.FragmentTabAdapter;
import cn.qualelor.cartoon.api2.CollectBook;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.qcbean.BookHistoryBean;
import cn.qualelor.cartoon.ui.base.LazyFragment;
import cn.qualelor.cartoon.ui.cartoon.CategoryFragment;
import cn.qualelor.cartoon.ui.download.OffLineDownLoadActivity;
import cn.qualelor.cartoon.util2.EventTracker;
import cn.qualelor.cartoon.util2.StatusBarUtils;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TouchViewPager;
import com.wbtech.ums.UmsAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 双Tab的收藏页面
 */
public class CollectFragment extends LazyFragment implements View.OnTouchListener {

	/**
	 * Kept across view re-creation, so onCreateView inflates and initialises the views only once
	 * and later returns the same view.
	 */
	View rootView;
	AppContext appContext;

	private TouchViewPager viewPager;
	private TabLayout tabLayout;
	private FragmentTabAdapter pagerAdapter;
	/**
	 * 0 for the cartoon tab and 1 for the novel tab; it is set only in onPageSelected, and the
	 * child listeners check it before changing the shared button.
	 */
	private int currentPosition;// 当前fragment位置

	private TextView editButton, downloadButton;// 编辑按钮,下载按钮

	/**
	 * The array length fixes the number of tabs and pages, and its index order must match the
	 * cases in FragmentFactory.getFragment.
	 */
	private String[] tabTitles = new String[]{"漫画", "小说"};
	// 漫画收藏
	FavorFragment cartoonFragment;
	// 小说收藏
	NovelCollectFragment novelFragment;

	private ImageView cartoonRedPoint;
	private ImageView novelRedPoint;

	// 编辑模式中（与收藏页相关）
	private boolean isEditing = false;

	boolean isActive = false;

	@Override
	public View createContentView() {
		return null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	public boolean hasCartoonFragment() {
		if (null != cartoonFragment) {
			return true;
		}
		return false;
	}


	/**
	 * Lets a host mirror the edit mode; it is called from refreshPage, notifyCurrentFragment and
	 * the child listeners, so it may fire with an unchanged value.
	 */
	public interface EditStateListener {
		void onEditStateChanged(boolean isEditing);
	}
	private EditStateListener editStateListener;

	public void setEditStateListener(EditStateListener listener) {
		this.editStateListener = listener;
	}
	public static boolean needRefresh = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageName("FragmentCollect");
		// The cast requires the application object to be an AppContext, which is used later for
		// login state, network checks and the user id.
		appContext = (AppContext) getActivity().getApplicationContext();
		// 刷新当前界面
		refreshPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (null == rootView) {
	        rootView = inflater.inflate(R.layout.fragment_fragment_collect, container, false);
	        rootView.setOnTouchListener(this);
	        initViews(rootView);
	    }
	    return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 初始化控件设置
	 */
	private void initViews(View rootView) {
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linlayoutbar);
        new StatusBarUtils().applyStatusBarPadding(getContext(),linearLayout);

	    tabLayout = (TabLayout) rootView.findViewById(R.id.tablayout);
        pagerAdapter = new FragmentTabAdapter(getChildFragmentManager(), getContext());
        // 按Tab顺序添加子页面
        for (int i = 0; i < tabTitles.length; i++) {
            // Each call goes through the ensure methods, so the adapter holds the same instances
            // as the cartoonFragment and novelFragment fields.
            pagerAdapter.addFragment(new FragmentFactory().getFragment(i));
        }

        viewPager = (TouchViewPager) rootView.findViewById(R.id.collect_viewpage);
        // With only two pages, a limit of 1 keeps both children alive, so switching tabs does not
        // recreate either one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter, so the custom tab views must be set
        // after this call.
        tabLayout.setupWithViewPager(viewPager);
        for(int i=0;i<tabTitles.length;i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // The red-point icon used by updateCartoonRedPoint and updateNovelRedPoint lives
            // inside this custom view.
            tab.setCustomView(R.layout.tab_custom_collect);
            TextView title = (TextView) tab.getCustomView().findViewById(R.id.tab_custom_collect_tv);
            // The selection listener is attached only below, so the first tab's selected look is
            // set here by hand.
            if (i==0){//默认第一个被选中
                if (tab.getCustomView() != null) {
                    tab.getCustomView().findViewById(R.id.tab_custom_collect_view).setSelected(true);
                }
                title.setSelected(true);
            }
            title.setText(tabTitles[i]);
        }
		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				tab.getCustomView().findViewById(R.id.tab_custom_collect_view).setSelected(true);
				tab.getCustomView().findViewById(R.id.tab_custom_collect_tv).setSelected(true);
				// Moves the pager to the tapped tab; if the position differs, the pager's listener
				// then runs onPageSelected.
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				tab.getCustomView().findViewById(R.id.tab_custom_collect_view).setSelected(false);
				tab.getCustomView().findViewById(R.id.tab_custom_collect_tv).setSelected(false);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}

		});
		viewPager.addOnPageChangeListener(new PageChangeListener());

		cartoonRedPoint = (ImageView) rootView.findViewById(R.id.cartoon_redpoint);
		novelRedPoint = (ImageView) rootView.findViewById(R.id.novel_redpoint);

		editButton = (TextView) rootView.findViewById(R.id.editor_btn);
		downloadButton = (TextView) rootView.findViewById(R.id.download_btn);

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the shared edit flag, relabels the button and then pushes the new mode to
				// the child on the current tab.
				if (!isEditing) {
					editButton.setText("完成");
					editButton.setTextColor(getResources().getColor(R.color.download_textview_color));
					isEditing = true;
					notifyCurrentFragment();
				} else {
					editButton.setText("整理");
					editButton.setTextColor(getResources().getColor(R.color.edit_textview_color));
					isEditing = false;
					notifyCurrentFragment();
				}
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Its result is not used, so the download screen opens whether or not the tip is
				// shown.
				appContext.checkNetworkAndTip();
				AppUtils.openActivity(getActivity(),	OffLineDownLoadActivity.class);
			}
		});
	}

	@Override
	public void loadData() {
		// Each lazy load returns the pager to the cartoon tab.
		viewPager.setCurrentItem(0);
	}

	public void updateCartoonRedPoint(boolean newMessage) {
		// A new message sets localLoadAllowed. It reloads from page 0 only for a logged-in user, and
		// only if the cartoon fragment already exists.
		try {
			if (newMessage) {
				// Each step is null-checked because the tab or its custom view may not exist yet,
				// for example before initViews has run.
				if (tabLayout != null && tabLayout.getTabAt(0)!=null&& tabLayout.getTabAt(0).getCustomView() != null){
					ImageView ivRedPoint = (ImageView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.iv_collect_point);
					setRedPointResource(ivRedPoint, R.drawable.shape_new_point_red);
				}
				if (cartoonFragment != null) {
					CollectManager.localLoadAllowed = true;
					if (appContext.isUserLogged()) {
						cartoonFragment.loadFavorites(0, false);
					}
				}
			} else {
				if (tabLayout != null && tabLayout.getTabAt(0)!=null && tabLayout.getTabAt(0).getCustomView() != null){
					ImageView ivRedPoint = (ImageView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.iv_collect_point);
					setRedPointResource(ivRedPoint, R.drawable.shape_new_point_white);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public void updateNovelRedPoint(boolean newMessage) {
		try {
			if (tabLayout != null) {
				if (newMessage) {
					// Unlike updateCartoonRedPoint, tab 1 and its custom view are not checked
					// here, so if either is missing the NullPointerException is caught below and
					// only logged.
					ImageView ivRedPoint = (ImageView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.iv_collect_point);
					setRedPointResource(ivRedPoint, R.drawable.shape_new_point_red);
				} else {
					ImageView ivRedPoint = (ImageView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.iv_collect_point);
					setRedPointResource(ivRedPoint, R.drawable.shape_new_point_white);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void setRedPointResource(ImageView view, int drawableRes) {
		view.setImageResource(drawableRes);
	}

	/**
	 * 刷新当前fragment
	 */
	public void refreshPage() {
		// 切换编辑按钮状态
		if (editStateListener != null) {
			editStateListener.onEditStateChanged(isEditing);
		}
        // Going through the ensure methods creates the child if needed and reattaches its
        // listeners, which also sets the button from the child's data before the edit mode is
        // pushed.
        switch (currentPosition) {
			case 0:
				ensureCartoonFragment();
				if (cartoonFragment != null) {
					cartoonFragment.setEditMode(isEditing);
				}
				break;
			case 1:
				ensureNovelFragment();
				if (novelFragment != null) {
					novelFragment.resetEditButtons();
					novelFragment.setEditMode(isEditing);
				}
				break;
		}
	}

	protected void notifyCurrentFragment() {
		// 切换编辑按钮状态
		if (editStateListener != null) {
			editStateListener.onEditStateChanged(isEditing);
		}
        // Unlike refreshPage, this neither creates the children nor reattaches their listeners;
        // the child for currentPosition must already exist.
        switch (currentPosition) {
			case 0:
				cartoonFragment.setEditMode(isEditing);
				break;
			case 1:
				novelFragment.setEditMode(isEditing);
				break;
			default:
				break;
		}
	}

	/**
	 * 取消编辑状态
	 */
	public void cancelEdit() {
		// Does nothing unless edit mode is on, so onResume can call it each time.
		if (isEditing) {
			isEditing = false;
			if (editButton != null) {
				editButton.setText("整理");
				editButton.setTextColor(getResources().getColor(R.color.edit_textview_color));
			}
			notifyCurrentFragment();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the screen always leaves edit mode.
		cancelEdit();
	}

	public void onTabClicked(int position) {
		switch (position) {
			// refreshOnFlag runs only for a click on the collection tab while the cartoon page is
			// current; any other id or page does nothing.
			case R.id.tab_collect_Layout:
				if (currentPosition == 0) {
					ensureCartoonFragment();
					cartoonFragment.refreshOnFlag();
				}
				break;
			default:
				break;
		}
	}

	public void reloadCurrentFragment() {
		// Any position other than 0 is treated as the novel tab.
		if (currentPosition == 0) {
			ensureCartoonFragment();
			cartoonFragment.refreshOnFlag();
		} else {
			ensureNovelFragment();
			novelFragment.loadFirstPage();
		}
	}

    /**
     * Maps a page index to that tab's child: 0 gives the cartoon child, 1 the novel child, and any
     * other index gives null.
     */
    public class FragmentFactory {
        public LazyFragment getFragment(int pos) {
            LazyFragment fragment = null;
            switch (pos) {
                case 0:
                    // 漫画收藏
                    ensureCartoonFragment();
                    fragment = cartoonFragment;
                    break;
                case 1:
                    // 小说收藏
                    ensureNovelFragment();
                    fragment = novelFragment;
                    break;
            }
            return fragment;
        }
    }

	private class CollectPagerAdapter extends FragmentPagerAdapter {
		FragmentFactory fragmentFactory = new FragmentFactory();

        public CollectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragmentFactory.getFragment(pos);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        public Fragment getCurrentFragment() {
            return primaryFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the fragment last passed in, so getCurrentFragment can return it.
            primaryFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		Fragment primaryFragment;

		
	}

	/**
	 * 页面切换监听
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// 当前fragment清空选择操作
			Fragment currentFragment = pagerAdapter.getItem(position);
			// Called on every scroll frame; only a child that is a CategoryFragment has its
			// selection cleared.
			if (currentFragment instanceof CategoryFragment) {
				CategoryFragment fragment = (CategoryFragment) currentFragment;
				fragment.clearSelection();
			}
		}

		@Override
		public void onPageSelected(int position) {

			// The same event is logged whether the local list is empty or null, so only a
			// non-empty list skips it; selecting the cartoon tab with zero local collects logs
			// event_collection_recommend_cartoon once for that selection.
			if (position == 0) {
				// 漫画收藏上报
				List<CollectBook> collects = CollectManager.queryLocalCollects(appContext, appContext.getUserId(), 0);
				if (collects != null) {
					if (collects.size() == 0) {
						MobclickAgent.onEvent(getContext(), "event_collection_recommend_cartoon");
						EventTracker.trackEvent(getContext(), "event_collection_recommend_cartoon", 0, null);
					}
				} else {
					// 无本地缓存
					MobclickAgent.onEvent(getContext(),"event_collection_recommend_cartoon");
					EventTracker.trackEvent(getContext(),"event_collection_recommend_cartoon", 0, null);
				}
			} else {
				// 小说收藏上报
				ArrayList<BookHistoryBean> beans = appContext.getApiClient().getBookHistory(appContext.getUserId());
				// Any other position counts as the novel tab, which is judged by the user's book
				// history in the same way.
				if (beans != null) {
					if (beans.size() == 0) {
						MobclickAgent.onEvent(getContext(), "event_collection_recommend_novel");
						EventTracker.trackEvent(getContext(), "event_collection_recommend_novel", 0, null);
					}
				} else {
					// 无本地缓存
					MobclickAgent.onEvent(getContext(), "event_collection_recommend_novel");
					EventTracker.trackEvent(getContext(), "event_collection_recommend_novel", 0, null);
				}
			}
			// The position and the cleared edit flag must be set before refreshPage, which reads
			// both.
			currentPosition = position;
			isEditing = false;
			// 切换状态时，刷新当前页面
			refreshPage();
		}
	}

	class TextHolder {
		public TextView titleView;
		public int position;
	}

	class ContainerHolder {
		public FrameLayout container;
		public int id;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Reports the page as paused while hidden, and as resumed under pageName when it is shown
		// again.
		if (hidden) {
			UmsAgent.onPause(getActivity());
		} else {
			UmsAgent.onFragmentResume(getActivity(), pageName);
		}
	}

	// 增加编辑监听
	private FavorFragment.SelectionListener cartoonEditListener;

	/**
	 * Creates the cartoon child and its two listeners only once, but attaches the listeners on
	 * every call; then, unless the novel tab is current, sets the button from whether the child
	 * has data.
	 */
	private void ensureCartoonFragment() {
		if (cartoonFragment == null) {
			cartoonFragment = new FavorFragment();
		}
		if (cartoonEditListener == null) {
			cartoonEditListener = new FavorFragment.SelectionListener() {
				@Override
				public void onSelectionChanged(boolean isEditing) {
					// Only entering edit mode changes the button; leaving it just clears the
					// shared flag and notifies the host.
					if (isEditing) {
						showEditButton();
						editButton.setText("完成");
						editButton.setTextColor(getResources().getColor(R.color.download_textview_color));
					}
					CollectFragment.this.isEditing = isEditing;

					//切换按钮状态
					if (editStateListener != null) {
						editStateListener.onEditStateChanged(isEditing);
					}
				}
			};
		}
		cartoonFragment.setSelectionListener(cartoonEditListener);

        // 设置empty事件
        if (cartoonDataListener == null) {
            cartoonDataListener = new FavorFragment.EmptyStateListener() {
                @Override
                public void onEmptyStateChanged(boolean isEmpty) {
                    //fragment为空则隐藏按钮，为漫画时单独控制显隐
					if (currentPosition != 1) {
						//为空隐藏编辑按钮，不空则显示编辑按钮
						if (isEmpty) {
							hideEditButton();
						} else {
							if (!isEditing) {
								showEditButton();
								editButton.setText("整理");
								try {
									// isAdded guards getResources, which needs the fragment to be
									// attached; any exception here is swallowed.
									if (isAdded()) {
										editButton.setTextColor(getResources().getColor(R.color.edit_textview_color));
									}
								} catch (Exception e) {
								}
							}
						}
					}
                }
            };
        }

        cartoonFragment.setEmptyListener(cartoonDataListener);
        // 之后检查是否有数据，没有数据则隐藏编辑按钮
        if (currentPosition != 1) {
            // This branch also clears the edit flag, so a cartoon child with data starts outside
            // edit mode.
            if (cartoonFragment.isHasData()) {
                showEditButton();
                editButton.setText("整理");
                editButton.setTextColor(getResources().getColor(R.color.edit_textview_color));
                isEditing = false;
            } else {
                hideEditButton();
            }
        }
	}
    private FavorFragment.EmptyStateListener cartoonDataListener;

	private void setViewVisibility(View view, int visible) {
		if (view != null) {
			view.setVisibility(visible);
		}
	}

    // 隐藏编辑按钮
    protected void hideEditButton() {
		// Only switches between VISIBLE and GONE, so both this method and showEditButton leave an
		// INVISIBLE button as it is.
		if (editButton != null && editButton.getVisibility() == View.VISIBLE) {
			editButton.setVisibility(View.GONE);
        }
    }

    protected void resetEditButton() {
    }

    // 显示编辑按钮
    protected void showEditButton() {
        if (editButton != null && editButton.getVisibility() == View.GONE) {
            editButton.setVisibility(View.VISIBLE);
        }
    }

    // 小说数据为空的监听
	private NovelCollectFragment.EmptyListener novelDataListener;

	// 小说编辑模式增加监听
	private NovelCollectFragment.EditModeListener novelEditListener;

	/**
	 * Mirrors ensureCartoonFragment for the novel child, with the roles of positions 0 and 1
	 * swapped.
	 */
	private void ensureNovelFragment() {
		if (novelFragment == null) {
			novelFragment = new NovelCollectFragment();
		}

		if (novelEditListener == null) {
			novelEditListener = new NovelCollectFragment.EditModeListener() {
				@Override
				public void onEditModeChanged(boolean isEditing) {
					// 小说页进入编辑时显示完成按钮
					CollectFragment.this.isEditing = isEditing;
					// The shared flag is always updated, but the button changes only while the
					// cartoon tab is not current.
					if (isEditing) {
						if (currentPosition != 0) {
							showEditButton();
							editButton.setText("完成");
							editButton.setTextColor(getResources().getColor(R.color.download_textview_color));
						}
					}
					if (editStateListener != null) {
						editStateListener.onEditStateChanged(isEditing);
					}
				}
			};
		}
		novelFragment.setEditModeListener(novelEditListener);

		// 数据为空时隐藏编辑按钮
		if (novelDataListener == null) {
			novelDataListener = new NovelCollectFragment.EmptyListener() {
				@Override
				public void onEmptyChanged(boolean isEmpty) {
					// 根据数据是否为空切换编辑按钮
					if (currentPosition != 0) {
						if (isEmpty) {
							if (currentPosition != 0) {
								hideEditButton();
							}
						} else {
							if (!isEditing) {
								showEditButton();
								editButton.setText("整理");
								editButton.setTextColor(getResources().getColor(R.color.edit_textview_color));
							}
						}
					}
				}
			};
		}
		novelFragment.setEmptyListener(novelDataListener);

		// 之后检查是否有数据，没有数据则隐藏编辑按钮
		if (currentPosition != 0) {
			if (novelFragment.hasCollectData()) {
				// Unlike the cartoon path, an edit mode that is already on is kept, and the button
				// is left as it is.
				if (!isEditing) {
					showEditButton();
					editButton.setText("整理");
					editButton.setTextColor(getResources().getColor(R.color.edit_textview_color));
					isEditing = false;
				}
			} else {
				hideEditButton();
			}
		}
	}

}
