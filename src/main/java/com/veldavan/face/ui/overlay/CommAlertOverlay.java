package com.veldavan.face.ui.overlay;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An alert laid over a page: title, message, confirm and cancel, on a shadow that dims the page.
 */
public class CommAlertOverlay extends LinearLayout {
    public final TextView title;
    public final TextView message;
    public final TextView confirm;
    public final TextView cancel;

    public CommAlertOverlay(Context context) {
        super(context);
        setOrientation(VERTICAL);
        title = add(context);
        message = add(context);
        confirm = add(context);
        cancel = add(context);
        setBackgroundShadowAlpha(0.25f);
    }

    private TextView add(Context context) {
        TextView view = new TextView(context);
        addView(view);
        return view;
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setMsgColor(int color) {
        message.setTextColor(color);
    }

    public void setConfirmColor(int color) {
        confirm.setTextColor(color);
    }

    public void setCancelColor(int color) {
        cancel.setTextColor(color);
    }

    /** alpha 0 leaves the page as it is, 1 hides it behind black. */
    public void setBackgroundShadowAlpha(float alpha) {
        setBackgroundColor(Color.argb(Math.round(alpha * 255), 0, 0, 0));
    }
}
