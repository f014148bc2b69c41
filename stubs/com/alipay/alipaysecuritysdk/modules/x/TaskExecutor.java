// Stand-in for the security SDK's TaskExecutor: one background thread for its tasks.
package com.alipay.alipaysecuritysdk.modules.x;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    public final Executor executor = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }
}
