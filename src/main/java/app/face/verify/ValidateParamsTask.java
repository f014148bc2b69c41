/*
 * Turns the ValidateParams stored under "validateParams" into the request body, writes it back
 * under "data" and onto the params object, and tags the map with api "validate". When the session
 * prefers OSS, a fresh face blob and meta are built from the params. Otherwise the captured
 * content is parsed, its collect info may be enriched, and the result is wrapped with the zim id
 * and extern parameters. Both paths attach a base64 behaviour log, a content signature and a token
 * chosen from the protocol content. startNetVerify installs this as the VerifyTask's prepare
 * action, so the map must already hold validateParams and failedFiles.
 */
package app.face.verify;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.BisBehavCommon;
import com.veldavan.face.network.model.BisBehavLog;
import com.veldavan.face.network.model.BisBehavTask;
import com.veldavan.face.network.model.BisBehavToken;
import com.veldavan.face.network.model.BisClientInfo;
import com.veldavan.face.network.model.Blob;
import com.veldavan.face.network.model.BlobElem;
import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.network.model.Meta;
import com.veldavan.face.network.model.RuntimeInfo;
import com.veldavan.face.network.model.ValidateContent;
import com.veldavan.face.network.model.ValidateData;
import com.veldavan.pelsafen.base.BehavLogHashes;

import faceverify.FaceHelper;
import faceverify.ZimValidateData;
import face.params.ValidateParams;
import app.util.Strings;
import app.pelsafen.capture.FaceSessionManager;
import app.face.model.DataUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ValidateParamsTask implements Runnable {
    /**
     * The same map is shared with the VerifyTask and the ValidateCallback, so keys written here
     * are visible to both.
     */
    public final Map<String, Object> params;

    public ValidateParamsTask(final Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public final void run() {
        params.put("api", "validate");
        if (FaceSessionManager.getInstance().isUseOssAsPossible()) {
            final ValidateParams opts = (ValidateParams) params.get("validateParams");
            final List<String> failedFiles = (List<String>) params.get("failedFiles");
            // The face content becomes the blob's only element. There is one face info with
            // confidence from the params, and a rect only when the params have one.
            final String contentStr = opts.getFaceContent();
            // create faceInfo
            final FaceInfo faceInfo = new FaceInfo();
            faceInfo.confidence = opts.getConfidence();
            if (opts.getFaceRect() != null) {
                faceInfo.rect = opts.getFaceRect();
            }
            faceInfo.feaVersion = "1.0";

            // create blobElem
            final BlobElem blobElem = new BlobElem();
            blobElem.subType = "Pano";
            blobElem.idx = 0;
            blobElem.version = "1.0";
            blobElem.type = "face";
            final ArrayList<FaceInfo> faceInfos = new ArrayList<>();
            blobElem.faceInfos = faceInfos;
            faceInfos.add(faceInfo);
            blobElem.content = contentStr;

            // create blob
            final Blob blob = new Blob();
            blob.blobVersion = "";
            blob.blobElem = new BlobElem[1];
            blob.blobElem[0] = blobElem;

            // create meta
            final Meta meta = new Meta();
            meta.serialize = 1;
            meta.type = "zface";
            final HashMap<String, Object> score = new HashMap<>();
            meta.score = score;
            score.put("quality", opts.getQuality());
            meta.collectInfo = new HashMap<>();
            // Here appendMetaInfo runs first, then the optional fillCollectInfo, then fillMeta.
            // The other branch calls them in a different order.
            FaceHelper.appendMetaInfo(meta, opts, failedFiles);

            if (FaceSessionManager.getInstance().isEnableFlag()) {
                FaceHelper.fillCollectInfo(meta.collectInfo, opts, failedFiles);
            }
            FaceHelper.fillMeta(meta, opts, failedFiles);

            try {
                final String runtimeHash = opts.getRuntimeHash();
                final RuntimeInfo runtimeInfo = new RuntimeInfo();
                runtimeInfo.hash = runtimeHash;
                runtimeInfo.algVerison = "";
                meta.collectInfo.put("runtimeInfo", runtimeInfo);
            } catch (Exception ignored) {

            }

            // ValidateData
            final ValidateData data = new ValidateData();
            data.blob = blob;
            data.meta = meta;

            // ValidateContent
            final ValidateContent content = new ValidateContent();
            // The blob and meta are serialized into the content string before the behaviour log is
            // built.
            content.content = JSON.toJSONString(data);

            final BisBehavLog bisBehavLog = new BisBehavLog();

            final BisClientInfo clientInfo = new BisClientInfo();
            clientInfo.setClientVer("2.3.50");
            clientInfo.setModel(Build.MODEL);
            clientInfo.setOs("android");
            clientInfo.setOsVer(Build.VERSION.RELEASE);

            final ProtocolContent protocolContent = opts.getProtocolContent();
            final BisBehavToken bisBehavToken = new BisBehavToken();
            String bisToken = "";
            // The client config's token is used when it is non-empty, otherwise the protocol
            // token. Without protocol content, the token object stays empty.
            if (protocolContent != null) {
                if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                    bisToken = protocolContent.androidClientConfig.token;
                } else {
                    bisToken = protocolContent.token;
                }
                bisBehavToken.setToken(bisToken);
                bisBehavToken.setSampleMode(protocolContent.sampleMode);
                bisBehavToken.setType(protocolContent.type);
            }
            final BisBehavCommon bisBehavCommon = new BisBehavCommon();
            bisBehavCommon.setInvtp("normal");
            bisBehavCommon.setTm("");
            bisBehavCommon.setRetry(String.valueOf(opts.getRetryCount()));

            final ArrayList<BisBehavTask> bisBehavTasks = new ArrayList<>();
            bisBehavLog.setBehavCommon(bisBehavCommon);
            bisBehavLog.setBehavTask(bisBehavTasks);
            bisBehavLog.setBehavToken(bisBehavToken);
            bisBehavLog.setClientInfo(clientInfo);

            final String behavLog = JSON.toJSONString(bisBehavLog);
            content.behavLog = DataUtils.base64EncodeString(behavLog);
            // This branch signs the content only when encryption is enabled, and sends an empty
            // signature otherwise.
            content.contentSig = FaceSessionManager.getInstance().isEncryptionEnabled() ? DataUtils.base64Encode(opts.getSignSource()) : "";
            content.behavLogSig = "";
            content.bisToken = "";
            // The same token choice fills bisToken, which stays "" when there is no protocol
            // content.
            if (protocolContent != null) {
                if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                    content.bisToken = protocolContent.androidClientConfig.token;
                } else {
                    content.bisToken = protocolContent.token;
                }
            }
            final String validateContentString = JSON.toJSONString(content);

            final String bucketName = FaceSessionManager.getInstance().getBucketName();
            final String extraMessage = FaceSessionManager.getInstance().getExtraMessage();
            String contentJson = validateContentString;
            // Every occurrence of the bucket name in the JSON is replaced by the extra message.
            // For example, bucket "bkt" with extra message "alt" rewrites "/bkt/x" to "/alt/x".
            // Nothing changes when either is null or the two are equal.
            if (bucketName != null && extraMessage != null && !TextUtils.equals(bucketName, extraMessage)) {
                contentJson = contentJson.replace(bucketName, extraMessage);
            }
            opts.setData(contentJson);
            // As in the other branch, "data" is also stored for the task that runs the request.
            params.put("data", opts.getData());
        } else {
            final ValidateParams opts = (ValidateParams) params.get("validateParams");
            final List<String> failedFiles = (List<String>) params.get("failedFiles");
            // ValidateContent
            final ValidateContent content = new ValidateContent();
            final byte[] contentBytes = opts.getContentBytes();
            if (contentBytes != null) {
                content.content = new String(contentBytes);
            } else {
                // Missing content bytes are logged and replaced by an empty string, and the steps
                // below go on without captured collect info.
                content.content = "";
                RecordService.getInstance().recordEvent(4, "verifyParamsErr", "errMsg", "content is null");
            }
            // handle collectInfo
            final ZimValidateData capturedContent = JSON.parseObject(content.content, ZimValidateData.class);
            // Enrichment needs the enable flag or at least one uploaded file. The content is
            // re-serialized and bucket-rewritten whenever collect info is present, even when no
            // enrichment was done.
            if (capturedContent != null && capturedContent.a != null && capturedContent.a.collectInfo != null) {
                if (FaceSessionManager.getInstance().isEnableFlag() || !(opts.getUploadedFiles() == null || opts.getUploadedFiles().size() <= 0)) {
                    final Meta meta = capturedContent.a;
                    FaceHelper.fillCollectInfo(meta.collectInfo, opts, failedFiles);
                    FaceHelper.fillMeta(meta, opts, failedFiles);
                    FaceHelper.appendMetaInfo(meta, opts, failedFiles);
                }
                final String metaJson = JSON.toJSONString(capturedContent);
                final String bucketName = FaceSessionManager.getInstance().getBucketName();
                final String extraMessage = FaceSessionManager.getInstance().getExtraMessage();
                String contentJson = metaJson;
                if (bucketName != null && extraMessage != null && !TextUtils.equals(bucketName, extraMessage)) {
                    contentJson = contentJson.replace(bucketName, extraMessage);
                }
                content.content = contentJson;
            }
            // Unlike the OSS branch, the signature is always set here.
            content.contentSig = DataUtils.base64Encode(opts.getSignSource());
            // BisBehavLog
            final BisBehavLog bisBehavLog = new BisBehavLog();
            // BisClientInfo
            final BisClientInfo clientInfo = new BisClientInfo();
            clientInfo.setClientVer("2.3.50");
            clientInfo.setModel(Build.MODEL);
            clientInfo.setOs("android");
            clientInfo.setOsVer(Build.VERSION.RELEASE);
            // BisBehavToken
            final ProtocolContent protocolContent = opts.getProtocolContent();
            final BisBehavToken bisBehavToken = new BisBehavToken();
            String bisToken = "";
            if (protocolContent != null) {
                if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                    bisToken = protocolContent.androidClientConfig.token;
                } else {
                    bisToken = protocolContent.token;
                }
                bisBehavToken.setToken(bisToken);
                bisBehavToken.setSampleMode(protocolContent.sampleMode);
                bisBehavToken.setType(protocolContent.type);
                // This branch also adds the device token result, or "" when none is available. It
                // is set only when protocol content exists.
                String tokenResult = SgomInfoManager.getTokenResult(opts.getContext());
                if (TextUtils.isEmpty(tokenResult)) {
                    tokenResult = "";
                }
                bisBehavToken.setApdidToken(tokenResult);
            }
            // BisBehavCommon
            final BisBehavCommon bisBehavCommon = new BisBehavCommon();
            bisBehavCommon.setInvtp("normal");
            bisBehavCommon.setTm("");
            bisBehavCommon.setRetry(String.valueOf(opts.getRetryCount()));
            final ArrayList<BisBehavTask> bisBehavTasks = new ArrayList<>();
            bisBehavLog.setBehavCommon(bisBehavCommon);
            bisBehavLog.setBehavTask(bisBehavTasks);
            bisBehavLog.setBehavToken(bisBehavToken);
            bisBehavLog.setClientInfo(clientInfo);
            try {
                // lower-case hex MD5 of the behaviour log
                final StringBuilder builder = new StringBuilder();
                MessageDigest digest = null;
                try {
                    digest = MessageDigest.getInstance("MD5");
                    digest.update(JSON.toJSONString(bisBehavLog).getBytes());
                } catch (NoSuchAlgorithmException ignored) {
                }
                if (digest != null) {
                    final byte[] digestBytes = digest.digest();
                    final int length = digestBytes.length;
                    for (int i = 0; i < length; i++) {
                        // Each digest byte is formatted as two unsigned hex digits and lower-cased
                        // afterwards, so 0x0A becomes "0a" and -1 becomes "ff", giving 32
                        // characters for MD5.
                        builder.append(String.format("%02X", Byte.valueOf(digestBytes[i])));
                    }
                }
                final String hash = builder.toString().toLowerCase();
                // The hash is recorded in BehavLogHashes.sent. If MD5 is unavailable, an empty
                // string is recorded instead.
                BehavLogHashes.sent.add(hash);
                content.behavLog = DataUtils.base64Encode(JSON.toJSONString(bisBehavLog).getBytes());
                content.behavLogSig = "";
            } catch (Exception ex) {
                RecordService.getInstance().recordException(ex);
            }
            content.bisToken = "";
            if (protocolContent != null) {
                if (protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocolContent.androidClientConfig.token)) {
                    content.bisToken = protocolContent.androidClientConfig.token;
                } else {
                    content.bisToken = protocolContent.token;
                }
            }
            final String contentStr = JSON.toJSONString(content);
            JSONObject zimData = new JSONObject();
            zimData.put("zimId", opts.getZimId());
            // The serialized content goes in as a string inside the wrapper, so it ends up
            // JSON-encoded twice.
            zimData.put("zimData", contentStr);
            JSONObject extParams = new JSONObject();
            extParams.put("meta_info", opts.getMetaInfo());
            final String videoFileId = opts.getVideoFileName();
            // The video reference is "/bucket/videoId" plus its MD5, and is added only when a
            // video name was set.
            if (!TextUtils.isEmpty(videoFileId)) {
                extParams.put("verifyVideo", Strings.appendAndBuild(Strings.newBuilder("/"), FaceSessionManager.getInstance().getOssConfigOrFetch().BucketName, "/", videoFileId));
                extParams.put("verifyVideoMd5", opts.getVideoMd5());
            }

            final byte[] certImageBytes = opts.getCertImage();
            // Certificate fields need both the certificate info and its image. The image is sent
            // as base64.
            if (opts.getCertInfo() != null && certImageBytes != null) {
                extParams.put("cert_name", opts.getCertInfo().name);
                extParams.put("cert_no", opts.getCertInfo().num);
                extParams.put("cert_type", "IDCARD");
                extParams.put("identity_type", "CERT");
                extParams.put("custom_data_type", "BASE64_JPG");
                extParams.put("custom_data", DataUtils.base64Encode(certImageBytes));
            }
            final AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
            // With rare-character UI on, cert_name and cert_no are replaced by the session's
            // request id and biz id. Each value is then cleared to "", so a second build in the
            // same session sends empty strings.
            if (clientConfig != null && clientConfig.getNavi() != null && clientConfig.getNavi().isNeedRareCharUi()) {
                extParams.put("cert_name", FaceSessionManager.getInstance().getRequestId());
                FaceSessionManager.getInstance().setRequestId("");
                extParams.put("cert_no", FaceSessionManager.getInstance().getBizId());
                FaceSessionManager.getInstance().setBizId("");
            }
            zimData.put("externParam", extParams);
            // As in the OSS branch, the body is stored on the params object and under "data".
            opts.setData(zimData.toJSONString());
            params.put("data", opts.getData());
        }
    }
}
