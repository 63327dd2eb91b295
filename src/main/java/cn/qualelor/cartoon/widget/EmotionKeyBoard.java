/*
 * Coordinates an activity's soft keyboard with an emotion panel, and optionally an add panel,
 * shown in the keyboard's place below a content view. Callers chain with(), the bind and set
 * methods, and build(). The click and touch handlers installed by the bind methods read views
 * supplied by the other methods, so every view must be set before the user interacts. Each switch
 * between keyboard and panel first freezes the content view's height, then hides or shows the
 * keyboard and panel, then restores the content weight 200 ms later, so the content does not jump
 * while the window resizes. The keyboard height is measured from the visible window frame and
 * saved in private SharedPreferences. A panel opened while the keyboard is hidden therefore gets
 * the last measured height, or 400 px if none was ever saved.
 */
package cn.qualelor.cartoon.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.qualelor.cartoon.common.Logger;

public class EmotionKeyBoard {

    /**
     * Preference file and key under which the last positive keyboard height is stored.
     */
    private static final String SHARE_PREFERENCE_NAME = "EmotionKeyboard";
    private static final String SHARE_PREFERENCE_SOFT_INPUT_HEIGHT = "soft_input_height";

    private Activity mActivity;
    private InputMethodManager mInputManager;
    private SharedPreferences sp;

    private View mEmotionLayout;
    private View mPanelView;
    private EditText mEditText;
    private View mContentView;

    /** 表情按钮 */
    private View mEmotionButton;
    /**
     * Add-panel button; only touched when isBindPanel is true.
     */
    private View mAddKey;
    /**
     * When true, handlers go through showCurrLayout and hideCurrLayout, which manage both panels;
     * when false, only the emotion layout is shown or hidden.
     */
    private boolean isBindPanel;
    /**
     * 表情类型
     */
    private int EMOTION_TYPE = 1;
    /**
     * 键盘类型
     */
    private int KEYBOARD_TYPE = 2;
    /**
     * 面板类型
     */
    private int PANEL_TYPE = 3;

    /**
     * Instances are created only through with().
     */
    private EmotionKeyBoard() {
    }

    /**
     * 构造器
     */
    public static EmotionKeyBoard with(Activity activity) {
        EmotionKeyBoard emotionInputDetector = new EmotionKeyBoard();
        emotionInputDetector.mActivity = activity;
        // Only the activity-level services are set here; no views are bound yet.
        emotionInputDetector.mInputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        emotionInputDetector.sp = activity.getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return emotionInputDetector;
    }

    /**
     * The content view's layout params must be LinearLayout.LayoutParams, because
     * lockContentHeight and unlockContentHeightDelayed cast them.
     */
    public EmotionKeyBoard bindToContent(View contentView) {
        mContentView = contentView;
        return this;
    }

    /**
     * 绑定编辑框
     */
    public EmotionKeyBoard bindToEditText(EditText editText) {
        mEditText = editText;
        // Focus goes to this editor so that a later showSoftInput call opens the keyboard for it.
        mEditText.requestFocus();
        /**
         * 点击edittext时，隐藏所有面板
         */
        mEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on the release of a tap, and only while the emotion layout or the bound
                // add panel is visible.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Reads mEmotionLayout directly, so setEmotionView must be called before the
                    // first tap, and setAddPanelView too when panel binding is on.
                    if (mEmotionLayout.isShown() || (isBindPanel && mPanelView.isShown())) {
                        lockContentHeight();// 显示软件盘时，锁定内容高度，防止跳闪。
                        if (isBindPanel) {
                            hideCurrLayout(EMOTION_TYPE, true);

                        } else {
                            hideEmotionLayout(true);// 隐藏表情布局，显示软件盘

                        }
                        // 软件盘显示后，释放内容高度
                        mEditText.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // This runnable itself posts unlockContentHeightDelayed, which
                                // waits another 200 ms, so the weight comes back about 400 ms
                                // after the tap.
                                unlockContentHeightDelayed();
                            }
                        }, 200L);
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }
        });

        return this;
    }

    /**
     * 绑定表情按钮
     */
    public EmotionKeyBoard bindToEmotionButton(View emotionButton) {
        mEmotionButton = emotionButton;
        mEmotionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selection is set from the state before the toggle: selected means the emotion
                // layout is about to open.
                mEmotionButton.setSelected(!mEmotionLayout.isShown());
                if (isBindPanel) {
                    // The emotion layout replaces or hides the add panel, so the add button never
                    // stays selected.
                    mAddKey.setSelected(false);
                }
                if (mEmotionLayout.isShown()) {
                    lockContentHeight();
                    if (isBindPanel) {
                        hideCurrLayout(EMOTION_TYPE, true);
                    } else {
                        hideEmotionLayout(true);
                    }
                    unlockContentHeightDelayed();
                } else {
                    // The height is locked only when the keyboard is up, because only then does
                    // the window shrink or grow during the swap.
                    if (isSoftInputShown()) {
                        lockContentHeight();
                        if (isBindPanel) {
                            showCurrLayout(EMOTION_TYPE);
                        } else {
                            showEmotionLayout();
                        }
                        unlockContentHeightDelayed();
                    } else {
                        if (isBindPanel) {
                            showCurrLayout(EMOTION_TYPE);
                        } else {
                            showEmotionLayout();
                        }
                    }
                }

            }
        });
        return this;
    }

    public EmotionKeyBoard bindToAddButton(View addButton) {
        mAddKey = addButton;
        mAddKey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as the emotion button, but always through the combined show and hide
                // paths.
                mAddKey.setSelected(!mPanelView.isShown());
                if (mEmotionLayout.isShown()) {
                    mEmotionButton.setSelected(false);
                }
                if (mPanelView.isShown()) {
                    lockContentHeight();
                    // hideCurrLayout hides whichever panels are visible, so passing PANEL_TYPE
                    // also closes the emotion layout.
                    hideCurrLayout(PANEL_TYPE, true);
                    unlockContentHeightDelayed();
                } else {
                    if (isSoftInputShown()) {
                        lockContentHeight();
                        showCurrLayout(PANEL_TYPE);
                        unlockContentHeightDelayed();
                    } else {
                        showCurrLayout(PANEL_TYPE);
                    }
                }

            }
        });

        return this;
    }

    /**
     * 设置表情内容布局
     */
    public EmotionKeyBoard setEmotionView(View emotionView) {
        mEmotionLayout = emotionView;
        return this;
    }
    public EmotionKeyBoard setAddPanelView(View  emotionView){
        mPanelView=emotionView;
        return this;
    }
    /**
     * Must run after bindToEditText, because hideSoftInput uses the editor's window token.
     */
    public EmotionKeyBoard build() {
        // 设置软件盘的模式：SOFT_INPUT_ADJUST_RESIZE 这个属性表示Activity的主窗口总是会被调整大小，从而保证软键盘显示空间。
        // 从而方便我们计算软件盘的高度
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 隐藏软件盘

        hideSoftInput();
        return this;
    }

    /**
     * 点击返回键时先隐藏表情布局
     */
    public boolean interceptBackPress() {
        // Returns true when it closed a panel, so the caller can consume the back press. Otherwise
        // it returns false and the normal back handling applies.
        if (mEmotionLayout.isShown() || (mPanelView != null && mPanelView.isShown())) {
            if (isBindPanel) {
                // Passing false keeps the keyboard closed after the panels are hidden.
                hideCurrLayout(EMOTION_TYPE, false);
                mAddKey.setSelected(false);
                mEmotionButton.setSelected(false);
            } else {
                mEmotionButton.setSelected(false);
                hideEmotionLayout(false);
            }

            return true;
        }
        return false;
    }

    private void showEmotionLayout() {
        // A result of 0 means the keyboard is currently hidden, so the saved height, or 400, is
        // used instead.
        int softInputHeight = getSupportSoftInputHeight();

        if (softInputHeight == 0) {
            softInputHeight = sp.getInt(SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, 400);

        }
        // The height is read before the keyboard is asked to hide.
        hideSoftInput();
        mEmotionLayout.getLayoutParams().height = softInputHeight;
        mEmotionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示当前布局，包括表情布局和面板
     */
    private void showCurrLayout(int prototal) {
        // Shows the requested panel at keyboard height and hides the other one, so at most one of
        // them is visible. A type other than EMOTION_TYPE or PANEL_TYPE only hides the keyboard.
        int softInputHeight = getSupportSoftInputHeight();
        if (softInputHeight == 0) {
            softInputHeight = sp.getInt(SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, 400);

        }
        hideSoftInput();
        if (prototal == EMOTION_TYPE) {
            if (mPanelView != null) {
                if (mPanelView.isShown()) {
                    mPanelView.setVisibility(View.GONE);
                }

            }
            if (mEmotionLayout != null) {
                mEmotionLayout.getLayoutParams().height = softInputHeight;
                mEmotionLayout.setVisibility(View.VISIBLE);
            }

        } else if (prototal == PANEL_TYPE) {
            if (mEmotionLayout != null) {
                if (mEmotionLayout.isShown()) {
                    mEmotionLayout.setVisibility(View.GONE);
                }
            }
            if (mPanelView != null) {

                mPanelView.requestLayout();
                // The new height is written to the existing params; the following setVisibility
                // triggers the layout pass that applies it.
                mPanelView.getLayoutParams().height = softInputHeight;
                mPanelView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 隐藏表情布局
     */
    private void hideEmotionLayout(boolean showSoftInput) {
        // Reopens the keyboard only if the emotion layout was actually visible; otherwise nothing
        // happens.
        if (mEmotionLayout != null) {
            if (mEmotionLayout.isShown()) {
                mEmotionLayout.setVisibility(View.GONE);
                if (showSoftInput) {
                    showSoftInput();
                }
            }
        }

    }

    /**
     * 隐藏当前布局
     */
    private void hideCurrLayout(int prottal, boolean showSoftInput) {

        // Both types take the same path. It dereferences mPanelView without a null check, so it
        // needs setAddPanelView to have been called.
        if (prottal == EMOTION_TYPE || prottal == PANEL_TYPE) {
            if (mEmotionLayout.isShown() || mPanelView.isShown()) {
                if (mEmotionLayout.isShown()) {
                    mEmotionLayout.setVisibility(View.GONE);
                }
                if (mPanelView.isShown()) {
                    mPanelView.setVisibility(View.GONE);
                }
                // The keyboard is reopened only when at least one panel was hidden.
                if (showSoftInput) {

                    showSoftInput();
                }
            }
        }

    }

    /**
     * 锁定内容高度，防止跳闪
     */
    private void lockContentHeight() {
        // Pins the content to its current pixel height with zero weight. Space freed or taken by
        // the keyboard or panel then does not resize it until the weight is restored.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        params.height = mContentView.getHeight();
        params.weight = 0.0F;
    }

    /**
     * 释放被锁定的内容高度
     */
    private void unlockContentHeightDelayed() {
        // Only the weight goes back to 1; the locked pixel height stays in the params.
        mEditText.postDelayed(new Runnable() {

            @Override
            public void run() {
                ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).weight = 1.0F;
            }
        }, 200L);
    }

    /**
     * 编辑框获取焦点，并显示软件盘
     */
    private void showSoftInput() {
        mEditText.requestFocus();
        // Posted to the editor's queue so it runs after the focus request above has been handled.
        mEditText.post(new Runnable() {

            @Override
            public void run() {
                mInputManager.showSoftInput(mEditText, 0);
            }
        });
    }

    /**
     * 隐藏软件盘
     */
    private void hideSoftInput() {
        mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * 是否显示了软件盘
     */
    private boolean isSoftInputShown() {
        // Any nonzero value counts as shown, including a negative one.
        return getSupportSoftInputHeight() != 0;
    }

    /**
     * 获取软件盘的高度
     */
    private int getSupportSoftInputHeight() {

        Rect r = new Rect();
        // Keyboard height is the root view's height minus the bottom of the visible frame. For
        // example, 1920 - 1080 = 840, and after subtracting a 96 px navigation bar, 744 is
        // returned and saved.
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenHeight = mActivity.getWindow().getDecorView().getRootView().getHeight();
        int softInputHeight = screenHeight - r.bottom;
        if (Build.VERSION.SDK_INT >= 20) {
            // When SDK Level >= 20 (Android L), the softInputHeight will contain the height
            // of softButtonsBar
            // (if has)
            softInputHeight = softInputHeight - getSoftButtonsBarHeight();
            

        }
        if (softInputHeight < 0) {
            Logger.warn("EmotionKeyBoard", "EmotionKeyboard--Warning: value of softInputHeight is below zero!");
        }
        // Only positive heights are saved, so a hidden keyboard (0) never overwrites the last good
        // value.
        if (softInputHeight > 0) {
            sp.edit().putInt(SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, softInputHeight).apply();
            
        }
        return softInputHeight;
    }

    /**
     * 获取虚拟按键栏的高度
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int getSoftButtonsBarHeight() {

        // getRealMetrics is only available with API 17 and +

        DisplayMetrics metrics = new DisplayMetrics();

        // getMetrics gives the usable height without the navigation bar, while getRealMetrics
        // gives the full display. For example, 1920 real and 1824 usable give a 96 px bar.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int usableHeight = metrics.heightPixels;

        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int realHeight = metrics.heightPixels;

        if (realHeight > usableHeight)
            return realHeight - usableHeight;

        else
            return 0;

    }
    
    /**
     * 自动获取适合的键盘高度
     */
    public  int getKeyBoardHeight(){
        
        // Returns the last saved keyboard height, or 400 if none was ever measured.
        return  sp.getInt(SHARE_PREFERENCE_SOFT_INPUT_HEIGHT, 400);
    }
     

    /**
     * Set before the user interacts. When true, bindToAddButton and setAddPanelView must also be
     * called, because the handlers use those views.
     */
    public EmotionKeyBoard setIsBindPannel(boolean b) {
        isBindPanel = b;
        return this;
    }
}
