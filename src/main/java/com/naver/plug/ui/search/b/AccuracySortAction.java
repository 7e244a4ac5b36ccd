/*
 * Holds a listener and a sort label so that the choice can run later as a plain Runnable; run only
 * hands both to SortOptionClickListener's static accuracy handler.
 */
package com.naver.plug.ui.search.b;

import android.widget.TextView;

// The sort popup's action that picks "correct".
final class AccuracySortAction implements Runnable {
    private final SortOptionClickListener listener;
    private final TextView sortLabel;

    private AccuracySortAction(SortOptionClickListener listener, TextView sortLabel) {
        this.listener = listener;
        this.sortLabel = sortLabel;
    }

    /**
     * The constructor is private, so create is the only way to get one.
     */
    static Runnable create(SortOptionClickListener listener, TextView sortLabel) {
        return new AccuracySortAction(listener, sortLabel);
    }

    @Override public void run() {
        SortOptionClickListener.onAccuracySelected(listener, sortLabel);
    }
}
