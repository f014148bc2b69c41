/*
 * Runs one face-scan screen from camera setup to the verify request. attachView builds either a
 * plain camera view or a beauty surface loaded by reflection, points the shared
 * PelsafenVerifyController at this controller's handler, resets its capture state and asks the
 * camera view to start. Numbered messages posted to that handler then drive size changes, face
 * tips, the countdown, photinus colour steps, errors and completion. Dialogs go through
 * showMessageBox, which pauses the shared state and resumes it when the user answers, while
 * timeouts and interruptions count against a configurable retry limit. onFaceCompleted hands off
 * to upload, startNetVerify packs the captured data into a VerifyTask, and onDestroy tears the
 * shared controller down so a later run starts empty.
 */
package app.face.verify;

import app.camera.CameraSurfaceView;
import app.camera.PreviewListener;
import app.view.ViewUtils;
import app.task.TaskExecutor;
import faceverify.AudioDownloadTask;
import faceverify.AudioPlayer;
import faceverify.CameraSetupCallback;
import faceverify.ChameleonData;
import faceverify.FrameCollector;
import faceverify.ReleaseTask;
import faceverify.ValidateCallback;
import faceverify.VerifyData;
import faceverify.FaceHelper;
import monitor.Monitor;
import app.faceverify.FaceUtils;
import recorder.Recorder;
import face.params.ValidateParams;
import app.util.Strings;
import telemetry.TelemetryLogger;
import app.pelsafen.capture.FaceDataBuffer;
import app.pelsafen.capture.FaceSessionManager;
import app.pelsafen.capture.FrameCache;
import app.pelsafen.capture.PelsafenVerifyController;
import face.verify.UploadFiles;
import face.verify.VerifyTask;
import app.face.model.CountdownTimer;
import app.face.model.DataUtils;
import app.face.model.LanguageManager;
import app.face.model.ValidationUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.MemoryService;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.verify.R;
import com.veldavan.pelsafen.base.face.PelsafenFaceAttr;
import com.veldavan.pelsafen.base.face.PelsafenFaceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives one face-verification screen: camera and beauty-preview setup, tip text and audio,
 * countdown, retry and error dialogs, and building the verify request. UI work is funnelled
 * through `handler`, and shared capture state lives on the static
 * `PelsafenVerifyController.instance`. `state` is -1 after initialize, 0 while scanning, 1 after an
 * interrupting pause and 2 after onStop.
 */
public final class FaceVerifyController implements WishHandler {

    /**
     * White-backed overlay stacked above the preview. setBlurVisible draws the last cached frame
     * into it, and message 923 fades it out once the preview is running.
     */
    public ImageView blurImageView;
    public CameraSurfaceView cameraView;
    public View photinusView;
    public FrameLayout photinusContainer;
    /**
     * Comparisons against 2 gate the preview setup in attachView, the interrupt dialog in onPause,
     * the error path in onResume and the rotation lock in onCameraSizeChanged.
     */
    public int state;
    /**
     * Taken at construction. onFaceCompleted reports the time elapsed since then as scanCost.
     */
    public long scanStartTime;
    /**
     * Also taken at construction. recordTotalCost measures the total cost from it, and onDestroy
     * logs the screen's lifetime from it.
     */
    public long activityStartTime;
    /**
     * Created in attachView, or lazily in onBackPressed if attachView returned early, and given to
     * the fragment as its close callback.
     */
    public ExitDialogCloseListener closeCallback;
    /**
     * Created by startCountdown and replaced on every restart. setVerifyPaused cancels and resumes
     * its pending tick, and completion, pause and destroy stop it.
     */
    public CountdownTimer timer;
    public IDTFragment fragment;
    /**
     * Created in initialize. startNetVerify reads file names and upload pairs from it and passes
     * it into the VerifyTask, so initialize must run before a verify is built.
     */
    public UploadFiles uploadHelper;
    public Activity activity;
    /**
     * Starts at 0 and grows by one on each timeout retry the user accepts. checkRetryLimit
     * compares it with the configured limit, and the value goes into the validate params and
     * native state 107.
     */
    public int retryCount;
    public FrameLayout cameraContainer;
    /**
     * Last action code delivered with a face-state message, or -1 before the first one and after a
     * retry. It picks the liveness key for region updates and the name used for action costs.
     */
    public int actionCode;
    /**
     * Code last derived in onFaceStateChanged and forwarded to the face service through message
     * 914. The -1 initial value makes the first derived code count as a change.
     */
    public int liveActionCode;
    public Object beautySurfaceView;
    public Object beautyPreviewHelper;
    public int rotation;
    /**
     * Remembered so that tip text is recomputed only when the face state or the action changes; -1
     * forces the first update.
     */
    private int lastFaceState;
    /**
     * Key of the voice prompt to play. It is set in onFaceStateChanged and read by tipAudioTask
     * when that runs, so a newer key can replace the one that was current when the task was
     * posted.
     */
    private String audioKey;
    /**
     * Becomes true once an action code of 1, 2, 3, 6, 7 or 8 arrives. It decides the title for
     * action 0 and whether recordTotalCost logs an action entry.
     */
    public boolean actionStarted;
    /**
     * Collects "faceArea" from region updates. The whole map is then merged into the shared
     * controller's configMap.
     */
    private HashMap extraParams;
    /**
     * Toggled by the fragment's elder-audio switch. When it is false, no voice prompts are queued;
     * when it is true, showMessageBox stops any playing prompt.
     */
    private boolean elderAudioEnabled;
    /**
     * Static, so the reflective class lookup happens at most once per process and is shared by
     * every controller instance.
     */
    private static Class<?> beautySurfaceViewClass;
    private static Class<?> beautyPreviewHelperClass;
    /**
     * Set to true after the first lookup whether or not it succeeded, so a missing beauty module
     * is not searched for again.
     */
    private static boolean beautyClassesLoaded;
    /**
     * Face state whose voice prompt was last queued. The same state does not replay its prompt,
     * and it resets only when a different mapped state arrives.
     */
    private int lastTipCode;
    /**
     * Plays the prompt for audioKey from the first source that exists: bundled assets, then a
     * cached mp3 in the cache directory, then a download from the URL in the client config. A
     * prompt that is only downloaded is not played in this run. A key that is already registered
     * plays only once its sound has finished loading.
     */
    private final Runnable tipAudioTask = new Runnable() {
        @Override
        public final void run() {
            final String key = FaceVerifyController.getAudioKey(FaceVerifyController.this);
            AudioPlayer.currentKey = key;
            if (AudioPlayer.soundPool == null) {
                AudioPlayer.init();
            }
            if (!AudioPlayer.soundIds.containsKey(key)) {
                try {
                    final Context context = FaceSessionManager.getInstance().getContextOrInit();
                    final String[] assetAudio = context.getAssets().list("dtf/audio/");
                    // Any file in the bundled audio folder makes the assets the source for every
                    // key. The cache and download routes are used only when that folder is empty
                    // or absent.
                    if (assetAudio != null && assetAudio.length > 0) {
                        AudioPlayer.loadAndPlay("dtf/audio/", key, false);
                    } else {
                        final File audioDir = new File(context.getCacheDir(), "dtf/face-audio/");
                        final File audioFile = new File(audioDir.getAbsolutePath() + File.separator + key + ".mp3");
                        // The cached file must both exist and pass AudioPlayer's validity check.
                        // Otherwise the code falls through to downloading a fresh copy.
                        if (audioFile.exists() && AudioPlayer.isAudioFileValid(key)) {
                            AudioPlayer.loadAndPlay(audioDir.getAbsolutePath(), key, true);
                        } else {
                            // Copying into a local map lets a missing config or a missing suitable
                            // map behave like an empty one, so no download starts.
                            final HashMap audioUrls = new HashMap();
                            final AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
                            HashMap<String, String> suitable;
                            if (clientConfig != null && (suitable = clientConfig.suitable) != null) {
                                audioUrls.putAll(suitable);
                            }
                            final String audioUrl = (String) audioUrls.get(key);
                            // The download runs on the task executor. A key with no URL, or an
                            // empty URL, is skipped silently.
                            if (audioUrls.size() > 0 && !TextUtils.isEmpty(audioUrl)) {
                                TaskExecutor.execute(new AudioDownloadTask(key, audioUrl));
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Asset listing and file errors are recorded and dropped, so the scan carries
                    // on without sound.
                    RecordService.getInstance().recordException(t);
                }
            } else if (AudioPlayer.loadedIds.contains(AudioPlayer.soundIds.get(key))) {
                AudioPlayer.play(AudioPlayer.soundIds.get(key).intValue());
            }
        }
    };
    /**
     * Start of the action now being timed. recordActionCost reads it as the start of the interval
     * and then resets it to the current time.
     */
    private long actionStartTime;
    /**
     * End point for the total cost. Back presses and pauses set it, and startCountdown and
     * resetActionTime clear it to 0 so that recordTotalCost falls back to the current time.
     */
    private long stopTime;
    /**
     * Milliseconds per action name, plus a "total" entry that makes recordTotalCost run once until
     * onTimeOutRetry clears the map. recordTotalCost locks on it.
     */
    private final HashMap actionCosts;
    /**
     * Dispatches messages on the handler's looper thread, so message senders do not touch views
     * directly. Every message is reported as handled, including unknown codes.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(final Message message) {
            switch (message.what) {
                case 901: {
                    // arg1 and arg2 carry the preview width and height as ints, which widen to the
                    // double parameters.
                    FaceVerifyController.this.onCameraSizeChanged(message.arg1, message.arg2);
                    break;
                }
                case 902: {
                    // Completion of the face capture. This stops the preview and timer and starts
                    // the upload.
                    FaceVerifyController.onFaceCompleted(FaceVerifyController.this);
                    break;
                }
                case 903: {
                    FaceVerifyController.onErrorCode(FaceVerifyController.this, (String) message.obj);
                    break;
                }
                case 904: {
                    // peekData returns the message's bundle, or null when none was attached,
                    // without creating an empty one.
                    FaceVerifyController.this.onFaceStateChanged(message.arg1, message.arg2, message.peekData());
                    break;
                }
                case 910: {
                    FaceVerifyController.this.startCountdown();
                    break;
                }
                case 911: {
                    // The full-screen colour view is created once, inside the fragment's photinus
                    // container, and reused by later 911 messages. If the container is missing, no
                    // view is made, but the fragment is still told that photinus has begun.
                    if (FaceVerifyController.this.photinusView == null) {
                        FaceVerifyController.this.photinusContainer = FaceVerifyController.this.fragment.getPhotinusContainer();
                        if (FaceVerifyController.this.photinusContainer != null) {
                            FaceVerifyController.this.photinusContainer.setVisibility(View.VISIBLE);
                            FaceVerifyController.this.photinusView = new View(FaceVerifyController.this.activity, null);
                            FaceVerifyController.this.photinusContainer.addView(FaceVerifyController.this.photinusView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                    }
                    FaceVerifyController.this.fragment.onPhotinusBegin();
                    break;
                }
                case 912: {
                    // arg1 is a packed colour int. The fragment receives it even when there is no
                    // local colour view.
                    final int color = message.arg1;
                    if (FaceVerifyController.this.photinusView != null) {
                        FaceVerifyController.this.photinusView.setBackgroundColor(color);
                    }
                    FaceVerifyController.this.fragment.onPhotinusColorUpdate(color);
                    break;
                }
                case 913: {
                    // Verify-begin step. The session start time is reset, a successful total cost
                    // is recorded (a no-op if one already exists), the pending timer tick is
                    // cancelled, and a blurred copy of the last frame covers the preview.
                    FaceSessionManager.getInstance().setStartTime(System.currentTimeMillis());
                    FaceVerifyController.this.recordTotalCost(true);
                    if (FaceVerifyController.this.timer != null) {
                        FaceVerifyController.this.timer.cancelPending();
                    }
                    FaceVerifyController.showBlurFrame(FaceVerifyController.this);
                    // The photinus UI is closed only when the shared controller marked this run as
                    // started. The fragment is then told that verification has begun.
                    if (PelsafenVerifyController.instance.verifyStarted) {
                        FaceVerifyController.this.fragment.onPhotinusEnd();
                    }
                    FaceVerifyController.this.fragment.onVerifyBegin();
                    break;
                }
                case 914: {
                    final PelsafenFaceService faceService = PelsafenVerifyController.instance.faceService;
                    if (faceService != null) {
                        try {
                            // The code is sent to the face service as a string under native state
                            // 106. Service errors are ignored, and the field below is still
                            // updated.
                            faceService.updateNativeState(106, String.valueOf(message.arg1));
                        } catch (Exception ignored) {
                        }
                    }
                    FaceVerifyController.this.liveActionCode = message.arg1;
                    break;
                }
                case 917: {
                    // Tells the fragment first, then blanks the colour view. Nothing else is
                    // reset, so a later 911 or 912 can continue on the same view.
                    FaceVerifyController.this.fragment.onPhotinusInterrupt();
                    if (FaceVerifyController.this.photinusView != null) {
                        // Transparent clears the last photinus colour.
                        FaceVerifyController.this.photinusView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                case 923: {
                    if (FaceVerifyController.this.fragment != null) {
                        // Preview frames are flowing. The white overlay fades from opaque to clear
                        // over 200 ms, and only when the fade ends is it hidden and state set to
                        // 0.
                        FaceVerifyController.this.fragment.onCameraPreviewBegin(1);
                        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                        alphaAnimation.setDuration(200L);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public final void onAnimationEnd(final Animation animation) {
                                if (FaceVerifyController.this.blurImageView != null) {
                                    FaceVerifyController.this.blurImageView.setVisibility(View.GONE);
                                }
                                FaceVerifyController.this.state = 0;
                            }

                            @Override
                            public final void onAnimationRepeat(final Animation animation) {
                            }

                            @Override
                            public final void onAnimationStart(final Animation animation) {
                            }
                        });
                        // With no overlay the fade never starts, so this path leaves state
                        // unchanged.
                        if (FaceVerifyController.this.blurImageView != null) {
                            FaceVerifyController.this.blurImageView.startAnimation(alphaAnimation);
                        }
                    }
                    break;
                }
                case 924: {
                    // Normal end of photinus. It mirrors 917 but calls onPhotinusEnd and clears
                    // the colour afterwards.
                    FaceVerifyController.this.fragment.onPhotinusEnd();
                    if (FaceVerifyController.this.photinusView != null) {
                        FaceVerifyController.this.photinusView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
    });
    /**
     * Pelsafen state saved by setVerifyPaused before it forces the state to 3, and written back on
     * resume.
     */
    private int savedState;

    /**
     * state starts at 0 here; initialize sets it to -1. Every -1 means that no action, face state,
     * tip, rotation or live code has been seen yet.
     */
    public FaceVerifyController() {
        this.scanStartTime = System.currentTimeMillis();
        this.activityStartTime = System.currentTimeMillis();
        this.state = 0;
        this.retryCount = 0;
        this.liveActionCode = -1;
        this.actionCode = -1;
        this.lastFaceState = -1;
        this.actionStarted = false;
        this.extraParams = new HashMap();
        this.elderAudioEnabled = false;
        this.lastTipCode = -1;
        this.rotation = -1;
        this.actionStartTime = 0L;
        this.stopTime = 0L;
        this.actionCosts = new HashMap();
        this.savedState = 0;
    }

    @Override
    public final void attachView(final IDTFragment fragment, final Activity activity) {
        // A null fragment is stored and the method returns before any callback or view is set up.
        // Later fragment calls in other methods assume a non-null fragment.
        if ((this.fragment = fragment) == null) {
            return;
        }
        this.activity = activity;
        this.closeCallback = new ExitDialogCloseListener(this);
        this.fragment.setCloseCallBack(this.closeCallback);
        this.fragment.setDTCallBack(new IDTFragment.IDTCallBack() {
            @Override
            public final void onFaceRegionChange(final Map<String, Object> regionData) {
                try {
                    final JSONObject regionJson = new JSONObject();
                    final JSONObject faceRegionJson = new JSONObject();
                    if (regionData.containsKey("faceRegion")) {
                        faceRegionJson.put("faceRegion", JSON.parseArray((String) regionData.get("faceRegion")));
                        final int actionCode = FaceVerifyController.this.actionCode;
                        String livenessName;
                        if (actionCode == 0) {
                            livenessName = "NoLiveness";
                        }
                        else if (actionCode == 1) {
                            livenessName = "zfaceBlinkLiveness";
                        }
                        else if (actionCode == 2) {
                            livenessName = "LeftYawLiveness";
                        }
                        else if (actionCode == 3) {
                            livenessName = "RightYawLiveness";
                        }
                        else if (actionCode == 5) {
                            livenessName = "LipMovementLiveness";
                        }
                        else if (actionCode == 6) {
                            livenessName = "PhotinusLiveness";
                        }
                        else if (actionCode == 7) {
                            livenessName = "NearFarLiveness";
                        }
                        else if (actionCode == 8) {
                            livenessName = "EquipmentLiveness";
                        }
                        else {
                            livenessName = "";
                        }
                        regionJson.put(livenessName, faceRegionJson);
                    }
                    if (regionData.containsKey("eleRegion")) {
                        final JSONObject eleRegionJson = JSON.parseObject((String) regionData.get("eleRegion"));
                        // If eleRegion fails to parse to an object, the method returns before
                        // anything is sent. Even a valid faceRegion from the same update is then
                        // dropped.
                        if (eleRegionJson == null) {
                            return;
                        }
                        FaceVerifyController.getExtraParams(FaceVerifyController.this).put("faceArea", eleRegionJson);
                        final PelsafenVerifyController instance = PelsafenVerifyController.instance;
                        final Map configMap = FaceVerifyController.getExtraParams(FaceVerifyController.this);
                        // extraParams is created in the constructor, so this merge runs whenever
                        // eleRegion parses. Earlier keys stay in the shared configMap because
                        // putAll only adds or overwrites.
                        if (configMap != null) {
                            RecordService.getInstance().recordEvent(2, "pelsafenConfigUpdate", "msg", JSON.toJSONString(configMap));
                            instance.configMap.putAll(configMap);
                            // Clearing `cameraConfigured` marks the merged extra params as not yet
                            // applied.
                            instance.cameraConfigured = false;
                        }
                        // The same region object is also filed under EquipmentLiveness. It is
                        // empty when the regionData had no `faceRegion`.
                        regionJson.put("EquipmentLiveness", faceRegionJson);
                    }
                    final PelsafenVerifyController instance = PelsafenVerifyController.instance;
                    final String region = regionJson.toJSONString();
                    final PelsafenFaceService faceService = instance.faceService;
                    if (faceService != null) {
                        try {
                            // Exceptions from the native update are swallowed. The region is still
                            // logged as sent.
                            faceService.updateNativeState(102, region);
                        } catch (Exception ignored) {
                        }
                    }
                    RecordService.getInstance().recordEvent(2, "updateFaceCaptureRegion", "msg", regionJson.toJSONString());
                }
                catch (Throwable t) {
                    // Any failure, including malformed region JSON, is logged as
                    // updateFaceCaptureRegionError instead of reaching the fragment.
                    RecordService.getInstance().recordEvent(3, "updateFaceCaptureRegionError", "errMsg", RecordService.getStackTraceString(t));
                }
            }

            @Override
            public final void onElderAudioSwitch(final boolean enabled) {
                FaceVerifyController.setElderAudio(FaceVerifyController.this, enabled);
            }
        });
        // The fragment is told the UI has loaded before any camera view exists. After onStop
        // (state 2) the preview is not rebuilt.
        this.fragment.onUILoadSuccess();
        if (this.state != 2) {
            RecordService.getInstance().recordEvent(2, "faceScan", "status", "start preview");
            SgomInfoManager.updateSgomInfo(-11706411, null);
            final PelsafenVerifyController instance = PelsafenVerifyController.instance;
            if (instance != null) {
                // Views are built only on the first attach, and the container is fetched as part
                // of the check. A fragment without a camera container skips view creation
                // entirely.
                if (this.cameraView == null && (this.cameraContainer = this.fragment.getCameraContainer()) != null) {
                    this.cameraContainer.setVisibility(View.VISIBLE);
                    // Beauty mode needs both the session's beauty flag and an ENABLE_BEAUTY switch
                    // that is not off. The classes are looked up even when beauty mode is not
                    // requested, so the log line below always reports availability.
                    boolean useBeauty = FaceSessionManager.getInstance().isBeautyEnabled() && !ClientConfigUtil.isSwitchOff("ENABLE_BEAUTY");
                    final boolean beautyAvailable = this.loadBeautyClasses();
                    if (useBeauty && beautyAvailable) {
                        try {
                            final Class<?> surfaceClass = this.getBeautySurfaceViewClass();
                            if (surfaceClass == null) {
                                throw new RuntimeException("beautySurfaceViewClassIsnull");
                            }
                            // The beauty surface is built by reflection through its (Context,
                            // AttributeSet) constructor, the same signature as an XML-inflated
                            // view.
                            this.beautySurfaceView = surfaceClass.getConstructor(Context.class, AttributeSet.class).newInstance(this.activity, null);
                            if (this.beautySurfaceView == null) {
                                throw new RuntimeException("mBeautySurfaceViewIsnull");
                            }
                            this.cameraContainer.addView((View) this.beautySurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                        catch (Exception ex) {
                            // On failure, a surface that was already added is removed and beauty
                            // mode is turned off for the rest of this method.
                            RecordService.getInstance().recordEvent(4, "BeautyConfig", "errMsg", Strings.newBuilder("beautyModule=loaded_but_init_failed: ").append(Log.getStackTraceString(ex)).toString());
                            if (this.beautySurfaceView != null) {
                                this.cameraContainer.removeView((View) this.beautySurfaceView);
                                this.beautySurfaceView = null;
                            }
                            useBeauty = false;
                        }
                        if (useBeauty) {
                            this.cameraView = new CameraSurfaceView(this.activity);
                            // In beauty mode the camera view is added at 1×1 pixel, and later
                            // stays without an explicit VISIBLE call. The full-size beauty surface
                            // is the visible preview.
                            this.cameraContainer.addView(this.cameraView, 1, 1);
                            try {
                                final Class<?> beautyPreviewClass = this.getBeautyPreviewHelperClass();
                                if (beautyPreviewClass == null) {
                                    RecordService.getInstance().recordEvent(4, "BeautyConfig", "errMsg", "beautyPreviewHelperClass is null, beauty module not available");
                                    throw new RuntimeException("beautyPreviewHelperClass is null");
                                }
                                // The helper is built with its no-argument constructor. It is
                                // linked to the surface, and a switch-failure listener whose
                                // interface is resolved by name is attached.
                                this.beautyPreviewHelper = beautyPreviewClass.getConstructor(new Class[0]).newInstance(new Object[0]);
                                beautyPreviewClass.getMethod("setBeautySurfaceView", new Class[] { Object.class }).invoke(this.beautyPreviewHelper, this.beautySurfaceView);
                                beautyPreviewClass.getMethod("setOnPreviewSwitchFailedListener", new Class[] { Class.forName("com.veldavan.face.camera.render.BeautyPreviewHelper$OnPreviewSwitchFailedListener") }).invoke(this.beautyPreviewHelper, new PreviewSwitchFailureListener());
                            }
                            catch (Throwable t) {
                                RecordService.getInstance().recordEvent(4, "BeautyConfig", "errMsg", Strings.newBuilder("beautyPreviewHelperInitFailed: ").append(t.getMessage()).toString());
                                this.beautyPreviewHelper = null;
                                if (this.beautySurfaceView != null) {
                                    this.cameraContainer.removeView((View) this.beautySurfaceView);
                                    this.beautySurfaceView = null;
                                }
                                if (this.cameraView != null) {
                                    this.cameraContainer.removeView(this.cameraView);
                                    this.cameraView = null;
                                }
                            }
                        }
                    }
                    else if (useBeauty && !beautyAvailable) {
                        // Beauty was requested but the classes are missing, so a plain full-size
                        // camera view is used, the same as the branch below. Only the BeautyConfig
                        // log tells the two apart.
                        this.cameraView = new CameraSurfaceView(this.activity);
                        this.cameraContainer.addView(this.cameraView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                    else {
                        this.cameraView = new CameraSurfaceView(this.activity);
                        this.cameraContainer.addView(this.cameraView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                    RecordService.getInstance().recordEvent(2, "BeautyConfig", "beautyModuleAvailable", String.valueOf(beautyAvailable), "beautyEnabled", String.valueOf(useBeauty));
                    // Added last, so the overlay sits above both preview layers. It shows white
                    // until a frame is drawn into it.
                    this.blurImageView = new ImageView(this.activity, null);
                    this.blurImageView.setBackgroundColor(Color.WHITE);
                    this.blurImageView.setVisibility(View.VISIBLE);
                    this.blurImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    this.cameraContainer.addView(this.blurImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
                // After initialize (-1) or onStop (2) the overlay is shown, otherwise hidden.
                // Because the overlay was just created visible, the show call returns early and
                // leaves it white rather than drawing a cached frame.
                if (this.state == 2 || this.state == -1) {
                    this.setBlurVisible(true, false);
                }
                else {
                    this.setBlurVisible(false, false);
                }
                final PelsafenVerifyController frameListener = PelsafenVerifyController.instance;
                if (frameListener != null) {
                    if (this.cameraView != null) {
                        // The plain camera view is made visible only when no beauty surface exists
                        // to display the preview.
                        if (this.beautySurfaceView == null) {
                            this.cameraView.setVisibility(View.VISIBLE);
                        }
                        FaceUtils.timeoutMs = 640;
                        this.cameraView.init(this.activity);
                        // The pelsafen controller receives preview frames from the camera view, and
                        // from the beauty surface when present.
                        this.cameraView.previewListener = frameListener;
                        // Reflection errors while passing the listener to the beauty surface are
                        // ignored. The camera view still has its own listener.
                        if (this.beautySurfaceView != null) {
                            try {
                                final Class<?> surfaceClass = this.getBeautySurfaceViewClass();
                                if (surfaceClass != null) {
                                    surfaceClass.getMethod("setCameraCallback", PreviewListener.class).invoke(this.beautySurfaceView, frameListener);
                                }
                            }
                            catch (Exception ignored) {}
                        }
                        // The helper is started before the camera interface is requested. The
                        // interface is then handed to the helper through CameraInterfaceSetter.
                        if (this.beautySurfaceView != null && this.beautyPreviewHelper != null) {
                            try {
                                final Class<?> beautyPreviewClass = this.getBeautyPreviewHelperClass();
                                if (beautyPreviewClass != null) {
                                    beautyPreviewClass.getMethod("start", new Class[0]).invoke(this.beautyPreviewHelper, new Object[0]);
                                }
                            }
                            catch (Exception ignored) {}
                            this.cameraView.requestCameraInterface(new CameraInterfaceSetter(this, this.beautyPreviewHelper));
                        }
                    }
                }
                // The fragment is told preview has begun with 0 here. Message 923 reports 1 once
                // frames arrive.
                this.fragment.onCameraPreviewBegin(0);
                final CameraSurfaceView surfaceView = this.cameraView;
                if (surfaceView != null) {
                    final Activity hostActivity = this.activity;
                    final PresenterInitCallback initCallback = new PresenterInitCallback(this);
                    // The application context is used when an activity exists; otherwise null is
                    // passed on.
                    final Context context = hostActivity != null ? hostActivity.getApplicationContext() : hostActivity;
                    final VerifyData uploadData = instance.uploadData;
                    // `PelsafenVerifyController.instance` is static and shared, so capture results,
                    // flags and pending lists from an earlier run are reset before the camera
                    // callback starts this run.
                    uploadData.bestBitmap = null;
                    uploadData.videoPath = "";
                    instance.state = 1;
                    instance.frameBusy = new AtomicBoolean(false);
                    instance.stopped = false;
                    instance.verifyStarted = true;
                    instance.faceIndex = 0;
                    instance.lastPreviewFrame = null;
                    instance.clearList(instance.pendingFrames);
                    instance.clearList(instance.collectFrames);
                    // Messages from the pelsafen controller are delivered to this controller's
                    // handler.
                    instance.handler = this.handler;
                    // The same camera view serves as the shared controller's chameleon listener.
                    instance.chameleonListener = surfaceView;
                    // The camera is opened last, after all shared state is reset, so callbacks
                    // from this request only ever see the fresh run.
                    surfaceView.requestCameraInterface(new CameraSetupCallback(instance, context, initCallback));
                }
                else {
                    RecordService.getInstance().recordEvent(2, "faceScan", "status", "mCameraSurfaceViewIsNULL");
                    // Without a camera view the run ends through the error path with Z1001. Going
                    // through the handler means the error is processed after this method returns.
                    this.sendErrorMessage("Z1001", null);
                }
            }
        }
    }

    @Override
    public final void initialize(final IDTFragment fragment, final Activity activity) {
        // state -1 marks a controller that has been initialized but not yet attached. attachView
        // then shows the overlay.
        this.fragment = fragment;
        this.activity = activity;
        this.state = -1;
        FaceSessionManager.getInstance();
        // A new UploadFiles per initialize, so file names and pairs from an earlier screen are not
        // reused.
        this.uploadHelper = new UploadFiles();
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onBackPressed() {
        // The stop time is recorded before the fragment can consume the back press, so the total
        // cost ends here even if the screen stays open.
        this.stopTime = System.currentTimeMillis();
        // Order matters: the fragment handles the press first, then an open dialog absorbs it, and
        // only then is the exit dialog shown.
        if (this.fragment.onBackPressed()) {
            return;
        }
        if (this.fragment.hasShowMessageBox()) {
            return;
        }
        if (this.closeCallback == null) {
            this.closeCallback = new ExitDialogCloseListener(this);
        }
        this.closeCallback.onClose();
    }

    /**
     * Teardown runs in dependency order. The timer and native service stop first, then the shared
     * controller's lists, handler, camera, capture data, chameleon data and recorder are cleared.
     * After that a background ReleaseTask is submitted, and only at the end are this controller's
     * own messages and views released.
     */
    @Override
    public final void onDestroy() {
        if (this.timer != null) {
            this.timer.stop();
        }
        final PelsafenVerifyController instance = PelsafenVerifyController.instance;
        final PelsafenFaceService faceService = instance.faceService;
        if (faceService != null) {
            try {
                // Release errors are ignored so that the rest of the teardown still runs.
                faceService.release();
            } catch (Exception ignored) {
            }
        }
        instance.clearList(instance.pendingFrames);
        instance.clearList(instance.collectFrames);
        // The shared handler is detached under the instance's monitor, and its pending messages
        // are removed first, so nothing more is delivered to this controller.
        synchronized (instance) {
            final Handler instanceHandler = instance.handler;
            if (instanceHandler != null) {
                instanceHandler.removeCallbacksAndMessages(null);
                instance.handler = null;
            }
        }
        instance.camera = null;
        instance.faceService = null;
        instance.cameraConfigured = false;
        instance.stopped = true;
        final VerifyData uploadData = instance.uploadData;
        final Bitmap bestBitmap = uploadData.bestBitmap;
        // The bitmap is recycled only if it was not already recycled. The reference is cleared
        // either way.
        if (bestBitmap != null && !bestBitmap.isRecycled()) {
            uploadData.bestBitmap.recycle();
            uploadData.bestBitmap = null;
        }
        uploadData.bestBitmap = null;
        uploadData.videoPath = "";
        uploadData.extData = null;
        uploadData.extSignature = null;
        uploadData.faceAttr = null;
        uploadData.completeFrame = null;
        uploadData.idFrame = null;
        uploadData.backFrame = null;
        uploadData.faceFrame = null;
        uploadData.frameList = null;
        final ChameleonData chameleonCapture = instance.chameleonCapture;
        if (chameleonCapture != null) {
            chameleonCapture.release();
            instance.chameleonCapture = null;
        }
        // Recorder failures are recorded as exceptions and do not stop the teardown.
        try {
            final Recorder recorder = instance.recorder;
            if (recorder != null) {
                recorder.release();
            }
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
        // The cleared VerifyData is replaced with a new one, so code still holding the old object
        // sees nulls while the next run gets a fresh container.
        instance.uploadData = new VerifyData();
        final FrameCollector collector = instance.frameCollector;
        if (collector != null) {
            // The unlocked check avoids taking the collector's lock when it is already cancelled.
            // The write itself happens under that lock.
            if (!collector.cancelled) {
                synchronized (collector) {
                    collector.cancelled = true;
                }
            }
            instance.frameCollector = null;
        }
        instance.resultCallback = null;
        TaskExecutor.submit(new ReleaseTask(instance));
        instance.previewStarted = false;
        instance.uploadStarted = false;
        Monitor.getInstance().release();
        final String timeCost = Long.toString(System.currentTimeMillis() - this.activityStartTime);
        RecordService.getInstance().recordEvent(2, "destroyPelsafenActivity", "timeCost", timeCost);
        // Clearing this handler drops any pending 914 message, tip audio task or posted view work
        // that would otherwise touch released views.
        this.handler.removeCallbacksAndMessages(null);
        if (this.cameraView != null) {
            this.cameraView.releaseThread();
        }
        // The helper is stopped before the surface is released, the reverse of the start order,
        // and reflection errors are ignored at each step.
        if (this.beautyPreviewHelper != null) {
            try {
                final Class<?> beautyPreviewClass = this.getBeautyPreviewHelperClass();
                if (beautyPreviewClass != null) {
                    beautyPreviewClass.getMethod("stop").invoke(this.beautyPreviewHelper);
                }
            } catch (Exception ignored) {
            }
            this.beautyPreviewHelper = null;
        }
        if (this.beautySurfaceView != null) {
            try {
                final Class<?> surfaceClass = this.getBeautySurfaceViewClass();
                if (surfaceClass != null) {
                    surfaceClass.getMethod("release").invoke(this.beautySurfaceView);
                }
            } catch (Exception ignored) {
            }
            this.beautySurfaceView = null;
        }
    }

    @Override
    public final void onPause() {
        // As in onBackPressed, the pause time ends the total cost.
        this.stopTime = System.currentTimeMillis();
        final int verifyState = PelsafenVerifyController.instance.state;
        // No interrupt handling after onStop or when the shared state is 11, 6 or 10. Any other
        // pause counts as an interruption.
        if (this.state != 2 && verifyState != 11 && verifyState != 6 && verifyState != 10) {
            // The HIDE_INTERRUPT_DIALOG switch turns off the camera stop, timer stop, dialog and
            // state change. The retry check below still runs.
            final boolean showInterrupt = !ClientConfigUtil.isSwitchOn("HIDE_INTERRUPT_DIALOG");
            if (showInterrupt) {
                if (this.cameraView != null) {
                    this.cameraView.requestCameraInterface(new StopCameraCallback());
                }
                if (this.timer != null) {
                    this.timer.stop();
                }
            }
            // `checkRetryLimit` returns false both for pelsafen state 6 and after showing its own
            // too-many-retries dialog. In either case no interrupt dialog is shown here.
            if (this.checkRetryLimit()) {
                RecordService.getInstance().recordEvent(3, "interrupt", "msg", "interrupt");
                if (showInterrupt) {
                    // Only a cancel button is given, and confirming does nothing extra. Cancel
                    // ends the run with Z1046, after the wrapper in showMessageBox has already
                    // resumed the paused state.
                    this.showMessageBox(LanguageManager.getFaceString(this.activity, "dialogInterruptTitle", R.string.dtf_message_box_title_operation_fail), "", null, LanguageManager.getFaceString(this.activity, "dialogInterruptCancel", R.string.dtf_message_box_btn_retry_exit), "Z1046", new IDTUICallBack.MessageBoxCallBack() {
                        @Override
                        public final void onOK() {
                        }

                        @Override
                        public final void onCancel() {
                            RecordService.getInstance().recordEvent(2, "userBack", "type", "pressCloseButton");
                            FaceVerifyController.this.sendErrorMessage("Z1046", null);
                        }
                    });
                }
                else {
                    RecordService.getInstance().recordEvent(3, "interrupt", "msg", "hideInterruptDialog");
                }
            }
            if (showInterrupt) {
                // state 1 tells onTimeOutRetry that the camera was stopped here and the preview
                // has to be restarted.
                this.state = 1;
            }
        }
    }

    @Override
    public final void onResume() {
        // state 2 means onStop ran. Coming back ends the run with Z1008 instead of resuming the
        // scan.
        if (this.state == 2) {
            RecordService.getInstance().recordEvent(2, "userBack", "type", "pressBackClose", "msg", FrameCache.instance.describe());
            this.sendErrorMessage("Z1008", null);
        }
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onStop() {
        // Marking state 2 first makes later pause, resume and size callbacks treat the scan as
        // stopped. The overlay then covers the preview with the last frame.
        this.state = 2;
        this.fragment.hideMessageBox();
        this.setBlurVisible(true, false);
    }

    public final void recordActionCost(final boolean success) {
        // FaceHelper.actionName returns the string "null" for codes it does not know. Only codes
        // other than -1 are logged as errors, because -1 is the normal "no action yet" value.
        final String actionName = FaceHelper.actionName(this.actionCode);
        if ("null".equals(actionName)) {
            if (-1 != this.actionCode) {
                RecordService.getInstance().recordEvent(3, "costActionCodeErr", "currentActionCode", String.valueOf(this.actionCode));
            }
        }
        else {
            // The cost runs from actionStartTime to now and is stored by action name, so a
            // repeated action overwrites its earlier cost.
            final long cost = System.currentTimeMillis() - this.actionStartTime;
            String result;
            if (success) {
                result = "success";
            }
            else {
                result = "fail";
            }
            RecordService.getInstance().recordEvent(2, "actionEnd", "name", actionName, "cost", String.valueOf(cost), "type", result);
            this.actionCosts.put(actionName, cost);
        }
        // Reset on every call, including the error path, so the next action is timed from here.
        this.actionStartTime = System.currentTimeMillis();
    }

    /**
     * Returns true when another attempt is allowed. A shared state of 6 returns false without a
     * dialog. Otherwise the limit comes from the collect config, or 4 if there is none. For
     * example, with limit 4 and retryCount 4, the too-many-retries dialog is shown and false is
     * returned; a configured limit of 0 blocks the first retry.
     */
    public final boolean checkRetryLimit() {
        if (6 == PelsafenVerifyController.instance.state) {
            return false;
        }
        final AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
        int maxRetry;
        if (clientConfig != null && clientConfig.getColl() != null) {
            maxRetry = clientConfig.getColl().retry;
        }
        else {
            maxRetry = 4;
        }
        if (this.retryCount >= maxRetry) {
            final PelsafenVerifyController instance = PelsafenVerifyController.instance;
            // Pending frames are dropped before the dialog, so no further frames are processed
            // while it is open.
            instance.clearList(instance.pendingFrames);
            MemoryService.getInstance().trigger("Z1006");
            this.showMessageBox(LanguageManager.getFaceString(this.activity, "dialogTooManyRetriesTitle", R.string.dtf_message_box_title_retry_face_scan_time_out), LanguageManager.getFaceString(this.activity, "dialogTooManyRetriesMsg", R.string.dtf_message_box_message_retry_face_scan_time_out), LanguageManager.getFaceString(this.activity, "dialogTooManyRetriesConfirm", R.string.dtf_message_box_message_btn_retry_ok_time_out), null, "Z1006", new IDTUICallBack.MessageBoxCallBack() {
                @Override
                public final void onCancel() {
                }

                @Override
                public final void onOK() {
                    RecordService.getInstance().recordEvent(2, "faceScan", "status", "time out, not success");
                    // Confirming the dialog ends the run with Z1006. The cancel callback is empty
                    // because no cancel button is given.
                    FaceVerifyController.this.sendErrorMessage("Z1006", null);
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Records the total cost once. The "total" key makes later calls no-ops until onTimeOutRetry
     * clears the map. For example, activityStartTime 1000 and stopTime 21000 give total 20000. The
     * cost JSON is also merged into FaceDataBuffer extras.
     */
    public final void recordTotalCost(final boolean success) {
        final HashMap<String, Object> costExtras = new HashMap<String, Object>();
        synchronized (this.actionCosts) {
            if (this.actionCosts.containsKey("total")) {
                return;
            }
            // If no stop time was set since the last countdown start, the current time is used and
            // kept.
            if (0L == this.stopTime) {
                this.stopTime = System.currentTimeMillis();
            }
            final long totalCost = this.stopTime - this.activityStartTime;
            this.actionCosts.put("total", totalCost);
            final String actionName = FaceHelper.actionName(this.actionCode);
            // An action entry is logged unless action 0 is current after another action has
            // started. An action with no cost of its own gets the total as its cost.
            if (this.actionCode != 0 || !this.actionStarted) {
                if (!this.actionCosts.containsKey(actionName)) {
                    this.actionCosts.put(actionName, totalCost);
                }
                String result;
                if (success) {
                    result = "success";
                }
                else {
                    result = "fail";
                }
                RecordService.getInstance().recordEvent(2, "actionEnd", "name", actionName, "cost", String.valueOf(totalCost), "type", result);
            }
            final String costJson = JSON.toJSONString(this.actionCosts);
            costExtras.put("verifyCost", costJson);
            RecordService.getInstance().recordEvent(2, "actionCost", "cost", costJson);
        }
        // The buffer extras are created on demand and merged outside the lock. Only the local
        // costExtras copy crosses the lock boundary.
        if (FaceDataBuffer.getInstance().extras == null) {
            FaceDataBuffer.getInstance().extras = new HashMap();
        }
        FaceDataBuffer.getInstance().extras.putAll(costExtras);
    }

    /**
     * Builds the validate parameters and a `VerifyTask` without running it. `skipFilter` leaves
     * out the filter callback, a non-null `extInfo` overrides the captured one, `failedFiles` is
     * passed on as the failed files, and `ossErrorRetry` is passed through unchanged.
     */
    public final VerifyTask startNetVerify(final boolean skipFilter, final String extInfo, final List<String> failedFiles, final boolean ossErrorRetry) {
        String photinusFile2 = null;
        TelemetryLogger.update(-354339754, null);
        final VerifyData uploadData = PelsafenVerifyController.instance.uploadData;
        final String certifyId = FaceSessionManager.getInstance().getCertifyId();
        final PelsafenFaceAttr faceAttr = uploadData.faceAttr;
        RecordService.getInstance().recordEvent(2, "startNetVerify", "status", "start net verify");
        String videoMd5 = "";
        String videoFileName = "";
        // The video name and MD5 are sent only when collecting is on and the session is active. An
        // empty video path logs a failed makeVideo and leaves both fields empty.
        if (PelsafenVerifyController.instance.collectEnabled && FaceSessionManager.getInstance().isSessionActive()) {
            if (!TextUtils.isEmpty(uploadData.videoPath)) {
                videoMd5 = DataUtils.fileMd5(uploadData.videoPath);
                videoFileName = this.uploadHelper.findFileName(5);
                RecordService.getInstance().recordEvent(2, "makeVideo", "status", "true");
            }
            else {
                RecordService.getInstance().recordEvent(4, "makeVideo", "status", "false");
            }
        }
        final OSSConfig ossConfig = FaceSessionManager.getInstance().getOssConfigOrFetch();
        String bucketPrefix;
        // Uploaded paths are prefixed with the OSS bucket. A bucket named "b" gives "/b/"; without
        // an OSS config the prefix is just "/".
        if (ossConfig != null) {
            bucketPrefix = Strings.appendAndBuild(Strings.newBuilder("/"), ossConfig.BucketName, "/");
        }
        else {
            bucketPrefix = "/";
        }
        final String faceFileName = this.uploadHelper.findFileName(0);
        String photinusFile1;
        // The photinus file names are sent only for a run the shared controller marked as started,
        // and otherwise stay null. A blank name is passed through as is, while "f1" becomes
        // "/b/f1".
        if (PelsafenVerifyController.instance.verifyStarted) {
            final String firstFileName = this.uploadHelper.findFileName(1);
            if (ValidationUtils.isBlank(firstFileName)) {
                photinusFile1 = firstFileName;
            }
            else {
                photinusFile1 = Strings.concat(bucketPrefix, firstFileName);
            }
            final String secondFileName = this.uploadHelper.findFileName(2);
            if (ValidationUtils.isBlank(secondFileName)) {
                photinusFile2 = secondFileName;
            }
            else {
                photinusFile2 = Strings.concat(bucketPrefix, secondFileName);
            }
        }
        else {
            photinusFile1 = null;
        }
        final OCRInfo ocrInfo = uploadData.ocrInfo;
        final ArrayList uploadedFiles = new ArrayList();
        final CopyOnWriteArrayList pairs = this.uploadHelper.pairs;
        // Each upload pair keeps its first value and replaces its second, an index into the upload
        // helper's names, with "/bucket/name". Without an OSS config the list stays empty.
        if (ossConfig != null && pairs != null && pairs.size() > 0) {
            for (final Pair pair : (CopyOnWriteArrayList<Pair>) pairs) {
                uploadedFiles.add(new Pair(pair.first, Strings.newBuilder("/").append(ossConfig.BucketName).append("/").append(this.uploadHelper.findFileName(((Integer) pair.second).intValue())).toString()));
            }
        }
        final ValidateParams validateParams = new ValidateParams();
        validateParams.setCertifyId(certifyId);
        validateParams.setContext(FaceSessionManager.getInstance().getContextOrInit());
        DataUtils.collectDeviceInfo(FaceSessionManager.getInstance().getContextOrInit());
        validateParams.setMetaInfo(FaceSessionManager.getInstance().buildConfigJson());
        validateParams.setFaceImage(uploadData.faceImage);
        validateParams.setProtocol(FaceSessionManager.getInstance().getProtocolContent());
        validateParams.setVideoFileName(videoFileName);
        validateParams.setVideoMd5(videoMd5);
        validateParams.setFaceFileName(faceFileName);
        validateParams.setPhotinusFirstFile(photinusFile1);
        validateParams.setPhotinusSecondFile(photinusFile2);
        validateParams.setOcrInfo(ocrInfo);
        validateParams.setBackFrame(uploadData.backFrame);
        validateParams.setExtData(uploadData.extData);
        validateParams.setExtSignature(uploadData.extSignature);
        // The captured extInfo is set here and may be replaced by the extInfo argument further
        // down.
        validateParams.setExtInfo(uploadData.extInfo);
        validateParams.setRetryCount(this.retryCount);
        validateParams.setUploadedFiles(uploadedFiles);
        final ChameleonData chameleonCapture = PelsafenVerifyController.instance.chameleonCapture;
        if (chameleonCapture != null) {
            validateParams.setChameleonData(chameleonCapture.captureData);
            // A missing chameleon extInfo is replaced on the capture object itself with an empty
            // JSON object, so "{}" is sent instead of null.
            if (chameleonCapture.extInfo == null) {
                chameleonCapture.extInfo = new JSONObject();
            }
            validateParams.setChameleonExtInfo(chameleonCapture.extInfo.toJSONString());
        }
        final FaceInfo faceInfo = uploadData.faceInfo;
        if (faceInfo != null) {
            final Rect rect = faceInfo.rect;
            if (rect != null) {
                validateParams.setFaceRect(rect);
            }
        }
        if (faceAttr != null) {
            validateParams.setConfidence(faceAttr.confidence);
            validateParams.setQuality(faceAttr.quality);
        }
        // Capture results are copied into the FaceDataBuffer singleton together with a snapshot of
        // the frame cache. Any later reader of that buffer sees this run's data.
        FaceDataBuffer.getInstance().deviceInfo = uploadData.videoPath;
        FaceDataBuffer.getInstance().faceFrame = uploadData.faceFrame;
        FaceDataBuffer.getInstance().backFrame = uploadData.backFrame;
        FaceDataBuffer.getInstance().idFrame = uploadData.idFrame;
        FaceDataBuffer.getInstance().videoData = FrameCache.instance.snapshot();
        FaceDataBuffer.getInstance().frameList = uploadData.frameList;
        final Map extras = uploadData.extras;
        if (extras != null) {
            if (FaceDataBuffer.getInstance().extras == null) {
                FaceDataBuffer.getInstance().extras = new HashMap();
            }
            FaceDataBuffer.getInstance().extras.putAll(extras);
        }
        // resultJson holds the photinus video path when the file exists and null otherwise. With
        // no context, the value from an earlier run is left in place.
        if (PelsafenVerifyController.instance.verifyStarted) {
            final Context context = FaceSessionManager.getInstance().getContextOrInit();
            if (context != null) {
                final File file = new File(context.getCacheDir() + "/Phontinus", "photinusVideoFileId.mp4");
                if (file.exists()) {
                    FaceDataBuffer.getInstance().resultJson = file.getAbsolutePath();
                }
                else {
                    FaceDataBuffer.getInstance().resultJson = null;
                }
            }
        }
        else {
            FaceDataBuffer.getInstance().resultJson = null;
        }
        if (extInfo != null) {
            validateParams.setExtInfo(extInfo);
        }
        // The filter callback is created per build and receives this controller, so it can act on
        // it after the request.
        final ValidateParamsFilter filter = skipFilter ? null : new ValidateParamsFilter(this);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        final String configId = SgomInfoManager.updateSgomInfo(-1910231429, null);
        // A non-empty configuration id is added to the meta info JSON as zconfigId. If the meta
        // info fails to parse, it is kept unchanged.
        if (!TextUtils.isEmpty(configId)) {
            try {
                final JSONObject jsonObject = JSON.parseObject(validateParams.getMetaInfo());
                jsonObject.put("zconfigId", configId);
                validateParams.setMetaInfo(jsonObject.toJSONString());
            }
            catch (Exception ignored) {}
        }
        params.put("validateParams", validateParams);
        params.put("ossErrorRetry", ossErrorRetry);
        params.put("failedFiles", failedFiles);
        if (filter != null) {
            params.put("zimValidateCallback", filter);
        }
        // The callback receives the same mutable params map that the prepare action later fills
        // with "api" and "data".
        params.put("callback", new ValidateCallback(validateParams, System.currentTimeMillis(), params));
        // The upload helper keeps these params as its options and is also given to the task as its
        // upload content, so both refer to the same ValidateParams.
        this.uploadHelper.options = validateParams;
        final VerifyTask verifyTask = new VerifyTask();
        verifyTask.uploadContent = this.uploadHelper;
        verifyTask.setParams(params);
        // The task is returned without running. ValidateParamsTask, its prepare action, turns the
        // params into the request body.
        verifyTask.setPrepareAction(new ValidateParamsTask(params));
        return verifyTask;
    }

    public final void onCameraSizeChanged(final double width, final double height) {
        // The display rotation is fixed on the first call. For example, 0 stored first and 1 seen
        // later logs rotationChanged and closes with Z1044, skipping the size update. While state
        // is 2 the check and the first recording are both skipped.
        final int currentRotation = ViewUtils.getRotation(null);
        if (this.state != 2) {
            if (this.rotation == -1) {
                this.rotation = currentRotation;
            }
            else if (currentRotation != this.rotation) {
                RecordService.getInstance().recordEvent(4, "rotationChanged", "rotationBefore", String.valueOf(this.rotation), "rotationCurrent", String.valueOf(currentRotation));
                this.closeWithError("Z1044", "");
                return;
            }
        }
        if (this.cameraView != null) {
            // The fragment gets the new size only when a camera view exists. The camera view's
            // background is cleared so the preview shows through.
            this.fragment.onCameraSizeChanged(width, height);
            this.cameraView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (this.beautySurfaceView != null) {
            // The background change is posted to run later. It re-checks the surface because
            // onDestroy may null it first.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (FaceVerifyController.this.beautySurfaceView != null) {
                        try {
                            final Class surfaceClass = FaceVerifyController.getSurfaceClass(FaceVerifyController.this);
                            if (surfaceClass != null) {
                                surfaceClass.getMethod("setBackgroundColor", Integer.TYPE).invoke(FaceVerifyController.this.beautySurfaceView, 0);
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }
            });
        }
        if (this.beautyPreviewHelper != null) {
            try {
                final Class<?> beautyPreviewClass = this.getBeautyPreviewHelperClass();
                if (beautyPreviewClass != null) {
                    final Boolean active = (Boolean) beautyPreviewClass.getMethod("isActive", new Class[0]).invoke(this.beautyPreviewHelper, new Object[0]);
                    final Boolean switched = (Boolean) beautyPreviewClass.getMethod("isSwitchedToTexture", new Class[0]).invoke(this.beautyPreviewHelper, new Object[0]);
                    // An active helper still on its first mode is asked to switch to texture
                    // output. The image size is set as ints, so fractional sizes are truncated.
                    if (active && !switched) {
                        beautyPreviewClass.getMethod("trySwitchCameraToTexture", new Class[0]).invoke(this.beautyPreviewHelper, new Object[0]);
                    }
                    if (active) {
                        beautyPreviewClass.getMethod("setImageSize", Integer.TYPE, Integer.TYPE).invoke(this.beautyPreviewHelper, (int) width, (int) height);
                    }
                }
            }
            catch (Throwable t) {
                // Reflection and unboxing failures are recorded and dropped, so a size change
                // never throws.
                RecordService.getInstance().recordException(t);
            }
        }
    }

    public final void startCountdown() {
        // The stop time is cleared so that the total cost is measured to the real end of this
        // attempt.
        this.stopTime = 0L;
        final AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
        int time;
        // The empty branch keeps a positive configured time. A missing collect config, or a time
        // of 0 or less, falls back to 20.
        if (clientConfig != null && clientConfig.getColl() != null && (time = clientConfig.getColl().time) > 0) {}
        else {
            time = 20;
        }
        final int totalTime = time;
        // Each start builds a new timer. Callbacks that arrive off the main looper re-post
        // themselves to the handler and return, so fragment calls happen on the main thread.
        this.timer = CountdownTimer.create(time, new CountdownTimer.TickListener() {
            public final void onTick(final int remaining) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    FaceVerifyController.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            onTick(remaining);
                        }
                    });
                    return;
                }
                FaceVerifyController.this.fragment.onTimeChanged(remaining, totalTime);
            }

            public final void onTimeout() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    FaceVerifyController.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            onTimeout();
                        }
                    });
                    return;
                }
                final PelsafenFaceService faceService = PelsafenVerifyController.instance.faceService;
                if (faceService != null) {
                    // On timeout, native state 108 is sent and the current action is recorded as
                    // failed before any dialog appears.
                    faceService.updateNativeState(108, "");
                }
                FaceVerifyController.this.recordActionCost(false);
                RecordService.getInstance().recordEvent(2, "faceScanFailed", "errType", "timeOut", "msg", FrameCache.instance.describe());
                // Only when a retry is allowed: pending frames are dropped and a retry dialog is
                // shown. A state other than 0, such as 1 after an interrupting pause, switches to
                // the interrupt title.
                if (FaceVerifyController.this.checkRetryLimit()) {
                    final PelsafenVerifyController instance = PelsafenVerifyController.instance;
                    instance.clearList(instance.pendingFrames);
                    String title = LanguageManager.getFaceString(FaceVerifyController.this.activity, "dialogTimeOutTitle", R.string.dtf_message_box_title_retry_face_scan);
                    if (FaceVerifyController.this.state != 0) {
                        title = LanguageManager.getFaceString(FaceVerifyController.this.activity, "dialogInterruptTitle", R.string.dtf_message_box_title_operation_fail);
                    }
                    MemoryService.getInstance().trigger("Z1005");
                    FaceVerifyController.this.showMessageBox(title, LanguageManager.getFaceString(FaceVerifyController.this.activity, "dialogTimeOutMsg", R.string.dtf_message_box_message_retry_face_scan), LanguageManager.getFaceString(FaceVerifyController.this.activity, "dialogTimeOutConfirm", R.string.dtf_message_box_btn_retry_ok), null, "Z1005", new IDTUICallBack.MessageBoxCallBack() {
                        @Override
                        public final void onOK() {
                            // OK restarts through onTimeOutRetry, and cancel ends the run with
                            // Z1005.
                            FaceVerifyController.onTimeOutRetry(FaceVerifyController.this);
                        }

                        @Override
                        public final void onCancel() {
                            RecordService.getInstance().recordEvent(2, "faceScan", "status", "time out, user back");
                            FaceVerifyController.this.sendErrorMessage("Z1005", null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Hiding always succeeds. Showing does nothing if the overlay is already visible, so the frame
     * is only drawn on a hidden-to-visible change. blurred chooses between a blurred thumbnail and
     * a full-size copy of the last cached frame.
     */
    private void setBlurVisible(final boolean visible, final boolean blurred) {
        if (this.blurImageView == null) {
            return;
        }
        if (!visible) {
            this.blurImageView.setVisibility(View.GONE);
            return;
        }
        if (this.blurImageView.getVisibility() == View.VISIBLE) {
            return;
        }
        this.blurImageView.setVisibility(View.VISIBLE);
        final FrameCache frameCache = FrameCache.instance;
        // With no cached frame, toBitmap's null leaves the overlay showing whatever it held
        // before.
        final Bitmap frame = frameCache.toBitmap(frameCache.frameBytes, frameCache.frameWidth, frameCache.frameHeight, frameCache.frameRotation);
        if (blurred) {
            Bitmap thumbnail = null;
            if (frame != null) {
                try {
                    // downscale to a sixth before blurring
                    thumbnail = Bitmap.createBitmap((int) (frame.getWidth() / 6.0f), (int) (frame.getHeight() / 6.0f), Bitmap.Config.ARGB_4444);
                    final Canvas canvas = new Canvas(thumbnail);
                    // The 1/6 scale matches the thumbnail size. For example, 1280x720 becomes
                    // 213x120.
                    canvas.scale(0.16666667f, 0.16666667f);
                    final Paint paint = new Paint();
                    paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                    canvas.drawBitmap(frame, 0.0f, 0.0f, paint);
                    thumbnail = FaceHelper.blur(thumbnail, 1, true);
                }
                catch (OutOfMemoryError ignored) {}
            }
            if (thumbnail != null) {
                this.blurImageView.setImageBitmap(thumbnail);
            }
        }
        else if (frame != null) {
            // A copy is set so the overlay does not share the bitmap returned from the frame
            // cache.
            this.blurImageView.setImageBitmap(Bitmap.createBitmap(frame));
        }
    }

    /**
     * Pausing saves the pelsafen state and sets it to 3. Resuming writes the saved value back. A
     * pause while already at 3 keeps the first saved state. A resume with no prior pause writes
     * `savedState`, which is initially 0.
     */
    private void setVerifyPaused(final boolean paused) {
        if (paused && PelsafenVerifyController.instance.state == 3) {
            if (this.timer != null) {
                this.timer.cancelPending();
            }
            return;
        }
        if (paused) {
            if (this.timer != null) {
                this.timer.cancelPending();
            }
            final PelsafenVerifyController instance = PelsafenVerifyController.instance;
            final int state = instance.state;
            instance.state = 3;
            this.savedState = state;
        }
        else {
            if (this.timer != null) {
                // Resuming calls tick on the timer after the pause cancelled its pending tick.
                this.timer.tick();
            }
            PelsafenVerifyController.instance.state = this.savedState;
        }
    }

    /**
     * Takes a video snapshot before the frame bytes are cleared. The cached bitmap is then
     * recycled, the error is passed to the shared controller, and the activity finishes. An
     * earlier snapshot, such as the one from startNetVerify, is kept.
     */
    private void closeWithError(final String errorCode, final String errorMessage) {
        if (FaceDataBuffer.getInstance().videoData == null) {
            FaceDataBuffer.getInstance().videoData = FrameCache.instance.snapshot();
        }
        final FrameCache frameCache = FrameCache.instance;
        frameCache.frameBytes = null;
        try {
            if (frameCache.cachedBitmap != null && !frameCache.cachedBitmap.isRecycled()) {
                frameCache.cachedBitmap.recycle();
            }
            frameCache.cachedBitmap = null;
        }
        catch (Throwable ignored) {}
        RecordService.getInstance().recordEvent(2, "PelsafenActivityClose", "errCode", errorCode);
        PelsafenVerifyController.instance.exitWithError(errorCode, errorMessage);
        this.activity.finish();
    }

    /**
     * Packs the code and message as "code~_~message" for onErrorCode to split apart. For example,
     * ("Z1005", "net") becomes "Z1005~_~net", and a null message sends just "Z1005". The message
     * goes through the handler, so callers on any thread are served in order.
     */
    public final void sendErrorMessage(final String errorCode, final String errorMessage) {
        final Message message = Message.obtain();
        message.what = 903;
        String payload;
        if (errorMessage != null) {
            payload = Strings.concat(errorCode, "~_~", errorMessage);
        }
        else {
            payload = errorCode;
        }
        message.obj = payload;
        this.handler.sendMessage(message);
    }

    /**
     * Returns true only when the fragment accepted the dialog. In that case the shared state is
     * paused until either button resumes it, before the caller's callback runs. If a dialog is
     * already showing, false is returned and the new callbacks are never called.
     */
    public final boolean showMessageBox(final String title, final String message, final String confirmText, final String cancelText, final String errorCode, final IDTUICallBack.MessageBoxCallBack messageBoxCallBack) {
        if (this.elderAudioEnabled) {
            AudioPlayer.stop();
        }
        if (this.fragment.hasShowMessageBox()) {
            return false;
        }
        if (this.fragment.onMessageBoxShow(title, message, confirmText, cancelText, errorCode, new IDTUICallBack.MessageBoxCallBack() {
            @Override
            public final void onCancel() {
                FaceVerifyController.resumeVerify(FaceVerifyController.this);
                if (messageBoxCallBack != null) {
                    messageBoxCallBack.onCancel();
                }
            }

            @Override
            public final void onOK() {
                FaceVerifyController.resumeVerify(FaceVerifyController.this);
                if (messageBoxCallBack != null) {
                    messageBoxCallBack.onOK();
                }
            }
        })) {
            this.setVerifyPaused(true);
            return true;
        }
        return false;
    }

    public static void onTimeOutRetry(final FaceVerifyController controller) {
        // The preview is restarted only if an interrupting pause stopped the camera. Every retry
        // then resets state to 0.
        if (controller.state == 1 && controller.cameraView != null) {
            controller.cameraView.requestCameraInterface(new PreviewStartCallback(controller));
        }
        controller.state = 0;
        SgomInfoManager.updateToken();
        // The log reports the count before the increment. The new count goes to the fragment and
        // to native state 107.
        RecordService.getInstance().recordEvent(2, "faceScan", "status", Strings.newBuilder("time out, user retry:").append(controller.retryCount).toString());
        ++controller.retryCount;
        FrameCache.instance.reset();
        final PelsafenVerifyController instance = PelsafenVerifyController.instance;
        final int retryCount = controller.retryCount;
        final PelsafenFaceService faceService = instance.faceService;
        if (faceService != null) {
            try {
                // The face index is updated only when a face service exists, and errors from the
                // native update are ignored.
                instance.faceIndex = retryCount;
                faceService.updateNativeState(107, String.valueOf(retryCount));
            } catch (Exception ignored) {
            }
        }
        controller.fragment.onRetry(controller.retryCount);
        // Message 910 restarts the countdown. Clearing the action trackers and actionCosts makes
        // the next attempt record its costs and its total again.
        controller.handler.sendEmptyMessage(910);
        controller.actionCode = -1;
        controller.lastFaceState = -1;
        controller.actionCosts.clear();
    }

    /**
     * Does three things for each face-state message: refreshes tip text on any change, derives and
     * forwards a liveness code, and queues a voice prompt. A change of action first records the
     * previous action's cost, counted as successful unless the face state is 1.
     */
    public final void onFaceStateChanged(final int faceState, final int action, final Bundle bundle) {
        final boolean actionChanged = this.actionCode != action;
        final boolean faceStateChanged = this.lastFaceState != faceState;
        if (actionChanged) {
            this.recordActionCost(faceState != 1);
        }
        this.actionCode = action;
        if (faceStateChanged || actionChanged) {
            this.lastFaceState = faceState;
            String faceKey;
            int faceRes;
            // Each face state maps to a language key and a fallback resource. States that are not
            // listed get an empty key and -1.
            switch (faceState) {
                case 1: {
                    faceRes = R.string.dtf_no_face;
                    faceKey = "faceNotFound";
                    break;
                }
                case 2: {
                    faceRes = R.string.dtf_distance_too_far;
                    faceKey = "faceTooFar";
                    break;
                }
                case 3: {
                    faceRes = R.string.dtf_distance_too_close;
                    faceKey = "faceTooClose";
                    break;
                }
                case 4: {
                    faceRes = R.string.dtf_face_not_in_center;
                    faceKey = "faceNotIn";
                    break;
                }
                case 5:
                case 6:
                case 20: {
                    faceRes = R.string.dtf_bad_pitch;
                    faceKey = "badPitch";
                    break;
                }
                case 7: {
                    faceRes = R.string.dtf_is_moving;
                    faceKey = "faceIsMoving";
                    break;
                }
                case 8: {
                    faceRes = R.string.dtf_bad_brightness;
                    faceKey = "faceBrightless";
                    break;
                }
                case 9: {
                    faceRes = R.string.dtf_bad_quality;
                    faceKey = "faceBadQuality";
                    break;
                }
                case 10: {
                    faceRes = R.string.dtf_bad_eye_openness;
                    faceKey = "eyesOnScreen";
                    break;
                }
                case 11: {
                    faceRes = R.string.dtf_blink_openness;
                    faceKey = "blink";
                    break;
                }
                case 12:
                case 18: {
                    faceRes = R.string.dtf_stack_time;
                    faceKey = "stackTime";
                    break;
                }
                case 14: {
                    faceRes = R.string.dtf_left_yaw_guide;
                    faceKey = "leftYaw";
                    break;
                }
                case 15: {
                    faceRes = R.string.dtf_right_yaw_guide;
                    faceKey = "rightYaw";
                    break;
                }
                case 19: {
                    faceRes = R.string.dtf_face_too_more;
                    faceKey = "faceTooMore";
                    break;
                }
                case 21:
                case 23: {
                    faceRes = R.string.dtf_has_occlusion;
                    faceKey = "faceOcclusion";
                    break;
                }
                case 22: {
                    faceRes = R.string.dtf_has_hat;
                    faceKey = "hasHat";
                    break;
                }
                case 25: {
                    faceRes = R.string.dtf_target_too_far;
                    faceKey = "targetTooFar";
                    break;
                }
                case 26: {
                    faceRes = R.string.dtf_target_too_close;
                    faceKey = "targetTooClose";
                    break;
                }
                case 27: {
                    faceRes = R.string.dtf_calibrate_too_far;
                    faceKey = "calibrateTooFar";
                    break;
                }
                case 28: {
                    faceRes = R.string.dtf_calibrate_too_close;
                    faceKey = "calibrateTooClose";
                    break;
                }
                case 29: {
                    faceRes = R.string.dtf_nearfar_collect;
                    faceKey = "nearFarCollect";
                    break;
                }
                case 30: {
                    faceRes = R.string.dtf_face_not_in_position;
                    faceKey = "faceNotInPosition";
                    break;
                }
                case 100: {
                    faceRes = R.string.dtf_topText_do_photinus;
                    faceKey = "doPhotinus";
                    break;
                }
                default: {
                    faceKey = "";
                    faceRes = -1;
                    break;
                }
            }
            final String faceText = LanguageManager.getFaceString(this.activity, faceKey, faceRes);
            String titleKey;
            int titleRes;
            // Quality states 20 to 23 use the quality title whatever the action is. Otherwise the
            // title comes from the action.
            switch (faceState) {
                case 20:
                case 21:
                case 22:
                case 23: {
                    titleRes = R.string.dtf_static_message_quality_tips;
                    titleKey = "qualityTitle";
                    break;
                }
                default: {
                    titleKey = "";
                    titleRes = -1;
                    break;
                }
            }
            if (titleRes == -1) {
                switch (action) {
                    case 0: {
                        // For action 0 the photinus title is shown until some action has started.
                        // After that the blink title is shown, except for face state 0, which
                        // keeps the empty title.
                        if (!this.actionStarted) {
                            titleRes = R.string.dtf_face_photinus_comm_tips_text;
                            titleKey = "photinusCommTips";
                        }
                        else if (faceState != 0) {
                            titleRes = R.string.dtf_face_comm_tips_text;
                            titleKey = "faceTitleBlink";
                        }
                        break;
                    }
                    case 1: {
                        titleRes = R.string.dtf_face_comm_tips_text;
                        this.actionStarted = true;
                        titleKey = "faceTitleBlink";
                        break;
                    }
                    case 2: {
                        titleRes = R.string.dtf_static_message_left_yaw_liveness;
                        this.actionStarted = true;
                        titleKey = "leftYawLiveness";
                        break;
                    }
                    case 3: {
                        titleRes = R.string.dtf_static_message_right_yaw_liveness;
                        this.actionStarted = true;
                        titleKey = "rightYawLiveness";
                        break;
                    }
                    case 6: {
                        titleRes = R.string.dtf_face_photinus_comm_tips_text;
                        this.actionStarted = true;
                        titleKey = "photinusCommTips";
                        break;
                    }
                    case 7:
                    // Actions 7 and 8 mark an action as started but keep the empty title.
                    case 8: {
                        this.actionStarted = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            final String titleText = LanguageManager.getFaceString(this.activity, titleKey, titleRes);
            this.fragment.onFaceTipsUpdateFace(titleText, faceText, bundle);
        }
        // States 0 and 12 keep the current live code, listed liveness states map to fixed codes,
        // and 30 keeps the action. Any other state gives 0. States 25 to 29 give 8 only when the
        // action is 8, otherwise 7; for example, state 27 with action 3 gives 7.
        int liveCode = action;
        switch (faceState) {
            case 0:
            case 12: {
                liveCode = this.liveActionCode;
                break;
            }
            case 11: {
                liveCode = 1;
                break;
            }
            case 14: {
                liveCode = 2;
                break;
            }
            case 15: {
                liveCode = 3;
                break;
            }
            case 17: {
                liveCode = 5;
                break;
            }
            case 18: {
                liveCode = 6;
                break;
            }
            case 25:
            case 26:
            case 27:
            case 28:
            case 29: {
                liveCode = (liveCode == 8) ? 8 : 7;
                break;
            }
            case 30: {
                break;
            }
            default: {
                liveCode = 0;
                break;
            }
        }
        // Only changes are forwarded. An earlier unsent 914 is dropped, a code of 0 is sent at
        // once and others after 100 ms, so quick flips reach the face service as the last value
        // only.
        if (this.liveActionCode != liveCode) {
            this.liveActionCode = liveCode;
            this.handler.removeMessages(914);
            final Message message = Message.obtain(this.handler);
            message.what = 914;
            message.arg1 = this.liveActionCode;
            this.handler.sendMessageDelayed(message, (this.liveActionCode == 0) ? 0L : 100L);
        }
        // Prompts need elder audio on and a face state different from the last one prompted.
        // States without a prompt return early without updating lastTipCode.
        if (!this.elderAudioEnabled || this.lastTipCode == faceState) {
            return;
        }
        switch (faceState) {
            case 1: {
                this.audioKey = "dtf_integrity";
                break;
            }
            case 2: {
                this.audioKey = "dtf_closer";
                break;
            }
            case 3: {
                this.audioKey = "dtf_away";
                break;
            }
            case 5:
            case 6: {
                this.audioKey = "dtf_angle";
                break;
            }
            case 8: {
                this.audioKey = "dtf_light";
                break;
            }
            case 11: {
                this.audioKey = "dtf_blink";
                break;
            }
            case 12: {
                this.audioKey = "dtf_stay";
                break;
            }
            case 14: {
                this.audioKey = "dtf_left_yaw";
                break;
            }
            case 15: {
                this.audioKey = "dtf_right_yaw";
                break;
            }
            case 19: {
                this.audioKey = "dtf_too_more_face";
                break;
            }
            default: {
                return;
            }
        }
        // The playing prompt is stopped and any queued one is replaced, so only the newest state's
        // prompt plays, 16 ms later.
        AudioPlayer.stop();
        this.handler.removeCallbacks(this.tipAudioTask);
        this.handler.postDelayed(this.tipAudioTask, 16L);
        this.lastTipCode = faceState;
    }

    /**
     * Splits a "code~_~message" payload from sendErrorMessage; for example "Z1005~_~net" gives
     * Z1005 and "net". An empty or null code becomes Z1000. In one-shot sessions, listed codes
     * show a dialog that ends the run when answered. Other codes, code 3003 and non-one-shot
     * sessions close at once.
     */
    public static void onErrorCode(final FaceVerifyController controller, String errorCode) {
        String errorMessage;
        if (errorCode != null && errorCode.contains("~_~")) {
            // A limit of -1 keeps trailing empties, so "A~_~" yields two parts and the read below
            // gets "".
            final String[] parts = errorCode.split("~_~", -1);
            errorCode = parts[0];
            errorMessage = parts[1];
        }
        else {
            errorMessage = "";
        }
        if (TextUtils.isEmpty(errorCode)) {
            errorCode = "Z1000";
        }
        // The total cost is recorded as a failure, a no-op if a total already exists, and the
        // fragment is told verification ended before any dialog.
        controller.recordTotalCost(false);
        controller.fragment.onVerifyEnd();
        final boolean is3003 = errorCode.equals("3003");
        if (FaceSessionManager.getInstance().isOneShot() && !is3003) {
            boolean shown = false;
            final ErrorDialogCallback errorDialogCallback = new ErrorDialogCallback(controller, errorCode);
            // The network-failure codes each get the network dialog. Other codes are checked
            // against three groups, each with its own dialog.
            if (!"Z1025".equals(errorCode) && !"Z1028".equals(errorCode) && !"Z1026".equals(errorCode) && !"Z1027".equals(errorCode) && !"Z1011".equals(errorCode) && !"Z1012".equals(errorCode)) {
                if ("Z1001".equals(errorCode) || "Z1013".equals(errorCode) || "Z1023".equals(errorCode)) {
                    shown = true;
                    controller.showMessageBox(LanguageManager.getFaceString(controller.activity, "dialogSDKErrTitle", R.string.dtf_message_box_title_sys_error), LanguageManager.getFaceString(controller.activity, "dialogSDKErrMsg", R.string.dtf_message_box_message_sys_error), LanguageManager.getFaceString(controller.activity, "dialogSDKErrConfirm", R.string.dtf_message_box_btn_ok_tip), null, errorCode, errorDialogCallback);
                }
                if ("Z1020".equals(errorCode) || "Z1021".equals(errorCode)) {
                    shown = true;
                    controller.showMessageBox(LanguageManager.getFaceString(controller.activity, "dialogCamOpenFailedTitle", R.string.dtf_message_box_title_camera_open_fail), LanguageManager.getFaceString(controller.activity, "dialogCamOpenFailedMsg", R.string.dtf_message_box_message_reopen), LanguageManager.getFaceString(controller.activity, "dialogCamOpenFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errorCode, errorDialogCallback);
                }
                if ("Z1004".equals(errorCode) || "Z1003".equals(errorCode) || "Z1018".equals(errorCode) || "Z1002".equals(errorCode)) {
                    shown = true;
                    controller.showMessageBox(LanguageManager.getFaceString(controller.activity, "dialogArchSysFailedTitle", R.string.dtf_message_box_title_not_support), LanguageManager.getFaceString(controller.activity, "dialogArchSysFailedMsg", R.string.dtf_message_box_message_not_support), LanguageManager.getFaceString(controller.activity, "dialogArchSysFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errorCode, errorDialogCallback);
                }
            }
            else {
                shown = true;
                controller.showMessageBox(LanguageManager.getFaceString(controller.activity, "dialogNetworkFailedTitle", R.string.dtf_message_box_title_network), LanguageManager.getFaceString(controller.activity, "dialogNetworkFailedMsg", R.string.dtf_message_box_message_network), LanguageManager.getFaceString(controller.activity, "dialogNetworkFailedConfirm", R.string.dtf_message_box_btn_ok_tip), null, errorCode, errorDialogCallback);
            }
            // A code outside every group closes at once. The one-shot path always closes with an
            // empty message, dropping any message that came with the code.
            if (!shown) {
                controller.closeWithError(errorCode, "");
            }
        }
        else {
            controller.closeWithError(errorCode, errorMessage);
        }
    }

    public static void onFaceCompleted(final FaceVerifyController controller) {
        // The session stage is set to faceLiveness before anything is stopped.
        FaceSessionManager.getInstance().setActionStage("faceLiveness");
        final long scanCost = System.currentTimeMillis() - controller.scanStartTime;
        RecordService.getInstance().recordEvent(2, "faceScan", "status", "face completed", "scanCost", String.valueOf(scanCost));
        if (controller.cameraView != null) {
            // The camera preview, then the beauty helper, then the timer are stopped, so no new
            // frames or timeouts arrive during upload.
            controller.cameraView.requestCameraInterface(new PreviewStopCallback(controller));
        }
        if (controller.beautyPreviewHelper != null) {
            try {
                final Class<?> beautyPreviewClass = controller.getBeautyPreviewHelperClass();
                if (beautyPreviewClass != null) {
                    beautyPreviewClass.getMethod("stop", new Class[0]).invoke(controller.beautyPreviewHelper, new Object[0]);
                }
            }
            catch (Exception ignored) {}
        }
        if (controller.timer != null) {
            controller.timer.stop();
        }
        RecordService.getInstance().recordEvent(2, "uploadFaceImage", "status", "start upload face image");
        controller.handler.post(new ViewRemovalTask(controller));
        // View removal runs later on the handler, while the evidence upload runs on the executor.
        TaskExecutor.submit(new EvidenceUploadTask(controller));
    }

    /**
     * Static bridges for helper classes that only hold a controller reference.
     */
    public static void finishWithError(final FaceVerifyController controller, final String errorCode) {
        controller.closeWithError(errorCode, "");
    }

    public static void resetActionTime(final FaceVerifyController controller) {
        // Clearing the stop time makes the next recordTotalCost measure up to the moment it runs.
        controller.stopTime = 0L;
    }

    public static Class getSurfaceClass(final FaceVerifyController controller) {
        return controller.getBeautySurfaceViewClass();
    }

    public static void resumeVerify(final FaceVerifyController controller) {
        controller.setVerifyPaused(false);
    }

    public static String getAudioKey(final FaceVerifyController controller) {
        return controller.audioKey;
    }

    public static Class getBeautyPreviewClass(final FaceVerifyController controller) {
        return controller.getBeautyPreviewHelperClass();
    }

    public static void showBlurFrame(final FaceVerifyController controller) {
        controller.setBlurVisible(true, true);
    }

    public static boolean setElderAudio(final FaceVerifyController controller, final boolean enabled) {
        // Returns the value just assigned.
        return controller.elderAudioEnabled = enabled;
    }

    public static Map getExtraParams(final FaceVerifyController controller) {
        return controller.extraParams;
    }

    /**
     * Loads the beauty classes on first use. The result is null when the beauty module is missing.
     */
    private Class<?> getBeautyPreviewHelperClass() {
        if (!FaceVerifyController.beautyClassesLoaded) {
            this.loadBeautyClasses();
        }
        return FaceVerifyController.beautyPreviewHelperClass;
    }

    private Class<?> getBeautySurfaceViewClass() {
        if (!FaceVerifyController.beautyClassesLoaded) {
            this.loadBeautyClasses();
        }
        return FaceVerifyController.beautySurfaceViewClass;
    }

    /**
     * Returns true only if both classes were found. If the surface class loads but the helper
     * class does not, the surface class stays cached, the flag is set, and every later call
     * returns false from the both-non-null check.
     */
    private boolean loadBeautyClasses() {
        if (FaceVerifyController.beautyClassesLoaded) {
            return FaceVerifyController.beautySurfaceViewClass != null && FaceVerifyController.beautyPreviewHelperClass != null;
        }
        try {
            FaceVerifyController.beautySurfaceViewClass = Class.forName("com.veldavan.face.camera.render.BeautySurfaceView");
            FaceVerifyController.beautyPreviewHelperClass = Class.forName("com.veldavan.face.camera.render.BeautyPreviewHelper");
            FaceVerifyController.beautyClassesLoaded = true;
            return true;
        }
        catch (ClassNotFoundException ex) {
            FaceVerifyController.beautyClassesLoaded = true;
            return false;
        }
    }

    static {
        FaceVerifyController.beautyClassesLoaded = false;
    }
}
