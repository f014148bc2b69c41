package start;

import android.bluetooth.BluetoothAdapter;

/** "!Bluetooth on" or "!Bluetooth off": the user turns the phone's Bluetooth on or off. */
public class Bluetooth implements Step {
    @Override
    public void run(App app, String args) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (args.equals("on")) adapter.enable(); else adapter.disable();
        app.out.println("bluetooth " + (adapter.isEnabled() ? "on" : "off"));
    }
}
