package faceverify;

import app.camera.CameraData;
import app.pelsafen.capture.PelsafenVerifyController;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ends the buffering of the collect video: the frames buffered so far become its frames (unless it
 * already has some), and the armed action countdown is dropped.
 */
public final class ExitTask implements Runnable {
    public final PelsafenVerifyController controller;

    public ExitTask(PelsafenVerifyController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        CopyOnWriteArrayList<CameraData> pending = controller.pendingFrames;
        CopyOnWriteArrayList<CameraData> collected = controller.collectFrames;
        if (collected != null && collected.isEmpty() && pending != null) {
            collected.addAll(pending);
        }
        controller.clearList(pending);
        controller.retryPending = false;
    }
}
