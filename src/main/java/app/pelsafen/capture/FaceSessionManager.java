package app.pelsafen.capture;

import app.faceverify.ActivityStack;

import app.face.model.DeviceUtils;
import app.face.model.ConfigUtils;
import app.face.model.ModelDownloader;
import app.face.model.Prefs;

import app.faceverify.FaceUtils;
import app.faceverify.PermissionRequestListener;

import telemetry.TelemetryLogger;
import baseverify.EnvChecker;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.NavigatePage;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.config.SDKAction;
import com.veldavan.face.config.SceneEnv;
import com.veldavan.face.config.SolutionConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.verify.IFlowCheck;
import com.veldavan.face.verify.IOcrResultCallback;
import com.veldavan.face.verify.IVerifyResultCallBack;
import com.veldavan.face.verify.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that manages all runtime state for a face-liveness verification session.
 * <p>
 * Holds SDK initialization data, callback references, UI configuration, protocol
 * responses, localized messages, and session lifecycle flags. Any field here may
 * be null until its corresponding SDK initialization step has completed.
 * <p>
 * Use {@link #getInstance()} to obtain the instance, call individual {@code set*}
 * methods as SDK initialization progresses, and {@link #reset()} between sessions.
 */
public final class FaceSessionManager {

    /** Singleton instance. */
    private static volatile FaceSessionManager instance;

    /** Certify ID of the current session. */
    private String certifyId;
    private String sdkVersion;
    /** SDK flavor: {@code "ant"} or {@code "aliyun"}. */
    private String sdkFlavor = "ant";
    /** OCR result callback. */
    private IOcrResultCallback ocrCallback;
    /** Verification result callback. */
    private IVerifyResultCallBack verifyCallback;
    /** Flow check interceptor for custom navigation logic. */
    private IFlowCheck flowCheck;
    /** Custom verification Activity class. */
    private Class verifyActivity;
    private Class<? extends IDTFragment> livenessFragment;
    /** Wish configuration. */
    private WishConfig wishConfig;
    /** Extra parameters merged by {@link #mergeExtraParams(JSONObject)}. */
    private JSONObject extraParams;
    private String bizId;
    private String extraInfo;
    /** Custom UI listener. */
    private IDTUIListener uiListener;
    /** Default UI listener. */
    private PermissionRequestListener defaultUiListener = new PermissionRequestListener();
    /** Network environment. */
    private NetworkEnv networkEnv;
    /** Device support override: zoom availability ({@code "Y"}/{@code "N"}). */
    private String zoomSupport = null;
    /** Device support override: auto white balance availability ({@code "Y"}/{@code "N"}). */
    private String whiteBalanceSupport = null;
    /**
     * reset() puts lastError, sceneCode and retryCount back to "0".
     */
    private String lastError = "0";
    private String sceneCode = "0";
    private boolean oneShot;
    /** Custom loading Fragment class. */
    private Class<? extends IDTLoadingFragment> customLoadingFragment;
    /** Custom liveness Fragment class. */
    private Class<? extends IDTFragment> customLivenessFragment;
    private boolean enableFlag;
    private boolean recordingEnabled = false;
    /** Weak reference to the current context. */
    private WeakReference<Context> contextRef;

    /** Current protocol. */
    private Protocol protocol;
    /** OSS upload configuration. */
    private OSSConfig ossConfig;
    /** OSS bucket name. */
    private String bucketName;
    /** Whether upload encryption is enabled. */
    private boolean encryptionEnabled = true;
    private String guardToken;

    private boolean sessionDegraded;
    private String requestId;

    /** Whether the missing application context has already been reported. */
    private AtomicBoolean clientErrorReported = new AtomicBoolean(false);
    private boolean sessionActive = false;
    private boolean skipIntro = false;

    /** Error messages keyed by error code. */
    private HashMap errorMessages = new HashMap();
    private boolean completed = false;
    /**
     * Defaults apply until a positive value is set; reset() does not restore them.
     */
    private int maxRetryCount = 20;
    private int maxFailCount = 20;
    private String retryCount = "0";
    /** Start time, only the first value is kept. */
    private long startTime = 0;
    /** Theme resource ID chosen by {@link #applyThemeByFlavor()}. */
    private int themeResId;

    /**
     * Written only under the instance lock; volatile so readers see the latest string.
     */
    private volatile String configJson;

    /** Cached result of near-far liveness detection (-1 = unchecked). */
    private int nearFarLivenessState = -1;
    private String extraMessage = "";
    /** Cached OSS expiry time in seconds (-1 = not computed). */
    private long ossExpireTime = -1;
    /** Whether the beauty filter is enabled. */
    private boolean beautyEnabled = false;

    /** Current action stage. */
    private String actionStage = "";
    /** Lazily initialized from {@link DeviceUtils#getLanguage()}. */
    private String agentId;
    private String languageOverride;

    private FaceSessionManager() {

    }

    /**
     * Returns the singleton instance using double-checked locking.
     *
     * @return FaceSessionManager instance
     */
    public static FaceSessionManager getInstance() {
        if (instance == null) {
            synchronized (FaceSessionManager.class) {
                if (instance == null) {
                    instance = new FaceSessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the start time, only recording the first timestamp.
     *
     * @param startTime start time
     */
    public final void setStartTime(long startTime) {
        // 0 means "unset", so only the first non-zero time is kept until reset() sets it back to
        // 0.
        if (this.startTime == 0) {
            this.startTime = startTime;
        }
    }

    /**
     * Sets the configuration JSON.
     *
     * @param configJson JSON string of the configuration, can be {@code null}
     * @return this instance (Builder pattern)
     */
    public final FaceSessionManager setConfigJson(String configJson) {
        // Writes to configJson happen under this lock, here and in buildConfigJson. The field is
        // volatile, so reads need no lock.
        synchronized (this) {
            this.configJson = configJson;
            return this;
        }
    }

    /**
     * Retrieves the OSS configuration.
     */
    public final OSSConfig getOssConfigOrFetch() {
        // The protocol's dtOSSConfig is returned without being stored in ossConfig. getOssConfig()
        // and isUseOssAsPossible() still see null, but bucketName is updated.
        if (ossConfig != null) {
            return ossConfig;
        }
        OSSConfig config = getDtOssConfig();
        if (config != null) {
            bucketName = config.BucketName;
        }
        return config;
    }

    /**
     * Calculates the expiration timestamp for OSS upload, unit: seconds.
     */
    public final long getOssExpireTime() {
        // -1 means "not computed yet". setProtocol and reset put it back to -1 so that a new
        // protocol's sysTime is used. A failed parse or a zero sysTime also leaves -1, so the next
        // call tries again.
        if (ossExpireTime != -1) {
            return ossExpireTime;
        } else {
            AndroidClientConfig config = getAndroidClientConfig();
            if (config == null) {
                return ossExpireTime;
            }
            SceneEnv sceneEnv = config.getSceneEnv();
            if (sceneEnv != null) {
                try {
                    long sysTime = Long.parseLong(sceneEnv.sysTime);
                    // sysTime is milliseconds and is cut down to whole seconds. For example,
                    // 5,000,999 ms gives 5,000 + 900 = 5,900 s. A null or non-numeric sysTime
                    // makes Long.parseLong throw, which is logged below.
                    if (sysTime != 0) {
                        //unit change ms->s, Expiration time padding 15 minutes (900s)
                        ossExpireTime = (sysTime / 1000) + 900;
                    } else {
                        RecordService.getInstance().recordEvent(3, "ossExpiresException", "errMsg", "sysTime is null");
                    }
                } catch (Throwable e) {
                    RecordService.getInstance().recordEvent(3, "ossExpiresException", "errMsg", RecordService.getStackTraceString(e));
                }
            }
        }
        return ossExpireTime;
    }

    /**
     * Sets the SDK flavor to {@code "aliyun"} and applies the theme resource ID for the current flavor.
     */
    public final void applyThemeByFlavor() {
        sdkFlavor = "aliyun";

        if (isAntFlavor()) {
            themeResId = R.color.pelsafen_theme_first;
        } else {
            themeResId = R.color.pelsafen_theme_second;
        }
    }

    /**
     * Returns a localized error message for the given code/biz flag.
     */
    public final String getErrorMessage(String errorCode) {
        // errorCode must be non-null. A code like "VerifyError|Z1001" is looked up as "Z1001".
        // Lookup order is: messages from putErrorMessage, then the asset's exact key, then the key
        // with "-Android" appended. Asset hits get the code appended, giving "<message>（Z1001)".
        // The result is null when nothing matches or when the asset cannot be read, including
        // before appContext is set.
        if (errorCode.startsWith("VerifyError|")) {
            errorCode = errorCode.replace("VerifyError|", "");
        }
        String errorMessage = (String) FaceSessionManager.getInstance().errorMessages.get(errorCode);
        if (TextUtils.isEmpty(errorMessage)) {
            try {
                String codeConfig = FaceUtils.readStreamToString(appContext.getResources().getAssets().open("dtf_code_config.json"));
                JSONObject codeMessages = JSON.parseObject(codeConfig);
                if (codeMessages.containsKey(errorCode)) {
                    errorMessage = codeMessages.getString(errorCode) + "（" + errorCode + ")";
                } else if (codeMessages.containsKey(errorCode + "-Android")) {
                    errorMessage = codeMessages.getString(errorCode + "-Android") + "（" + errorCode + ")";
                } else {
                    RecordService.getInstance().recordEvent(4, "errConfigParseError", "msg", errorCode + "'s reason is not exist.");
                }
            } catch (Throwable e) {
            }
        }
        return errorMessage;
    }

    private Context appContext;

    /**
     * Returns the context held by the weak reference.
     *
     * @return context, or {@code null} if not set
     */
    public final Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * Returns the suitable type from the client config, defaulting to {@code "0"}.
     */
    public final String getSuitableType() {
        AndroidClientConfig config = getAndroidClientConfig();
        if (config != null) {
            HashMap<String, String> suitable = config.suitable;
            if (suitable != null && suitable.containsKey("suitableType")) {
                return config.suitable.get("suitableType");
            }
        }
        return "0";
    }

    /**
     * Initializes the application context from the given context.
     *
     * @param context source context (used to obtain application context)
     * @return this instance (Builder pattern)
     */
    public final FaceSessionManager initAppContext(Context context) {

        // Only the first non-null context is kept. Its application context is stored, so no
        // Activity is retained here.
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
            Prefs.init(appContext);
        }
        return this;
    }

    /**
     * Returns the application context, auto-initializing if needed.
     */
    public final Context getContextOrInit() {
        // If the context is missing, it is first taken from the top Activity; this can still leave
        // null. The Z1045 report goes out at most once per process, because clientErrorReported is
        // never reset. Z1045 triggers no model cleanup, so reportErrorAndExit does not call back
        // into this method.
        if (appContext == null) {
            initAppContext(ActivityStack.getInstance().getTop());
            // the missing context is reported only once
            if (!clientErrorReported.getAndSet(true)) {
                reportErrorAndExit("Z1045", null);
            }
        }
        return appContext;
    }

    /**
     * Sets the Activity context using a weak reference to avoid memory leaks.
     *
     * @param context Activity context
     */
    public final void setContext(Context context) {
        // Only a weak reference is held, so the Activity can be collected. getContext() may then
        // return null even after setContext.
        if (contextRef != null) {
            contextRef.clear();
        }
        contextRef = new WeakReference<>(context);
    }

    public final void setSuitableType(String suitableType) {
        AndroidClientConfig config = getAndroidClientConfig();
        if (config != null) {
            // The value is written into the protocol's client config. It lasts until setProtocol
            // replaces that config, and getSuitableType reads it back.
            config.suitable.put("suitableType", suitableType);
        }
    }

    public final FaceSessionManager setCustomLoadingFragment(Class<? extends IDTLoadingFragment> fragment) {
        this.customLoadingFragment = fragment;
        if (fragment != null) {
            RecordService.getInstance().recordEvent(2, "customContent", "type", "guide", "msg", fragment.getName());
        }
        return this;
    }

    public final void setCustomLivenessFragment(Class<? extends IDTFragment> fragment) {
        this.customLivenessFragment = fragment;
        if (fragment != null) {
            RecordService.getInstance().recordEvent(2, "customContent", "type", "liveness", "msg", fragment.getName());
        }
    }

    /**
     * Asks the flow check interceptor for the next flow in the pending state.
     *
     * @return the interceptor's result, or {@code false} if there is none
     */
    public final boolean gotoNextFlow(Context context, Map extras) {
        if (flowCheck != null) {
            return flowCheck.gotoNextFlow(context, "PENDING", "PENDING", extras);
        }
        return false;
    }

    public final void setWishConfig(WishConfig wishConfig) {
        // Cached configs are reset only when a new wish config is given; passing null just clears
        // the field.
        if (wishConfig != null) {
            ConfigUtils.resetConfigs();
        }
        this.wishConfig = wishConfig;
    }

    /**
     * Disables encryption when the upload config asks for an encryption degrade.
     */
    public final void updateEncryptionEnabled() {
        AndroidClientConfig config = getAndroidClientConfig();
        if (config != null && config.getUpload() != null) {
            // encryptionDegrade true turns encryption off. Without an upload section, the previous
            // value is kept; its initial value is true.
            encryptionEnabled = !config.getUpload().encryptionDegrade;
        }
    }

    /**
     * Returns whether the beauty filter is enabled, refreshed from the client config when present.
     */
    public final boolean isBeautyEnabled() {
        AndroidClientConfig config = getAndroidClientConfig();
        if (config != null) {
            String faceBeauty = config.faceBeauty;
            if (faceBeauty != null) {
                // Matching is case-sensitive, so "TRUE" disables the filter. A null faceBeauty
                // keeps the last value.
                beautyEnabled = "true".equals(faceBeauty);
            }
        }
        return beautyEnabled;
    }

    public final boolean isUi993() {
        AndroidClientConfig config = getAndroidClientConfig();
        return config != null && config.getUi() == 993;
    }

    /**
     * Resets all SDK-level state between sessions.
     */
    public final void reset() {
        flowCheck = null;
        ocrCallback = null;
        verifyCallback = null;
        uiListener = null;
        agentId = null;
        languageOverride = null;
        extraParams = null;
        customLoadingFragment = null;
        customLivenessFragment = null;
        wishConfig = null;
        ConfigUtils.resetConfigs();
        errorMessages.clear();
        try {
            // The reference is cleared but kept, so getContext() returns null until setContext is
            // called again.
            if (contextRef != null) {
                contextRef.clear();
            }
        } catch (Throwable e) {

        }
        ClientConfigUtil.clear();
        skipIntro = false;
        completed = false;
        // Set to "" rather than null. reportExpiredCertification then treats every non-empty id as
        // stale until setCertifyId is called.
        certifyId = "";
        nearFarLivenessState = -1;
        ossExpireTime = -1;
        extraInfo = null;
        actionStage = "";
        lastError = "0";
        retryCount = "0";
        sceneCode = "0";
        startTime = 0;
        ossConfig = null;
        beautyEnabled = false;
    }

    /**
     * Stores the OSS configuration.
     *
     * @param config OSS configuration
     */
    public final void setOssConfig(OSSConfig config) {
        this.bucketName = config.BucketName;
        this.ossConfig = config;
    }


    /**
     * Stores the protocol response, disables SgomInfoManager detection if configured.
     *
     * @param protocol protocol
     */
    public final void setProtocol(Protocol protocol) {
        // Dropping the cached expiry makes the next getOssExpireTime() recompute it from this
        // protocol's sysTime. nearFarLivenessState is not reset here, so a cached answer survives
        // a protocol change until reset().
        ossExpireTime = -1;
        this.protocol = protocol;

        if (protocol != null && protocol.protocolContent != null) {
            // The client config token is preferred when non-empty. Otherwise the content token is
            // used, even if it is empty or null. With no protocol or content, the static
            // info_cache keeps its previous value.
            if (protocol.protocolContent.androidClientConfig != null && !TextUtils.isEmpty(protocol.protocolContent.androidClientConfig.token)) {
                FaceDataFrameInfo.info_cache = protocol.protocolContent.androidClientConfig.token;
            } else {
                FaceDataFrameInfo.info_cache = protocol.protocolContent.token;
            }
        }

        AndroidClientConfig config = getAndroidClientConfig();
        if (config == null) {
            // 在获取配置异常的时候，默认开启检测
            SgomInfoManager.setSimpleFlagsDetect(true);
        } else {
            // Only an explicit "enable": false turns detection off. A missing simpleFlags object
            // or a missing key leaves it on.
            JSONObject simpleFlagsObj = config.getSimpleFlags();
            if (simpleFlagsObj != null && simpleFlagsObj.containsKey("enable") && !simpleFlagsObj.getBooleanValue("enable")) {
                SgomInfoManager.setSimpleFlagsDetect(false);
            } else {
                SgomInfoManager.setSimpleFlagsDetect(true);
            }
        }
    }

    /**
     * Returns the current action stage, defaulting to {@code "init"}.
     *
     * @return non-null action stage string
     */
    public final String getActionStage() {
        // A null or empty stage is replaced by "init" and stored.
        if (TextUtils.isEmpty(actionStage)) {
            actionStage = "init";
        }
        return actionStage;
    }

    public final OSSConfig getDtOssConfig() {
        if (protocol != null && protocol.protocolContent != null) {
            return protocol.protocolContent.dtOSSConfig;
        }
        return null;
    }


    /**
     * Returns the agent id (the SDK's language), lazy-initializing to device language if unset.
     *
     * @return agent id string
     */
    public final String getAgentId() {
        // The value derived from the language is stored, so setAgentId can override it. reset()
        // nulls it so it is derived again.
        if (agentId == null) {
            agentId = DeviceUtils.getLanguage();
        }
        return agentId;
    }

    public final String getGuardToken() {
        // An empty token from the logger keeps the previous guardToken, which is null if none was
        // ever received.
        String token = TelemetryLogger.getToken(certifyId);
        if (!token.isEmpty()) {
            guardToken = token;
        }
        return guardToken;
    }

    /**
     * Builds the configuration JSON with the guard token and the device's
     * zoom and white balance support.
     *
     * @return JSON string of the configuration
     */
    public final String buildConfigJson() {
        // Two passes over configJson. The first writes the current guard token into the stored
        // string. The second re-reads the field, so it starts from the string that already has the
        // token. If either parse fails, the exception is logged and the stored string stays as the
        // last pass left it.
        String guardToken = getGuardToken();
        String json = configJson;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = JSON.parseObject(json);
                jsonObject.put("guardToken", guardToken);
                String configJson = jsonObject.toJSONString();
                synchronized (this) {
                    this.configJson = configJson;
                }
            } catch (Throwable throwable) {
                RecordService.getInstance().recordException(throwable);
            }
        }
        String configJson = this.configJson;
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject jsonObject = JSON.parseObject(configJson);
                if (jsonObject != null) {
                    // 支持情况未知时，打开相机去手机获取。
                    if (zoomSupport == null || whiteBalanceSupport == null) {
                        EnvChecker envChecker = EnvChecker.getInstance();
                        int cameraId = EnvChecker.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        // When no front-facing camera id is found, camera id 1 is tried instead.
                        if (cameraId == -1) {
                            cameraId = 1;
                        }
                        if (cameraId == -1) {
                            getInstance().zoomSupport = "N";
                            getInstance().whiteBalanceSupport = "N";
                        } else {
                            Camera camera = null;
                            try {
                                // Camera.open can throw, for example when the camera is busy or
                                // permission is missing. The exception is swallowed and the "Y"
                                // defaults below apply.
                                camera = Camera.open(cameraId);
                                if (camera != null) {
                                    Camera.Parameters parameters = camera.getParameters();
                                    envChecker.readSupport(parameters);
                                }
                            } catch (Throwable throwable) {

                            } finally {
                                // The camera must be released in every case. Otherwise it stays
                                // locked and the liveness capture cannot open it later.
                                if(camera != null) {
                                    camera.release();
                                }
                            }
                        }
                    }

                    // A still-unknown flag is reported as "Y", not omitted.
                    if (zoomSupport != null) {
                        jsonObject.put("zoomSupport", zoomSupport);
                    } else {
                        jsonObject.put("zoomSupport", "Y");
                    }
                    if (whiteBalanceSupport != null) {
                        jsonObject.put("whiteBalanceSupport", whiteBalanceSupport);
                    } else {
                        jsonObject.put("whiteBalanceSupport", "Y");
                    }

                    String updatedJson = jsonObject.toJSONString();
                    if (updatedJson != null) {
                        synchronized (this) {
                            this.configJson = updatedJson;
                        }
                    }
                }
            } catch (Throwable t) {
                RecordService.getInstance().recordException(t);
            }
        }

        // Returns null when setConfigJson was never called with a value.
        return this.configJson;
    }

    /**
     * Merges key-value pairs into the extra parameter map, creating it if needed.
     *
     * @param params key-value pairs to merge
     */
    public final void mergeExtraParams(JSONObject params) {

        if (extraParams == null) {
            extraParams = new JSONObject();
        }
        // Keys in params overwrite existing keys of the same name.
        extraParams.putAll(params);
    }

    /**
     * Static accessor used by the posted Runnable in reportErrorAndExit.
     */
    public static IVerifyResultCallBack getVerifyCallback(FaceSessionManager manager) {
        return manager.verifyCallback;
    }

    /**
     * Reports an error code to the verify callback.
     * <p>
     * Dispatches to the main thread if needed.
     *
     * @param errorCode error code
     * @param errorMsg  error message
     */
    public final void reportErrorAndExit(String errorCode, String errorMsg) {
        // The downloaded FACE model is cleaned for Z1040 and the MOUTH model for A1049, before the
        // code is logged and reported.
        if ("Z1040".equals(errorCode)) {
            ModelDownloader.cleanModel(getInstance().getContextOrInit(), "FACE");
        } else if ("A1049".equals(errorCode)) {
            ModelDownloader.cleanModel(getInstance().getContextOrInit(), "MOUTH");
        }
        RecordService.getInstance().recordEvent(2, "sendErrorCode", "errCode", errorCode);
        // The record log is flushed at once only when file logging is off.
        if (!RecordService.NEED_FILE_LOG) {
            RecordService.getInstance().flush(true);
        }
        // Off the main thread, delivery is posted to the main looper. The callback is read when
        // the Runnable runs, so a reset() in between means nothing is delivered. On the main
        // thread, the callback is invoked synchronously.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    if (getVerifyCallback(FaceSessionManager.this) != null) {
                        getVerifyCallback(FaceSessionManager.this).sendResAndExit(errorCode, errorMsg);
                    }
                }
            });
        } else if (verifyCallback != null) {
            verifyCallback.sendResAndExit(errorCode, errorMsg);
        }
    }

    /**
     * Checks whether the given certifyId is stale (mismatched with current session).
     *
     * @param checkedCertifyId certifyId to check
     * @param actionName       action name logged with the event
     * @param cost             cost logged with the event
     * @return {@code true} if the certifyId is stale
     */
    public final boolean reportExpiredCertification(String checkedCertifyId, String actionName, long cost) {
        // An empty id is never stale. The comparison ignores case, and any non-empty id counts as
        // stale while the current certifyId is null.
        if (TextUtils.isEmpty(checkedCertifyId)) {
            return false;
        }

        if (!checkedCertifyId.equalsIgnoreCase(certifyId)) {
            RecordService.getInstance().recordEvent(4, "expiredCertification",
                    "certifyId", checkedCertifyId,
                    "actionName", actionName,
                    "cost", String.valueOf(cost),
                    "errMsg",TextUtils.isEmpty(null) ? "NULL" : null);
            return true;
        }
        return false;
    }

    /**
     * Returns whether the document collection type is NFC.
     *
     * @return {@code true} if the collection type is NFC; {@code false} otherwise
     */
    public final boolean isNfcDoc() {
        if (protocol != null && protocol.protocolContent != null
                && protocol.protocolContent.docConfig != null
                && protocol.protocolContent.docConfig.getColl() != null) {
            return "NFC".equals(protocol.protocolContent.docConfig.getColl().opType);
        }
        return false;
    }

    /**
     * Returns android client configuration from the protocol.
     *
     * @return android client configuration, or {@code null} if it does not exist
     */
    public final AndroidClientConfig getAndroidClientConfig() {
        if (protocol != null && protocol.protocolContent != null) {
            return protocol.protocolContent.androidClientConfig;
        }
        return null;
    }

    /**
     * Returns document configuration from the protocol.
     *
     * @return document configuration, or {@code null} if it does not exist
     */
    public final AndroidDocConfig getDocConfig() {
        if (protocol != null && protocol.protocolContent != null) {
            return protocol.protocolContent.docConfig;
        }
        return null;
    }

    /**
     * Returns whether near-far liveness is enabled.
     * <p>
     * The result is cached after the first invocation.
     *
     * @return {@code true} if near-far liveness is enabled
     */
    public final boolean isNearFarLiveness() {
        // The answer is cached only when the client config has an algorithm section. Without one,
        // the state stays -1 and the next call checks again.
        if (nearFarLivenessState == -1) {
            AndroidClientConfig config = FaceSessionManager.getInstance().getAndroidClientConfig();
            if (config != null && config.getAlgorithm() != null) {
                JSONArray jsonArray = config.getAlgorithm().getJSONArray("liveness_combination");
                if (jsonArray != null && jsonArray.contains("NearFarLiveness")) {
                    nearFarLivenessState = 1;
                } else {
                    nearFarLivenessState = 0;
                }
            }
        }
        return nearFarLivenessState == 1;
    }

    /**
     * Returns whether the protocol contains an OCR action.
     *
     * @return {@code true} if OCR action is present
     */
    public final boolean hasOcrAction() {
        AndroidClientConfig config = getAndroidClientConfig();
        if (config == null) {
            return false;
        }
        ArrayList<SDKAction> actionList = config.getSdkActionList();
        if (actionList == null || actionList.size() <= 0) {
            return false;
        }
        Iterator<SDKAction> it = actionList.iterator();
        while (it.hasNext()) {
            SDKAction action = it.next();
            // Matched without regard to case, so "OCR" also counts.
            if ("ocr".equalsIgnoreCase(action.actionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns navigation/guide configuration from the protocol.
     *
     * @return navigation configuration, or {@code null} if it does not exist
     */
    public final NavigatePage getNavigatePage() {
        NavigatePage navi = null;
        // The solution config's navi takes priority. The client config's navi is only a fallback.
        if (protocol != null && protocol.protocolContent != null) {
            SolutionConfig solutionConfig = protocol.protocolContent.solutionConfig;
            if (solutionConfig != null) {
                navi = solutionConfig.navi;
            }
            if (navi == null) {
                AndroidClientConfig config = getAndroidClientConfig();
                if (config != null) {
                    navi = config.getNavi();
                }
            }
        }
        return navi;
    }

    /**
     * Returns the full protocol content.
     *
     * @return protocol content, or {@code null} if it does not exist
     */
    public final ProtocolContent getProtocolContent() {
        if (protocol != null) {
            return protocol.protocolContent;
        }
        return null;
    }

    /**
     * Returns whether the session is active or the intro is skipped.
     *
     * @return {@code true} if the session is active or intro is skipped
     */
    public final boolean isSessionActiveOrSkipIntro() {
        // True when either flag is set; completed is not checked.
        return sessionActive || skipIntro;
    }

    public final String getRetryCount() {
        return retryCount;
    }

    public final void setSessionDegraded(boolean sessionDegraded) {
        this.sessionDegraded = sessionDegraded;
    }

    public final NetworkEnv getNetworkEnv() {
        return networkEnv;
    }

    public final String getLastError() {
        return lastError;
    }

    public final void setNetworkEnv(NetworkEnv networkEnv) {
        this.networkEnv = networkEnv;
    }

    public final IOcrResultCallback getOcrCallback() {
        return ocrCallback;
    }

    public final FaceSessionManager setOcrCallback(IOcrResultCallback ocrCallback) {
        this.ocrCallback = ocrCallback;
        return this;
    }

    public final void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final String getSdkVersion() {
        return sdkVersion;
    }

    public final String getBizId() {
        return bizId;
    }

    public final void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public final void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public final FaceSessionManager setVerifyCallback(IVerifyResultCallBack verifyCallback) {
        this.verifyCallback = verifyCallback;
        return this;
    }

    public final FaceSessionManager enableSkipIntro() {
        skipIntro = true;
        return this;
    }

    public final int getMaxRetryCount() {
        return maxRetryCount;
    }

    public final int getMaxFailCount() {
        return maxFailCount;
    }

    public final Class<? extends IDTLoadingFragment> getCustomLoadingFragment() {
        return customLoadingFragment;
    }

    /**
     * Sets the maximum retry count; non-positive values are ignored.
     */
    public final void setMaxRetryCount(int maxRetryCount) {
        // The default of 20 is kept for 0 or negative values.
        if (maxRetryCount > 0) {
            this.maxRetryCount = maxRetryCount;
        }
    }

    public final Class<? extends IDTFragment> getCustomLivenessFragment() {
        return customLivenessFragment;
    }

    /**
     * Sets the maximum failure count; non-positive values are ignored.
     */
    public final void setMaxFailCount(int maxFailCount) {
        // The default of 20 is kept for 0 or negative values.
        if (maxFailCount > 0) {
            this.maxFailCount = maxFailCount;
        }
    }

    public final IDTUIListener getUiListener() {
        return uiListener;
    }

    public final WishConfig getWishConfig() {
        return wishConfig;
    }

    public final Class<? extends IDTFragment> getLivenessFragment() {
        return livenessFragment;
    }

    public final void setUiListener(IDTUIListener uiListener) {
        this.uiListener = uiListener;
    }

    public final Class getVerifyActivity() {
        return verifyActivity;
    }

    public final void setEnableFlag(boolean enableFlag) {
        this.enableFlag = enableFlag;
    }

    public final String getCertifyId() {
        return certifyId;
    }

    public final void setWhiteBalanceSupport(boolean supported) {
        // Once both flags are set, buildConfigJson no longer opens the camera.
        whiteBalanceSupport = supported ? "Y" : "N";
    }

    public final void setLivenessFragment(Class<? extends IDTFragment> livenessFragment) {
        this.livenessFragment = livenessFragment;
    }

    public final boolean isAntFlavor() {
        return sdkFlavor.equals("ant");
    }

    public final void setVerifyActivity(Class verifyActivity) {
        this.verifyActivity = verifyActivity;
    }

    public final void setCertifyId(String certifyId) {
        this.certifyId = certifyId;
    }

    public final boolean isOneShot() {
        return oneShot;
    }

    /**
     * Once both flags are set, buildConfigJson no longer opens the camera.
     */
    public final void setZoomSupport(boolean supported) {
        zoomSupport = supported ? "Y" : "N";
    }

    public final boolean isSessionActive() {
        return sessionActive;
    }

    public final void putErrorMessage(String errorCode, String errorMessage) {
        if (errorCode != null) {
            errorMessages.put(errorCode, errorMessage);
        }
    }

    /**
     * Returns whether both zoom and white balance support are known.
     */
    public final boolean hasDeviceSupportInfo() {
        // True only when both flags hold a value; the default "Y" in buildConfigJson does not
        // count.
        return !TextUtils.isEmpty(zoomSupport) && !TextUtils.isEmpty(whiteBalanceSupport);
    }

    public final boolean isCompleted() {
        return completed;
    }

    public final boolean isUseOssAsPossible() {
        // Reads only the stored ossConfig, not the protocol fallback used by getOssConfigOrFetch.
        return ossConfig != null && ossConfig.useOSSAsPossible;
    }

    /** Uploads go over HttpURLConnection instead of OkHttp when the server sets USE_HTTP_URL_UPLOAD. */
    public final boolean isHttpUrlUpload() {
        return ClientConfigUtil.isSwitchOn("USE_HTTP_URL_UPLOAD");
    }

    /** The face image is uploaded unless the server sets UPLOAD_FACE_IMAGE off. */
    public final boolean isFaceImageUploadEnabled() {
        return !ClientConfigUtil.isSwitchOff("UPLOAD_FACE_IMAGE");
    }

    /** The plain face image is uploaded instead of the encoded one when the server sets UPLOAD_ALTERNATE_IMAGE. */
    public final boolean isAlternateImageEnabled() {
        return ClientConfigUtil.isSwitchOn("UPLOAD_ALTERNATE_IMAGE");
    }

    public final boolean isSessionDegraded() {
        return sessionDegraded;
    }

    public final OSSConfig getOssConfig() {
        return ossConfig;
    }

    public final boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final IDTUIListener getDefaultUiListener() {
        return defaultUiListener;
    }

    public final boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public final boolean isSkipIntro() {
        return skipIntro;
    }

    public final boolean isEnableFlag() {
        return enableFlag;
    }

    public final int getThemeResId() {
        return themeResId;
    }

    public final AndroidDocConfig getProtocolDocConfig() {
        if (protocol != null && protocol.protocolContent != null) {
            AndroidDocConfig docConfig = protocol.protocolContent.docConfig;
            if (docConfig != null) {
                return docConfig;
            }
        }
        return null;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public final String getExtraMessage() {
        return extraMessage;
    }

    public final void setOneShot(boolean oneShot) {
        this.oneShot = oneShot;
    }

    public final void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public final FaceSessionManager setAgentId(String agentId) {
        this.agentId = agentId;
        this.languageOverride = agentId;
        return this;
    }

    /** The language the app chose through setAgentId, or null when the device language applies. */
    public final String getLanguageOverride() {
        return languageOverride;
    }

    public final JSONObject getExtraParams() {
        return extraParams;
    }

    public final void markCompleted() {
        completed = true;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }

    public final String getBucketName() {
        return bucketName;
    }

    public final FaceSessionManager setFlowCheck(IFlowCheck flowCheck) {
        this.flowCheck = flowCheck;
        return this;
    }

    public final void setActionStage(String actionStage) {
        this.actionStage = actionStage;
    }

    public final String getSceneCode() {
        return sceneCode;
    }
}
