/*
 * Shows a two-entry sort popup for a search screen, each entry pairing a label with an action
 * built from this listener and the label view. When onNewestSelected or onAccuracySelected runs,
 * it writes the chosen label into the view, stores the sort order on the fragment and reruns the
 * search with the fragment's current query.
 */
package com.naver.plug.ui.search.a;

import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.util.ab;

import java.util.ArrayList;
import java.util.List;

class SortOptionClickListener extends ab {
    final SearchFragment fragment;
    final TextView sortLabel;

    SortOptionClickListener(SearchFragment fragment, TextView sortLabel) {
        this.fragment = fragment;
        this.sortLabel = sortLabel;
    }

    @Override public void onClick(View v) {
        List pairs = new ArrayList<>();
        // The order of the add calls sets the popup order, recent first and accuracy second; each
        // label comes from the same string resource its handler later writes into sortLabel.
        pairs.add(new Pair(fragment.popupHelper.getString(R.string.search_recent), NewestSortAction.create(this, sortLabel)));
        pairs.add(new Pair(fragment.popupHelper.getString(R.string.search_correct), AccuracySortAction.create(this, sortLabel)));
        fragment.popupHelper.showPopup("Sort", pairs);
    }

    // Picked "recent": sort by newest and search again.
    static void onNewestSelected(SortOptionClickListener listener, TextView sortLabel) {
        sortLabel.setText(listener.fragment.popupHelper.getString(R.string.search_recent));
        // sortBy must be assigned before the search call, because the call reads it back from the
        // fragment and would otherwise search with the old order.
        listener.fragment.sortBy = ArticlesAdapter.SORT_BY.NEWEST;
        SearchFragment fragment = listener.fragment;
        fragment.search(fragment.query, fragment.sortBy);
    }

    // Picked "correct": sort by accuracy and search again.
    static void onAccuracySelected(SortOptionClickListener listener, TextView sortLabel) {
        sortLabel.setText(listener.fragment.popupHelper.getString(R.string.search_correct));
        listener.fragment.sortBy = ArticlesAdapter.SORT_BY.ACC;
        SearchFragment fragment = listener.fragment;
        fragment.search(fragment.query, fragment.sortBy);
    }

}
