/*
 * Tests variant a of the search fragment's sort label. A click opens a "Sort" list with the recent
 * and correct strings. Picking an item sets the label text and fragment.sortBy, then searches
 * again, logging the query and sort under the CafeSearch tag. Index 1 maps to correct and ACC,
 * index 0 to recent and NEWEST.
 */
package com.naver.plug.ui.search.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SortOptionClickListenerTest {
    @Test
    public void pickedSortSetsLabelAndOrderAndSearchesAgain() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SearchFragment fragment = new SearchFragment();
        fragment.query = "dance";
        // commitNow attaches the fragment synchronously, so its view exists on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment's root view is the clickable label itself.
        TextView label = (TextView) fragment.getView();
        String recent = host.getString(R.string.search_recent);
        String correct = host.getString(R.string.search_correct);

        label.performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sort", shadowOf(popup).getTitle().toString());
        assertArrayEquals(new CharSequence[] {recent, correct}, shadowOf(popup).getItems());
        shadowOf(popup).clickOnItem(1);
        assertEquals(correct, label.getText().toString());
        assertEquals(ArticlesAdapter.SORT_BY.ACC, fragment.sortBy);
        assertEquals("search query=dance sort=ACC", lastSearch());

        // Switching back proves that the label and the order both follow each pick, not just the
        // first one.
        label.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(recent, label.getText().toString());
        assertEquals(ArticlesAdapter.SORT_BY.NEWEST, fragment.sortBy);
        assertEquals("search query=dance sort=NEWEST", lastSearch());
    }

    private static String lastSearch() {
        // The newest CafeSearch entry. With no entries, get(-1) throws and the test fails.
        return ShadowLog.getLogsForTag("CafeSearch").get(ShadowLog.getLogsForTag("CafeSearch").size() - 1).msg;
    }
}
