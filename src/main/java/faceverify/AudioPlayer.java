package faceverify;

import android.media.SoundPool;

import app.pelsafen.capture.FaceSessionManager;

import com.veldavan.face.log.RecordService;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the spoken tips of the liveness screen, one at a time. A clip plays once it has loaded,
 * if its key is still the current one.
 */
public final class AudioPlayer {
    public static volatile String currentKey;
    public static SoundPool soundPool;
    public static final Map<String, Integer> soundIds = new ConcurrentHashMap<>();
    public static final Collection<Integer> loadedIds = new CopyOnWriteArraySet<>();
    private static int streamId;

    public static synchronized void init() {
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                if (status != 0) {
                    return;
                }
                loadedIds.add(sampleId);
                Integer current = currentKey != null ? soundIds.get(currentKey) : null;
                if (current != null && current == sampleId) {
                    play(sampleId);
                }
            }
        });
    }

    /** Loads dir + key + ".mp3" from the assets, or from a file when fromFile. */
    public static void loadAndPlay(String dir, String key, boolean fromFile) {
        try {
            String path = fromFile ? dir + File.separator + key + ".mp3" : dir + key + ".mp3";
            int soundId = fromFile ? soundPool.load(path, 1)
                    : soundPool.load(FaceSessionManager.getInstance().getContextOrInit().getAssets().openFd(path), 1);
            soundIds.put(key, soundId);
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }
    }

    /** Whether the downloaded clip of the key is there and not empty. */
    public static boolean isAudioFileValid(String key) {
        File file = new File(FaceSessionManager.getInstance().getContextOrInit().getCacheDir(), "dtf/face-audio/" + key + ".mp3");
        return file.length() > 0;
    }

    public static void play(int soundId) {
        streamId = soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public static void stop() {
        if (soundPool != null && streamId != 0) {
            soundPool.stop(streamId);
        }
    }
}
