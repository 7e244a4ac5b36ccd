package com.naver.plug.ui.search.b;

import android.widget.TextView;

// The sort popup's action that picks "recent".
final class i implements Runnable {
    private final SortOptionClickListener a;
    private final TextView b;

    private i(SortOptionClickListener listener, TextView sortLabel) {
        this.a = listener;
        this.b = sortLabel;
    }

    static Runnable a(SortOptionClickListener listener, TextView sortLabel) {
        return new i(listener, sortLabel);
    }

    @Override public void run() {
        SortOptionClickListener.onNewestSelected(a, b);
    }
}
