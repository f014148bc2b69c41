/*
 * Represents one verification request: its params map, the ValidateCallbacks taken from that map,
 * and an optional action run before the request is sent. setParams moves the caller's callback out
 * of the params into callbacks and puts the task's own listener in its place, so every event
 * reaching that listener is forwarded to all registered callbacks. start sends the params through
 * ApiClient, and OssUploadCallback calls it again after uploads succeed. A static list collects
 * enqueued tasks until reportAndClear logs how many remain and empties it.
 */
package face.verify;

import android.util.Pair;

import app.network.ApiClient;
import face.callback.ValidateCallback;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VerifyTask {
    public UploadFiles uploadContent;
    /**
     * Tasks collected by enqueue across all instances until reportAndClear.
     */
    private static volatile CopyOnWriteArrayList<VerifyTask> pendingTasks = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<ValidateCallback> callbacks = new CopyOnWriteArrayList<>();
    // Forwards every event to all registered callbacks
    TaskListener listener = new TaskListener() {
        @Override
        public final void onResult(String resultCode, String resultMessage, String failedMsg) {
            for (ValidateCallback callback : VerifyTask.this.callbacks) {
                callback.onResult(resultCode, resultMessage, failedMsg);
            }
        }

        @Override
        public final void onZimResult(String zimResult) {
            for (ValidateCallback callback : VerifyTask.this.callbacks) {
                callback.onZimResult(zimResult);
            }
        }

        @Override
        public final boolean handleFileFailures(VerifyTask task, List<Pair<Integer, String>> list) {
            boolean handled = false;
            // Every callback that is also a TaskListener is asked, and the last answer wins;
            // example: answers true then false give false.
            for (ValidateCallback callback : VerifyTask.this.callbacks) {
                if (callback instanceof TaskListener) {
                    handled = ((TaskListener) callback).handleFileFailures(VerifyTask.this, list);
                }
            }
            return handled;
        }

        @Override
        public final void onUploadSuccess() {
            for (ValidateCallback callback : VerifyTask.this.callbacks) {
                if (callback instanceof TaskListener) {
                    ((TaskListener) callback).onUploadSuccess();
                }
            }
        }

        @Override
        public final void onError(String resultCode, String resultMsg) {
            for (ValidateCallback callback : VerifyTask.this.callbacks) {
                callback.onError(resultCode, resultMsg);
            }
        }

        @Override
        public final void onServerError(String resultCode, String resultMsg) {
            for (ValidateCallback callback : VerifyTask.this.callbacks) {
                callback.onServerError(resultCode, resultMsg);
            }
        }

        @Override
        public final void onSuccess() {
            for (ValidateCallback callback : VerifyTask.this.callbacks) {
                callback.onSuccess();
            }
        }
    };
    private Map<String,Object> params;
    private Runnable prepareAction;

    /**
     * Null tasks are ignored; the comparator rates every pair equal, so sorting keeps insertion
     * order.
     */
    public static void enqueue(VerifyTask task) {
        if (task != null) {
            pendingTasks.add(task);
            if (pendingTasks.size() > 1) {
                Collections.sort(pendingTasks, new Comparator<VerifyTask>() {
                    @Override
                    public final int compare(VerifyTask o1, VerifyTask o2) {
                        Objects.requireNonNull(o2);
                        Objects.requireNonNull(o1);
                        return 0;
                    }
                });
            }
        }

    }

    public static void reportAndClear() {
        if (pendingTasks.size() > 0) {
            RecordService.getInstance().recordEvent(2, "VerifyTask", "leftTask", String.valueOf(pendingTasks.size()));
        }
        pendingTasks.clear();
    }

    public final VerifyTask setParams(Map<String, Object> params) {
        this.params = params;
        try {
            // A callback value of the wrong type throws on the cast after being removed; the
            // exception is recorded and setParams continues.
            if (params.containsKey("zimValidateCallback")) {
                this.callbacks.add((ValidateCallback) params.remove("zimValidateCallback"));
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
        // Params must be non-null, since this put is outside the try; later readers of the key get
        // the forwarding listener.
        params.put("zimValidateCallback", this.listener);
        return this;
    }

    public final void start() {
        // Without params the task reports Z1027 through its listener instead of sending a request.
        if (this.params == null) {
            RecordService.getInstance().recordEvent(2, "VerifyTask", "msg", "verifyNull");
            TaskListener taskListener = this.listener;
            if (taskListener != null) {
                taskListener.onError("Z1027", null);
                return;
            }
            return;
        }
        // The prepare action runs synchronously before the request, so any change it makes to
        // params is sent.
        Runnable runnable = this.prepareAction;
        if (runnable != null) {
            runnable.run();
        }
        // The params entry under callback must be an APICallback or absent, or the cast throws.
        ApiClient.getInstance().request(this.params, (APICallback) this.params.get("callback"));
    }

    public final Map<String,Object> getParams() {
        return this.params;
    }

    public final VerifyTask setPrepareAction(Runnable action) {
        this.prepareAction = action;
        return this;
    }


    /**
     * The defaults report failures as unhandled, so OssUploadCallback falls back to its own
     * failure handling, and they ignore upload success.
     */
    public static abstract class TaskListener implements ValidateCallback {
        public boolean handleFileFailures(VerifyTask task, List<Pair<Integer, String>> fails) {
            return false;
        }

        public void onUploadSuccess() {
        }
    }
}
