/*
 * Checks the Work step end to end. Each test runs one script line in a freshly launched App and
 * searches the captured output for a run of consecutive lines, so the order of the step's prints
 * and the manager's log lines is what gets tested. Two tests also check Constraints equality and
 * InputMerger creation directly.
 */
package work.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.OverwritingInputMerger;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class WorkManagerTest {
    private static String run(String line) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        App.launch(new PrintStream(text, true)).exec(line);
        // Platform line separators become \n so the expected strings match on any system.
        return text.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void enqueuedWorkerRunsWithItsInput() throws Exception {
        String out = run("!Work");
        assertTrue(out, out.contains("enqueue: IN_PROGRESS\n"
                + "Greeter: hello, world\n"
                + "WM-WorkManagerImpl: start.Work$Greeter returned SUCCESS\n"
                + "enqueue: SUCCESS\n"));
    }

    @Test
    public void chargingConstraintHoldsWorkUntilTheDeviceCharges() throws Exception {
        Constraints charging = new Constraints.Builder().setRequiresCharging(true).build();
        assertTrue(charging.isRequiresCharging());
        assertFalse(charging.isRequiresStorageNotLow());
        assertNotEquals(Constraints.NONE, charging);
        // Constraints compare by value: a second builder with the same setting gives an equal
        // object, while the result differs from NONE.
        assertEquals(new Constraints.Builder().setRequiresCharging(true).build(), charging);

        String out = run("!Work charging");
        assertTrue(out, out.contains("enqueue: IN_PROGRESS\n"
                + "WM-WorkManagerImpl: start.Work$Greeter waits for its constraints\n"
                + "enqueue: SUCCESS\n"
                + "charger plugged in\n"
                + "Greeter: hello, world\n"));
    }

    @Test
    public void missingWorkerClassTakesTheFactoryErrorPath() throws Exception {
        String out = run("!Work missing");
        assertTrue(out, out.contains("WM-WorkerFactory: Invalid class: start.Work$Gone"));
        assertFalse(out, out.contains("hello"));
    }

    @Test
    public void inputMergerIsMadeOnlyFromAnInputMergerClass() {
        assertTrue(InputMerger.fromClassName(OverwritingInputMerger.class.getName()) instanceof OverwritingInputMerger);
        // A class that exists but is not an InputMerger gives null, as does a name that cannot be
        // loaded.
        assertNull(InputMerger.fromClassName(Constraints.class.getName()));
        assertNull(InputMerger.fromClassName("work.core.NoSuchMerger"));
    }
}
