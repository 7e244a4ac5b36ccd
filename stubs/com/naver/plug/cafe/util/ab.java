/*
 * Stand-in for the Naver Cafe SDK's click-listener base class, which no registry here serves.
 */
package com.naver.plug.cafe.util;

import android.view.View;

public abstract class ab implements View.OnClickListener {
}
