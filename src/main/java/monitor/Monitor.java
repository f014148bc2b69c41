package monitor;

import com.veldavan.face.log.MemoryService;

/** Watches the liveness screen's memory while it runs. */
public final class Monitor {
    private static final Monitor INSTANCE = new Monitor();

    public static Monitor getInstance() {
        return INSTANCE;
    }

    /** Records the memory in use as the screen lets its resources go. */
    public void release() {
        MemoryService.getInstance().trigger("release");
    }
}
