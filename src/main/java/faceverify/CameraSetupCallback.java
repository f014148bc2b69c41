package faceverify;

import android.content.Context;

import app.camera.CameraInterface;
import app.camera.ResultCallback;
import app.pelsafen.capture.FaceSessionManager;
import app.pelsafen.capture.PelsafenVerifyController;
import app.probe.LightProbe;

import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.pelsafen.base.algorithm.PelsafenCommonConfig;
import com.veldavan.pelsafen.base.face.PelsafenFaceService;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sets the capture going once the camera is there (on the camera thread): the shared controller
 * gets the camera, a face service made and configured from the session's protocol with the
 * controller as its callback, the light probe, the still-frame capture when the protocol asks for
 * chameleon frames, the collect video when the host records, and the host's result callback; then
 * frames reach the service (state 2). The screen hears whether the service is ready.
 */
public final class CameraSetupCallback implements ResultCallback<CameraInterface> {
    public final PelsafenVerifyController controller;
    public final Context context;
    public final ResultCallback<Boolean> initCallback;

    public CameraSetupCallback(PelsafenVerifyController controller, Context context, ResultCallback initCallback) {
        this.controller = controller;
        this.context = context;
        this.initCallback = initCallback;
    }

    @Override
    public void onResult(CameraInterface camera) {
        FaceSessionManager session = FaceSessionManager.getInstance();
        AndroidClientConfig clientConfig = session.getAndroidClientConfig();
        boolean ready = false;
        controller.camera = camera;
        if (camera != null && clientConfig != null) {
            PelsafenCommonConfig config = new PelsafenCommonConfig();
            HashMap<String, Object> params = new HashMap<>();
            params.put("upload", clientConfig.getUpload());
            config.parseConfig(params);
            PelsafenFaceService service = new PelsafenFaceService(controller);
            ready = service.init(config, clientConfig.getAlgorithm());
            controller.faceService = ready ? service : null;
        }
        controller.lightSensor = new LightProbe(context);
        controller.chameleonCapture = session.isEnableFlag() ? new ChameleonData() : null;
        controller.collectEnabled = session.isRecordingEnabled();
        controller.collectFrames = controller.collectEnabled ? new CopyOnWriteArrayList<>() : null;
        controller.resultCallback = FaceSessionManager.getVerifyCallback(session);
        if (ready) {
            controller.state = 2;
        }
        initCallback.onResult(ready);
    }
}
