/*
 * Downloads one spoken tip from its URL into the cache and, once the file is there, hands it to
 * AudioPlayer to load; it plays only if its key is still current when loading completes.
 */
package faceverify;

import android.util.Pair;

import app.face.model.FileDownloader;
import app.pelsafen.capture.FaceSessionManager;

import java.io.File;

/** Fetches a spoken tip into the cache (dtf/face-audio/key.mp3), then plays it. */
public final class AudioDownloadTask implements Runnable {
    public final String key;
    public final String url;

    public AudioDownloadTask(String key, String url) {
        this.key = key;
        this.url = url;
    }

    @Override
    public void run() {
        String dir = new File(FaceSessionManager.getInstance().getContextOrInit().getCacheDir(), "dtf/face-audio").getAbsolutePath();
        Pair<File, String> result = FileDownloader.downloadFile(url, dir, key + ".mp3", null, 1);
        if (result != null && result.first != null) {
            // With fromFile true the player rebuilds dir/key.mp3 from these arguments, the same
            // path the download just wrote.
            AudioPlayer.loadAndPlay(dir, key, true);
        }
    }
}
