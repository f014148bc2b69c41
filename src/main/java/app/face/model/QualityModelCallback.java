package app.face.model;

import com.veldavan.face.network.APICallback;

/**
 * Resolves the waiters registered under "QUALITY". The key must match the type used in
 * ModelDownloader.startDownload.
 */
public final class QualityModelCallback implements APICallback {

    @Override
    public final void onSuccess(Object o) {
        // The result must be a String. The cast runs before any waiter is notified.
        String str = (String) o;
        ModelDownloader.notifySuccess("QUALITY");
    }

    @Override
    public final void onError(String str, String str2, String str3) {
        ModelDownloader.notifyError("QUALITY", str, str2, str3);
    }
}
