/*
 * Runs a script against the launched app. The start.script property names a file, and the default
 * - reads standard input. Each non-blank, non-comment line is echoed with "> " before App.exec
 * runs it, so the output reads as a transcript.
 */
package start;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start inside Robolectric: launches the app, then plays the script named by start.script. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("start.script", "-");
        App app = App.launch(System.out);
        try (BufferedReader in = new BufferedReader(script.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) System.out.println("> " + line.trim());
                app.exec(line);
            }
        }
    }
}
