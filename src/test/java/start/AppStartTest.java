/*
 * Launches the app with its output captured in memory and checks that the manifest's launcher
 * brought up MyApplication and MainActivity with the plugin channels registered.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.nncx_client.MainActivity;
import com.example.nncx_client.MyApplication;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsFromManifestAndAttachesRegisteredPlugins() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        App app = App.launch(new PrintStream(text, true));
        assertTrue(app.application instanceof MyApplication);
        assertTrue(app.activity instanceof MainActivity);
        // channels() is compared as text, so both the names and their order must match.
        assertEquals("[flutter_tbit, location_map, tencent_map]", app.messenger.channels().toString());
    }
}
