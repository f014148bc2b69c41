package app.face.verify;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import app.pelsafen.capture.PelsafenVerifyController;
import face.handler.TaskResultHandler;
import face.params.ValidateParams;
import face.verify.VerifyTask;
import faceverify.ChameleonData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * On a task failure, strips from the "validateParams" entry the data tied to failed upload types.
 * handleFailure always returns false.
 */
public final class ValidateParamsFilter extends TaskResultHandler {
    public final FaceVerifyController presenter;

    public ValidateParamsFilter(FaceVerifyController presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void sendError(String errorType, String errorMessage) {
        this.presenter.sendErrorMessage(errorType, errorMessage);
    }

    @Override
    public final boolean handleFailure(VerifyTask task, List<Pair<Integer, String>> errors) {
        ChameleonData chameleonCapture = PelsafenVerifyController.instance.chameleonCapture;
        if (chameleonCapture != null && task != null) {
            ValidateParams validateParams = (ValidateParams) task.getParams().get("validateParams");
            // Only the first error whose type contains "chameleon" counts. It drops the chameleon
            // data, clears the captured frames and frame infos, and blanks the "chameleon" key in
            // extInfo.
            if (validateParams != null && errors != null) {
                Pair<Integer, String> error = null;
                Iterator<Pair<Integer, String>> it = errors.iterator();
                while (it.hasNext()) {
                    Pair<Integer, String> pair = it.next();
                    if (pair != null && pair.second != null && pair.second.contains("chameleon")) {
                        error = pair;
                        break;
                    }
                }
                if (error != null) {
                    validateParams.setChameleonData(null);
                    chameleonCapture.frames.clear();
                    chameleonCapture.frameInfos.clear();
                    JSONObject chameleonJson = null;
                    if (chameleonCapture.extInfo != null) {
                        chameleonCapture.extInfo.put("chameleon", "");
                        chameleonJson = chameleonCapture.extInfo;
                    }
                    // If extInfo was null, an empty object is created and stored back on the
                    // capture, so the capture and the params hold the same extInfo.
                    if (chameleonJson == null) {
                        chameleonJson = new JSONObject();
                        chameleonCapture.extInfo = chameleonJson;
                    }
                    validateParams.setExtInfo(chameleonJson.toJSONString());
                }
            }
        }
        if (task != null && task.getParams() != null) {
            ValidateParams validateParams = (ValidateParams) task.getParams().get("validateParams");
            if (validateParams != null) {
                List<Pair<String, String>> filesWithContent = validateParams.getUploadedFiles();
                if (filesWithContent != null && errors != null) {
                    for (Pair<Integer, String> failure : errors) {
                        if (failure.second != null) {
                            String errorType = failure.second;
                            List<Pair<String, String>> toRemove = new ArrayList<>();
                            for (Pair<String, String> file : filesWithContent) {
                                // The match is by substring, so an error type "video" also removes
                                // a file tagged "colorvideo". Matches are gathered first, because
                                // removing while iterating filesWithContent would throw
                                // ConcurrentModificationException.
                                if (file.second != null && file.second.contains(errorType)) {
                                    toRemove.add(file);
                                }
                            }
                            filesWithContent.removeAll(toRemove);
                        }
                    }
                    validateParams.setUploadedFiles(filesWithContent);
                }
            }
        }
        return false;
    }
}
