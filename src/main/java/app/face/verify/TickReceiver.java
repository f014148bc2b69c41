package app.face.verify;

/** Hears a countdown: each second's remaining time, then the timeout. */
public interface TickReceiver {
    void onTick(int remaining);

    void onTimeout();
}
