package app.face.verify;

import android.text.TextUtils;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.pelsafen.base.face.PelsafenFaceService;

import app.pelsafen.capture.PelsafenVerifyController;
import face.verify.VerifyTask;
import faceverify.EvidenceItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns the upload results into a list of file ids to leave out, then asks the face service for a
 * collection signature. The list is null when the config flag is set or when there are no results.
 */
public final class ResignUploadCallback implements APICallback {
    public final FaceVerifyController presenter;
    public final VerifyTask[] tasks;

    public ResignUploadCallback(FaceVerifyController presenter, VerifyTask[] tasks) {
        this.presenter = presenter;
        this.tasks = tasks;
    }

    @Override // com.veldavan.face.network.APICallback
    public void onSuccess(Object data) {
        boolean hasSuccess;
        List<Pair<Integer, String>> uploadResults = (List) data;
        // When this flag is set, the list stays null. The signature is then requested with the
        // unwrapped string, and no resignOnUploadFailed event is recorded.
        boolean isDisabled = ClientConfigUtil.isSwitchOn("DISABLE_RESIGN_ON_UPLOAD_FAILED");
        ArrayList<String> excludedFiles = null;
        boolean foundSuccess = false;
        if (!isDisabled && uploadResults != null && !uploadResults.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>();
            for (Pair<Integer, String> uploadResult : uploadResults) {
                String fileType = uploadResult.second;
                // Known upload types are renamed to their keys, and unknown types are kept as they
                // are. The contains checks keep the list in insertion order with no duplicates.
                if ("colorvideo".equals(fileType)) {
                    fileType = "photinusVideoFileId";
                } else if ("colorinfo".equals(fileType)) {
                    fileType = "photinusMetadataFileId";
                } else if ("verifyvideo".equals(fileType)) {
                    PelsafenVerifyController controller = PelsafenVerifyController.instance;
                    String evidenceFileId = null;
                    if (controller.frameCollector != null) {
                        EvidenceItem evidence = controller.frameCollector.getEvidence();
                        if (evidence != null && !TextUtils.isEmpty(evidence.fileId)) {
                            evidenceFileId = evidence.fileId;
                        }
                        // The evidence fileId is added before "pelsafen_verify_video", so in the
                        // list it always comes right before that key.
                        if (!TextUtils.isEmpty(evidenceFileId) && !keys.contains(evidenceFileId)) {
                            keys.add(evidenceFileId);
                        }
                    }
                    fileType = "pelsafen_verify_video";
                }
                if (!keys.contains(fileType)) {
                    keys.add(fileType);
                }
            }
            excludedFiles = keys;
        }
        String videoMd5 = PelsafenVerifyController.instance.getCaptureCollectInfo(excludedFiles);
        if (excludedFiles != null && !excludedFiles.isEmpty()) {
            // The payload is wrapped as {"videoMd5": <parsed>, "excludeFiles": [...]}. If parsing
            // fails, the exception is recorded and videoMd5 stays the raw string, because it is
            // reassigned only after both puts succeed.
            if (videoMd5 != null && !videoMd5.isEmpty() && !excludedFiles.isEmpty()) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("videoMd5", JSON.parseObject(videoMd5));
                    JSONArray excludeFiles = new JSONArray();
                    for (String file : excludedFiles) {
                        excludeFiles.add(file);
                    }
                    result.put("excludeFiles", excludeFiles);
                    videoMd5 = result.toString();
                } catch (Exception e) {
                    RecordService.getInstance().recordException(e);
                }
            }
            RecordService.getInstance().recordEvent(2, "resignOnUploadFailed", "msg", excludedFiles.toString());
        }
        // hasSuccess is true if any entry has status 0. Null statuses are skipped, and a null list
        // counts as no success.
        if (uploadResults != null) {
            Iterator<Pair<Integer, String>> it = uploadResults.iterator();
            while (it.hasNext()) {
                Integer uploadStatus = it.next().first;
                if (uploadStatus != null && uploadStatus.intValue() == 0) {
                    foundSuccess = true;
                    break;
                }
            }
            hasSuccess = foundSuccess;
        } else {
            hasSuccess = false;
        }
        PelsafenVerifyController controller = PelsafenVerifyController.instance;
        SignatureCallback signatureCallback = new SignatureCallback(this, excludedFiles, hasSuccess);
        PelsafenFaceService pelsafenService = controller.faceService;
        // With no face service, getCollectionSig is not called, so signatureCallback never runs.
        if (pelsafenService != null) {
            pelsafenService.getCollectionSig(videoMd5, signatureCallback);
        }
    }

    @Override // com.veldavan.face.network.APICallback
    public void onError(String errorCode, String errorMessage, String technicalErrorDetail) {
        // Empty or null values are logged as the literal "NULL".
        String formattedErrorCode = TextUtils.isEmpty(errorCode) ? "NULL" : errorCode;
        String formattedMessage = TextUtils.isEmpty(errorMessage) ? "NULL" : errorMessage;
        String formattedDetail = TextUtils.isEmpty(technicalErrorDetail) ? "NULL" : technicalErrorDetail;
        RecordService.getInstance().recordEvent(4, "faceVerifyRequestError", "errCode", formattedErrorCode, "errMsg", formattedMessage, "errType", formattedDetail);
        // This restarts the first task, so tasks must have at least one element.
        this.tasks[0].start();
    }
}
