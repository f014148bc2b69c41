package faceverify;

import app.pelsafen.capture.PelsafenVerifyController;

import com.veldavan.face.log.RecordService;

/** Runs after each face-case collect upload: records how many are still under way. */
public final class CollectFinishTask implements Runnable {
    public final PelsafenVerifyController controller;

    public CollectFinishTask(PelsafenVerifyController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        RecordService.getInstance().recordEvent(2, "faceCaseCollectFinish", "pendingUploads",
                String.valueOf(controller.pendingUploads.get()));
    }
}
