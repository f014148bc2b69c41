package faceverify;

import app.pelsafen.capture.PelsafenVerifyController;

/** The collect video of a capture: its path goes into the upload data, then the capture completes (902). */
public final class VideoUploadCallback implements UploadCallback {
    public final PelsafenVerifyController controller;

    public VideoUploadCallback(PelsafenVerifyController controller) {
        this.controller = controller;
    }

    @Override
    public void onUploaded(String videoPath, String recordMap) {
        controller.uploadData.videoPath = videoPath;
        controller.sendMessageCode(902);
    }

    @Override
    public void onFailed() {
        controller.sendMessageCode(902);
    }
}
