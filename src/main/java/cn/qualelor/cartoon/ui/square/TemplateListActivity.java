/*
 * Shows a grid of page templates. On a tap it turns the chosen template's rectangular panels into
 * lists of four corner points, given as fractions of the page. If started with isNeedRequest true,
 * it returns those points as the activity result. Otherwise it opens EditorMainActivity with the
 * points, a blank flag for position 0, and any theme extras it was started with. It finishes in
 * both cases.
 */
package cn.qualelor.cartoon.ui.square;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.TemplateAdapter;
import cn.qualelor.cartoon.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * 选漫画页的模板(第一个是空白页)。从编辑器来的(isNeedRequest)把模板的格子交回编辑器;
 * 否则带着所选模板(和主题)打开编辑器。格子是多边形, 顶点以页面宽高的比例表示
 */
public class TemplateListActivity extends BaseActivity {

    /**
     * The tapped grid position also indexes PANELS, so both arrays need the same order and the
     * same length of six.
     */
    private static final int[] IMAGES = {R.drawable.editor_template_0, R.drawable.editor_template_1,
            R.drawable.editor_template_2, R.drawable.editor_template_3, R.drawable.editor_template_4,
            R.drawable.editor_template_5};
    /** 每个模板的格子: {左, 上, 右, 下}, 与缩略图一致 */
    private static final float[][][] PANELS = {
            {{0.072f, 0.048f, 0.928f, 0.952f}},
            {{0.06f, 0.04f, 0.94f, 0.49f}, {0.06f, 0.51f, 0.94f, 0.96f}},
            {{0.06f, 0.04f, 0.49f, 0.96f}, {0.51f, 0.04f, 0.94f, 0.96f}},
            {{0.06f, 0.04f, 0.94f, 0.49f}, {0.06f, 0.51f, 0.49f, 0.96f}, {0.51f, 0.51f, 0.94f, 0.96f}},
            {{0.06f, 0.04f, 0.49f, 0.49f}, {0.51f, 0.04f, 0.94f, 0.49f}, {0.06f, 0.51f, 0.49f, 0.96f},
                    {0.51f, 0.51f, 0.94f, 0.96f}},
            {{0.06f, 0.04f, 0.94f, 0.32f}, {0.06f, 0.35f, 0.94f, 0.65f}, {0.06f, 0.68f, 0.94f, 0.96f}}};
    /**
     * Sent as the type extra to tell the editor it was opened from a template.
     */
    private static final int ENTRY_TEMPLATE = 2;

    /**
     * Read once in onCreate from isNeedRequest; it decides between returning a result and
     * launching the editor.
     */
    private boolean needResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("TemplateListActivity");
        setContentView(R.layout.activity_template_list);
        needResult = getIntent().getBooleanExtra("isNeedRequest", false);
        ((TextView) findViewById(R.id.title_txt)).setText(R.string.editor_template_title);
        findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GridView grid = (GridView) findViewById(R.id.template_grid);
        grid.setAdapter(new TemplateAdapter(this, IMAGES));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });
    }

    /**
     * Each {left, top, right, bottom} becomes four corners, clockwise on screen from the top left.
     * For example, {0.06, 0.04, 0.94, 0.49} gives (0.06, 0.04), (0.94, 0.04), (0.94, 0.49), (0.06,
     * 0.49).
     */
    private static ArrayList<ArrayList<PointF>> points(int template) {
        ArrayList<ArrayList<PointF>> list = new ArrayList<ArrayList<PointF>>();
        for (float[] r : PANELS[template]) {
            ArrayList<PointF> panel = new ArrayList<PointF>();
            panel.add(new PointF(r[0], r[1]));
            panel.add(new PointF(r[2], r[1]));
            panel.add(new PointF(r[2], r[3]));
            panel.add(new PointF(r[0], r[3]));
            list.add(panel);
        }
        return list;
    }

    private void choose(int position) {
        ArrayList<ArrayList<PointF>> points = points(position);
        if (needResult) {
            Intent data = new Intent();
            data.putExtra("points", points);
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, EditorMainActivity.class);
            intent.putExtra("type", ENTRY_TEMPLATE);
            intent.putExtra("points", points);
            // Only the first template, at position 0, is the blank page.
            intent.putExtra("isBlank", position == 0);
            // Theme extras are passed through as they are; any that are absent arrive as null.
            intent.putExtra("themeId", getIntent().getStringExtra("themeId"));
            intent.putExtra("themeName", getIntent().getStringExtra("themeName"));
            intent.putExtra("themeImage", getIntent().getStringExtra("themeImage"));
            startActivity(intent);
        }
        // Finishing in both branches takes the picker off the back stack; in the result branch,
        // RESULT_OK then reaches the caller.
        finish();
    }
}
