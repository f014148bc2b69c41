package faceverify;

import app.pelsafen.capture.PelsafenVerifyController;
import app.probe.LightProbe;

/** What the closed screen leaves of the shared controller, released off the UI thread. */
public final class ReleaseTask implements Runnable {
    public final PelsafenVerifyController controller;

    public ReleaseTask(PelsafenVerifyController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        LightProbe probe = controller.lightSensor;
        controller.lightSensor = null;
        if (probe != null) {
            probe.releaseSensor();
        }
        controller.clearList(controller.collectFrames);
    }
}
