/*
 * Posted on the controller's handler once verification is enqueued: it ends the fragment's verify
 * view, moves the session to its next flow with DTFaceFacade.S_EXTRAS, then finishes the activity,
 * in that order.
 */
package app.face.verify;

import app.pelsafen.capture.FaceSessionManager;

import com.veldavan.face.verify.DTFaceFacade;

public final class VerifyFinishTask implements Runnable {
    public final FaceVerifyController owner;

    public VerifyFinishTask(FaceVerifyController controller) {
        owner = controller;
    }

    @Override
    public final void run() {
        owner.fragment.onVerifyEnd();
        FaceSessionManager.getInstance().gotoNextFlow(owner.activity, DTFaceFacade.S_EXTRAS);
        owner.activity.finish();
    }
}
