/*
 * Relays the QUALITY download outcome to ModelDownloader, which removes the waiting list and
 * passes the outcome to every caller on it.
 */
package app.face.model;

import com.veldavan.face.network.APICallback;

public final class QualityModelCallback implements APICallback {

    @Override
    public final void onSuccess(Object result) {
        String path = (String) result;
        ModelDownloader.notifySuccess("QUALITY");
    }

    @Override
    public final void onError(String code, String msg, String type) {
        ModelDownloader.notifyError("QUALITY", code, msg, type);
    }
}
