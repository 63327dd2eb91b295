/*
 * Lets the user pick the source of a header image, either camera or album. The views are looked up
 * and the click handlers bound in onCreate, so they exist only once the dialog is shown. Each
 * button records its source code, passes it to the listener if one is set, and then dismisses.
 */
package cn.qualelor.cartoon.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class HeaderSelectDialog extends BaseDialog {
	
	private ImageButton cameraButton;
	private ImageButton albumButton;
	private HeaderSourceListener listener = null;
	private int selected;
	/**
	 * Source codes sent to onSourceSelected: 0 for camera, 1 for album.
	 */
	private static int cameraSource = 0;
	private static int albumSource = 1;
	

	/**
	 * Leaves the listener null and the theme at its default, so picking a source here only
	 * dismisses the dialog.
	 */
	public HeaderSelectDialog(Context context) {
		super(context);
	}
	
	public HeaderSelectDialog(Context context, int theme, HeaderSourceListener listener) {
        super(context, theme);
        this.listener = listener;
        this.selected = cameraSource;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.headerselecteddialog);

		cameraButton = (ImageButton) findViewById(R.id.camera_sel_btn);
		albumButton = (ImageButton) findViewById(R.id.image_sel_btn);
		bindClicks();
	}
	
	public void bindClicks() {
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selected = cameraSource;
				if (listener != null) {
					listener.onSourceSelected(selected);
				}
				dismiss();
			}
		});
		albumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selected = albumSource;
				if (listener != null) {
					listener.onSourceSelected(selected);
				}
				dismiss();
			}
		});
	}


	public interface HeaderSourceListener {
		public void onSourceSelected(int selected);
	}
}
