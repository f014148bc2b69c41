/*
 * Relays the face screen's close and back events to the owning loading activity. Close opens its
 * exit dialog with argument 1, and back moves the activity's WebView back a page if one exists.
 */
package app.faceverify;

import com.veldavan.face.api.IDTFragment;

public final class CloseCallback implements IDTFragment.ICloseCallBack {
    public final FaceLoadingActivity owner;

    public CloseCallback(FaceLoadingActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onClose() {
        this.owner.showExitDialog(1);
    }

    @Override
    public final void onBack() {
        if (FaceLoadingActivity.getWebView(this.owner) != null) {
            FaceLoadingActivity.getWebView(this.owner).goBack();
        }
    }
}
