package start;

import lock.VehicleLock;

/** "!Lock sn key": a vehicle lock with that serial number and key comes in Bluetooth range. */
public class Lock implements Step {
    @Override
    public void run(App app, String args) {
        String[] part = args.split("\\s+");
        VehicleLock.inRange(part[0], part[1]);
        app.out.println("lock " + part[0] + " in range");
    }
}
