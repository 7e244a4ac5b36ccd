package com.naver.plug.ui.search.a;

import android.widget.TextView;

// The sort popup's action that picks "recent".
final class j implements Runnable {
    private final SortOptionClickListener a;
    private final TextView b;

    private j(SortOptionClickListener listener, TextView sortLabel) {
        this.a = listener;
        this.b = sortLabel;
    }

    static Runnable a(SortOptionClickListener listener, TextView sortLabel) {
        return new j(listener, sortLabel);
    }

    @Override public void run() {
        SortOptionClickListener.onNewestSelected(a, b);
    }
}
