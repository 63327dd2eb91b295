package cn.qualelor.cartoon.imagepages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Window;
import android.view.WindowManager;

public class BrightnessHelper {
	private static BrightnessHelper instance = null;
	private Context context;
	private BrightnessHelper(Context ctx) {
		this.context = ctx;
	}
	
	public static BrightnessHelper getInstance(Context ctx) {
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
			autoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return autoBrightness;
	}

	public void setWindowBrightness(Activity mactivity , int brightness){
		
		Window mWindow = mactivity.getWindow();
		WindowManager.LayoutParams mParams = mWindow.getAttributes();
		float f = brightness*(1.0f/255.0f);
		mParams.screenBrightness = Float.valueOf(f);
		mactivity.getWindow().setAttributes(mParams);
}
	
	public void setSystemBrightness(int brightness){
		
		ContentResolver cr = context.getContentResolver();
		Uri mUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS,brightness);
		cr.notifyChange(mUri, null);
}
	
	public void enableAutoBrightness() {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		cr.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
	}
	
	public void disableAutoBrightness() {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		cr.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
	}
	
	public int getSystemBrightness(){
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
		int brightnessMode = 1;
		try {
			brightnessMode  = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			
		}
		return brightnessMode;
	}
	
	public String formatFileSize(long size) {
		return Formatter.formatFileSize(context, size);
	}
}
