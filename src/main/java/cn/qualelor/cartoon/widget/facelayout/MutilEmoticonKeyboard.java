/*
 * Builds a scrolling four-column grid once, at construction: every face and then every sticker,
 * each group sorted by code. Each cell is the single view produced by FaceBigAdapter or
 * FaceGridAdapter for a one-element list. Tapping a cell inserts its code at the cursor of the
 * field bound with setupWithEditText; until a field is bound, taps do nothing.
 */
package cn.qualelor.cartoon.widget.facelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.qualelor.cartoon.adapter.FaceBigAdapter;
import cn.qualelor.cartoon.adapter.FaceGridAdapter;
import cn.qualelor.cartoon.common.FaceNameResolver;
import cn.qualelor.cartoon.widget.emotion.view.EmoticonsEditText;

/**
 * 表情面板: 列出全部表情图, 点一个把它的代码插入到绑定的输入框。
 */
public class MutilEmoticonKeyboard extends ScrollView {

	private EmoticonsEditText editText;

	public MutilEmoticonKeyboard(Context context) {
		this(context, null);
	}

	public MutilEmoticonKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		GridLayout grid = new GridLayout(context);
		grid.setColumnCount(4);
		List<String> codes = new ArrayList<String>(FaceNameResolver.FACE_NAMES.keySet());
		Collections.sort(codes);
		List<String> stickers = new ArrayList<String>(FaceNameResolver.STICKER_NAMES.keySet());
		Collections.sort(stickers);
		codes.addAll(stickers);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		for (final String code : codes) {
			// Wraps the resolved name in a one-element list so that getView(0, ...) renders just
			// this face.
			List<String> name = Collections.singletonList(FaceNameResolver.getFaceName(code));
			// Codes that have a big-face name are drawn by FaceBigAdapter, and all others by
			// FaceGridAdapter.
			View item = FaceNameResolver.getBigFaceName(code) != null
					? new FaceBigAdapter(name, context, 1).getView(0, null, grid)
					: new FaceGridAdapter(name, context, 0).getView(0, null, grid);
			item.setPadding(pad, pad, pad, pad);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editText != null) {
						// Inserts the map key itself, not the resolved name.
						editText.insertFace(code);
					}
				}
			});
			grid.addView(item);
		}
		addView(grid);
	}

	public void setupWithEditText(EmoticonsEditText editText) {
		this.editText = editText;
	}
}
