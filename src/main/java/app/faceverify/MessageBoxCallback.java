/*
 * Message-box callback for the loading activity: OK ends loading with the reason fixed at
 * construction, and cancel does nothing.
 */
package app.faceverify;

import com.veldavan.face.api.IDTLoadingFragment;

public final class MessageBoxCallback implements IDTLoadingFragment.IMessageBoxCB {
    public final FaceLoadingActivity owner;
    public final String reason;

    public MessageBoxCallback(FaceLoadingActivity owner, String reason) {
        this.owner = owner;
        this.reason = reason;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onOK() {
        this.owner.exitLoading(this.reason);
    }
}
