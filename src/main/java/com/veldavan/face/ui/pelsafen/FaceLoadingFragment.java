/*
 * The controller drives this page only through IDTLoadingFragment calls. Each show or hide call
 * sets a flag, and apply() then writes all three flags to the views, so calls made before
 * onCreateView or after onDestroyView only store the flag. The close and back buttons forward to
 * whichever close callback is set at the moment of the click. One dialog reference is kept so that
 * a new box or the view's teardown can dismiss the old one.
 */
package com.veldavan.face.ui.pelsafen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ui.widge.DtfWaveView;
import com.veldavan.face.verify.R;

/**
 * The SDK's default loading page: a title bar (close, and back while an outside page is open in
 * the guide), the guide page's progress bar (R.id.pb) and container, a loading wave, and the
 * message boxes (dialogs). What the screen asks before the view exists is kept and applied when
 * it is made.
 */
public class FaceLoadingFragment extends Fragment implements IDTLoadingFragment {
    private IDTFragment.ICloseCallBack closeCallBack;
    /**
     * Starts true, so a newly made view shows the loading wave until hideLoadingView is called.
     */
    private boolean loadingShown = true;
    private boolean authorizationShown;
    private boolean externalUrl;
    private View root;
    /**
     * The last box shown. It is dismissed when a new box replaces it and again in onDestroyView.
     */
    private AlertDialog messageBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        root = inflater.inflate(R.layout.pelsafen_loading_fragment, container, false);
        root.findViewById(R.id.pelsafen_title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read at click time, so one set after the view was made is still
                // used. With no callback set, the click does nothing.
                if (closeCallBack != null) {
                    closeCallBack.onClose();
                }
            }
        });
        root.findViewById(R.id.pelsafen_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeCallBack != null) {
                    closeCallBack.onBack();
                }
            }
        });
        DtfWaveView wave = root.findViewById(R.id.pelsafen_loading_wave);
        wave.setCircleShape();
        wave.startWave();
        // Applies flags set before the view existed. For example, calling initTitleBar(true) early
        // shows the back button as soon as the view is made.
        apply();
        return root;
    }

    @Override
    public void onDestroyView() {
        if (messageBox != null) {
            messageBox.dismiss();
            messageBox = null;
        }
        // Nulling root makes apply() and getAuthorizationViewContainer skip the destroyed view.
        // The flags are kept for the next onCreateView.
        root = null;
        super.onDestroyView();
    }

    private void apply() {
        if (root != null) {
            root.findViewById(R.id.pelsafen_loading_view).setVisibility(loadingShown ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.pelsafen_authorization_container).setVisibility(authorizationShown ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.pelsafen_title_back).setVisibility(externalUrl ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onUILoadSuccess() {
        RecordService.getInstance().recordEvent(2, "loadingFragment", "status", "loaded");
    }

    @Override
    public void setCloseCallBack(IDTFragment.ICloseCallBack callBack) {
        closeCallBack = callBack;
    }

    @Override
    public void showLoadingView() {
        loadingShown = true;
        apply();
    }

    @Override
    public void hideLoadingView() {
        loadingShown = false;
        apply();
    }

    @Override
    public ViewGroup getAuthorizationViewContainer() {
        // Returns null while there is no view, so the guide page can only be added after
        // onCreateView has run.
        return root != null ? root.findViewById(R.id.pelsafen_authorization_container) : null;
    }

    @Override
    public void showAuthorizationView() {
        authorizationShown = true;
        apply();
    }

    @Override
    public void hideAuthorizationView() {
        authorizationShown = false;
        apply();
    }

    @Override
    public void initTitleBar(boolean externalUrl) {
        this.externalUrl = externalUrl;
        apply();
    }

    /** A dialog that only its buttons close; a new box replaces the one shown. */
    @Override
    public void showMessageBox(String title, String msg, String positive, String negative, String code,
                               final IMessageBoxCB callBack) {
        // A dialog needs a live activity. With no activity, or one that is finishing, the box is
        // only logged and its callback never fires.
        if (getActivity() == null || getActivity().isFinishing()) {
            RecordService.getInstance().recordEvent(4, "messageBox", "code", code, "msg", "no activity");
            return;
        }
        // Only one box is shown at a time. The old one is dismissed without calling its callback.
        if (messageBox != null && messageBox.isShowing()) {
            messageBox.dismiss();
        }
        // Because the dialog is not cancelable, the back key and outside taps leave it open. A
        // button press closes it, as AlertDialog does, and calls onOK or onCancel when a callback
        // was given.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callBack != null) {
                            callBack.onOK();
                        }
                    }
                });
        // A null negative text gives a one-button box, so onCancel can never fire for it.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callBack != null) {
                        callBack.onCancel();
                    }
                }
            });
        }
        RecordService.getInstance().recordEvent(2, "messageBox", "code", code, "title", title);
        // show() builds and displays the dialog in one call, and the returned dialog is kept so it
        // can be dismissed later.
        messageBox = builder.show();
    }
}
