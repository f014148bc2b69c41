package com.veldavan.face.ui.pelsafen;

/** The liveness page for elderly users (suitable type "1"): the tips are spoken as well. */
public class FaceShowElderlyFragment extends FaceShowFragment {
    @Override
    public void onUILoadSuccess() {
        super.onUILoadSuccess();
        if (dtCallBack != null) {
            dtCallBack.onElderAudioSwitch(true);
        }
    }
}
