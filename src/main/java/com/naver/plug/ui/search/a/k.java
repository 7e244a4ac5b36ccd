package com.naver.plug.ui.search.a;

import android.widget.TextView;

// The sort popup's action that picks "correct".
final class k implements Runnable {
    private final SortOptionClickListener a;
    private final TextView b;

    private k(SortOptionClickListener listener, TextView sortLabel) {
        this.a = listener;
        this.b = sortLabel;
    }

    static Runnable a(SortOptionClickListener listener, TextView sortLabel) {
        return new k(listener, sortLabel);
    }

    @Override public void run() {
        SortOptionClickListener.onAccuracySelected(a, b);
    }
}
