package com.veldavan.face.api;

import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * A liveness page. The controller puts the camera and the colour-flash views in its containers
 * and tells it what happens; the page answers through its callbacks.
 */
public interface IDTFragment {
    /** The page's close button and back key. */
    interface ICloseCallBack {
        void onClose();

        void onBack();
    }

    /** What the user changes on the page. */
    interface IDTCallBack {
        void onFaceRegionChange(Map<String, Object> region);

        void onElderAudioSwitch(boolean on);
    }

    FrameLayout getCameraContainer();

    FrameLayout getPhotinusContainer();

    void setCloseCallBack(ICloseCallBack callBack);

    void setDTCallBack(IDTCallBack callBack);

    void onUILoadSuccess();

    boolean onBackPressed();

    void onCameraPreviewBegin(int stage);

    void onCameraPreviewEnd();

    void onCameraSizeChanged(double width, double height);

    void onFaceTipsUpdateFace(String title, String tip, Bundle extras);

    void onTimeChanged(int remaining, int total);

    void onRetry(int count);

    void onVerifyBegin();

    void onVerifyEnd();

    void onPhotinusBegin();

    void onPhotinusColorUpdate(int color);

    void onPhotinusInterrupt();

    void onPhotinusEnd();

    boolean onMessageBoxShow(String title, String msg, String ok, String cancel, String code,
                             IDTUICallBack.MessageBoxCallBack callBack);

    boolean hasShowMessageBox();

    void hideMessageBox();
}
