/*
 * Drives a face verification session through script lines given to App.exec, and checks the lines
 * each step prints. Each test gets a fresh App whose output goes into the shared text buffer, with
 * FaceSession.reset run before launch and FaceSession.stopServer after the test. The play helper
 * clears that buffer before each batch, so every assertion sees only what its own lines printed.
 * Tests chain steps in the order the session needs them: !Face starts it, !Agree and !Permission
 * answer the prompts, !Frames feeds the camera and !Oss store lists what was uploaded.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session start as the README's example runs it: the host app starts a session against the
 * verify server stand-in, and the user agrees, answers the permission prompt or presses back;
 * then the liveness screen and the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceStartTest {

    /**
     * Holds everything the App prints; play resets it, so it only ever holds the output of the
     * latest batch of lines.
     */
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private App app;

    @Before
    public void launch() throws Exception {
        // FaceSession.reset comes before App.launch, so whatever it sets up is already in place
        // when the App starts.
        FaceSession.reset();
        // Autoflush makes each println reach the buffer at once, so play can read it as soon as
        // exec returns; UTF-8 matches how play decodes it.
        app = App.launch(new PrintStream(text, true, "UTF-8"));
    }

    @After
    public void stopServer() {
        FaceSession.stopServer();
    }

    /** Runs the lines and returns what they printed, from the first line on. */
    private List<String> play(String... lines) throws Exception {
        // Clearing first keeps output from earlier steps out of the returned list.
        text.reset();
        for (String line : lines) app.exec(line);
        // When nothing was printed, split returns one empty string, so a silent step yields [""];
        // trailing empty strings are otherwise dropped.
        return new ArrayList<>(Arrays.asList(text.toString("UTF-8").split("\n")));
    }

    @Test
    public void knownIdWithCameraGrantedFetchesModelAndLanguageThenHandsOffToLiveness() throws Exception {
        // The expected model name is this file's MD5 in lower-case hex followed by "_high", so the
        // test derives it from the file instead of writing it out.
        byte[] model = Files.readAllBytes(Paths.get("stubs/verifyserver/data/files/models/pelsafen.face_high.dat"));
        StringBuilder md5 = new StringBuilder();
        // %02x keeps leading zeros (byte 0x0a becomes "0a"), so the 16 digest bytes always give 32
        // characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(model)) md5.append(String.format("%02x", b));
        // The "portrait" argument picks the Port loading activity and shows up in its extras and
        // later in the hand-off's extras.
        assertEquals(Arrays.asList(
                "started com.veldavan.face.ui.PortOpaqueFaceLoadingActivity {\"comeFrom\": \"host\", \"ext_params_key_screen_orientation\": \"portrait\"}",
                "guide page: http://127.0.0.1:8765/files/guide/index.html?deviceType=android&suitableType=0&lan=en&version=2.3.50&rareCharacter=NO&hideAgreement=NO",
                "model files: [" + md5 + "_high], face model asset: true",
                "language files: [DTF_FACE_EN_v1.json, DTF_GUIDE_EN_v1.json]"),
                play("!Face demo-certify-id portrait"));
        assertEquals(Arrays.asList(
                "page button agree: pelsafenBridge.agree()",
                "permission toast: Allow camera access / Face verification needs access to your camera so that nncx_client can verify your face.",
                "permission asked: [android.permission.CAMERA]"),
                play("!Agree"));
        // Granting the camera hands off to liveness: the native library line comes first and the
        // start of FaceVerifyActivity second, while the loading activity's close can fall on any
        // later line, hence contains.
        List<String> handOff = play("!Permission grant");
        assertTrue(handOff.toString(), handOff.get(0).matches("native library: .*/target/native/libpelsafen.so"));
        assertEquals("started app.faceverify.FaceVerifyActivity {\"comeFrom\": \"host\", \"ext_params_key_screen_orientation\": "
                + "\"portrait\", \"isEquipmentCheck\": \"false\"}", handOff.get(1));
        assertTrue(handOff.toString(), handOff.contains("closed com.veldavan.face.ui.PortOpaqueFaceLoadingActivity"));
    }

    @Test
    public void unknownIdGetsTheServersCode() throws Exception {
        // An id the server does not know ends with the server's code as the result, and no model
        // or language files are fetched.
        assertEquals(Arrays.asList(
                "started app.faceverify.FaceLoadingActivity {\"comeFrom\": \"host\"}",
                "result: UNKNOWN_CERTIFY_ID",
                "closed app.faceverify.FaceLoadingActivity",
                "model files: [], face model asset: true",
                "language files: []"),
                play("!Face nobody"));
    }

    @Test
    public void cameraDeniedShowsZ1019AndCancelReportsIt() throws Exception {
        // Agreeing brings up the permission prompt, so the deny below has something to answer.
        play("!Face demo-certify-id", "!Agree");
        assertEquals(Arrays.asList("dialog: Camera access is off / Face verification needs the camera. Turn it on in Settings. "
                + "[Open Settings] [Cancel]"), play("!Permission deny"));
        // Cancelling the settings dialog reports Z1019 and closes the loading activity.
        assertEquals(Arrays.asList("result: Z1019", "closed app.faceverify.FaceLoadingActivity"), play("!Dialog cancel"));
    }

    @Test
    public void backShowsTheExitDialogAndOkReportsZ1008() throws Exception {
        // "landscape" selects the Land loading activity, whose close appears in the last
        // assertion.
        play("!Face demo-certify-id landscape");
        String dialog = "dialog: Leave face verification? / You have not finished. Your progress will be lost. [Leave] [Stay]";
        assertEquals(Arrays.asList(dialog), play("!Back"));
        // Cancel prints nothing, hence [""], and the session stays open so back can bring the same
        // dialog up again.
        assertEquals(Arrays.asList(""), play("!Dialog cancel"));
        assertEquals(Arrays.asList(dialog), play("!Back"));
        assertEquals(Arrays.asList("result: Z1008", "closed com.veldavan.face.ui.LandOpaqueFaceLoadingActivity"), play("!Dialog ok"));
    }

    /** The liveness screen: dark frames, then lit frames complete the capture. */
    @Test
    public void darkFramesGetTheLightTipAndLitFramesCompleteTheCapture() throws Exception {
        // Liveness is only in front once the camera is granted, so all three steps must run first.
        play("!Face demo-certify-id", "!Agree", "!Permission grant");
        // Three dark frames yield a single light tip; the title line stays the same.
        assertEquals(Arrays.asList("tip: Keep your face in the frame / Too dark or too bright. Find even light."),
                play("!Frames dark 3"));
        // Lit frames walk the tips in this order; only the first three lines are fixed, while the
        // fourth, the capture line, has byte counts that vary.
        List<String> lit = play("!Frames bright 10");
        assertEquals(Arrays.asList(
                "tip: Keep your face in the frame / Hold still for a moment",
                "tip: Keep your face in the frame / Blink",
                "tip: Keep your face in the frame / Verifying…"), lit.subList(0, 3));
        // "JPEG true" means the face image starts with the bytes FF D8.
        assertTrue(lit.toString(), lit.get(3).matches(
                "capture complete: best frame 640x480, face image \\d+ bytes \\(JPEG true\\), encoded evidence \\d+ bytes"));
    }

    /** Upload and validate: the evidence and the face case reach the store, and the verdict the host. */
    @Test
    public void evidenceAndFaceCaseArriveAndValidatePasses() throws Exception {
        // For this id the store is expected to receive a video and a JSON file beside the face
        // image.
        play("!Face collect-certify-id", "!Agree", "!Permission grant");
        String capture = String.join("\n", play("!Frames bright 40"));
        assertTrue(capture, capture.contains("result: PASS"));
        String store = String.join("\n", play("!Oss store"));
        // The uploads go on after the step returns, so the listing is polled every 100 ms for up
        // to 20 s until a .json name shows up; if none appears, the assertion below fails and
        // shows the last listing.
        for (long end = System.currentTimeMillis() + 20000; !store.contains(".json") && System.currentTimeMillis() < end; ) {
            store = String.join("\n", play("wait 100", "!Oss store"));
        }
        // The store lists its names sorted, and the random parts decide whether the video or the JSON comes first.
        assertTrue(store, store.matches("store: \\{collect-certify-id_0.jpeg=\\d+, (?=.*collect-certify-id_faceCollect_0_\\w{4}.mp4=4608000)"
                + "(?=.*collect-certify-id_faceCollect_\\w{4}.json=\\d+)[^,]*, [^,]*}\\s*"));
    }

    /** Chameleon frames: they reach the store beside the face image, and the validate request names them
     * and carries the capture's signature. */
    @Test
    public void chameleonFramesArriveAndTheRequestCarriesTheSignature() throws Exception {
        play("!Face chameleon-certify-id", "!Agree", "!Permission grant");
        String capture = String.join("\n", play("!Frames bright 40"));
        assertTrue(capture, capture.contains("result: PASS"));
        String store = String.join("\n", play("!Oss store"));
        // Group 1 captures the chameleon frame's stored name so the validate request can be
        // checked for it.
        Matcher frame = Pattern.compile("store: \\{chameleon-certify-id_0.jpeg=\\d+, (chameleon-certify-id_chameleon_chameleon_\\w{4}.jpeg)=\\d+}\\s*").matcher(store);
        assertTrue(store, frame.matches());
        // The validated request's data field is itself a JSON string, and its zimData is one more,
        // so they are parsed in two steps.
        String zimData = JSON.parseObject(FaceSession.server.session("chameleon-certify-id").validated.getString("data")).getString("zimData");
        assertTrue(zimData, zimData.contains(frame.group(1)));
        String signature = JSON.parseObject(zimData).getString("contentSig");
        // contentSig is Base64 of 64 lower-case hex characters, that is, 32 bytes written as hex.
        assertTrue(signature, new String(Base64.getDecoder().decode(signature), "UTF-8").matches("[0-9a-f]{64}"));
    }
}
