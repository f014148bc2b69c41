/*
 * Hands the result of the video upload back to its CollectUploadTask. Success and failure both end
 * in uploadCollectFiles, so the collect step still runs when the video fails.
 */
package app.pelsafen.capture;

import faceverify.UploadCallback;

public final class CollectUploadCallback implements UploadCallback
{
    public final CollectUploadTask task;

    @Override
    public void onUploaded(String videoPath, String recordMap)
    {
        task.uploadCollectFiles(videoPath, task.pairFaceInfos.get(0).faceInfos.get(0).frame.rotation);
    }

    @Override
    public void onFailed()
    {
        task.uploadCollectFiles(null, 0);
    }

    public CollectUploadCallback(CollectUploadTask task)
    {
        this.task = task;
    }
}
