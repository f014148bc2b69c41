package faceverify;

/** The end of a VideoUploadTask: the video file made, or none. */
public interface UploadCallback {
    void onUploaded(String videoPath, String recordMap);

    void onFailed();
}
