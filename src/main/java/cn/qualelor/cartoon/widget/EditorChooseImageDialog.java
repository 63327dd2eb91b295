/*
 * Offers three sources for a picture (camera, image and material) in a dialog and reports the
 * tapped one as an int code. Each button stores its code in nChangeType, passes it to the listener
 * given to the three-argument constructor and then dismisses. The views are looked up and their
 * click handlers attached in onCreate, so the buttons only work once the dialog has been created.
 * With the one-argument constructor the listener stays null and a tap only closes the dialog.
 */
package cn.qualelor.cartoon.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.base.BaseDialog;

public class EditorChooseImageDialog extends BaseDialog {

    private OnHeaderSelectDialogListener ac_listener = null;	
	
    private View camera_btn;
	private View image_btn;
	private View material_btn;

    private int nChangeType ;
    /**
     * Codes passed to headerSelectedType: camera is 0, image is 1 and material is 2.
     */
    private static int HeaderChangeType_Camera = 0;
    private static int HeaderChangeType_Image = 1;
    private static int HeaderChangeType_Material = 2;
    
	public EditorChooseImageDialog(Context context) {
		super(context);
	}
	
    public EditorChooseImageDialog(Context context,int themeResId,OnHeaderSelectDialogListener listener) {
        super(context, themeResId);
        ac_listener = listener;
        // Camera is the starting value, and only a button click changes it.
        nChangeType = HeaderChangeType_Camera;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editor_choose_image);
        
        camera_btn = findViewById(R.id.camera_sel_btn);
        image_btn = findViewById(R.id.image_sel_btn);
        material_btn = findViewById(R.id.material_sel_btn);
		
		setupWidget();
	}
	
    /**
     * Needs the three views found in onCreate; if it is called earlier they are still null and
     * setOnClickListener throws.
     */
    public void setupWidget() {    	
    	 camera_btn.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 	            nChangeType = HeaderChangeType_Camera;
 				if (ac_listener != null) {
 					ac_listener.headerSelectedType(nChangeType);
 				}
 				dismiss();
 			}
 		});
    	
    	 image_btn.setOnClickListener(new View.OnClickListener() {
    			
 			@Override
 			public void onClick(View v) {
 				nChangeType = HeaderChangeType_Image;
 				if (ac_listener != null) {
 					ac_listener.headerSelectedType(nChangeType);
 				}
 				dismiss();
 			}
 		});
    	
    	 material_btn.setOnClickListener(new View.OnClickListener() {
		    			
	 			@Override
	 			public void onClick(View v) {
	 	            nChangeType = HeaderChangeType_Material;
	 				if (ac_listener != null) {
	 					ac_listener.headerSelectedType(nChangeType);
	 				}
	 				dismiss();
	 			}
	 		});
    	
    }
    
    
    public interface OnHeaderSelectDialogListener {
    	public void headerSelectedType(int nChangeType);
    }
}
