package start;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaFormat;
import app.face.model.ModelDownloader;
import app.face.model.Prefs;
import app.pelsafen.capture.FaceSessionManager;
import java.io.File;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * "!Face certifyId [landscape|portrait]": the host app starts a face verification session, as a
 * host does (no facade: the session manager, the preferences, then the loading screen, or its
 * opaque landscape/portrait variant), and prints what reaches its result callback. The device has
 * a front camera and a video encoder. The session runs until it waits on the user.
 */
public class Face implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        String[] part = args.split("\\s+");
        String orientation = part.length > 1 ? part[1] : "";
        FaceSession.startServer();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera camera = Camera.open(0); // with the settings a real front camera reports besides Robolectric's
        camera.getParameters().unflatten(camera.getParameters().flatten() + ";horizontal-view-angle=62.0;vertical-view-angle=48.0;jpeg-quality=95");
        camera.release();
        int frame = 1280 * 720 * 3 / 2; // and a video encoder (Robolectric's pass-through codec) for its frames
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));

        FaceSessionManager session = FaceSessionManager.getInstance();
        session.reset();
        session.setCertifyId(part[0]);
        session.setVerifyCallback((code, msg) -> app.out.println("result: " + code + (msg != null ? " " + msg : "")));
        session.setContext(app.activity);
        Prefs.init(app.application);
        String screen = orientation.equals("landscape") ? "com.veldavan.face.ui.LandOpaqueFaceLoadingActivity"
                : orientation.equals("portrait") ? "com.veldavan.face.ui.PortOpaqueFaceLoadingActivity"
                : "app.faceverify.FaceLoadingActivity";
        Intent intent = new Intent().setClassName(app.activity, screen).putExtra("comeFrom", "host");
        if (!orientation.isEmpty()) intent.putExtra("ext_params_key_screen_orientation", orientation);
        app.activity.startActivity(intent);
        FaceSession.settle(app);
        app.out.println("model files: " + FaceSession.files(new File(ModelDownloader.getModelDir(app.application)))
                + ", face model asset: " + ModelDownloader.hasFaceAsset(app.application));
        app.out.println("language files: " + FaceSession.files(new File(app.application.getCacheDir(), "dtf/lang")));
    }

    /** The SDK's activity in front (for the steps that play the user). */
    static Activity front() {
        Activity activity = FaceSession.activity();
        if (activity == null) throw new IllegalStateException("no face verification screen is open");
        return activity;
    }
}
