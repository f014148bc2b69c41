/*
 * Plays flutter_tbit channel calls as script lines through App.exec and compares the replies
 * printed for each. The first test goes through init twice, Bluetooth off and on, a scan for a
 * lock in range and one for a lock that is not, a wrong key, the right key twice, commands with
 * and without a value, and disconnect. The second test connects to a lock that the scan found and
 * that also carries a device name.
 */
package start;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The flutter_tbit channel, played as Dart plays it, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlutterTbitChannelTest {
    @Test
    public void reachesTheLockAndRepliesWithItsCodes() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        App app = App.launch(new PrintStream(text, true));
        // Drops whatever launch printed, so the comparison starts at the first reply.
        text.reset();
        // Each channel line prints one reply below; !Bluetooth and !Lock print their own lines,
        // and "wait 600" prints nothing while the 500 ms scan timeout runs out.
        String[] script = {
            "flutter_tbit init", "flutter_tbit init", "flutter_tbit isOpenBluetooth", "!Bluetooth on",
            "flutter_tbit isOpenBluetooth", "!Lock 864123456789 0123456789abcdef",
            "flutter_tbit startScan {\"timeout\": 500.0, \"targetSn\": \"864123456789\"}",
            "flutter_tbit startScan {\"timeout\": 500.0, \"targetSn\": \"864000000000\"}", "wait 600",
            "flutter_tbit connect {\"sn\": \"864123456789\", \"key\": \"wrong\"}", "flutter_tbit disConnect",
            "flutter_tbit connect {\"sn\": \"864123456789\", \"key\": \"0123456789abcdef\"}",
            "flutter_tbit connect {\"sn\": \"864123456789\", \"key\": \"0123456789abcdef\"}",
            "flutter_tbit isConnect", "flutter_tbit sendCommand {\"commandId\": 3, \"key\": 2, \"value\": 1}",
            "flutter_tbit sendCommand {\"commandId\": 3, \"key\": 2}", "flutter_tbit disConnect",
            "flutter_tbit isConnect", "flutter_tbit sendCommand {\"commandId\": 3, \"key\": 2, \"value\": 1}",
        };
        for (String line : script) app.exec(line);
        // In this script connect answers 1 for the wrong key, 0 for the right one and -99 when
        // called again while connected; sendCommand answers 0 with a value, and -1 without one or
        // after disconnect. The trailing "" comes from the final newline, and removing \r makes
        // the comparison hold where println writes \r\n.
        assertEquals(String.join("\n",
                "reply flutter_tbit.init: 0", "reply flutter_tbit.init: 0",
                "reply flutter_tbit.isOpenBluetooth: false", "bluetooth on", "reply flutter_tbit.isOpenBluetooth: true",
                "lock 864123456789 in range", "reply flutter_tbit.startScan: true", "reply flutter_tbit.startScan: false",
                "reply flutter_tbit.connect: 1", "reply flutter_tbit.disConnect: null",
                "reply flutter_tbit.connect: 0", "reply flutter_tbit.connect: -99", "reply flutter_tbit.isConnect: true",
                "reply flutter_tbit.sendCommand: 0", "reply flutter_tbit.sendCommand: -1",
                "reply flutter_tbit.disConnect: null", "reply flutter_tbit.isConnect: false",
                "reply flutter_tbit.sendCommand: -1", ""), text.toString().replace("\r", ""));
    }

    @Test
    public void connectsToTheLockThatTheScanFoundByItsName() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        App app = App.launch(new PrintStream(text, true));
        String[] script = {
            "flutter_tbit init", "!Bluetooth on", "!Lock 864665544332211 0123456789abcdef XiaoanTech",
            "flutter_tbit startScan {\"timeout\": 500.0, \"targetSn\": \"864665544332211\"}",
        };
        for (String line : script) app.exec(line);
        // The setup output is cleared, so only the connect and sendCommand replies are compared.
        text.reset();
        app.exec("flutter_tbit connect {\"sn\": \"864665544332211\", \"key\": \"0123456789abcdef\"}");
        app.exec("flutter_tbit sendCommand {\"commandId\": 3, \"key\": 2, \"value\": 1}");
        // The replies are taken before disConnect, which keeps its reply out of the comparison
        // while it still ends the connection.
        String replies = text.toString().replace("\r", "");
        app.exec("flutter_tbit disConnect");
        assertEquals("reply flutter_tbit.connect: 0\nreply flutter_tbit.sendCommand: 0\n", replies);
    }
}
