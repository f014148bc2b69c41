/*
 * Runs the loading screen that comes before face, NFC-document or OCR verification. It checks the
 * device and environment, sends the session init request, can show a guide page in a WebView, then
 * obtains permissions and prepares models before it starts verification and finishes. Control runs
 * mostly through the main-thread handler: permission success posts 909, the model check posts 916,
 * and verification starts only after both have arrived. Failures are posted as 903 and reach
 * handleFailure, which shows a dialog in one-shot sessions and otherwise exits with the code.
 * Dialogs, the guide container and the loading views all use the loading fragment created in
 * onCreate, so many paths return early or exit when it is null.
 */
package app.faceverify;

import baseverify.EnvChecker;
import baseverify.VerifyStarter;
import app.network.ApiClient;
import app.pelsafen.capture.FaceSessionManager;
import app.view.ViewUtils;
import app.face.model.ConfigUtils;
import app.face.model.DataUtils;
import app.face.model.LanguageManager;
import app.face.model.ModelDownloader;
import app.face.model.Prefs;
import app.face.model.SdkState;
import app.util.Strings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.Coll;
import com.veldavan.face.config.NavigatePage;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.log.MemoryService;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.ui.pelsafen.FaceLoadingFragment;
import com.veldavan.face.ui.widget.PelsafenWebView;
import com.veldavan.face.verify.IOcrResultCallback;
import com.veldavan.face.verify.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends PermissionActivity and uses its checkPermissions, getMissingPermissions, getIntentBundle
 * and the window flags fullScreen, keepScreenOn and secureWindow; the needs*Permission overrides
 * decide which permissions the base check covers.
 */
public class FaceLoadingActivity extends PermissionActivity {
    /**
     * Root view built in onCreate. Its fixed id android.R.id.primary is both the fragment slot and
     * part of the fragment tag.
     */
    public FrameLayout container;

    /**
     * Guide page WebView. setupGuidePage creates it only when a navigate page is enabled or needs
     * the rare-character UI, so it stays null otherwise and every use checks it. onDestroy
     * destroys it.
     */
    private PelsafenWebView webView;

    /**
     * Set once in onCreate; null means the fragment could not be created, and onCreate then exits
     * with Z7001.
     */
    private IDTLoadingFragment loadingFragment;
    /**
     * Makes the start work in onResume run once, so returning from settings or another screen does
     * not repeat the environment checks or the init request.
     */
    private boolean resumed = false;

    /**
     * Set when the user opens app settings from the permission dialog. The next focus gain
     * rechecks permissions and clears it.
     */
    private boolean returnedFromSettings = false;
    /**
     * Extra key added to the init request when the session has a guard token.
     */
    private static final String KEY_DEVICE_TOKEN="deviceToken";
    /**
     * Client ext param read only when the guide WebView cannot be created; "0" makes that failure
     * exit with Z1039.
     */
    private static final String KEY_ENABLE_ENV_PRIORITY="ENABLE_ENV_PRIORITY";
    /**
     * Event name and key used to log the payload of message 907.
     */
    private static final String KEY_GUID_LOG="guidPageLog";
    private static final String KEY_GUID_CALLBACK_VAL="guid_log";


    /**
     * Sends the code as message 903, so handleFailure runs on the main thread whatever thread
     * calls this. Message.obtain takes a message from the shared pool instead of allocating one.
     */
    public final void postResult(String errorCode) {
        Message message = Message.obtain();
        message.what = 903;
        message.obj = errorCode;
        handler.sendMessage(message);
    }

    /**
     * Logs, finishes this activity, then reports the error and exit through the session manager.
     * Failure paths, missing-class checks and dialog cancels use it.
     */
    void exitLoading(String errorCode) {
        RecordService.getInstance().recordEvent(2, "LoadingActivityFinish", "status", "exit");
        finish();
        FaceSessionManager.getInstance().reportErrorAndExit(errorCode, null);
    }

    /**
     * Returns false when there is no loading fragment, the activity is finishing (the fragment
     * shows no box then) or the code has no dialog here. The caller must then exit on its own.
     * Only the permission codes Z1019 and Z1030 get a negative button.
     */
    public final boolean showErrorDialog(String code, IDTLoadingFragment.IMessageBoxCB callBack) {
        if (loadingFragment == null || isFinishing()) {
            return false;
        }
        String title;
        String msg;
        String positive;
        String negative = null;
        // Only the codes named in these branches get a dialog; any other code returns false at the
        // end.
        if ("Z1025".equals(code) || "Z1011".equals(code) || "Z1012".equals(code) || "Z1028".equals(code)) {
            // network error
            title = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.dialog_network_failed_title, "dialogNetworkFailedTitle");
            msg = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.dialog_network_failed_msg, "dialogNetworkFailedMsg");
            positive = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.wish_ok, "dialogNetworkFailedConfirm");
        } else if (("Z1040").equals(code) || ("A1049").equals(code)) {
            title = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.dialog_network_failed_title, "dialogNetworkFailedTitle");
            msg = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.dialog_network_failed_msg, "dialogNetworkFailedMsg");
            positive = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.wish_ok, "dialogNetworkFailedConfirm");
        } else if ("Z1002".equals(code) || "Z1021".equals(code) || "Z1018".equals(code) || "Z1004".equals(code) || "Z1003".equals(code)) {
            //方案不支持
            if (FaceSessionManager.getInstance().getWishConfig() != null && "Z1004".equals(code)) {
                // With a wish config, Z1004 (posted by onResume when the SDK level is below
                // JELLY_BEAN_MR2) gets the wish system texts. The other codes in this group, and
                // every code in the group without a wish config, use the support-failed guide
                // texts.
                title = LanguageManager.getString(this, "wishSysFailedTitle",R.string.wish_sys_not_support);
                msg = LanguageManager.getString(this, "wishSysFailedMsg",R.string.wish_sys_failed_msg);
                positive = LanguageManager.getString(this, "oKTip", R.string.wish_ok);
            } else {
                title = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.dialog_support_failed_title, "dialogSupportFailedTitle");
                msg = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.dialog_support_failed, "dialogSupportFailedMsg");
                positive = LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.wish_ok, "dialogSupportFailedConfirm");
            }
        }
        else if ("Z1029".equals(code)) {
            //sys不支持
            title = LanguageManager.getString(this, "wishSysNotSupport",R.string.wish_sys_not_support);
            msg = LanguageManager.getString(this, "wishSysVersionNotSupport", R.string.wish_sys_version_not_support);
            positive = LanguageManager.getString(this, "oKTip", R.string.wish_ok);
        }else if ("Z1034".equals(code)) {
            // not enough memory
            title = LanguageManager.getString(this, "wishFailedTitle",R.string.wish_failed_title);
            msg = LanguageManager.getString(this, "wishMemFailedMsg", R.string.wish_msg_failed_msg);
            positive = LanguageManager.getString(this, "msgBoxExit", R.string.wish_exit);
        } else if ("Z1019".equals(code) || "Z1030".equals(code)) {
            if (FaceSessionManager.getInstance().getWishConfig() != null) {
                title = LanguageManager.getString(this, "wishFailedTitle",R.string.dialog_permission_failed_title);
                msg = LanguageManager.getString(this, "wishPermFailedMsg", R.string.wish_perm_failed_message);
                positive = LanguageManager.getString(this, "oKTip", R.string.dialog_ok);
                // The negative button lets the user cancel; the onCancel in onPermissionsDenied
                // then exits with the same code.
                negative = LanguageManager.getString(this, "", R.string.wish_cancel);
            } else {
                title = LanguageManager.getGuideString(this, R.string.dialog_permission_failed_title, "dialogPermissionFailedTitle");
                msg = LanguageManager.getGuideString(this, R.string.dialog_permission_failed_msg, "dialogPermissionFailedMsg");
                positive = LanguageManager.getGuideString(this, R.string.dialog_ok, "dialogPermissionFailedConfirm");
                negative = LanguageManager.getString(this, "", R.string.wish_cancel);
            }
        } else {
            // Codes without texts, for example Z1000 or Z3003, reach this line, and the caller
            // must exit on its own.
            return false;
        }
        // callBack receives the user's choice. For failures it is a MessageBoxCallback built with
        // the same code.
        loadingFragment.showMessageBox(title, msg, positive, negative, code, callBack);
        return true;
    }
    
    /**
     * Verification starts only after both flags are set: permissionsPassed by 909 once permissions
     * pass, modelsChecked by 916 once models are checked. They arrive in either order, and nothing
     * here ever resets them.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        // Each of these is written by one message case and read by checkSuccess; modelResult
        // counts only after modelsChecked is set.
        public boolean modelsChecked = false;
        public boolean permissionsPassed = false;
        public int modelResult = 0;

        // If permissions pass before the models are ready, the guide WebView is hidden and the
        // loading view is shown while waiting. Once both flags are set, modelResult 0 starts
        // verification, 2 fails with A1049, and any other value fails with Z1040.
        private void checkSuccess() {
            if (!modelsChecked || !permissionsPassed) {
                if (permissionsPassed) {
                    if (webView != null) {
                        webView.setVisibility(View.GONE);
                    }
                    if (loadingFragment != null) {
                        loadingFragment.showLoadingView();
                    }
                }
            } else if (modelResult == 0) {
                // startVerify finishes this activity after it starts a flow. On its failure paths
                // it posts an error code instead and returns.
                startVerify(FaceLoadingActivity.this);
            } else if (modelResult == 2) {
                postResult("A1049");
            } else {
                postResult("Z1040");
            }
        }

        @Override
        public final boolean handleMessage(Message msg) {
            // 915 and 905 go on from the guide page into the permission check, 906 asks to leave,
            // 909 and 916 feed the start gate, 921 and 920 update the progress bar and title bar,
            // 903 handles failures, and 907 and 908 only log.
            switch (msg.what) {
                case 915: {
                    // 915 forces suitable type "1" before it records the click and checks
                    // permissions.
                    FaceSessionManager.getInstance().setSuitableType("1");
                    onAuthClicked();
                    checkPermissions();
                    break;
                }
                case 905: {
                    // 905 changes suitable type "2" to "0" and leaves every other value alone.
                    if (TextUtils.equals(FaceSessionManager.getInstance().getSuitableType(), "2")) {
                        FaceSessionManager.getInstance().setSuitableType("0");
                    }
                    onAuthClicked();
                    checkPermissions();
                    break;
                }
                case 906: {
                    // guide page closed
                    showExitDialog(BACK_TYPE_GUIDE);
                    break;
                }
                case 909: {
                    permissionsPassed = true;
                    checkSuccess();
                    break;
                }
                case 921: {
                    // arg1 carries a percentage. 100 hides the bar; any other value shows the bar
                    // if hidden and sets it, so 40 gives a visible bar at 40.
                    int progress = msg.arg1;
                    ProgressBar pb = findViewById(R.id.pb);
                    if (pb != null) {
                        if (progress == 100) {
                            pb.setVisibility(View.GONE);
                        } else {
                            if (pb.getVisibility() == View.GONE) {
                                pb.setVisibility(View.VISIBLE);
                            }
                            pb.setProgress(progress);
                        }
                    }
                    break;
                }
                case 920: {
                    if (webView != null) {
                        // String.valueOf turns a null obj into the text "null", and isExternalUrl
                        // then returns true whenever a navigate page exists, because that text
                        // does not start with its URL.
                        String url = String.valueOf(msg.obj);
                        loadingFragment.initTitleBar(isExternalUrl(url));
                    }
                    break;
                }
                case 916: {
                    // models are ready, arg1 holds the result
                    modelsChecked = true;
                    // prepareModels sets arg1 to 0 before the message reaches this case, so NFC
                    // sessions always arrive here with 0.
                    modelResult = msg.arg1;
                    checkSuccess();
                    break;
                }
                case 903: {
                    String errorCode = (String) msg.obj;
                    handleFailure(FaceLoadingActivity.this, errorCode);
                    break;
                }
                case 907: {
                    String errorCode = (String) msg.obj;
                    RecordService.getInstance().recordEvent(2, KEY_GUID_LOG, KEY_GUID_CALLBACK_VAL, errorCode);
                    break;
                }
                case 908: {
                    // A null payload is logged as "NULL", and so is the URL when there is no
                    // WebView.
                    String errorMsg = msg.obj != null ? msg.obj.toString() : "NULL";
                    String url = webView != null ? webView.getUrl() : "NULL";
                    RecordService.getInstance().recordEvent(4, "naviLoadError", "url", url, "msg", errorMsg);
                    break;
                }
                default: {
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run next; a plain Handler does
            // nothing there.
            return false;
        }
    });


    /**
     * Turns on file logging only when LOG_UPLOAD, or failing that coll.logUpload, equals 1. It
     * then sets up the log environment and logs the fastjson version. Any throwable is recorded
     * instead of thrown.
     */
    public static void initLogUpload(FaceLoadingActivity activity) {
        try {
            AndroidClientConfig config = FaceSessionManager.getInstance().getAndroidClientConfig();
            boolean isLogUpload = false;
            // A null config or null ext params leaves logging off even when coll would enable it,
            // because coll is read only inside this branch.
            if (config != null && config.clientExtParams != null) {
                Integer logUpload = config.clientExtParams.getInteger("LOG_UPLOAD");
                Coll coll = config.getColl();
                // The ext param wins and coll is only a fallback: LOG_UPLOAD 0 with coll.logUpload
                // 1 gives false, while a missing LOG_UPLOAD with coll.logUpload 1 gives true.
                if (logUpload == null && coll != null) {
                    logUpload = coll.logUpload;
                }
                if (logUpload != null && logUpload == 1) {
                    isLogUpload = true;
                }
            }
            RecordService.NEED_FILE_LOG = isLogUpload;
            RecordService.getInstance().initLogEnv();
            String fastjsonVersion = FaceUtils.getFastjsonVersion();
            RecordService.getInstance().recordEvent(2, "fastjsonVersion", "version", fastjsonVersion);
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
    }


    /**
     * Always ends in a 916 message with arg1 preset to 0. NFC-document sessions need no models and
     * send it at once; other sessions pass it to ModelDownloader.checkModels inside a
     * SendMessageCallback.
     */
    public static void prepareModels(FaceLoadingActivity activity) {
        Message message = Message.obtain();
        message.arg1 = 0;
        message.what = 916;
        if (FaceSessionManager.getInstance().isNfcDoc()) {
            activity.handler.sendMessage(message);
        } else {
            // a new FORCE_MODEL_DOWNLOAD value drops the stored models
            boolean needModelCheck = false;
            AndroidClientConfig forceConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
            if (forceConfig != null && forceConfig.clientExtParams != null) {
                String forceModelDownload = forceConfig.clientExtParams.getString("FORCE_MODEL_DOWNLOAD");
                // Only a non-null value that differs from the stored one cleans the models. The
                // new value is stored first, so a later run with the same value keeps them.
                // Example: stored "1" and config "2" stores "2" and cleans everything.
                if (forceModelDownload != null && !forceModelDownload.equals(Prefs.getString("FORCE_MODEL_DOWNLOAD", null))) {
                    Prefs.putString("FORCE_MODEL_DOWNLOAD", forceModelDownload);
                    needModelCheck = true;
                }
            }
            if (needModelCheck) {
                ModelDownloader.cleanAllModels(activity);
            }
            // The three lists come from MODEL_FILES, QUALITY_MODEL_FILES and MOUTH_MODEL_FILES in
            // the same way. A missing config, or a missing, empty or unparsable value, leaves that
            // list null, and checkModels gets the null.
            List<String> normalModels;
            AndroidClientConfig config = FaceSessionManager.getInstance().getAndroidClientConfig();
            if (config != null && config.clientExtParams != null) {
                String modelFiles = config.clientExtParams.getString("MODEL_FILES");
                if (!TextUtils.isEmpty(modelFiles)) {
                    try {
                        // fastjson parses the JSON array text into a raw ArrayList.
                        normalModels = JSON.parseObject(modelFiles, ArrayList.class);
                    } catch (Throwable throwable) {
                        normalModels = null;
                    }
                } else {
                    normalModels = null;
                }
            } else {
                normalModels = null;
            }
            List<String> qualityModels;
            AndroidClientConfig qualityConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
            if (qualityConfig != null && qualityConfig.clientExtParams != null) {
                String modelFiles = qualityConfig.clientExtParams.getString("QUALITY_MODEL_FILES");
                if (!TextUtils.isEmpty(modelFiles)) {
                    try {
                        qualityModels = JSON.parseObject(modelFiles, ArrayList.class);
                    } catch (Throwable throwable) {
                        qualityModels = null;
                    }
                } else {
                    qualityModels = null;
                }
            } else {
                qualityModels = null;
            }
            List<String> mouthModels;
            AndroidClientConfig mouthConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
            if (mouthConfig != null && mouthConfig.clientExtParams != null) {
                String modelFiles = mouthConfig.clientExtParams.getString("MOUTH_MODEL_FILES");
                if (!TextUtils.isEmpty(modelFiles)) {
                    try {
                        mouthModels = JSON.parseObject(modelFiles, ArrayList.class);
                    } catch (Throwable throwable) {
                        mouthModels = null;
                    }
                } else {
                    mouthModels = null;
                }
            } else {
                mouthModels = null;
            }
            // The same message object goes to the callback, so whatever sends it carries what=916
            // and the preset arg1 unless changed first.
            ModelDownloader.checkModels(activity, normalModels, qualityModels, mouthModels, false, new SendMessageCallback(activity, message));
        }
    }

    /**
     * Installs a fresh FaceUtils flow check, then starts the flow for the session: multi-protocol,
     * NFC document, OCR or plain face. Each failure posts a code and returns before finish, so
     * handleFailure closes the screen.
     */
    public static void startVerify(FaceLoadingActivity activity) {
        FaceSessionManager.getInstance().setFlowCheck(new FaceUtils());
        ProtocolContent protocolContent = FaceSessionManager.getInstance().getProtocolContent();
        boolean multiProtocol = false;
        if (protocolContent != null) {
            multiProtocol = protocolContent.hasMultiProtocol();
        }
        // With several protocols, only an AndroidClientConfig as the current protocol can start.
        // Any other protocol is logged as JSON and fails with Z1025.
        if (multiProtocol) {
            if (protocolContent.getCurrentProtocol() instanceof AndroidClientConfig) {
                Map<String, Object> params = activity.buildParams();
                VerifyStarter.start(activity, params);
            } else {
                RecordService.getInstance().recordEvent(2, "checkMultiProtocol", "protocol", DataUtils.toJson(protocolContent));
                activity.postResult("Z1025");
                return;
            }
        }
        if (!multiProtocol) {
            if (FaceSessionManager.getInstance().isNfcDoc()) {
                // NFC documents need the NFC hardware feature; without it the session fails with
                // Z3003 and never reaches buildParams.
                if (!activity.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
                    activity.postResult("Z3003");
                    return;
                }
                Map<String, Object> params = activity.buildParams();
                VerifyStarter.startNfc(activity, params);

            } else {
                boolean isLoadSo;
                try {
                    // The pelsafen native library must load before face verification can start. If
                    // System.loadLibrary throws, the fallback loader is tried, and a null result
                    // counts as failure.
                    System.loadLibrary("pelsafen");
                    isLoadSo = true;
                } catch (Throwable throwable) {
                    isLoadSo = DataUtils.checkSoLoaded("pelsafen", throwable) != null;
                }
                if (!isLoadSo) {
                    activity.postResult("Z5115_4");
                    return;
                }
                boolean ocrStart = false;
                // OCR starts through reflection, so this runs without the OCR module present. The
                // OCR callback is registered before startOcr is invoked. Any throwable, such as a
                // missing class or method or a failing invoke, is logged, and plain face
                // verification starts instead.
                if (FaceSessionManager.getInstance().hasOcrAction()) {
                    Map<String, Object> params = activity.buildParams();
                    try {
                        Context context = FaceSessionManager.getInstance().getContext();
                        // The session context is used only when it is an Activity; otherwise this
                        // activity is the context for OCR.
                        if (context == null || !(context instanceof Activity)) {
                            context = activity;
                        }
                        Class<?> ocrFacadeClass = Class.forName("com.veldavan.face.ocr.verify.DTFOcrFacade");
                        Method updateOcrCallback = ocrFacadeClass.getDeclaredMethod("updateOcrCallback", IOcrResultCallback.class);
                        updateOcrCallback.setAccessible(true);
                        updateOcrCallback.invoke(null, FaceSessionManager.getInstance().getOcrCallback());
                        Method startOcr = ocrFacadeClass.getDeclaredMethod("startOcr", Context.class, Map.class);
                        startOcr.setAccessible(true);
                        startOcr.invoke(null, context, params);
                        ocrStart = true;
                    } catch (Throwable throwable) {
                        RecordService.getInstance().recordEvent(4, "ocrError",
                                "status", RecordService.getStackTraceString(throwable));
                    }
                }
                if (!ocrStart) {
                    Map<String, Object> params = activity.buildParams();
                    VerifyStarter.start(activity, params);
                }
            }

        }
        // Reached only after a start call succeeds in reaching VerifyStarter or the OCR facade, so
        // the loading screen closes behind the launched flow.
        activity.finish();
    }

    /**
     * Copies the orientation and comeFrom extras when they are non-empty, and sets
     * isEquipmentCheck to the text "true" or "false" when liveness_combinations exists. Example:
     * "FaceLiveness,EquipmentLiveness" gives "true"; a missing key adds nothing.
     */
    private Map<String, Object> buildParams() {
        Intent intent = getIntent();
        Map<String, Object> params = new HashMap<String, Object>();
        if (intent != null) {
            String key = "ext_params_key_screen_orientation";
            String orientation = intent.getStringExtra(key);
            if (!TextUtils.isEmpty(orientation)) {
                params.put(key, orientation);
            }
            key = "comeFrom";
            String comeFrom = intent.getStringExtra(key);
            if (!TextUtils.isEmpty(comeFrom)) {
                params.put(key, comeFrom);
            }
        }
        AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
        if (clientConfig != null && clientConfig.getAlgorithm() != null) {
            String livenessCombinations = clientConfig.getAlgorithm().getString("liveness_combinations");
            if (livenessCombinations != null) {
                params.put("isEquipmentCheck", String.valueOf(livenessCombinations.contains("EquipmentLiveness")));
            }
        }
        return params;
    }


    /**
     * Returns true when required classes are absent, after it logs them and exits with an error
     * code; callers must stop because the activity is finishing. Example: missing OCR and liveness
     * classes leave both names in clsString and end with A4001, because later checks overwrite the
     * code.
     */
    public static boolean checkClassesMissing(FaceLoadingActivity activity) {
        String errCode = "Z1056";
        String clsString = "";
        if (FaceSessionManager.getInstance().hasOcrAction() && !TextUtils.isEmpty(Strings.missingOcrClasses())) {
            errCode = "A4003";
            clsString = Strings.newBuilder("").append(Strings.missingOcrClasses()).toString();
        }
        // Wish classes are checked only when no OCR class is missing, so both never show up
        // together.
        if (TextUtils.isEmpty(clsString) && FaceSessionManager.getInstance().getWishConfig() != null) {
            String token = Strings.missingWishClasses();
            if (!TextUtils.isEmpty(token)) {
                clsString = Strings.concat(clsString, token);
                errCode = "A4005";
            }
        }

        if (FaceSessionManager.getInstance().isNfcDoc()) {
            StringBuilder errorMsg = new StringBuilder();
            // The three lookups stop at the first missing class, so only that class's message is
            // collected.
            try {
                Class.forName("com.eidlink.idocr.sdk.EidLinkSE");
                Class.forName("org.jmrtd.cbeff.BiometricDataBlock");
                Class.forName("org.ejbca.cvc.PublicKeyEC");
            } catch (ClassNotFoundException e) {
                errorMsg.append(e.getMessage());
            }
            String missing = errorMsg.toString();
            if (!TextUtils.isEmpty(missing)) {
                clsString = Strings.concat(clsString, missing);
                errCode = "A4004";
            }
        } else {
            String missing = Strings.missingLivenessClasses();
            if (!TextUtils.isEmpty(missing)) {
                clsString = Strings.concat(clsString, missing);
                errCode = "A4001";
            }
        }
        boolean classesMissing = !TextUtils.isEmpty(clsString);
        if (classesMissing) {
            RecordService.getInstance().recordEvent(2, "proguardCheck", "classNotFoundException", clsString);
            activity.exitLoading(errCode);
        }
        return classesMissing;

    }

    public static void handleFailure(FaceLoadingActivity activity, String errorCode) {
        // A null or empty code becomes Z1000, which has no dialog, so it always exits directly.
        if (TextUtils.isEmpty(errorCode)) {
            errorCode = "Z1000";
        }
        boolean callbackHandled;
        // Only one-shot sessions try a dialog, and MessageBoxCallback handles the answer. When no
        // dialog can be shown, or the session is not one-shot, the screen exits at once.
        if (FaceSessionManager.getInstance().isOneShot()) {
            callbackHandled = activity.showErrorDialog(errorCode, new MessageBoxCallback(activity, errorCode));
            if (!callbackHandled) {
                activity.exitLoading(errorCode);
            }
        } else {
            activity.exitLoading(errorCode);
        }
    }


    @Override
    public final boolean checkPermissions() {
        boolean success = super.checkPermissions();
        if (success) {
            onPermissionGranted();
        }
        return success;
    }

    /**
     * Posts 909 instead of setting the flag directly, so the gate in the handler always changes on
     * the main thread.
     */
    private void onPermissionGranted() {
        RecordService.getInstance().recordEvent(2, "androidPermssion", "status", "permissions already granted, enter sdk",
                "android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        handler.sendEmptyMessage(909);
    }

    @Override
    public final boolean needsCameraPermission() {
        // not needed for nfc documents
        if (FaceSessionManager.getInstance().isNfcDoc()) {
            return false;
        }
        // not needed when the OCR module is present
        boolean existOCR = false;
        if (FaceSessionManager.getInstance().hasOcrAction()) {
            try {
                Class.forName("com.veldavan.face.ocr.verify.DTFOcrFacade");
                existOCR = true;
            } catch (Throwable e) {
            }
        }
        if (!existOCR) {
            return true;
        }
        return false;

    }

    @Override
    public final boolean needsAudioPermission() {
        // Audio is requested only when the session has a wish config.
        if (FaceSessionManager.getInstance().getWishConfig() != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void onPermissionsDenied(List<String> permissions) {
        if (permissions.size() > 0) {
            String reason;
            if (Manifest.permission.RECORD_AUDIO.equals(permissions.get(0))) {
                reason = "Z1030";
            } else {
                reason = "Z1019";
            }
            showErrorDialog(reason, new IDTLoadingFragment.IMessageBoxCB() {
                @Override
                public void onOK() {
                    // Set before opening settings, so the focus gain on return triggers a
                    // permission recheck.
                    returnedFromSettings = true;
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens the system details page for this app, found by its package name, where
                    // the user can grant permissions.
                    intent.setData(Uri.fromParts("package", FaceLoadingActivity.this.getApplicationContext().getPackageName(), null));
                    FaceLoadingActivity.this.startActivity(intent);
                }

                @Override
                public void onCancel() {
                    exitLoading(reason);
                }
            });
        } else {
            handler.sendEmptyMessage(909);
        }
    }

    @Override
    public final void onBackPressed() {

        boolean consumed = false;
        if (webView != null && isExternalUrl(webView.getUrl())) {
            webView.goBack();
            consumed = true;
        }

        if (consumed) {
            return;
        }
        showExitDialog(BACK_TYPE_HOME);
    }

    /**
     * Exit types: the guide type exits with Z1009, and the home and UI types with Z1008.
     */
    private static final int BACK_TYPE_GUIDE = 0;
    private static final int BACK_TYPE_HOME = 2;
    private static final int BACK_TYPE_UI = 1;
    private static final String KEY_LOG = "userBack";

    /**
     * Without a loading fragment no dialog can be shown, so it fails at once with Z1008. Texts
     * come from wish strings with a wish config and from guide strings otherwise. The type's code
     * is posted only on confirm; cancel just closes the box.
     */
    public final void showExitDialog(final int type) {
        boolean isWish = FaceSessionManager.getInstance().getWishConfig() != null;
        if (loadingFragment == null) {
            RecordService.getInstance().recordEvent(2, KEY_LOG, "type", "homeBack", "msg", "mLoadingFragment is null");
            postResult("Z1008");
            return;
        }
        String title = isWish ? LanguageManager.getString(FaceLoadingActivity.this,"wishExitAsk",R.string.wish_back_msg)
                : LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.pelsafen_dialog_exit_ask, "dialogExitTitle");

        String msg = isWish ? LanguageManager.getString(FaceLoadingActivity.this,"wishExitMsgAsk",R.string.wish_back_message) :
                LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.pelsafen_dialog_exit_msg_ask, "dialogExitMsg");
        final String positive = isWish ? LanguageManager.getString(FaceLoadingActivity.this,"msgBoxExit",R.string.wish_back_exit) :
                LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.wish_ok, "dialogExitConfirm");
        final String negativeText = isWish ? LanguageManager.getString(FaceLoadingActivity.this, "msgBoxCancel",R.string.wish_back_cancel) :
                LanguageManager.getGuideString(FaceLoadingActivity.this, R.string.pelsafen_dialog_exit_cancel, "dialogExitCancel");

        final String errCode;
        final String log;
        switch (type) {
            case BACK_TYPE_GUIDE:
                log = "guidPageClose";
                errCode = "Z1009";
                break;
            case BACK_TYPE_HOME:
                log = "homeBack";
                errCode = "Z1008";
                break;
            case BACK_TYPE_UI:
                log = "uiBack";
                errCode = "Z1008";
                break;
            default:
                log = "uiBack";
                errCode = "Z1008";
                break;

        }
        // Runs before the dialog, whatever the user then chooses.
        MemoryService.getInstance().trigger(errCode);
        // The fragment always gets Z1008 as the box code, even for the guide type; the posted
        // errCode can differ.
        loadingFragment.showMessageBox(title, msg, positive, negativeText, "Z1008", new IDTLoadingFragment.IMessageBoxCB() {
            @Override
            public void onOK() {
                RecordService.getInstance().recordEvent(2, KEY_LOG, "type", log);
                postResult(errCode);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    @SuppressLint({"SourceLockedOrientationActivity"})
    public final void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView. Transparent loading uses
        // the full guide theme, except on API 26, which gets the normal theme and logs transparent
        // as false.
        boolean isTransparent = ConfigUtils.guideConfig.needTransparentLoading(this);
        // These guide config values go into the inherited window flags before super.onCreate;
        // setupGuidePage recomputes them later when secureWindow is true.
        this.secureWindow = ConfigUtils.guideConfig.hasLoadingPageColor();
        this.keepScreenOn = ConfigUtils.guideConfig.isLightStatusBar();
        if (isTransparent) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                fullScreen = true;
                setTheme(R.style.pelsafen_FullGuideTheme);
                RecordService.getInstance().recordEvent(2, "loadingTheme", "isTransparent", String.valueOf(isTransparent));
            } else {
                setTheme(R.style.pelsafen_DocActivityTheme);
                RecordService.getInstance().recordEvent(2, "loadingTheme", "isTransparent", String.valueOf(false));
            }
        } else {
            setTheme(R.style.pelsafen_DocActivityTheme);
            RecordService.getInstance().recordEvent(2, "loadingTheme", "isTransparent", String.valueOf(isTransparent));
        }
        super.onCreate(savedInstanceState);
        if (isTransparent) {
            try {
                // Only transparent loading gets its own transition; a failure is recorded and
                // onCreate goes on.
                overridePendingTransition(R.anim.pelsafen_no_anim, R.anim.pelsafen_loadingactivity_out);
            } catch (Throwable th) {
                RecordService.getInstance().recordException(th);
            }
        }
        refreshToken(true);
        //init ui and event
        RecordService.getInstance().recordEvent(2, "lifeCycle", "FaceLoadingActivity", "onCreate");
        SgomInfoManager.updateSgomInfo(-940345500, null);
        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The fixed id keeps the fragment tag the same after the activity is recreated.
        container.setId(android.R.id.primary);
        container.setBackgroundColor(ConfigUtils.guideConfig.getLoadingPageColor(this, R.color.pelsafen_tip_color));
        setContentView(container);
        setContentView(container);
        IDTLoadingFragment loadingFragment = null;
        if (container != null) {
            // A custom fragment class from the session wins; otherwise FaceLoadingFragment is
            // used.
            Class<?> clz = FaceSessionManager.getInstance().getCustomLoadingFragment();
            int id = container.getId();
            if (clz == null) {
                clz = FaceLoadingFragment.class;
            }
            Fragment fragment = null;
            try {
                // The tag is the class simple name, a colon and the container id. A fragment
                // restored with the activity is then found and attached again instead of added
                // twice.
                String tag = getClass().getSimpleName() + ":" + id;
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    // A reused fragment gets the current intent extras: they become its arguments,
                    // or are merged into arguments it already has.
                    if (fragment.getArguments() == null) {
                        try {
                            fragment.setArguments(getIntentBundle(getIntent()));
                        } catch (Exception e) {
                            RecordService.getInstance().recordException(e);
                        }
                    } else {
                        fragment.getArguments().putAll(getIntentBundle(getIntent()));
                    }
                    transaction.attach(fragment);
                } else {
                    // newInstance needs a public no-arg constructor. If it fails, the exception is
                    // recorded, fragment stays null and onCreate exits with Z7001.
                    fragment = (Fragment) clz.newInstance();
                    fragment.setArguments(getIntentBundle(getIntent()));
                    transaction.replace(id, fragment, tag);
                }
                // Allows the commit after the state is saved instead of throwing, so a late
                // onCreate still shows the fragment.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                RecordService.getInstance().recordException(e);
            }
            // A fragment class that does not implement IDTLoadingFragment is logged and treated as
            // no fragment.
            if (fragment instanceof IDTLoadingFragment) {
                loadingFragment = (IDTLoadingFragment) fragment;
            } else {
                RecordService.getInstance().recordEvent(2, "PelsafenLoadingInit", "msg", "Invalid Clz");
            }
        } else {
            RecordService.getInstance().recordEvent(2, "PelsafenLoadingInit", "msg", "Container Null");
        }
        this.loadingFragment = loadingFragment;
        if (loadingFragment != null) {
            loadingFragment.onUILoadSuccess();
        } else {
            exitLoading("Z7001");
        }
    }


    @Override
    public final void onDestroy() {
        if (webView != null) {
            // The WebView is cleared and destroyed here, since it is created in code and not owned
            // by the fragment.
            webView.clearHistory();
            webView.destroy();
        }
        RecordService.getInstance().recordEvent(2, "lifeCycle", "FaceLoadingActivity", "onDestroy");
        super.onDestroy();
    }


    @Override
    public final void onResume() {
        super.onResume();
        // When the rare-character UI is active, WebView timers resume on every resume, not only
        // the first.
        if(FaceUtils.rareCharUi){
            if (webView != null) {
                webView.resumeTimers();
            }
        }
        if (!resumed) {
            resumed = true;
            SdkState.setState(1);
            // The close callback and loading view are set before the checks, so an early error can
            // still use the fragment.
            IDTLoadingFragment fragment = loadingFragment;
            if (fragment != null) {
                fragment.setCloseCallBack(new CloseCallback(this));
                fragment.showLoadingView();
                int ret;
                // ret is 3 for a CPU ABI not in the list, 2 for an SDK below JELLY_BEAN_MR2, 5
                // when EnvChecker returns -1, and 1 when all pass. Below, 3, 2 and 5 map to Z1003,
                // Z1004 and Z1018. Example: ABI "x86" is not in the list, so the session fails
                // with Z1003.
                if (!"arm64-v8a,armeabi-v7a,".contains(Build.CPU_ABI)) {
                    ret = 3;
                } else if (Build.VERSION.SDK != null && Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    ret = 2;
                } else if (EnvChecker.checkEnv(1) == -1) {
                    ret = 5;
                } else {
                    ret = 1;
                }
                if (1 != ret) {
                    String errCode;
                    if (2 == ret) {
                        errCode = "Z1004";
                    } else if(5 == ret){
                        errCode = "Z1018";
                    } else if(3 == ret){
                        errCode = "Z1003";
                    } else {
                        errCode = "Z1000";
                    }
                    postResult(errCode);
                    RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "false");
                    return;
                }
                RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "success");
                String zimId = FaceSessionManager.getInstance().getCertifyId();
                // Without a certify id the screen only finishes; no error code is reported.
                if (zimId == null) {
                    finish();
                    return;
                }
                Intent intent = getIntent();
                String pelsafenMetaInfo;
                if (intent != null && intent.hasExtra("pelsafen_meta_info")) {
                    pelsafenMetaInfo = intent.getStringExtra("pelsafen_meta_info");
                } else {
                    pelsafenMetaInfo = "";
                }
                if (loadingFragment != null) {
                    loadingFragment.showLoadingView();
                }
                RecordService.getInstance().recordEvent(2, "startNetInit", "zimId", zimId, "meta", pelsafenMetaInfo);
                // VerifyStarter.init returns the request map, which also holds the callback under
                // "callback"; that entry is read back to pass to ApiClient.
                Map<String, Object> initApi = VerifyStarter.init(zimId, pelsafenMetaInfo, new ProtocolInitCallback(this, zimId));
                String deviceToken = FaceSessionManager.getInstance().getGuardToken();
                if (!TextUtils.isEmpty(deviceToken)) {
                    initApi.put(KEY_DEVICE_TOKEN, deviceToken);
                }
                // Logs are flushed and the action stage set before the init request goes out.
                RecordService.getInstance().flush(false);
                FaceSessionManager.getInstance().setActionStage("init");
                ApiClient.getInstance().request(initApi, (APICallback) initApi.get("callback"));
            }
        }
    }


    @Override
    public final void onStart() {
        super.onStart();
        RecordService.getInstance().recordEvent(2, "lifeCircle", "FaceLoadingActivity", "onStart");
    }


    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (returnedFromSettings && hasFocus) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Calls the base check and then onPermissionGranted, the same steps the
                    // checkPermissions override takes.
                    if (FaceLoadingActivity.super.checkPermissions()) {
                        FaceLoadingActivity.this.onPermissionGranted();
                    }

                }
            });
            returnedFromSettings = false;
        }
    }


    /**
     * True only when the url and the navigate page both exist and the url does not start with the
     * page URL. Example: page URL "P" with url "P?x=1" gives false; url "Q" gives true.
     */
    public final boolean isExternalUrl(String url) {
        NavigatePage navigatePage = FaceSessionManager.getInstance().getNavigatePage();
        return url != null && navigatePage != null && !url.startsWith(navigatePage.getUrl());
    }


    public final void setupGuidePage() {
        // Moves itself to the main thread when called from any other thread, because it creates
        // and attaches views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupGuidePage();
                }
            });
            return;
        }
        boolean pageShown = false;
        AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
        boolean hasEnvPriority = true;

        String suitableType = "0";
        if (clientConfig != null) {
            boolean hasAccessPlugin = false;
            // suitableType stays "0" unless the suitable map has suitableType and no TalkBack or
            // screen-reader service is enabled; the value is stored in the session either way.
            if (clientConfig.suitable != null) {
                //获取系统可利用的开关
                if (clientConfig.suitable.containsKey("suitableType")) {
                    TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                    // The setting lists enabled accessibility services as component names
                    // separated by colons, and is null when none are set.
                    String settingValue = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), "enabled_accessibility_services");
                    if (settingValue != null) {
                        colonSplitter.setString(settingValue);
                        while (colonSplitter.hasNext()) {
                            String componentName = colonSplitter.next();
                            if (componentName.contains("TalkBackService") || componentName.contains("ScreenReaderService")) {
                                hasAccessPlugin = true;
                                break;
                            }
                        }
                    }
                    if (!hasAccessPlugin) {
                        suitableType = clientConfig.suitable.get("suitableType");
                    }
                }
                FaceSessionManager.getInstance().setSuitableType(suitableType);
                // For non-zero types the map goes through JSON text with voiceUrl renamed to dtf
                // and voiceSig to sigdtf. The plain text replace also changes those substrings
                // inside values.
                if(!TextUtils.equals(suitableType,"0")){
                    String suitableStr = JSON.toJSON(clientConfig.suitable).toString();
                    suitableStr = suitableStr.replace("voiceUrl","dtf").replace("voiceSig","sigdtf");
                    clientConfig.suitable = JSON.parseObject(suitableStr,HashMap.class);
                }
            }

            NavigatePage navigatePage = FaceSessionManager.getInstance().getNavigatePage();
            // The web guide opens when the page is enabled or needs the rare-character UI, and
            // only with a non-empty URL.
            if (navigatePage != null && (navigatePage.isEnable() || navigatePage.isNeedRareCharUi())) {
                // open web
                String url = navigatePage.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    boolean failed = false;
                    // The WebView is created once; later calls skip creation and reuse it.
                    if (loadingFragment != null && webView == null) {
                        ViewGroup authorizationContainer = loadingFragment.getAuthorizationViewContainer();
                        try {
                            webView = new PelsafenWebView(this, null);
                            if (authorizationContainer != null) {
                                authorizationContainer.addView(webView);
                                if(FaceUtils.rareCharUi && webView!=null){
                                    webView.resumeTimers();
                                }
                            }
                        } catch (Exception e) {
                            // When the WebView cannot be created, ENABLE_ENV_PRIORITY "0" exits
                            // with Z1039. Any other non-empty value, or none at all, skips the
                            // guide and goes straight to the permission check with the loading
                            // view hidden.
                            hasEnvPriority = true;
                            clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
                            JSONObject extConfigParams;
                            if (clientConfig != null  && (extConfigParams = clientConfig.clientExtParams) != null) {
                                String enableEnvPriority = extConfigParams.getString(KEY_ENABLE_ENV_PRIORITY);
                                if (!TextUtils.isEmpty(enableEnvPriority))
                                {
                                    hasEnvPriority = ! "0".equals(enableEnvPriority);
                                }
                            }
                            RecordService.getInstance().recordEvent(4, "initAuthWebviewError",
                                    "errMsg", RecordService.getStackTraceString(e),
                                    KEY_ENABLE_ENV_PRIORITY,clientConfig!=null && clientConfig.clientExtParamStr!=null?clientConfig.clientExtParamStr:"");

                            if(!hasEnvPriority){
                                failed = true;
                                exitLoading("Z1039");
                            }else{
                                failed = true;
                                onAuthClicked();
                                if (loadingFragment != null) {
                                    loadingFragment.hideLoadingView();
                                }
                                checkPermissions();
                            }
                        }
                    }

                    // failed is set only in the catch above, so a reused or new WebView goes on to
                    // display.
                    if(failed){
                        return;
                    }
                    loadingFragment.showAuthorizationView();
                    loadingFragment.hideLoadingView();

                    if (loadingFragment != null) {
                        ViewGroup authorizationContainer = loadingFragment.getAuthorizationViewContainer();

                        // The container is emptied and the WebView added back, so it holds only
                        // the WebView. Without a WebView or container the loading view shows
                        // instead.
                        if (authorizationContainer != null && webView!=null) {
                            authorizationContainer.removeAllViews();
                            authorizationContainer.addView(webView);

                            // When secureWindow is on, the window flags are recomputed once: full
                            // screen follows isCompleted, the screen stays on and the secure flag
                            // clears. Clearing secureWindow keeps later calls from repeating this.
                            if(secureWindow){
                                fullScreen = FaceSessionManager.getInstance().isCompleted();
                                keepScreenOn = true;
                                secureWindow = false;
                                ViewUtils.applyWindowFlags(getWindow(),fullScreen,keepScreenOn,secureWindow);
                            }
                            loadingFragment.showAuthorizationView();
                            loadingFragment.hideLoadingView();

                        } else {
                            loadingFragment.hideAuthorizationView();
                            loadingFragment.showLoadingView();
                        }

                    }
                    if (webView != null) {
                        // The rare-character UI sets FaceUtils.rareCharUi, which also makes onResume
                        // resume the WebView timers.
                        if (navigatePage.isNeedRareCharUi()) {
                            FaceUtils.rareCharUi = true;
                        }
                        // The WebView gets this activity's handler, so it can post messages to it.
                        webView.setHandler(handler);
                        // Query parameters added to the guide URL carry the device type, suitable
                        // type, language, version and display options.
                        Uri.Builder builder = Uri.parse(url).buildUpon();
                        builder.appendQueryParameter("deviceType", "android").appendQueryParameter("suitableType", suitableType);
                        // The agent id picks the language. Null or "zh-hans" in any case gives
                        // "zh-CN"; "en-US" gives "en"; "zh-HK", "zh-TW" and "zh-hant" give
                        // "zh-Hant"; "in" or "id-*" gives "id"; "ja-*" and "ko-*" shorten.
                        // Anything else, such as "fr-FR", passes unchanged.
                        String pelsafenLan = FaceSessionManager.getInstance().getAgentId();
                        String pelsafenDefaultLanString = "zh-CN";
                        if(pelsafenLan!=null && !"zh-hans".equalsIgnoreCase(pelsafenLan)){
                            if(pelsafenLan.startsWith("en-")){
                                pelsafenLan = "en";
                            }else if("zh-HK".equals(pelsafenLan) || "zh-TW".equals(pelsafenLan)|| "zh-hant".equals(pelsafenLan)){
                                pelsafenLan = "zh-Hant";
                            }else if("in".equals(pelsafenLan) || pelsafenLan.startsWith("id-")){
                                pelsafenLan = "id";
                            }else if(pelsafenLan.startsWith("ja-")){
                                pelsafenLan = "ja";
                            }else if(pelsafenLan.startsWith("ko-")){
                                pelsafenLan = "ko";
                            }
                        }else{
                            pelsafenLan = pelsafenDefaultLanString;
                        }
                        builder.appendQueryParameter("lan", pelsafenLan);
                        // hideAgreement is "YES" only when the page is not enabled, meaning it
                        // opened just for the rare-character UI.
                        builder.appendQueryParameter("version", "2.3.50")
                                .appendQueryParameter("rareCharacter", navigatePage.isNeedRareCharUi() ? "YES" : "NO")
                                .appendQueryParameter("hideAgreement", navigatePage.isEnable() ? "NO" : "YES");

                        url = builder.toString();
                        webView.loadUrl(url);
                        webView.setVisibility(View.VISIBLE);
                        pageShown = true;
                        RecordService.getInstance().recordEvent(2, "initPelsafenUI", "startGuid", String.valueOf(navigatePage.isEnable()), "url", url);
                    }
                }
            }
        }
        // With the guide shown, the permission check waits for a 915 or 905 message.
        if (pageShown) {
            return;
        }
        RecordService.getInstance().recordEvent(2, "initPelsafenUI", "startGuid", "false");
        // Without a guide page, permissions are checked at once, and suitable type "2" then drops
        // to "0", as in case 905.
        checkPermissions();
        if (TextUtils.equals("2", suitableType)) {
            FaceSessionManager.getInstance().setSuitableType("0");
        }
    }

    public final void onAuthClicked() {
        // The guide WebView is hidden only when a permission prompt follows.
        if (this.webView != null && getMissingPermissions().size() > 0) {
            this.webView.setVisibility(View.GONE);
        }
        // Type "1", which message 915 sets, adds suitable "true" to the click event.
        String suitableType = FaceSessionManager.getInstance().getSuitableType();
        if (TextUtils.equals(suitableType, "1")) {
            RecordService.getInstance().recordEvent(2, "guidPage",
                    "action", "click auth",
                    "suitable", "true");
        } else {
            RecordService.getInstance().recordEvent(2, "guidPage",
                    "action", "click auth");
        }
    }

    /**
     * These static accessors give other classes the private WebView, handler and loading fragment.
     */
    public static PelsafenWebView getWebView(FaceLoadingActivity activity) {
        return activity.webView;
    }

    public static Handler getHandler(FaceLoadingActivity activity) {
        return activity.handler;
    }

    public static IDTLoadingFragment getLoadingFragment(FaceLoadingActivity activity) {
        return activity.loadingFragment;
    }

}
