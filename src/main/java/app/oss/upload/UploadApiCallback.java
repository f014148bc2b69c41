/*
 * Hands one upload's outcome to the thread waiting in UploadTask: success puts TRUE under
 * "result", and failure puts FALSE plus a non-empty error text under "msg". Either way it then
 * wakes every waiter on the shared lock. All writes happen while holding that lock, so the waiter
 * never sees a half-filled map.
 */
package app.oss.upload;

import android.text.TextUtils;

import com.veldavan.face.network.APICallback;

import java.util.Map;

public final class UploadApiCallback implements APICallback {
    public final Map results;
    public final Object lock;

    public UploadApiCallback(Map results, Object lock) {
        this.results = results;
        this.lock = lock;
    }

    public void onSuccess(Object result) {
        Map uploaded = (Map) result;
        synchronized (this.lock) {
            this.results.put("result", Boolean.TRUE);
            try {
                this.lock.notifyAll();
            } catch (Throwable ignored) {
            }
        }
    }

    public void onError(String type, String error, String message) {
        synchronized (this.lock) {
            this.results.put("result", Boolean.FALSE);
            if (!TextUtils.isEmpty(error)) {
                this.results.put("msg", error);
            }
            try {
                this.lock.notifyAll();
            } catch (Throwable ignored) {
            }
        }
    }
}
