/*
 * Handles the init network reply for a loading activity. Errors are logged and their code posted
 * to the activity, while onSuccess parses the protocol JSON, validates it with the wish config,
 * stores both in the session, applies client settings and then opens the guide page or posts an
 * error code. An unparseable or invalid protocol posts Z1025.
 */
package app.faceverify;

import app.face.model.LanguageManager;
import app.face.model.Prefs;
import app.pelsafen.capture.FaceSessionManager;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.config.PelsafenExtConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.MemoryService;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.utils.ClientConfigUtil;

import java.io.File;
import java.util.Objects;

public final class ProtocolInitCallback implements baseverify.VerifyCallback
{
    /**
     * Receives posted result codes and runs the guide page when setup succeeds.
     */
    public final FaceLoadingActivity activity;
    /**
     * Passed to protocol.parse for the parsed protocol.
     */
    public final String certifyId;

    @Override
    public final void onError(String resultId, String resultType)
    {
        RecordService.getInstance().recordEvent(4, "netInitRes", new String[]{"netSuccess", "false", "code", String.valueOf(resultId), "msg", resultType});
        // The result id is posted as the error code; resultType only goes to the log.
        activity.postResult(resultId);
    }

    @Override
    public final void onServerError(String status, String msg)
    {
        RecordService.getInstance().recordEvent(4, "netInitRes", new String[]{"status", status, "msg", msg});
        // The server status string itself is posted as the result code.
        activity.postResult(status);
    }

    @Override
    public final void onSuccess(String protocolJson, String extParamsJson, String wishConfigJson)
    {
        // Set before parsing, so the stage stays "guide" even if parsing fails below.
        FaceSessionManager.getInstance().setActionStage("guide");
        RecordService.getInstance().recordEvent(2, "netInitRes", new String[]{"netSuccess", "true"});
        try {
            RecordService.getInstance().recordEvent(1, "netInitRes", new String[]{"protocol", protocolJson, "extParams", extParamsJson});

            // Any exception thrown inside this try block is logged with its stack trace and posts
            // Z1025.
            Protocol protocol = JSON.parseObject(protocolJson, Protocol.class);
            protocol.parse(certifyId);

            // Errors from the ext params are only logged; they do not stop init.
            String extError = protocol.parseExtParams(extParamsJson);
            if (!TextUtils.isEmpty(extError)) {
                RecordService.getInstance().recordEvent(4, "parseExtParams", new String[]{"errMsg", extError});
            }

            if (protocol.isValid()) {
                ProtocolContent content = protocol.protocolContent;
                // Content counts as usable when either the Android client config or the doc config
                // is present.
                boolean hasAndroidConfig = content != null && (content.androidClientConfig != null || content.docConfig != null);
                if (hasAndroidConfig) {
                    WishConfig wishConfig = JSON.parseObject(wishConfigJson, WishConfig.class);
                    // An empty result means the wish config passed; any other text is posted as
                    // the result code.
                    String wishError = PelsafenExtConfig.checkWishProtocol(wishConfig, protocol, protocolJson);
                    if (TextUtils.isEmpty(wishError)) {
                        FaceSessionManager.getInstance().setWishConfig(wishConfig);
                        FaceSessionManager.getInstance().setProtocol(protocol);
                        PelsafenExtConfig.checkProtocol();
                        // Setup continues only when checkClassesMissing returns false; otherwise
                        // this callback posts nothing.
                        if (!FaceLoadingActivity.checkClassesMissing(activity)) {
                            MemoryService.getInstance().init();
                            FaceLoadingActivity.prepareModels(activity);
                            AndroidClientConfig androidConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
                            
                            if (androidConfig != null) {
                                JSONObject clientExt = androidConfig.clientExtParams;
                                if (clientExt != null) {
                                    // Each key is copied into prefs when present and stored as
                                    // null when the ext params lack it; when there are no ext
                                    // params at all the stored value is left as it was.
                                    if (clientExt.containsKey("NEED_BACKUP_URL")) {
                                        Prefs.putString("NEED_BACKUP_URL", clientExt.getString("NEED_BACKUP_URL"));
                                    } else {
                                        Prefs.putString("NEED_BACKUP_URL", null);
                                    }
                                }
                            }
                            
                            if (androidConfig != null) {
                                JSONObject clientExt = androidConfig.clientExtParams;
                                if (clientExt != null) {
                                    if (clientExt.containsKey("USE_BACKUP_DOMAIN_WHEN_TIMEOUT")) {
                                        Prefs.putString("USE_BACKUP_DOMAIN_WHEN_TIMEOUT", clientExt.getString("USE_BACKUP_DOMAIN_WHEN_TIMEOUT"));
                                    } else {
                                        Prefs.putString("USE_BACKUP_DOMAIN_WHEN_TIMEOUT", null);
                                    }
                                }
                            }
                            
                            FaceSessionManager.getInstance().updateEncryptionEnabled();
                            // The enable flag changes only when an upload config exists; otherwise
                            // it keeps its previous value.
                            if (androidConfig != null && androidConfig.getUpload() != null) {
                                FaceSessionManager.getInstance().setEnableFlag(androidConfig.getUpload().chameleonFrameEnable);
                            }
                            
                            FaceLoadingActivity.initLogUpload(activity);
                            LanguageManager.updateLanguages(activity);
                            ClientConfigUtil.loadFromProtocol();
                            SgomInfoManager.updateSgomInfo(2030369949, null);
                            RecordService.getInstance().recordEvent(2, "netInitRes", new String[]{"parseResult", "true"});
                            
                            if (wishConfig != null) {
                                // The portrait lock and storage check apply only when a wish
                                // config was parsed.
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                FaceSessionManager.getInstance().setSessionDegraded(false);
                                Objects.requireNonNull(activity);
                                // Starts at 100 so a StatFs failure lets the check pass. Bytes are
                                // divided down to MiB: 52,428,800 free bytes gives 50, below 100,
                                // so Z1034 is posted instead of the guide page.
                                long availableBytes = 100L;
                                try {
                                    File dataDir = Environment.getDataDirectory();
                                    StatFs statFs = new StatFs(dataDir.getPath());
                                    availableBytes = statFs.getAvailableBytes();
                                    availableBytes = availableBytes / 1024L / 1024L;
                                } catch (Throwable t) {
                                    // Ignore
                                }

                                if (availableBytes < 100L) {
                                    activity.postResult("Z1034");
                                } else {
                                    activity.setupGuidePage();
                                }
                            } else {
                                // Without a wish config the guide page opens with no storage
                                // check.
                                activity.setupGuidePage();
                            }
                        }
                    } else {
                        activity.postResult(wishError);
                    }
                } else {
                    RecordService.getInstance().recordEvent(2, "protocolContent", new String[]{"protocolContent", "null", "protocol", protocolJson});
                    activity.postResult("Z1025");
                }
            } else {
                RecordService.getInstance().recordEvent(2, "netInitRes", new String[]{"parseResult", "false", "protocol", protocolJson});
                activity.postResult("Z1025");
            }
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(2, "netInitRes", new String[]{"parseSuccess", "false", "protocol", protocolJson, "msg", RecordService.getStackTraceString(e)});
            activity.postResult("Z1025");
        }
    }

    public ProtocolInitCallback(FaceLoadingActivity activity, String certifyId)
    {
        this.activity = activity;
        this.certifyId = certifyId;
    }
}
