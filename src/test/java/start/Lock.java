package start;

import lock.VehicleLock;

/** "!Lock sn key [name]": a vehicle lock with that serial number, key and device name comes in Bluetooth range. */
public class Lock implements Step {
    @Override
    public void run(App app, String args) {
        String[] part = args.split("\\s+");
        VehicleLock.inRange(part[0], part[1], part.length > 2 ? part[2] : null);
        app.out.println("lock " + part[0] + " in range");
    }
}
