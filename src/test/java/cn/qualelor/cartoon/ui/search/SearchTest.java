/*
 * Builds each search-related activity with Robolectric, lets the main looper run so requests can
 * finish, then checks the views and the intents each screen asks to start. Robolectric records a
 * start instead of launching it, so each recorded intent is handed by hand to the next activity it
 * names. A recursive walk over the view tree collects book titles, so a whole list page can be
 * compared as one string. The expected titles, counts and ids come from the data the server holds.
 */
package cn.qualelor.cartoon.ui.search;

import static cn.qualelor.cartoon.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.sortlist.ClearAutoCompleteTextView;
import cn.qualelor.cartoon.tiaoman.TiaomanNewDetailActivity;
import cn.qualelor.cartoon.ui.cartoon.CartoonDetailsActivity;
import cn.qualelor.cartoon.ui.cartoon.SearchClassifyActivity;
import cn.qualelor.cartoon.widget.CartoonDetailsDialog;
import cn.qualelor.cartoon.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Comic search and category browsing against the local API server: searching by a typed keyword
 * (hot words shown, an empty keyword refused), suggestions while typing, the category screens and
 * a category opened from a book's label.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Runs the main looper in step with the clock, so replies can arrive. */

    /** The book titles a list page shows. */
    private static List<String> titles(View v, List<String> found) {
        // Walks the tree depth first. A view with the tvBookName id counts as a title and is not
        // searched further, and any other group is entered child by child, so titles come out in
        // layout order. The one list is passed down and returned, so a caller can call toString on
        // a fresh list straight away.
        if (v.getId() == R.id.tvBookName) {
            found.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                titles(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void searchByKeywordShowsHotWordsRefusesAnEmptyKeywordAndOpensAResult() throws Exception {
        // setup() runs create, start and resume, so the hot-word request has gone out; the idle
        // that follows lets the reply fill the flow layout before its first child is read.
        SearchContentActivity search = Robolectric.buildActivity(SearchContentActivity.class).setup().get();
        idle(2000);
        FlowLayout hot = (FlowLayout) search.findViewById(R.id.hotkey_flowlayout);
        assertEquals("星海旅人", ((TextView) hot.getChildAt(0).findViewById(R.id.item_hotKeyName)).getText().toString());

        ClearAutoCompleteTextView edit = (ClearAutoCompleteTextView) search.findViewById(R.id.search_edit);
        // a harmless mistake: blanks only are refused and nothing opens
        edit.setText("  ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity pops the oldest recorded start, so null here shows that the blank
        // search started nothing.
        assertNull(shadowOf(search).getNextStartedActivity());

        edit.setText("猫咪");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), open.getComponent().getClassName());
        // Building SearchResult from the recorded intent gives it the same extras a real start
        // would have carried.
        SearchResult result = Robolectric.buildActivity(SearchResult.class, open).setup().get();
        idle(2000);
        ListView list = (ListView) result.findViewById(R.id.book_list);
        assertEquals(1, result.getBooks().size());
        assertEquals("猫咪侦探社", result.getBooks().get(0).getTitle());
        // A click at position 0 with a null view runs the list's item click listener for the first
        // row; the detail intent carries that book's id under BookId.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(2, detail.getIntExtra("BookId", 0));

        // a strip found opens the strip detail
        edit.setText("雨巷邮差");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The same search screen is reused. Each search records one new start and the earlier ones
        // were already popped, so this returns the intent for this keyword.
        SearchResult strip = Robolectric.buildActivity(SearchResult.class, shadowOf(search).getNextStartedActivity()).setup().get();
        idle(2000);
        ((ListView) strip.findViewById(R.id.book_list)).performItemClick(null, 0, 0);
        assertEquals(TiaomanNewDetailActivity.class.getName(), shadowOf(strip).getNextStartedActivity().getComponent().getClassName());

        // nothing found: the empty result guesses three books the reader may like
        edit.setText("火星");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResult none = Robolectric.buildActivity(SearchResult.class, shadowOf(search).getNextStartedActivity()).setup().get();
        idle(2000);
        assertEquals(3, none.getBooks().size());
    }

    @Test
    public void aTappedHotWordIsSearched() throws Exception {
        SearchContentActivity search = Robolectric.buildActivity(SearchContentActivity.class).setup().get();
        idle(2000);
        FlowLayout hot = (FlowLayout) search.findViewById(R.id.hotkey_flowlayout);
        // Child 1 is the second hot word. The idle comes before the start is read, so a search
        // that is handled later on the looper still counts.
        hot.getChildAt(1).performClick();
        idle(500);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals("猫咪", open.getStringExtra(SearchResult.EXTRA_TEXT));
    }

    @Test
    public void typingSuggestsTitlesAndATapSearchesIt() throws Exception {
        SearchContentActivity search = Robolectric.buildActivity(SearchContentActivity.class).setup().get();
        idle(1000);
        ClearAutoCompleteTextView edit = (ClearAutoCompleteTextView) search.findViewById(R.id.search_edit);
        // Focus is given before typing, as a user would, and the idle after setText lets the
        // suggestion lookup finish before the list is read.
        edit.requestFocus();
        edit.setText("食");
        idle(1500);
        ListView suggestions = (ListView) search.findViewById(R.id.search_list);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // The adapter item is the title string itself, and tapping that row must search exactly
        // that string.
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("早安食堂", suggestions.getAdapter().getItem(0));
        suggestions.performItemClick(null, 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals("早安食堂", open.getStringExtra(SearchResult.EXTRA_TEXT));
    }

    @Test
    public void categoriesListTheirPopularUpdatedAndFinishedBooks() throws Exception {
        SearchClassifyActivity classify = Robolectric.buildActivity(SearchClassifyActivity.class).setup().get();
        // The idle is longer because the tabs come from one reply and each tab's pages then load
        // their own lists.
        idle(3000);
        TabLayout tabs = (TabLayout) classify.findViewById(R.id.tablayout);
        assertEquals(6, tabs.getTabCount());
        TextView first = (TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_custom_rank_tv);
        assertEquals("冒险", first.getText().toString());
        // the first category's popular page holds its one book
        Fragment adventure = classify.getSupportFragmentManager().getFragments().get(0);
        List<Fragment> pages = adventure.getChildFragmentManager().getFragments();
        assertEquals(3, pages.size());
        assertEquals("[星海旅人]", titles(pages.get(0).getView(), new ArrayList<String>()).toString());
        assertEquals("[星海旅人]", titles(pages.get(1).getView(), new ArrayList<String>()).toString());
        // it is still running: the finished page finds nothing and says so
        assertEquals("[]", titles(pages.get(2).getView(), new ArrayList<String>()).toString());
        assertEquals(View.VISIBLE, pages.get(2).getView().findViewById(R.id.nosearch_result_layout).getVisibility());
        // the sort choice: 人气/更新/完结 in one group, one checked at a time; title bar with back above the tabs
        View sort = adventure.getView();
        assertEquals("人气", ((TextView) ((ViewGroup) sort.findViewById(R.id.id_radiogroup)).getChildAt(0)).getText().toString());
        // Finished is clicked first and is then checked; clicking popularity afterwards must leave
        // it unchecked.
        sort.findViewById(R.id.rb_finished).performClick();
        sort.findViewById(R.id.rb_popularity).performClick();
        assertFalse(((RadioButton) sort.findViewById(R.id.rb_finished)).isChecked());
        // getLocationInWindow fills [x, y], so index 1 compares heights. A back layout with at
        // least one child counts as having a back control.
        int[] title = new int[2], tab = new int[2];
        classify.findViewById(R.id.title_txt).getLocationInWindow(title);
        tabs.getLocationInWindow(tab);
        assertTrue(title[1] < tab[1] && ((ViewGroup) classify.findViewById(R.id.back_layout)).getChildCount() > 0);
    }

    @Test
    public void aBooksLabelOpensItsCategory() throws Exception {
        // Book id 2 is the book the keyword search found, so its label and category list are
        // known.
        CartoonDetailsActivity detail = Robolectric.buildActivity(CartoonDetailsActivity.class,
                new Intent().putExtra("BookId", 2)).setup().get();
        idle(3000);
        detail.findViewById(R.id.cartoon_label_tv).performClick();
        Intent info = shadowOf(detail).getNextStartedActivity();
        assertEquals(CartoonDetailsDialog.class.getName(), info.getComponent().getClassName());
        // No idle runs before the labels are read, so they must be in place once setup returns.
        CartoonDetailsDialog dialog = Robolectric.buildActivity(CartoonDetailsDialog.class, info).setup().get();
        ViewGroup labels = (ViewGroup) dialog.findViewById(R.id.dialog_cartoon_details_label_ll);
        assertEquals("悬疑", ((TextView) labels.getChildAt(0)).getText().toString());
        labels.getChildAt(0).performClick();
        Intent open = shadowOf(dialog).getNextStartedActivity();
        assertEquals(CategorySearchActivity.class.getName(), open.getComponent().getClassName());

        CategorySearchActivity category = Robolectric.buildActivity(CategorySearchActivity.class, open).setup().get();
        idle(3000);
        assertEquals("悬疑", ((TextView) category.findViewById(R.id.title_txt)).getText().toString());
        // The fragments list is read directly; index 2 is the finished tab.
        assertEquals("[猫咪侦探社]", titles(category.fragments.get(0).getView(), new ArrayList<String>()).toString());
        // it is still running: nothing on the finished tab
        assertEquals("[]", titles(category.fragments.get(2).getView(), new ArrayList<String>()).toString());
    }
}
