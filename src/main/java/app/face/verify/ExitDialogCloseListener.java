package app.face.verify;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.log.MemoryService;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.verify.R;
import com.veldavan.pelsafen.base.face.PelsafenFaceService;

import app.face.model.LanguageManager;
import app.pelsafen.capture.FrameCache;
import app.pelsafen.capture.PelsafenVerifyController;

public final class ExitDialogCloseListener implements IDTFragment.ICloseCallBack {
    public final FaceVerifyController presenter;

    public ExitDialogCloseListener(FaceVerifyController presenter) {
        this.presenter = presenter;
    }

    @Override // com.veldavan.face.api.IDTFragment.ICloseCallBack
    public void onBack() {
    }

    @Override // com.veldavan.face.api.IDTFragment.ICloseCallBack
    public void onClose() {
        PelsafenVerifyController controller = PelsafenVerifyController.instance;
        if (controller.faceService != null) {
            controller.faceService.updateNativeState(109, "");
        }
        MemoryService.getInstance().trigger("Z1008");
        // OK ends verification with Z1008, and cancel resets the action timer. The same code goes
        // to the memory trigger above.
        boolean shown = this.presenter.showMessageBox(LanguageManager.getFaceString(this.presenter.activity, "dialogExitTitle", R.string.dtf_message_box_title_exit_tip), LanguageManager.getFaceString(this.presenter.activity, "dialogExitMsg", R.string.dtf_message_box_message_exit_tip), LanguageManager.getFaceString(this.presenter.activity, "dialogExitConfirm", R.string.dtf_message_box_btn_ok_tip), LanguageManager.getFaceString(this.presenter.activity, "dialogExitCancel", R.string.dtf_message_box_btn_cancel_tip), "Z1008", new IDTUICallBack.MessageBoxCallBack() {
            @Override // com.veldavan.face.api.IDTUICallBack.MessageBoxCallBack
            public void onOK() {
                RecordService.getInstance().recordEvent(2, "userBack", "type", "pressCloseButton");
                ExitDialogCloseListener.this.presenter.sendErrorMessage("Z1008", null);
            }

            @Override // com.veldavan.face.api.IDTUICallBack.MessageBoxCallBack
            public void onCancel() {
                FaceVerifyController.resetActionTime(ExitDialogCloseListener.this.presenter);
            }
        });
        // The cleanup runs only when the dialog was actually shown. The trace message is logged
        // before FrameCache is reset, because resetting first would log an empty trace. Failures
        // from reset are ignored.
        if (shown) {
            RecordService.getInstance().recordEvent(2, "faceScanFailed", "errType", "back", "msg", FrameCache.instance.describe());
            FrameCache.instance.reset();
            PelsafenFaceService pelsafenService = PelsafenVerifyController.instance.faceService;
            if (pelsafenService != null) {
                try {
                    pelsafenService.reset();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
