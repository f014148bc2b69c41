package com.veldavan.face.api;

/** Callbacks of the SDK's UI. */
public interface IDTUICallBack {
    /** The buttons of a message box. */
    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }
}
