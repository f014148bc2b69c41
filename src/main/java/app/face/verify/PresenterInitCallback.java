package app.face.verify;

import com.veldavan.face.log.RecordService;

import app.camera.ResultCallback;

public final class PresenterInitCallback implements ResultCallback {
    public final FaceVerifyController presenter;

    public PresenterInitCallback(FaceVerifyController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResult(Object data) {
        // Unboxing throws if data is null, so callers must pass a Boolean.
        boolean result = (Boolean) data;
        if (result) {
            RecordService.getInstance().recordEvent(2, "faceScan", "status", "faceScan init Success");
            // The retry count and start time are set before the countdown starts, so the countdown
            // sees fresh values. On failure it ends with Z1001 instead.
            this.presenter.retryCount = 0;
            this.presenter.scanStartTime = System.currentTimeMillis();
            this.presenter.startCountdown();
            return;
        }
        RecordService.getInstance().recordEvent(2, "faceScan", "status", "init pelsafen presenter fail");
        this.presenter.sendErrorMessage("Z1001", null);
    }
}
