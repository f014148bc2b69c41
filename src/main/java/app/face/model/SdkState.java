package app.face.model;

/** What the SDK is doing: 0 idle, 1 its UI is running. */
public final class SdkState {
    private static volatile int state;

    public static void setState(int newState) {
        state = newState;
    }
}
