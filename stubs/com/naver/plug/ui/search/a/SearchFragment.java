/*
 * Stand-in for the Naver Cafe SDK's search screen, which no registry here serves. Its sort label
 * takes a SortOptionClickListener, as the SDK's screen does. The cafe server isn't rebuilt: search
 * only logs what it would ask for.
 */
package com.naver.plug.ui.search.a;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.util.PopupHelper;

public class SearchFragment extends Fragment {
    PopupHelper popupHelper;
    String query = "";
    ArticlesAdapter.SORT_BY sortBy = ArticlesAdapter.SORT_BY.NEWEST;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        popupHelper = new PopupHelper(getActivity());
        TextView sortLabel = new TextView(getActivity());
        sortLabel.setText(popupHelper.getString(R.string.search_recent));
        sortLabel.setOnClickListener(new SortOptionClickListener(this, sortLabel));
        return sortLabel;
    }

    void search(String query, ArticlesAdapter.SORT_BY sortBy) {
        Log.i("CafeSearch", "search query=" + query + " sort=" + sortBy);
    }
}
