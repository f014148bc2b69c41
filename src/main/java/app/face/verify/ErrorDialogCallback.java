package app.face.verify;

import com.veldavan.face.api.IDTUICallBack;

/**
 * OK finishes with the stored error code. Cancel takes no action.
 */
public final class ErrorDialogCallback implements IDTUICallBack.MessageBoxCallBack {
    public final String errorCode;
    public final FaceVerifyController presenter;

    public ErrorDialogCallback(FaceVerifyController presenter, String errorCode) {
        this.presenter = presenter;
        this.errorCode = errorCode;
    }

    @Override // com.veldavan.face.api.IDTUICallBack.MessageBoxCallBack
    public void onOK() {
        FaceVerifyController.finishWithError(this.presenter, this.errorCode);
    }

    @Override // com.veldavan.face.api.IDTUICallBack.MessageBoxCallBack
    public void onCancel() {
    }
}
