/*
 * Serves as the liveness page's view layer. onCreateView inflates the layout and wires the close
 * button to closeCallBack. The controller then drives the page through the IDTFragment methods: it
 * sets the title, tip and timer text, shows or hides the colour-flash container, and shows at most
 * one message dialog at a time. The root field is the shared state, and text updates and container
 * lookups do nothing or return null while it is unset, which is before onCreateView and after
 * onDestroyView.
 */
package com.veldavan.face.ui.pelsafen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.verify.R;

/**
 * The SDK's liveness page: the camera preview and the colour flash fill it, a panel on top shows
 * the close button, the tip and the time left, and message boxes are dialogs.
 */
public class FaceShowFragment extends Fragment implements IDTFragment {
    /**
     * Set from outside through setCloseCallBack; while it is null the close button does nothing.
     */
    protected IDTFragment.ICloseCallBack closeCallBack;
    /**
     * Protected so subclasses can use it; the elderly page calls it after the UI loads to switch
     * on spoken tips.
     */
    protected IDTFragment.IDTCallBack dtCallBack;
    private View root;
    /**
     * The page's single dialog, read by hasShowMessageBox and hideMessageBox; onMessageBoxShow
     * refuses a new box while this one is showing.
     */
    private AlertDialog messageBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.pelsafen_face_show_fragment, container, false);
        root.findViewById(R.id.pelsafen_face_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeCallBack != null) {
                    closeCallBack.onClose();
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        // The dialog goes with the view so it does not outlive the page, and root is cleared so
        // later controller calls become no-ops.
        hideMessageBox();
        root = null;
        super.onDestroyView();
    }

    /**
     * Updates arriving without a view are dropped; the id must name a TextView in the layout, or
     * the cast throws.
     */
    private void setText(int id, String text) {
        if (root != null) {
            ((TextView) root.findViewById(id)).setText(text);
        }
    }

    @Override
    public FrameLayout getCameraContainer() {
        // Returns null without a view, so callers must check before adding the preview.
        return root != null ? root.findViewById(R.id.pelsafen_camera_container) : null;
    }

    @Override
    public FrameLayout getPhotinusContainer() {
        return root != null ? root.findViewById(R.id.pelsafen_photinus_container) : null;
    }

    @Override
    public void setCloseCallBack(IDTFragment.ICloseCallBack callBack) {
        closeCallBack = callBack;
    }

    @Override
    public void setDTCallBack(IDTFragment.IDTCallBack callBack) {
        dtCallBack = callBack;
    }

    @Override
    public void onUILoadSuccess() {
        RecordService.getInstance().recordEvent(2, "faceShowFragment", "status", "loaded");
    }

    /** Back is the controller's: it asks whether to leave. */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCameraPreviewBegin(int stage) {
        RecordService.getInstance().recordEvent(2, "faceShowFragment", "preview", "begin " + stage);
    }

    @Override
    public void onCameraPreviewEnd() {
        RecordService.getInstance().recordEvent(2, "faceShowFragment", "preview", "end");
    }

    @Override
    public void onCameraSizeChanged(double width, double height) {
        RecordService.getInstance().recordEvent(2, "faceShowFragment", "previewSize", width + "x" + height);
    }

    @Override
    public void onFaceTipsUpdateFace(String title, String tip, Bundle extras) {
        setText(R.id.pelsafen_face_title, title);
        setText(R.id.pelsafen_face_tip, tip);
    }

    @Override
    public void onTimeChanged(int remaining, int total) {
        // Only remaining is shown and total is ignored; remaining 12 formats the time-left string
        // with 12.
        setText(R.id.pelsafen_face_time, getString(R.string.pelsafen_face_time_left, remaining));
    }

    @Override
    public void onRetry(int count) {
        // A retry clears the old tip, and the next onFaceTipsUpdateFace fills it again.
        setText(R.id.pelsafen_face_tip, "");
    }

    @Override
    public void onVerifyBegin() {
        setText(R.id.pelsafen_face_tip, getString(R.string.pelsafen_face_verifying));
        // The countdown text is cleared once verification starts, so a stale time is not left on
        // screen.
        setText(R.id.pelsafen_face_time, "");
    }

    @Override
    public void onVerifyEnd() {
    }

    @Override
    public void onPhotinusBegin() {
        FrameLayout photinus = getPhotinusContainer();
        if (photinus != null) {
            photinus.setVisibility(View.VISIBLE);
        }
    }

    /** The controller paints the colour over the page. */
    @Override
    public void onPhotinusColorUpdate(int color) {
    }

    @Override
    public void onPhotinusInterrupt() {
    }

    @Override
    public void onPhotinusEnd() {
        FrameLayout photinus = getPhotinusContainer();
        if (photinus != null) {
            photinus.setVisibility(View.GONE);
        }
    }

    /** A dialog that only its buttons close; ok or cancel may be null for a box without it. */
    @Override
    public boolean onMessageBoxShow(String title, String msg, String ok, String cancel, String code,
                                    final IDTUICallBack.MessageBoxCallBack callBack) {
        // Returns false without showing anything when there is no activity, the activity is
        // finishing, or a box is already visible.
        if (getActivity() == null || getActivity().isFinishing() || hasShowMessageBox()) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setCancelable(false);
        // A null label leaves that button out; with both labels null, only hideMessageBox can
        // close the box.
        if (ok != null) {
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // callBack is used only inside the click handlers, so a null callBack fails
                    // only when a button is pressed.
                    callBack.onOK();
                }
            });
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBack.onCancel();
                }
            });
        }
        RecordService.getInstance().recordEvent(2, "messageBox", "code", code, "title", title);
        // The reference is kept so hideMessageBox and hasShowMessageBox can reach this dialog.
        messageBox = builder.show();
        return true;
    }

    @Override
    public boolean hasShowMessageBox() {
        // A box closed by its button is no longer showing even though the reference remains, so a
        // new box may then be shown.
        return messageBox != null && messageBox.isShowing();
    }

    @Override
    public void hideMessageBox() {
        if (messageBox != null) {
            messageBox.dismiss();
            // Cleared so the dismissed dialog is not held and a second call does nothing.
            messageBox = null;
        }
    }
}
