/*
 * Screen for trying out face rendering. It loads a GIF from the app's assets into an image view
 * and sets text with bracketed face tags on a FaceTextView. It also registers this activity as the
 * click listener for the two face panels. If the GIF asset cannot be read, the stack trace is
 * printed and the image view keeps its layout content.
 */
package cn.qualelor.cartoon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.widget.FaceTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class TestActivity extends Activity implements View.OnClickListener{

    private ImageView imageView;
    private ViewPager viewPager;
    private ListView listView;
    private RelativeLayout chongziFace;
    private RelativeLayout chongniangFace;
    private LinearLayout linearLayout;
    private EditText editText;
    private Button button;
    private LinearLayout bottomLayout;

    private List<String> items = new ArrayList<>();

    private int faceColumns = 7;
    private int faceRows = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_chapter);
        ImageView image = (ImageView) findViewById(R.id.textimage);
        try {
            image.setImageDrawable(new GifDrawable(getAssets(), "icon_chong_daku.gif"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        FaceTextView textView = (FaceTextView) findViewById(R.id.text);
        // Bracketed tags inside the text are the face markers that FaceTextView renders.
        textView.setText("hklhkljhklj[虫子-大笑]fafsdfafs[虫子-大哭][虫娘-关灯]");

        chongziFace = (RelativeLayout) findViewById(R.id.face_chongzi);
        chongniangFace = (RelativeLayout) findViewById(R.id.face_chongniang);
        chongziFace.setOnClickListener(this);
        chongniangFace.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }
}
