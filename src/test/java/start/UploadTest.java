package start;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload and validate as the README's example runs it: a completed capture's evidence and face case reach the store, and the server's verdict the host. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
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

    private String play(String... lines) throws Exception {
        text.reset();
        for (String line : lines) app.exec(line);
        return text.toString("UTF-8");
    }

    @Test
    public void evidenceAndFaceCaseArriveAndValidatePasses() throws Exception {
        play("!Face collect-certify-id", "!Agree", "!Permission grant");
        String capture = play("!Frames bright 40");
        assertTrue(capture, capture.contains("result: PASS"));
        String store = play("!Oss store");
        for (long end = System.currentTimeMillis() + 20000; !store.contains(".json") && System.currentTimeMillis() < end; ) {
            store = play("wait 100", "!Oss store");
        }
        assertTrue(store, store.matches("store: \\{collect-certify-id_0.jpeg=\\d+, collect-certify-id_faceCollect_0_\\w{4}.mp4=4608000, "
                + "collect-certify-id_faceCollect_\\w{4}.json=\\d+}\\s*"));
    }
}
