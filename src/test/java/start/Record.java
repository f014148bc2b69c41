package start;

import app.pelsafen.capture.FaceSessionManager;

/**
 * "!Record": the host has the session recorded: the collect video is made, uploaded and named in
 * the validate request.
 */
public class Record implements Step {
    @Override
    public void run(App app, String args) {
        FaceSessionManager.getInstance().setRecordingEnabled(true);
        FaceSessionManager.getInstance().setSessionActive(true);
    }
}
