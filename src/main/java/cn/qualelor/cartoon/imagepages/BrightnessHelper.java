/*
 * Adds or removes a dimming night-mode overlay on an activity's window and reads or writes the
 * system screen-brightness settings. applyBrightness reads the night flag from the application
 * object. It adds a dark view over the decor view when night mode is on and no overlay is held, or
 * removes the held overlay when night mode is off. switchMode and attach forward to it, and detach
 * forwards to release. The overlay reference lives in the instance, so one helper tracks at most
 * one overlay at a time. getInstance lazily creates a shared instance with the context that the
 * Settings-based methods use.
 */
package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import cn.qualelor.cartoon.AppContext;

public class BrightnessHelper {
	/**
	 * Created on the first getInstance call; peekInstance returns it without creating one, so it
	 * may return null.
	 */
	private static BrightnessHelper instance = null;
	private Context context;
	private BrightnessHelper(Context ctx) {
		this.context = ctx;
	}

	/** 夜间模式遮罩; 夜间模式开着时盖在界面上 */
	private View nightMask;

	/**
	 * Leaves context null, and the Settings-based methods and formatFileSize dereference context,
	 * so those need an instance from getInstance.
	 */
	public BrightnessHelper() {
	}

	/** 按 AppContext 的夜间模式给界面加上或去掉半透明遮罩; notifyOthers 时广播让其他界面也更新 */
	public void applyBrightness(Activity activity, boolean animate, boolean notifyOthers) {
		boolean night = ((AppContext) activity.getApplicationContext()).isNightMode();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// If an overlay is already held, even one on another activity's window, nothing new is
		// added, so repeated calls with night mode on never stack overlays.
		if (night && nightMask == null) {
			nightMask = new View(activity);
			// Alpha 0x99 is 153 of 255, so the overlay is black at about 60% opacity.
			nightMask.setBackgroundColor(0x99000000);
			// A non-clickable view with no listeners does not consume touches, so input still
			// reaches the views beneath the overlay.
			nightMask.setClickable(false);
			decor.addView(nightMask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			if (animate) {
				AlphaAnimation fade = new AlphaAnimation(0f, 1f);
				fade.setDuration(300);
				nightMask.startAnimation(fade);
			}
		} else if (!night) {
			// release removes the overlay at once whatever the animate flag is.
			release(animate);
		}
		if (notifyOthers) {
			// Sent for both states, so receivers must read the isNight extra to know which mode is
			// now active.
			activity.sendBroadcast(new android.content.Intent("changeBrightness").putExtra("isNight", night));
		}
	}

	public void switchMode(Activity activity, boolean animate, boolean notifyOthers) {
		applyBrightness(activity, animate, notifyOthers);
	}

	public void attach(Activity activity, boolean animate, boolean notifyOthers) {
		applyBrightness(activity, animate, notifyOthers);
	}

	/** 去掉夜间模式遮罩 */
	public void release(boolean animate) {
		// The parent check covers an overlay that was already removed from its window.
		if (nightMask != null && nightMask.getParent() != null) {
			((ViewGroup) nightMask.getParent()).removeView(nightMask);
		}
		// Clearing the reference lets the next night-mode apply build a fresh overlay.
		nightMask = null;
	}

	public void detach(boolean animate) {
		release(animate);
	}
	
	public static BrightnessHelper getInstance(Context ctx) {
		// Later calls ignore ctx and keep the context from the first call.
		if(instance == null)
			instance = new BrightnessHelper(ctx);
		return instance;
	}
	
	public static BrightnessHelper peekInstance() {
		return instance;
	}
	
	public boolean isAutoBrightness(){
		
		boolean autoBrightness = false;
		try {
			// Returns false when the mode setting does not exist.
			autoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return autoBrightness;
	}

	public void setWindowBrightness(Activity mactivity , int brightness){
		
		Window mWindow = mactivity.getWindow();
		WindowManager.LayoutParams mParams = mWindow.getAttributes();
		// Maps the 0–255 range onto the window's 0.0–1.0 scale, so 128 gives about 0.502; this
		// changes only this activity's window, not the system value.
		float f = brightness*(1.0f/255.0f);
		mParams.screenBrightness = Float.valueOf(f);
		mactivity.getWindow().setAttributes(mParams);
}
	
	public void setSystemBrightness(int brightness){
		
		ContentResolver cr = context.getContentResolver();
		Uri mUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS,brightness);
		// Notifies observers of the brightness URI so content observers see the new system value.
		cr.notifyChange(mUri, null);
}
	
	public void enableAutoBrightness() {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		// Notifies the brightness URI rather than the mode URI.
		cr.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
	}
	
	public void disableAutoBrightness() {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		cr.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
	}
	
	public int getSystemBrightness(){
		// Stays 0 if the read fails for any reason.
		int value = 0;
		try {
			value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public void setBrightnessMode(int mode){
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
	}
	
	public int getBrightnessMode() {
		// Defaults to 1, the value of SCREEN_BRIGHTNESS_MODE_AUTOMATIC, so a missing setting reads
		// as automatic.
		int brightnessMode = 1;
		try {
			brightnessMode  = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			
		}
		return brightnessMode;
	}
	
	public String formatFileSize(long size) {
		// Returns a human-readable size string formatted with the context's locale.
		return Formatter.formatFileSize(context, size);
	}
}
