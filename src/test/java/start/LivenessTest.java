package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The liveness screen as the README's example runs it, from the session start to a completed capture. */
@RunWith(RobolectricTestRunner.class)
public class LivenessTest {
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    private App app;

    @Before
    public void launch() throws Exception {
        FaceSession.reset();
        app = App.launch(new PrintStream(text, true, "UTF-8"));
    }

    @After
    public void stopServer() {
        FaceSession.stopServer();
    }

    private List<String> play(String... lines) throws Exception {
        text.reset();
        for (String line : lines) app.exec(line);
        return Arrays.asList(text.toString("UTF-8").split("\n"));
    }

    @Test
    public void darkFramesGetTheLightTipAndLitFramesCompleteTheCapture() throws Exception {
        play("!Face demo-certify-id", "!Agree", "!Permission grant");
        assertEquals(Arrays.asList("tip: Keep your face in the frame / Too dark or too bright. Find even light."),
                play("!Frames dark 3"));
        List<String> lit = play("!Frames bright 10");
        assertEquals(Arrays.asList(
                "tip: Keep your face in the frame / Hold still for a moment",
                "tip: Keep your face in the frame / Blink",
                "tip: Keep your face in the frame / Verifying…"), lit.subList(0, 3));
        assertTrue(lit.toString(), lit.get(3).matches(
                "capture complete: best frame 640x480, face image \\d+ bytes \\(JPEG true\\), encoded evidence \\d+ bytes"));
    }
}
