/*
 * Exercises the liveness screen and its helpers: the countdown, the timeout and retry path that
 * ends in Z1006, errors reaching the host, the camera view before init, a light photo that fails,
 * and an encode request. open() sets up a front camera and the camera permission, then
 * reconfigures the FaceSessionManager singleton with a one-second attempt and one retry. It starts
 * the activity, waits for the controller state to reach 2, and returns the screen's controller.
 * results collects what the verify callback reports, as "code msg". idle() advances the main
 * looper in 10 ms steps, with short real sleeps so that background threads can run.
 */
package face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import app.camera.CameraParamsCallback;
import app.camera.CameraSurfaceView;
import app.face.model.CountdownTimer;
import app.face.verify.FaceVerifyController;
import app.faceverify.FaceVerifyActivity;
import app.pelsafen.capture.FaceSessionManager;
import app.pelsafen.capture.PelsafenVerifyController;
import app.probe.LightProbe;
import com.alibaba.fastjson.JSON;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.pelsafen.base.algorithm.TGFrame;
import com.veldavan.pelsafen.base.face.PelsafenFaceInfo;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** The liveness screen's countdown, retry limit and error codes, its camera view and its light photo. */
@RunWith(RobolectricTestRunner.class)
public class LivenessRulesTest {
    private final List<String> results = new ArrayList<>();

    /** The liveness screen of a session that allows one retry of a one-second attempt, once its camera is set up. */
    private FaceVerifyController open() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FaceSessionManager session = FaceSessionManager.getInstance();
        // The singleton keeps its state across tests, so it is reset before being configured.
        session.reset();
        session.setVerifyCallback((code, msg) -> results.add(code + " " + msg));
        session.setContext(RuntimeEnvironment.getApplication());
        Protocol protocol = new Protocol();
        // time 1 and retry 1 give a one-second attempt with one retry allowed. A single blink
        // liveness action is configured.
        protocol.protocolContent = JSON.parseObject("{'androidClientConfig': {'coll': {'time': 1, 'retry': 1},"
                + " 'algorithm': {'liveness_combination': ['zfaceBlinkLiveness']}}}", ProtocolContent.class);
        session.setProtocol(protocol);
        FaceVerifyActivity screen = Robolectric.buildActivity(FaceVerifyActivity.class).setup().get();
        // Polls up to 1000 times at 5 ms, about 5 seconds of real time. If state never reaches 2
        // the loop simply ends.
        for (int i = 0; i < 1000 && PelsafenVerifyController.instance.state != 2; i++) Thread.sleep(5);
        idle(0);
        return (FaceVerifyController) screen.wish;
    }

    /** Runs the main thread, then lets ms of device time pass, giving the countdown's thread its turn. */
    private static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // For example, idle(2500) runs 250 steps of 2 ms real sleep and 10 ms of looper time each,
        // about half a second of real time.
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static AlertDialog pressOk() {
        // Asserting that the latest dialog is showing makes a missing dialog fail here rather than
        // at the click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void theCountdownTicksEachSecondThenTimesOut() throws Exception {
        List<String> heard = new ArrayList<>();
        CountdownTimer.create(2, new CountdownTimer.TickListener() {
            @Override public void onTick(int remaining) { heard.add(String.valueOf(remaining)); }

            @Override public void onTimeout() { heard.add("timeout"); }
        });
        // create reports the starting value straight away, before any time passes.
        assertEquals(Arrays.asList("2"), heard);
        // Idles in 10 ms slices, up to 500 times, until four events arrive: ticks 2, 1 and 0, then
        // the timeout.
        for (int i = 0; i < 500 && heard.size() < 4; i++) idle(10);
        assertEquals(Arrays.asList("2", "1", "0", "timeout"), heard);
    }

    @Test
    public void anAttemptWithoutAFaceTimesOutIntoARetryAndAfterTheLimitIntoZ1006() throws Exception {
        open();
        // 2500 ms outlasts the one-second attempt, so a retry dialog appears. The second timeout
        // uses up the single retry, so the final dialog appears.
        idle(2500);
        assertEquals("Your face was not verified in time. Try again.", shadowOf(pressOk()).getMessage().toString());
        idle(2500);
        assertEquals("Verification did not succeed after several tries.", shadowOf(pressOk()).getMessage().toString());
        idle(0);
        // Z1006 arrives with an empty message, so the recorded entry ends in a space.
        assertEquals(Arrays.asList("Z1006 "), results);
    }

    @Test
    public void anErrorWithAnEmptyMessageOrWithoutACodeStillReachesTheHost() throws Exception {
        // Each open() resets the session and builds a new screen. An empty message keeps its code,
        // and a call with no code is reported as Z1000.
        open().sendErrorMessage("Z1020", "");
        idle(0);
        open().sendErrorMessage(null, null);
        idle(0);
        assertEquals(Arrays.asList("Z1020 ", "Z1000 "), results);
    }

    /** The camera view, asked to set and then to read its parameters before init has made the shared camera. */
    @Test
    public void cameraParametersBeforeInitReadAsEmpty() throws Exception {
        // Clearing the shared static camera makes the view behave as if init had not yet created
        // it.
        CameraSurfaceView.cameraInterface = null;
        CameraSurfaceView view = new CameraSurfaceView(RuntimeEnvironment.getApplication());
        CountDownLatch answered = new CountDownLatch(1);
        view.setCameraParameters(null);
        view.requestCameraParameters(new CameraParamsCallback(json -> {
            results.add((String) json);
            answered.countDown();
        }));
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("{}"), results);
    }

    /** The colour flash's light photo, when it cannot be written, is answered once: by onError. */
    @Test
    public void aLightPhotoThatCannotBeWrittenIsAnsweredOnlyByOnError() throws Exception {
        FaceSessionManager.getInstance().reset();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "probe.jpg");
        // Creating a directory at the photo's path makes writing the photo there fail.
        assertTrue(photo.mkdir());
        new LightProbe(RuntimeEnvironment.getApplication()).capturePhoto(Camera.open(0), new APICallback<String>() {
            @Override public void onSuccess(String json) { results.add("success " + json); }

            @Override public void onError(String code, String msg, String type) { results.add("error"); }
        });
        idle(1000);
        // The list must hold only "error", so a success reported alongside the error would fail
        // the test.
        assertEquals(Arrays.asList("error"), results);
    }

    /** With the evidence collector switched on, the engine's request to encode a face is answered. */
    @Test
    public void anEncodeRequestIsAnsweredOnceTheEvidenceIsMade() throws Exception {
        open();
        // The flag is set after open(), and loadFromProtocol reloads the client config so that the
        // flag takes effect.
        FaceSessionManager.getInstance().getAndroidClientConfig().clientExtParams = JSON.parseObject("{'EVIDENCE_COLLECT': 'true'}");
        ClientConfigUtil.loadFromProtocol();
        PelsafenFaceInfo face = new PelsafenFaceInfo();
        // The buffer is sized for a 4:2:0 YUV frame: 640 * 480 * 3 / 2 = 460,800 bytes.
        face.frame = new TGFrame(ByteBuffer.allocate(640 * 480 * 3 / 2), 640, 480, 0, 0, 0);
        CountDownLatch answered = new CountDownLatch(1);
        PelsafenVerifyController.instance.onEncodeFaceInfo(Arrays.asList(face), new APICallback<String>() {
            @Override public void onSuccess(String collectInfo) { answered.countDown(); }

            // Errors are ignored, so only a success releases the latch; an error shows up as the
            // await timing out.
            @Override public void onError(String code, String msg, String type) { }
        });
        assertTrue(answered.await(5, TimeUnit.SECONDS));
    }
}
