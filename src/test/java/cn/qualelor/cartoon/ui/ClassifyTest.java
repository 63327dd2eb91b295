/*
 * Drives the category screen under Robolectric. It checks that the first group of the expandable
 * list starts expanded and stays expanded after its header is clicked. It then picks the third
 * theme in the list inside that group and presses search, expecting a CategorySearchActivity
 * intent that carries the theme's index and label.
 */
package cn.qualelor.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.ui.search.CategorySearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The category page: its theme group stays open, and 查询 lists the chosen theme's books.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassifyTest {

    @Test
    public void theChosenThemeIsSearched() {
        ClassifyActivity page = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
        ExpandableListView groups = (ExpandableListView) page.findViewById(R.id.expand_ctv);
        assertTrue(groups.isGroupExpanded(0));
        // performItemClick returns true only if a listener handled the click; the assertion after
        // it shows that the handling leaves group 0 expanded rather than collapsing it.
        assertTrue(groups.performItemClick(groups.getChildAt(0), 0, 0));
        assertTrue(groups.isGroupExpanded(0));

        // Visible child 1 is the first row under group 0's header, and that row holds the theme
        // list.
        ListView themes = (ListView) groups.getChildAt(1).findViewById(R.id.GridView_toolbar);
        // Position 2 is passed with a null view; the extras checked below expect index 2 and that
        // theme's label, so list position and category index match here.
        themes.performItemClick(null, 2, 2);
        page.findViewById(R.id.search_btn).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(CategorySearchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("category", -1));
        assertEquals("悬疑", open.getStringExtra("text"));
    }
}
