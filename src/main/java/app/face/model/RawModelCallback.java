/*
 * Relays the RAW download outcome to ModelDownloader under "RAW", clearing the entry startDownload
 * registered and notifying its waiters.
 */
package app.face.model;

import com.veldavan.face.network.APICallback;

public final class RawModelCallback implements APICallback {

    @Override
    public final void onSuccess(Object result) {
        String path = (String) result;
        ModelDownloader.notifySuccess("RAW");
    }

    @Override
    public final void onError(String code, String msg, String type) {
        ModelDownloader.notifyError("RAW", code, msg, type);
    }
}
