/*
 * Checks the rules that the session start depends on. These cover rejecting protocols with Z1025,
 * adapting the init answer, asking for the camera permission and handling a refusal, keeping only
 * a model with the right MD5, and choosing language packs and custom config. They also cover
 * requiring a front camera and a loading wave at zero width. Before each test the
 * FaceSessionManager singleton is reset and its verify callback records result codes in results.
 * After each test any server is stopped and the static permissionToastEnabled flag is switched
 * back on.
 */
package face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import app.face.model.LanguageManager;
import app.face.model.ModelDownloader;
import app.faceverify.FaceLoadingActivity;
import app.faceverify.FaceUtils;
import app.faceverify.ProtocolInitCallback;
import app.pelsafen.capture.FaceSessionManager;
import baseverify.EnvChecker;
import baseverify.ModelVerifier;
import baseverify.VerifyCallback;
import baseverify.VerifyStarter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.ui.widge.DtfWaveView;
import com.veldavan.face.verify.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import start.Frames;
import verifyserver.VerifyServer;

/** The rules the session start rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoadingRulesTest {
    /**
     * The list is synchronized because callbacks may add codes from threads other than the test's.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private final Context context = RuntimeEnvironment.getApplication();
    private VerifyServer server;

    @Before
    public void session() {
        FaceSessionManager.getInstance().reset();
        FaceSessionManager.getInstance().setVerifyCallback((code, msg) -> results.add(code));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // permissionToastEnabled is static, so it is restored here in case a test switched it off.
        FaceUtils.permissionToastEnabled = true;
    }

    /** A loading screen, created and shown (no init request: that is sent on its first resume). */
    private static FaceLoadingActivity loadingScreen() {
        FaceLoadingActivity activity = Robolectric.buildActivity(FaceLoadingActivity.class).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void protocolsThatFailTheirChecksEndTheSessionWithZ1025() {
        // Three bad answers. The first is signed as md5 of the content plus "id-2" while the
        // callback expects id-1. The second is signed correctly but has no androidClientConfig.
        // The third is not JSON at all. Each must end the session with Z1025.
        ProtocolInitCallback init = new ProtocolInitCallback(loadingScreen(), "id-1");
        String content = "{\"token\":\"t\",\"androidClientConfig\":{}}";
        init.onSuccess("{\"content\":" + JSON.toJSONString(content) + ",\"sign\":\"" + Protocol.md5Hex(content + "id-2") + "\"}", null, null);
        String noConfig = "{\"token\":\"t\"}";
        init.onSuccess("{\"content\":" + JSON.toJSONString(noConfig) + ",\"sign\":\"" + Protocol.md5Hex(noConfig + "id-1") + "\"}", null, null);
        init.onSuccess("not json", null, null);
        idle();
        assertEquals(Arrays.asList("Z1025", "Z1025", "Z1025"), results);
    }

    @Test
    public void initRequestAdaptsTheServersAnswer() {
        List<String> seen = new ArrayList<>();
        // init returns the request as a map holding api, certifyId, metaInfo and a callback. That
        // callback turns the server's answer into VerifyCallback calls.
        Map<String, Object> request = VerifyStarter.init("id-1", "meta", new VerifyCallback() {
            @Override public void onError(String resultId, String resultType) { seen.add("error " + resultId + " " + resultType); }

            @Override public void onServerError(String status, String msg) { seen.add("server " + status + " " + msg); }

            @Override public void onSuccess(String protocol, String extParams, String wishConfig) {
                seen.add("protocol " + protocol + " " + extParams + " " + wishConfig);
            }
        });
        assertEquals("init id-1 meta", request.get("api") + " " + request.get("certifyId") + " " + request.get("metaInfo"));
        @SuppressWarnings("unchecked")
        APICallback<Object> callback = (APICallback<Object>) request.get("callback");
        // An OK answer reaches onSuccess with the protocol, the extParams and a null wishConfig. A
        // network failure reaches onError as Z1011 with the type "network".
        callback.onSuccess(JSON.parseObject("{\"retCode\":\"OK\",\"protocol\":\"p\",\"extParams\":\"{}\"}"));
        callback.onError("NETWORK", "refused", "network");
        assertEquals(Arrays.asList("protocol p {} null", "error Z1011 network"), seen);
    }

    @Test
    public void aMissingCameraIsAskedForWithTheToastAndItsRefusalIsAsked() {
        FaceLoadingActivity screen = loadingScreen();
        // No permission has been granted in this test, so only the camera is needed.
        // checkPermissions then returns false and requests it.
        assertTrue(screen.needsCameraPermission());
        assertFalse(screen.needsAudioPermission());
        assertFalse(screen.checkPermissions());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // The camera is requested with request code 1024.
        assertEquals(1024, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertTrue(toastShown(screen));

        // For a denial on this screen, the refusal dialog's negative button ends the session with
        // Z1030.
        screen.onPermissionsDenied(Arrays.asList(Manifest.permission.RECORD_AUDIO));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Z1030"), results);

        FaceLoadingActivity other = loadingScreen();
        // When the camera is refused on a second screen, the positive button opens this app's
        // details in settings with a "package:" URI. No second result code is added.
        other.onPermissionsDenied(Arrays.asList(Manifest.permission.CAMERA));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(other).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), String.valueOf(settings.getData()));
        assertEquals(Arrays.asList("Z1030"), results);
    }

    @Test
    public void aGrantedCameraAsksNothingAndTheToastCanBeSwitchedOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FaceLoadingActivity screen = loadingScreen();
        assertTrue(screen.checkPermissions());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Revokes the grant made above, so that the quiet screen needs the camera again but shows
        // no toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FaceUtils.permissionToastEnabled = false;
        FaceLoadingActivity quiet = loadingScreen();
        assertFalse(quiet.checkPermissions());
        assertFalse(toastShown(quiet));
    }

    private static boolean toastShown(FaceLoadingActivity screen) {
        // Searches the window's view tree for the permission toast view.
        return Frames.find(screen.getWindow().getDecorView(), app.faceverify.PermissionToastView.class) != null;
    }

    @Test
    public void aModelIsKeptOnlyWhenItsMd5IsTheExpectedOne() throws Exception {
        server = VerifyServer.start(0);
        // The server serves the model from the stubs data directory. Its MD5 is computed over the
        // file read as UTF-8 text, the same string input that Protocol.md5Hex receives.
        String url = server.url() + "files/models/pelsafen.face_high.dat";
        String md5 = Protocol.md5Hex(new String(Files.readAllBytes(new File("stubs/verifyserver/data/files/models/pelsafen.face_high.dat").toPath()), StandardCharsets.UTF_8));
        File dir = new File(ModelDownloader.getModelDir(context));

        // With a non-matching MD5 the download fails with MD5-ERROR and leaves the model directory
        // empty.
        assertEquals("error DOWNLOAD-ERROR MD5-ERROR", download(new ModelVerifier("0123456789abcdef0123456789abcdef", "other_high"), url));
        assertEquals("[]", Arrays.toString(dir.list()));
        assertEquals("ok " + new File(dir, md5 + "_high"), download(new ModelVerifier(md5, md5 + "_high"), url));

        // The saved copy is overwritten with other content and downloaded again. The path stays
        // the same and the file's MD5 is the expected one again, so the altered copy was not kept.
        Files.write(new File(dir, md5 + "_high").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertEquals("ok " + new File(dir, md5 + "_high"), download(new ModelVerifier(md5, md5 + "_high"), url));
        assertEquals(md5, app.face.model.DataUtils.fileMd5(new File(dir, md5 + "_high").getPath()));
    }

    private String download(ModelVerifier verifier, String url) throws InterruptedException {
        String[] answer = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        verifier.download(context, Arrays.asList(url), false, new APICallback<Object>() {
            @Override public void onSuccess(Object path) { answer[0] = "ok " + path; done.countDown(); }

            @Override public void onError(String code, String msg, String type) { answer[0] = "error " + code + " " + msg; done.countDown(); }
        });
        // Waits up to 20 seconds for either callback, and fails the test if neither fires.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return answer[0];
    }

    @Test
    public void languageFilesComeFromOneLanguageTheSessionsWhenEveryPackHasIt() throws Exception {
        // Packs are named DTF_<kind>_<language>_v<n>.json, and the session's agent id is en-US.
        // With all four packs present, the EN-US guide title is used.
        File dir = new File(context.getCacheDir(), "dtf/lang");
        dir.mkdirs();
        lang(dir, "DTF_GUIDE_EN-US_v2.json", "US title");
        lang(dir, "DTF_FACE_EN-US_v2.json", "US face");
        lang(dir, "DTF_GUIDE_EN_v1.json", "EN title");
        lang(dir, "DTF_FACE_EN_v1.json", "EN face");
        FaceSessionManager.getInstance().setAgentId("en-US");
        assertEquals("US title", exitTitle());
        // Without its FACE pack, EN-US is incomplete, so the title comes from the EN packs. Once
        // EN also loses its FACE pack, no language is complete and the built-in string resource is
        // used.
        new File(dir, "DTF_FACE_EN-US_v2.json").delete();
        assertEquals("EN title", exitTitle());
        new File(dir, "DTF_FACE_EN_v1.json").delete();
        assertEquals(context.getString(R.string.pelsafen_dialog_exit_ask), exitTitle());
    }

    @Test
    public void customConfigSkipsTopLevelValuesThatAreNoGroup() {
        // The top-level "version" string is not a group and is skipped, while faceConfig is
        // applied. loadConfig returns "" for this input.
        assertEquals("", LanguageManager.loadConfig(0, "{\"version\": \"v1\", \"faceConfig\": {\"dialogExitTitle\": \"Custom title\"}}"));
        assertEquals("Custom title", LanguageManager.getFaceString(context, "dialogExitTitle", R.string.pelsafen_dialog_exit_ask));
        // LanguageManager keeps the loaded config in static state, so it is cleared for later
        // tests.
        LanguageManager.reset();
    }

    private static void lang(File dir, String name, String title) throws Exception {
        JSONObject pack = new JSONObject();
        pack.put("guideConfig", Collections.singletonMap("dialogExitTitle", title));
        Files.write(new File(dir, name).toPath(), pack.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private String exitTitle() {
        // Resetting before each read makes the packs be read again from disk after a file is
        // deleted.
        LanguageManager.reset();
        return LanguageManager.getGuideString(context, R.string.pelsafen_dialog_exit_ask, "dialogExitTitle");
    }

    @Test
    public void aFaceSessionNeedsAFrontCamera() {
        // With no cameras the check returns -1. With only a back camera it still returns -1.
        // Adding a front camera at index 1 makes it return 0.
        ShadowCamera.clearCameraInfo();
        assertEquals(-1, EnvChecker.checkEnv(EnvChecker.TYPE_FACE));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        assertEquals(-1, EnvChecker.checkEnv(EnvChecker.TYPE_FACE));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        assertEquals(0, EnvChecker.checkEnv(EnvChecker.TYPE_FACE));
    }

    /** The loading wave, laid out again at no width, draws nothing rather than crashing. */
    @Test
    public void theLoadingWaveAtNoWidthDrawsNothing() {
        DtfWaveView wave = new DtfWaveView(context, null);
        // A first layout at 96 gives the view a size before it is laid out again at zero width.
        // The test makes no assertion, so it passes only if drawing does not throw.
        wave.layout(0, 0, 96, 96);
        wave.layout(0, 0, 0, 96);
        wave.draw(new android.graphics.Canvas());
    }
}
