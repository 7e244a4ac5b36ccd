/*
 * Stand-in for the Naver Cafe SDK's popup helper, which no registry here serves: reads strings and
 * shows a list dialog whose picked item runs its action.
 */
package com.naver.plug.cafe.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.Pair;

import java.util.List;

public class PopupHelper {
    private final Context context;

    public PopupHelper(Context context) {
        this.context = context;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    /** Shows title over the pairs' labels; picking one runs its Runnable. */
    public void showPopup(String title, final List<Pair<String, Runnable>> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).first;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        items.get(which).second.run();
                    }
                })
                .show();
    }
}
