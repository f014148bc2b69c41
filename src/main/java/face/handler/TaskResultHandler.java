package face.handler;

import android.util.Pair;

import face.verify.VerifyTask;

import java.util.List;

/**
 * A task listener that hands every result and error of the request to sendError, and the
 * failed uploads to handleFailure.
 */
public abstract class TaskResultHandler extends VerifyTask.TaskListener {
    public abstract void sendError(String code, String msg);

    public abstract boolean handleFailure(VerifyTask task, List<Pair<Integer, String>> failures);

    @Override
    public boolean handleFileFailures(VerifyTask task, List<Pair<Integer, String>> fails) {
        return handleFailure(task, fails);
    }

    @Override
    public void onResult(String code, String msg, String failedMsg) {
        sendError(code, msg);
    }

    @Override
    public void onError(String code, String msg) {
        sendError(code, msg);
    }

    @Override
    public void onServerError(String code, String msg) {
        sendError(code, msg);
    }

    @Override
    public void onZimResult(String zimResult) {
    }

    @Override
    public void onSuccess() {
    }
}
