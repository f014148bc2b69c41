package com.veldavan.face.api;

import android.view.ViewGroup;

/**
 * The loading page: a progress view, a container for the guide page, a title bar and message
 * boxes.
 */
public interface IDTLoadingFragment {
    /** The buttons of a message box. */
    interface IMessageBoxCB {
        void onOK();

        void onCancel();
    }

    void onUILoadSuccess();

    void setCloseCallBack(IDTFragment.ICloseCallBack callBack);

    void showLoadingView();

    void hideLoadingView();

    ViewGroup getAuthorizationViewContainer();

    void showAuthorizationView();

    void hideAuthorizationView();

    void initTitleBar(boolean externalUrl);

    /** negative may be null for a box with one button. */
    void showMessageBox(String title, String msg, String positive, String negative, String code, IMessageBoxCB callBack);
}
