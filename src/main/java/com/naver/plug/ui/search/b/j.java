package com.naver.plug.ui.search.b;

import android.widget.TextView;

// The sort popup's action that picks "correct".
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
        SortOptionClickListener.onAccuracySelected(a, b);
    }
}
