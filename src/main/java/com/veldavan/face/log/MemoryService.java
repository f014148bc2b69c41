package com.veldavan.face.log;

/**
 * Records the Java heap in use when the session starts (init) and at each step that triggers it,
 * so that the log shows how much a step added.
 */
public final class MemoryService {
    private static final MemoryService INSTANCE = new MemoryService();
    private long baseline;

    public static MemoryService getInstance() {
        return INSTANCE;
    }

    private static long usedBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public void init() {
        baseline = usedBytes();
        RecordService.getInstance().recordEvent(1, "memory", "code", "init", "used", String.valueOf(baseline));
    }

    public void trigger(String code) {
        long used = usedBytes();
        RecordService.getInstance().recordEvent(1, "memory", "code", code, "used", String.valueOf(used),
                "sinceInit", String.valueOf(used - baseline), "max", String.valueOf(Runtime.getRuntime().maxMemory()));
    }
}
