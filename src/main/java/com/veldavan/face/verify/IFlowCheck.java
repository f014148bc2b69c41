package com.veldavan.face.verify;

import android.content.Context;

import java.util.Map;

/** Moves a session of several steps on to its next step. */
public interface IFlowCheck {
    /** Returns true when the next step was started or an error reported. */
    boolean gotoNextFlow(Context context, String method, String uri, Map headers);

    String getCurrentFlow();
}
