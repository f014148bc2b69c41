/*
 * Runs one face capture session between the camera, the native face service and the UI thread.
 * Each preview frame reaches onPreviewFrame, which does one-time service setup, resolves the frame
 * rotation, caches the pixels in FrameCache, wraps them as TGFrame/TGDepthFrame and passes them to
 * PelsafenFaceService.processImage. The service answers through the PelsafenFaceCallback methods
 * with state hints, events, encoded face data and completion. Results reach the UI as numbered
 * codes on the shared Handler, which is re-checked for null inside a synchronized block before
 * each send. Completion goes through submitCollect, which can wait for both a chameleon photo
 * (chameleonDone) and evidence collection (noFace). Native collect data starts CollectUploadTask
 * instances, counted in pendingUploads.
 */
package app.pelsafen.capture;

import recorder.Recorder;
import app.camera.CameraData;
import app.camera.CameraInterface;
import app.camera.CameraParamsCallback;
import app.camera.CameraSurfaceView;
import app.camera.PreviewListener;
import app.camera.ResultCallback;
import app.face.model.DataUtils;
import app.face.model.FrameUtils;
import app.face.model.ModelDownloader;
import app.face.model.ValidationUtils;
import app.probe.LightProbe;
import app.task.TaskExecutor;
import app.util.Strings;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.DeviceSetting;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.Upload;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.model.FaceInfo;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.verify.IVerifyResultCallBack;
import com.veldavan.pelsafen.base.PelsafenAttr;
import com.veldavan.pelsafen.base.PelsafenState;
import com.veldavan.pelsafen.base.algorithm.TGDepthFrame;
import com.veldavan.pelsafen.base.algorithm.TGFrame;
import com.veldavan.pelsafen.base.algorithm.PelsafenCameraConfig;
import com.veldavan.pelsafen.base.face.PelsafenFaceAttr;
import com.veldavan.pelsafen.base.face.PelsafenFaceCallback;
import com.veldavan.pelsafen.base.face.PelsafenFaceInfo;
import com.veldavan.pelsafen.base.face.PelsafenFaceService;
import com.veldavan.pelsafen.base.face.PelsafenFaceState;
import com.veldavan.pelsafen.base.face.PelsafenPairFaceInfo;

import faceverify.ChameleonData;
import faceverify.ChameleonUploadTask;
import faceverify.EvidenceItem;
import faceverify.ExitTask;
import faceverify.FaceHelper;
import faceverify.FrameCollector;
import faceverify.FrameDataCallback;
import faceverify.VerifyData;
import faceverify.VerifyResult;
import faceverify.VideoUploadCallback;
import faceverify.VideoUploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 采集流程的业务控制器：接收 {@link PelsafenFaceService} 及 {@link PreviewListener} 的回调，
 * 并通过 Handler 将状态消息转发给界面。
 */
public final class PelsafenVerifyController implements PelsafenFaceCallback, PreviewListener
{
    /**
     * Single shared controller. exitWithError, and the collectEnabled checks in submitCollect and
     * onPreviewFrame, read their state through this static field rather than through this.
     */
    public static PelsafenVerifyController instance = new PelsafenVerifyController();

    /**
     * Error code sent when the native service reports -4 without a usable sub-code, or when
     * service.config rejects the configuration.
     */
    private static final String ERR_CODE_NATIVE = "Z1001";

    /**
     * Session phase. onPreviewFrame passes frames to the service only in states 2, 4 and 10.
     * submitCollect moves to 6, and exitWithError moves to 11, which also blocks any later exit.
     */
    public int state = 1;
    /**
     * Recomputed at the start of each onEvent: 0 while state is 2, otherwise 1, and event -1
     * forces 1. Every TGFrame built in onPreviewFrame carries the current value.
     */
    public int sensorMode = 0;

    /**
     * Set with getAndSet in onPreviewFrame so that a preview callback arriving while processImage
     * is still running is dropped instead of queued. It is cleared again right after processImage
     * returns.
     */
    public AtomicBoolean frameBusy = new AtomicBoolean(false);

    public CameraInterface camera;
    public PelsafenFaceService faceService;

    /**
     * Once true, onPreviewFrame only records lastPreviewFrame (and sends 923 on the very first
     * frame) and does nothing else.
     */
    public boolean stopped = false;
    /**
     * Makes the service configuration in onPreviewFrame run once. It is set to true even when
     * service.config fails, so the setup is never retried on later frames.
     */
    public boolean cameraConfigured = false;
    /**
     * Collects "is_mirror" and "camera_config" in onPreviewFrame before the whole map is handed to
     * service.config.
     */
    public HashMap configMap = new HashMap();

    public Handler handler;

    public IVerifyResultCallBack resultCallback;
    public boolean collectEnabled = false;

    public FrameCollector frameCollector;
    /**
     * Checked by handleCode, which does nothing while this is null. Face loss empties it.
     * submitCollect feeds it to VideoUploadTask when no FrameCollector exists.
     */
    public CopyOnWriteArrayList<CameraData> collectFrames;
    /**
     * Bounded buffer of recent frames, filled only while collecting is on, evidence collection is
     * off and collectFrames is empty.
     */
    public CopyOnWriteArrayList<CameraData> pendingFrames;
    /**
     * Upper bound for pendingFrames, with negatives treated as 0. One entry is dropped only when
     * the size already exceeds the bound, so with 30 the list can reach 31 frames.
     */
    public int maxPending = 30;

    /**
     * Copied into FrameCollector.faceIndex whenever onEncodeFaceInfo configures the collector.
     */
    public int faceIndex = 0;

    public VerifyData uploadData = new VerifyData();
    public VerifyResult verifyResult;
    public Recorder recorder;
    public boolean previewStarted;
    public boolean uploadStarted;
    /**
     * Most recent preview frame, stored even after stopped is set. It is null only before the
     * first frame, which is what triggers message 923 once. onEncodeFaceInfo reads its
     * previewFormat, previewWidth and previewHeight as fallbacks for the collector.
     */
    public CameraData lastPreviewFrame;

    public LightProbe lightSensor;
    /**
     * Colours received through event -44, in order. Event -45 clears it, and event -48 logs it as
     * a comma-separated list.
     */
    public ArrayList colorHistory = new ArrayList();
    public boolean verifyStarted = false;
    /**
     * Colour currently shown. handleCode(1) logs it and resets it to empty. onPreviewFrame adds it
     * to frame meta while it is non-blank.
     */
    public String currentColor = "";
    /**
     * Latch so that hint code 24 cleans the QUALITY model and reports Z1048 only on its first
     * occurrence. Later code-24 updates take the normal path.
     */
    public boolean qualityErrorReported = false;
    /**
     * Last staticMessage from onStateUpdated. When it equals 6 and a light probe exists, each
     * frame gets a JSON meta string with colour and light-sensor data.
     */
    public int staticMessage = 0;

    public CameraSurfaceView chameleonListener;
    public ChameleonData chameleonCapture;
    /**
     * volatile, so a write on one thread is visible to submitCollect running on another.
     * onPreviewFrame sets it after storing a chameleon photo, and submitCollect clears it.
     */
    public volatile boolean chameleonDone = false;
    /**
     * Set when evidence collection finishes, is turned off, or gets no faces. Together with
     * chameleonDone it gates submitCollect while skipChameleon is set.
     */
    public volatile boolean noFace = false;
    /**
     * Default true. The chameleon photo is then requested early in onEncodeLoading, and
     * submitCollect waits for both flags. When false, onComplete requests the photo and
     * submitCollect does not wait.
     */
    public boolean skipChameleon = true;

    /**
     * Armed to 5 by codes 11, 14 and 15. While retryPending is set and no frames are collected,
     * each processed frame decrements it. The exit is posted when it drops below 0, which is on
     * the sixth such frame (5→4→3→2→1→0→-1).
     */
    public int countdown = 5;
    public boolean retryPending = false;

    public boolean finished = false;
    /**
     * Incremented for each CollectUploadTask submitted in onNativeDataUpdate and decremented in
     * CollectUploadTask.uploadCollectFiles.
     */
    public AtomicInteger pendingUploads = new AtomicInteger(0);

    @Override
    public void onSizeChanged(double width, double height)
    {
        // Sizes are cast to int, so fractions are truncated (for example 1280.7 becomes 1280).
        // They travel in arg1 and arg2 of message 901.
        Message msg = Message.obtain();
        msg.what = 901;
        msg.arg1 = (int) width;
        msg.arg2 = (int) height;
        synchronized (this)
        {
            if (handler != null)
            {
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onCameraStarted()
    {
        // The capture is linked only when the interface, its underlying camera and a chameleon
        // capture all exist. Only a null interface is logged; a null underlying camera returns
        // silently.
        if (camera != null)
        {
            if (camera.getCamera() != null)
            {
                if (chameleonCapture != null)
                {
                    // Links the capture to the surface view. Without this link, chameleon uploads
                    // never start, because they run through surfaceView.requestCameraParameters.
                    chameleonCapture.surfaceView = chameleonListener;
                }
            }
        }
        else
        {
            RecordService.getInstance().recordEvent(2, "onSurfaceCreated", "errMsg", "mCameraInterfaceIsNULL");
        }
    }

    @Override
    public void onCameraStopped()
    {

    }

    /**
     * Does nothing unless a handler exists, collecting is enabled and collectFrames is allocated.
     * Codes 11, 14 and 15 arm the retry countdown. Code 902 posts an ExitTask. Code 1 (face lost)
     * logs and clears the active colour, disarms the retry, empties collectFrames and resets
     * FaceDataFrameInfo's static backup string. Any other code is ignored.
     */
    public void handleCode(int event)
    {
        if (handler != null && collectEnabled)
        {
            if (null == collectFrames)
            {
                return;
            }

            switch (event)
            {
                case 11:
                case 14:
                case 15:
                {
                    countdown = 5;
                    retryPending = true;
                }
                break;
                case 902:
                {
                    ExitTask exitTask = new ExitTask(this);
                    synchronized (this)
                    {
                        if (handler != null)
                        {
                            handler.post(exitTask);
                        }
                    }
                }
                break;
                case 1:
                {
                    if (!TextUtils.isEmpty(currentColor))
                    {
                        RecordService.getInstance().recordEvent(3, "photinusFaceLost", "currentColor", currentColor);
                        currentColor = "";
                    }

                    countdown = 0;
                    retryPending = false;
                    clearList(collectFrames);
                    FaceDataFrameInfo.info_cache_bak = "";
                }
                break;
            }
        }
    }

    /**
     * The error code travels as the obj of message 903; this method does not stop the session
     * itself.
     */
    public void sendResultCode(String errCode)
    {
        Message msg = Message.obtain();
        msg.what = 903;
        msg.obj = errCode;
        synchronized (this)
        {
            if (handler != null)
            {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The error event is recorded on every call. With state 11 on the shared instance as the
     * latch, only the first call reaches resultCallback.sendResAndExit, and later calls return
     * after logging. The log is flushed only when RecordService.NEED_FILE_LOG is false.
     */
    public void exitWithError(String errCode, String errMsg)
    {
        RecordService.getInstance().recordEvent(2, "sendErrorCode", "errCode", errCode);
        if (!RecordService.NEED_FILE_LOG)
        {
            RecordService.getInstance().flush(true);
        }
        PelsafenVerifyController controller = instance;
        if (11 == controller.state)
        {
            return;
        }
        controller.state = 11;
        IVerifyResultCallBack callBack = controller.resultCallback;
        if (callBack != null)
        {
            callBack.sendResAndExit(errCode, errMsg);
        }
    }

    /**
     * A null or already empty list is left untouched.
     */
    public void clearList(List<CameraData> frameList)
    {
        if (frameList != null && frameList.size() > 0)
        {
            frameList.clear();
        }
    }

    /**
     * Builds a flat JSON object from the FrameCollector, or returns null when no collector exists.
     * Each primary item adds key→value plus key_info, a JSON string with w, h, size and type; a
     * non-empty altKey gets copies of both. After prepareEvidence, each extra item adds its value
     * when non-empty, "photinus_colours" from its extras, and key_info with the data length. An
     * exception in one item is recorded and that item is cut short, while other items continue.
     */
    @Override
    public String getCaptureCollectInfo(List<String> excludedKeys)
    {
        if (frameCollector == null)
        {
            return null;
        }

        JSONObject collectInfo = new JSONObject();
        List<EvidenceItem> primaryEntries = frameCollector.evidenceItems;

        if (null != primaryEntries)
        {
            for (EvidenceItem item : primaryEntries)
            {
                if (null == item)
                {
                    continue;
                }
                try
                {
                    String mainKey = item.key;
                    if (TextUtils.isEmpty(mainKey))
                    {
                        continue;
                    }
                    if (null != excludedKeys)
                    {
                        // Primary items are skipped when either their key or their altKey is
                        // excluded. Extra items below are checked by key only.
                        if (excludedKeys.contains(mainKey) || excludedKeys.contains(item.altKey))
                        {
                            continue;
                        }
                    }
                    JSONObject frameInfo = new JSONObject();
                    // Width and height swap for quarter turns. With rotation 90 and a 640x480
                    // collector, this gives w 480 and h 640; rotation 0 or 180 keeps 640x480.
                    int w = (frameCollector.rotation % 180 == 0) ? frameCollector.width : frameCollector.height;
                    frameInfo.put("w", w);
                    int h = (frameCollector.rotation % 180 == 0) ? frameCollector.height : frameCollector.width;
                    frameInfo.put("h", h);
                    frameInfo.put("size", item.size);
                    frameInfo.put("type", null);
                    String metaStr = frameInfo.toJSONString();
                    String value = item.value;
                    collectInfo.put(mainKey, value);
                    collectInfo.put(item.key + "_info", metaStr);

                    if (!TextUtils.isEmpty(item.altKey))
                    {
                        collectInfo.put(item.altKey, value);
                        collectInfo.put(item.altKey + "_info", metaStr);
                    }
                }
                catch (Throwable e)
                {
                    RecordService.getInstance().recordException(e);
                }
            }
        }

        // prepareEvidence runs between the two loops. The primary items are read before it, and
        // extraItems only after it.
        frameCollector.prepareEvidence();
        List<EvidenceItem> extraItems = frameCollector.extraItems;
        if (null != extraItems)
        {
            for (EvidenceItem item : extraItems)
            {
                if (null == item)
                {
                    continue;
                }
                try
                {
                    String mainKey = item.key;
                    if (TextUtils.isEmpty(mainKey))
                    {
                        continue;
                    }
                    if (null != excludedKeys)
                    {
                        if (excludedKeys.contains(mainKey))
                        {
                            continue;
                        }
                    }

                    String value = item.value;
                    if (!TextUtils.isEmpty(value))
                    {
                        collectInfo.put(mainKey, value);
                    }
                    Map<String, String> itemExtras = item.extras;
                    if (null != itemExtras)
                    {
                        String colours = itemExtras.get("colours");
                        if (!ValidationUtils.isBlank(colours))
                        {
                            // Each extra item with non-blank colours overwrites the key, so the
                            // last such item in the list decides "photinus_colours".
                            collectInfo.put("photinus_colours", itemExtras.get("colours"));
                        }
                    }

                    JSONObject sizeInfo = new JSONObject();
                    sizeInfo.put("size", item.data.length);
                    collectInfo.put(item.key + "_info", sizeInfo.toJSONString());
                }
                catch (Throwable e)
                {
                    RecordService.getInstance().recordException(e);
                }
            }
        }
        return collectInfo.toString();
    }

    /**
     * Declared synchronized so that its null check and send hold the same monitor as the
     * synchronized blocks used for other handler sends.
     */
    public synchronized void sendMessageCode(int code)
    {
        if (handler != null)
        {
            handler.sendEmptyMessage(code);
        }
    }

    /**
     * Returns true only when the first device setting exists, has automatic camera selection off
     * and names camera id 0. A missing config, no settings, a null first entry or automatic
     * selection all give false.
     */
    public boolean isFrontCamera()
    {
        AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
        if (null == clientConfig)
        {
            return false;
        }
        DeviceSetting[] settings = clientConfig.getDeviceSettings();
        if (settings != null && settings.length > 0)
        {
            DeviceSetting setting = settings[0];
            if (null != setting)
            {
                if (!setting.isCameraAuto())
                {
                    return setting.getCameraID() == 0;
                }
            }
        }
        return false;
    }

    /**
     * When skipChameleon is set, submission waits until both chameleonDone and noFace are true.
     * The two flags are then cleared, so a second call does nothing until both are raised again.
     * Without skipChameleon, or without a chameleon capture, it proceeds at once.
     */
    public void submitCollect()
    {
        if (skipChameleon && chameleonCapture != null)
        {
            if (!chameleonDone || !noFace)
            {
                return;
            }
        }
        chameleonDone = false;
        noFace = false;
        if (handler != null)
        {
            // handleCode(902) queues an ExitTask first, but only if collecting is enabled and
            // collectFrames exists. The collect runnable is posted to the same handler afterwards.
            this.handleCode(902);
            Runnable collectTask = new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the handler only to submit this work to TaskExecutor, so the video
                    // task is created and started inside the executor task.
                    TaskExecutor.submit(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (handler != null)
                            {
                                // A video is built from collectFrames only when collecting is
                                // enabled and no FrameCollector was created. In any other case, or
                                // if creating or starting the video task throws, message 902 is
                                // sent instead.
                                if (instance.collectEnabled && null == frameCollector)
                                {
                                    try
                                    {
                                        VideoUploadTask videoTask = new VideoUploadTask(collectFrames, "pelsafen_verify_video", new VideoUploadCallback(PelsafenVerifyController.this));
                                        videoTask.start();
                                    }
                                    catch (Throwable e)
                                    {
                                        sendMessageCode(902);
                                    }
                                }
                                else
                                {
                                    sendMessageCode(902);
                                }
                            }
                        }
                    });
                }
            };
            synchronized (this)
            {
                if (handler != null)
                {
                    handler.post(collectTask);
                }
            }
        }
        // Set even when handler is null. Since onPreviewFrame accepts only states 2, 4 and 10, no
        // more frames reach the service after this.
        state = 6;
    }

    @Override
    public boolean onHighQualityFrame(Bitmap bitmap, PelsafenAttr attr)
    {
        // Only the reference is kept, in uploadData for later upload. Returning true in every case
        // tells the service the frame was taken.
        uploadData.bestBitmap = bitmap;
        return true;
    }

    @Override
    public boolean onComplete(int code, byte[] frameBytes, byte[] depthBytes, boolean isMirror)
    {
        // The final colour and depth frames are stored before any submission, so submitCollect and
        // the upload code find them in uploadData.
        uploadData.completeFrame = frameBytes;
        uploadData.completeDepth = depthBytes;

        SgomInfoManager.updateSgomInfo(-129750822, null);
        sendMessageCode(913);

        // Without skipChameleon, the photo is requested only now. A successful capture does not
        // call submitCollect here; onPreviewFrame calls it after storing the photo.
        if (chameleonCapture != null && !skipChameleon)
        {
            chameleonCapture.capture(4, new ResultCallback()
            {
                @Override
                public void onResult(Object result)
                {
                    Boolean captured = (Boolean) result;
                    // A null or false result counts as a failed capture, so submission goes ahead
                    // without the photo.
                    if (captured == null || !captured)
                    {
                        submitCollect();
                    }
                }
            });
        }
        else
        {
            submitCollect();
        }
        return true;
    }

    @Override
    public void onEncodeFaceInfo(List<PelsafenFaceInfo> faceInfos, APICallback<String> callback)
    {
        // When ClientConfigUtil.isEvidenceCollectOn() is false, the callback is answered at once with null, noFace is
        // raised and no collector is created.
        if (!ClientConfigUtil.isEvidenceCollectOn())
        {
            noFace = true;
            callback.onSuccess(null);
            return;
        }

        // The collector is created once and reused. Each call updates its face index, face info
        // and callback, but only a call that finds startTime at 0 actually starts it.
        if (faceInfos != null && faceInfos.size() > 0)
        {
            if (null == frameCollector)
            {
                frameCollector = new FrameCollector();
            }
            FrameCollector collector = frameCollector;
            PelsafenFaceInfo firstFace = faceInfos.get(0);
            CameraData previewFrame = lastPreviewFrame;
            int index = faceIndex;
            FrameDataCallback dataCallback = new FrameDataCallback()
            {
                @Override
                public void onEvidenceReady(FrameCollector ready)
                {
                    // Raising noFace before answering is what releases submitCollect on the
                    // skipChameleon path. The evidence JSON is built with no keys excluded.
                    noFace = true;
                    callback.onSuccess(getCaptureCollectInfo(null));
                }
            };

            // 尺寸或旋转角未知时取最近一帧预览的参数
            if ((collector.rotation == -1 || collector.width == -1 || collector.height == -1) && previewFrame != null)
            {
                // onPreviewFrame writes the resolved rotation into previewFormat, so this copies a
                // rotation in degrees, not a pixel format. Any of the three fields still at -1
                // causes all three to be replaced.
                collector.rotation = previewFrame.previewFormat;
                collector.width = previewFrame.previewWidth;
                collector.height = previewFrame.previewHeight;
            }
            collector.faceIndex = index;
            collector.faceInfo = firstFace;
            collector.dataCallback = dataCallback;

            FrameCollector starter = frameCollector;
            // Check and set happen under the collector's monitor, so concurrent calls start it
            // only once while startTime stays positive.
            synchronized (starter)
            {
                if (starter.startTime > 0L)
                {
                    return;
                }
                starter.startTime = System.currentTimeMillis();
                starter.cancelled = false;
            }
            starter.start();
        }
        else
        {
            // An empty or null face list marks noFace, as the collector does once its evidence is
            // made. With skipChameleon set, submitCollect waits for the flag.
            noFace = true;
            callback.onSuccess(null);
        }
    }

    @Override
    public void onEncodeLoading()
    {
        // Sends 913 in every case. The early chameleon request below happens only when
        // skipChameleon is set and a capture exists.
        sendMessageCode(913);

        if (skipChameleon && chameleonCapture != null)
        {
            RecordService.getInstance().recordEvent(2, "chameleonAdvance");
            chameleonCapture.capture(4, new ResultCallback()
            {
                @Override
                public void onResult(Object result)
                {
                    Boolean captured = (Boolean) result;
                    if (captured == null || !captured)
                    {
                        submitCollect();
                    }
                }
            });
        }
    }

    @Override
    public void onEncryptUploadInfo(Map<String, Object> metaInfo)
    {
        // Only keys that are present overwrite uploadData fields; absent keys leave earlier
        // values. A value of an unexpected type makes its cast throw ClassCastException, and any
        // keys after it are not applied.
        if (metaInfo != null)
        {
            Object value = metaInfo.get("elementContent");
            if (value != null)
            {
                uploadData.faceImage = (byte[]) value;
            }
            Object contentMd5 = metaInfo.get("elementContentMd5");
            if (contentMd5 != null)
            {
                uploadData.contentMd5 = (String) contentMd5;
            }
            value = metaInfo.get("elementContentBitmap");
            if (value != null)
            {
                uploadData.alternateImage = (byte[]) value;
            }
            value = metaInfo.get("elementContentAttr");
            if (value != null)
            {
                uploadData.faceAttr = (PelsafenFaceAttr) value;
            }
            value = metaInfo.get("elementFaceAttr");
            if (value != null)
            {
                uploadData.faceInfo = (FaceInfo) value;
            }
            value = metaInfo.get("collectInfoSig");
            if (value != null)
            {
                uploadData.extSignature = (String) value;
            }
            value = metaInfo.get("previewTrace");
            if (value != null)
            {
                // Only the toString form of the trace is stored, in the session manager rather
                // than in uploadData.
                FaceSessionManager.getInstance().setExtraInfo(value.toString());
            }
        }
    }

    @Override
    public void onError(Throwable throwable)
    {
        RecordService.getInstance().recordException(throwable);
        // The exception is only recorded. The session ends only if the UI reacts to the 903
        // message carrying Z1020.
        sendResultCode("Z1020");
    }

    @Override
    public boolean onEvent(int eventCode, Map<String, Object> extras)
    {
        // Never changed, so every event code, known or not, is reported back to the service as
        // handled.
        boolean handled = true;
        String errCode = "";
        sensorMode = (state == 2 ? 0 : 1);
        switch (eventCode)
        {
            case 1001:
            {
                Object signature = extras.get("collectInfoSig");
                if (signature != null)
                {
                    this.uploadData.extSignature = signature.toString();
                }
                // Event 1001 stores the optional signature before submitting, so the collect step
                // sees it in uploadData.
                submitCollect();
            }
            break;
            case -48:
            {
                if ("PhotinusLiveness".equals((String) extras.get("message")))
                {
                    sendMessageCode(924);
                }

                Handler localHandler = handler;
                // With a light probe, a camera and a handler, the photo capture is posted and the
                // break skips the fallback below. Otherwise the service immediately gets state 111
                // with an empty string.
                if (lightSensor != null && camera != null && localHandler != null)
                {
                    String usedColors = Arrays.toString(colorHistory.toArray());
                    if (!TextUtils.isEmpty(usedColors))
                    {
                        // Turns "[#FF0000, #00FF00]" into "#FF0000, #00FF00". An empty history
                        // gives "[]", which becomes an empty string.
                        usedColors = usedColors.replace("[", "").replace("]", "");
                    }
                    RecordService.getInstance().recordEvent(2, "nativePhotinus", "usedPhotinus", usedColors);
                    localHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lightSensor.capturePhoto(camera.getCamera(), new APICallback()
                            {
                                @Override
                                public void onSuccess(Object coords)
                                {
                                    String lightResult = (String) coords;
                                    PelsafenFaceService service = faceService;
                                    if (null != service)
                                    {
                                        try
                                        {
                                            service.updateNativeState(111, lightResult);
                                        }
                                        catch (Exception ignore)
                                        {
                                        }
                                    }
                                }

                                @Override
                                public void onError(String errCode, String errMsg, String exceptionType)
                                {
                                    // A stopPreviewError is only logged, with a non-empty message.
                                    // Any other failure still calls updateNativeState(111) with an
                                    // empty string, the same as the no-probe path.
                                    if ("stopPreviewError".equals(exceptionType))
                                    {
                                        if (!TextUtils.isEmpty(errMsg))
                                        {
                                            RecordService.getInstance().recordEvent(4, "photinusException", "errMsg", errMsg);
                                        }
                                    }
                                    else
                                    {
                                        PelsafenFaceService service = faceService;
                                        if (null != service)
                                        {
                                            try
                                            {
                                                service.updateNativeState(111, "");
                                            }
                                            catch (Exception e)
                                            {
                                                RecordService.getInstance().recordException(e);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    break;
                }
                PelsafenFaceService service = faceService;
                if (null != service)
                {
                    try
                    {
                        service.updateNativeState(111, "");
                    }
                    catch (Exception ignore)
                    {
                    }
                }
            }
            break;
            case -47:
            {
                if ("PhotinusLiveness".equals((String) extras.get("message")))
                {
                    sendMessageCode(917);
                }
            }
            break;
            case -46:
            {
                if ("PhotinusLiveness".equals((String) extras.get("message")))
                {
                    sendMessageCode(924);
                }
            }
            break;
            case -45:
            {
                ArrayList history = colorHistory;
                if (history != null)
                {
                    history.clear();
                }
                if ("PhotinusLiveness".equals((String) extras.get("message")))
                {
                    sendMessageCode(911);
                }
            }
            break;
            case -44:
            { // 颜色采样
                String color = (String) extras.get("message");
                currentColor = color;
                colorHistory.add(color);
                // The colour is stored and added to history before parsing. An unparseable string
                // makes Color.parseColor throw IllegalArgumentException, leaving the colour
                // recorded but sending no 912 message.
                int colorInt = Color.parseColor(currentColor);
                Message msg = Message.obtain();
                msg.what = 912;
                msg.arg1 = colorInt;
                synchronized (this)
                {
                    if (handler != null)
                    {
                        handler.sendMessage(msg);
                    }
                }
            }
            break;
            case -43:
            {
                handleCode(1);
            }
            break;
            case -42:
            {
                handleCode(11);
            }
            break;
            case -4:
            {
                // errSubCode is used only when it is a String. A missing, non-String or empty
                // value falls back to ERR_CODE_NATIVE.
                if (null != extras && null != extras.get("errSubCode") && extras.get("errSubCode") instanceof String)
                {
                    errCode = (String) extras.get("errSubCode");
                }
                if (TextUtils.isEmpty(errCode))
                {
                    errCode = ERR_CODE_NATIVE;
                }
            }
            break;
            case -3:
            {
                errCode = "Z1013";
            }
            break;
            case -2:
            {
                errCode = "Z1023";
            }
            break;
            case -1:
            {
                sensorMode = 1;
            }
            break;
        }

        // Only events -4, -3 and -2 set errCode, so only they produce a 903 result message.
        if (!TextUtils.isEmpty(errCode))
        {
            sendResultCode(errCode);
        }
        return handled;
    }

    @Override
    public void onAsyncUpload(int code, byte[] frame, byte[] depth, boolean isMirror)
    {

    }

    @Override
    public boolean onStateUpdated(PelsafenState frameState, PelsafenAttr frameAttr, Map extras)
    {
        // The casts assume the service always passes face-specific state and attribute types; any
        // other type throws ClassCastException.
        final PelsafenFaceState faceState = (PelsafenFaceState) frameState;
        final PelsafenFaceAttr faceAttr = (PelsafenFaceAttr) frameAttr;

        int hintCode = faceState.messageCode;
        final int actionCode = staticMessage = faceState.staticMessage;
        // On the first hint 24, the model is cleaned and Z1048 sent, and the rest of this update
        // (history, best frame, hint message) is skipped for that frame.
        if (!qualityErrorReported && hintCode == 24)
        {
            qualityErrorReported = true;
            ModelDownloader.cleanModel(FaceSessionManager.getInstance().getContextOrInit(), "QUALITY");
            RecordService.getInstance().recordEvent(4, "faceServiceConfig", "msg", "QUALITY_ERROR");
            sendResultCode("Z1048");
        }
        else
        {
            faceAttr.setCurrentAction(FaceHelper.actionName(actionCode));
            FrameCache frameCache = FrameCache.instance;
            if (frameCache.attrHistory != null && ClientConfigUtil.faceAttrHistorySize() > 0)
            {
                try
                {
                    // One entry is removed only when size exceeds the limit before adding, so the
                    // history holds at most ClientConfigUtil.faceAttrHistorySize() + 1 attributes.
                    if (frameCache.attrHistory.size() > ClientConfigUtil.faceAttrHistorySize())
                    {
                        frameCache.attrHistory.remove(0);
                    }
                    frameCache.attrHistory.add(faceAttr);
                }
                catch (Throwable t)
                {
                    RecordService.getInstance().recordException(t);
                }
            }

            // Best-frame tracking. The first update, or one with no best attributes yet, takes the
            // currently cached frame. After that, a frame replaces the best only when a face is
            // present and quality is strictly higher: 0.7 replaces 0.6, while an equal 0.6 does
            // not.
            if (frameCache.bestFrameBytes == null)
            {
                frameCache.bestFrameBytes = frameCache.frameBytes;
                frameCache.bestAttr = faceAttr;
            }
            else if (frameCache.bestAttr != null)
            {
                if (faceAttr.hasFace && faceAttr.quality > frameCache.bestAttr.quality)
                {
                    frameCache.bestAttr = faceAttr;
                    frameCache.bestFrameBytes = frameCache.frameBytes;
                }
            }
            else
            {
                frameCache.bestAttr = faceAttr;
                frameCache.bestFrameBytes = frameCache.frameBytes;
            }

            // 输出信息
            Handler currentHandler = handler;
            if (currentHandler != null)
            {
                // Drops any 904 hint still in the queue, so the UI receives only the latest one.
                currentHandler.removeMessages(904);
                Message msg = Message.obtain();
                msg.what = 904;
                msg.arg1 = hintCode;
                msg.arg2 = staticMessage;

                VerifyData verifyData = uploadData;
                // The Bundle is created once and reused. Each update overwrites its keys, and the
                // same object is attached to every 904 message.
                if (verifyData.bundle == null)
                {
                    verifyData.bundle = new Bundle();
                }
                verifyData.bundle.putBoolean("lipMovement", faceAttr.lipMovement);
                verifyData.bundle.putBoolean("hasFace", faceAttr.hasFace);
                verifyData.bundle.putInt("faceID", faceAttr.faceId);
                verifyData.bundle.putInt("actionCode", faceState.staticMessage);
                verifyData.bundle.putInt("messageCode", faceState.messageCode);
                verifyData.bundle.putFloat("targetFaceRatio", faceState.targetFaceRegion);

                if (uploadData.bundle != null)
                {
                    msg.setData(uploadData.bundle);
                }
                synchronized (this)
                {
                    if (handler != null)
                    {
                        handler.sendMessage(msg);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public PointF onAlignDepthPoint(PointF point)
    {
        // The input point is a fraction of the colour frame. It is scaled to colour pixels, mapped
        // by colorToDepth, then divided by the depth size. For example, (0.5, 0.5) on 640x480
        // gives (320, 240); if that maps to (320, 240) on a 640x480 depth frame, the result is
        // (0.5, 0.5). Without a camera, an unchanged copy is returned.
        PointF depthPoint = new PointF(point.x, point.y);
        if (camera == null)
        {
            return depthPoint;
        }
        int colorWidth = camera.getColorWidth();
        int colorHeight = camera.getColorHeight();
        int depthWidth = camera.getDepthWidth();
        int depthHeight = camera.getDepthHeight();
        PointF colorRelative = new PointF();
        colorRelative.x = point.x * colorWidth;
        colorRelative.y = point.y * colorHeight;
        colorRelative = camera.colorToDepth(colorRelative);
        depthPoint.x = (colorRelative.x / depthWidth);
        depthPoint.y = (colorRelative.y / depthHeight);
        return depthPoint;
    }

    @Override
    public void onNativeDataUpdate(int dataType, List<PelsafenPairFaceInfo> pairFaceInfos, Map<String, String> dataMap)
    {
        // Only data type 100 with a non-empty list starts an upload. The counter rises before
        // submission, so it already counts the task when CollectUploadTask lowers it.
        if (dataType == 100 && pairFaceInfos != null && pairFaceInfos.size() > 0)
        {
            pendingUploads.addAndGet(1);
            TaskExecutor.submit(new CollectUploadTask(this, pairFaceInfos, dataMap));
        }
    }

    @Override
    public void onPreviewFrame(CameraData data)
    {
        // A null lastPreviewFrame means this is the first frame, so message 923 is sent exactly
        // once per session.
        if (lastPreviewFrame == null)
        {
            Message msg = Message.obtain();
            msg.what = 923;
            synchronized (this)
            {
                if (handler != null)
                {
                    handler.sendMessage(msg);
                }
            }
        }
        // Stored before the stopped check, so onEncodeFaceInfo still sees the latest frame after
        // stopping.
        lastPreviewFrame = data;
        if (stopped)
        {
            return;
        }

        if (!cameraConfigured)
        {
            PelsafenCameraConfig cameraConfig = new PelsafenCameraConfig();
            AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
            Boolean isMirror = null;
            Upload uploadConfig = null;
            if (null != clientConfig)
            {
                Upload upload = clientConfig.getUpload();
                if (null != upload)
                {
                    uploadConfig = upload;
                    isMirror = upload.isMirror;
                }
            }
            if (camera != null)
            {
                // A mirror flag from the client upload config wins. Otherwise the camera's flag is
                // used and written back into that config, so later readers see the same value.
                if (null == isMirror)
                {
                    isMirror = camera.isMirror();
                    if (uploadConfig != null)
                    {
                        uploadConfig.isMirror = isMirror;
                    }
                }
                configMap.put("is_mirror", Boolean.toString(isMirror));
                camera.getCameraParams();
                cameraConfig.roiRect = camera.getROI();
            }
            configMap.put("camera_config", cameraConfig);

            PelsafenFaceService service = faceService;
            if (service != null)
            {
                // On rejection, the failure is logged and Z1001 sent. cameraConfigured is still
                // set below, so frames keep flowing to the later steps.
                if (!service.config(configMap))
                {
                    RecordService.getInstance().recordEvent(4, "faceServiceConfig", "status", "false");
                    sendResultCode(ERR_CODE_NATIVE);
                }
                else
                {
                    // When a wish config exists, native states 103 and 104 are set to "false";
                    // otherwise 105 is. Exceptions from these updates are ignored.
                    boolean disableDetect = FaceSessionManager.getInstance().getWishConfig() != null;
                    if (disableDetect)
                    {
                        service = faceService;
                        if (service != null)
                        {
                            try
                            {
                                service.updateNativeState(103, String.valueOf(false));
                            }
                            catch (Exception e)
                            {

                            }
                        }
                        service = faceService;
                        if (service != null)
                        {
                            try
                            {
                                service.updateNativeState(104, String.valueOf(false));
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                    else
                    {
                        service = faceService;
                        if (service != null)
                        {
                            try
                            {
                                service.updateNativeState(105, String.valueOf(false));
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                }
            }
            cameraConfigured = true;
        }

        int currentState = state;
        // After the one-time setup, frames are passed on only in states 2, 4 and 10.
        if (currentState != 2 && currentState != 4 && currentState != 10)
        {
            return;
        }

        // If the previous frame is still being processed, this one is dropped.
        if (frameBusy.getAndSet(true))
        {
            return;
        }

        // Starts from the camera view rotation, mirrored for any camera not identified as front:
        // 90 becomes 270, and 0 stays 0 because of the % 360. A first device setting then either
        // recomputes the same value (automatic) or replaces it with its fixed algorithm angle.
        // With no camera and no manual angle, the rotation stays 0.
        int frameRotation = 0;
        if (camera != null)
        {
            frameRotation = camera.getCameraViewRotation();
            if (!isFrontCamera())
            {
                frameRotation = (360 - frameRotation) % 360;
            }
        }
        AndroidClientConfig client = FaceSessionManager.getInstance().getAndroidClientConfig();
        if (null != client && null != client.getDeviceSettings() && client.getDeviceSettings().length > 0)
        {
            DeviceSetting deviceSetting = client.getDeviceSettings()[0];
            if (deviceSetting.isAlgorithmAuto())
            {
                if (camera != null)
                {
                    frameRotation = camera.getCameraViewRotation();
                    if (!isFrontCamera())
                    {
                        frameRotation = (360 - frameRotation) % 360;
                    }
                }
            }
            else
            {
                frameRotation = deviceSetting.getAlgorithmAngle();
            }
        }

        // The resolved rotation is stored in previewFormat; onEncodeFaceInfo later copies it into
        // the collector as a rotation.
        data.previewFormat = frameRotation;

        // Frames are buffered only while collecting is on, evidence collection is off and nothing
        // has been collected yet. An armed retry uses these frames to count down instead.
        if (instance.collectEnabled && !ClientConfigUtil.isEvidenceCollectOn())
        {
            if (collectFrames == null || collectFrames.size() <= 0)
            {
                if (retryPending && --countdown < 0)
                {
                    ExitTask exitTask = new ExitTask(this);
                    synchronized (this)
                    {
                        if (handler != null)
                        {
                            handler.post(exitTask);
                        }
                    }
                }
                else
                {
                    if (pendingFrames == null)
                    {
                        pendingFrames = new CopyOnWriteArrayList<>();
                    }
                    final int max = Math.max(maxPending, 0);
                    if (pendingFrames.size() > max)
                    {
                        pendingFrames.remove(0);
                    }
                    pendingFrames.add(data);
                }
            }
        }

        // 缓存当前帧，供最优帧选取使用
        try
        {
            // array() throws when the buffer is null, read-only or not backed by an accessible
            // array. The exception is swallowed and the cache keeps the previous frame.
            byte[] bytes = data.colorBuffer.array();
            FrameCache cache = FrameCache.instance;
            int width = data.colorWidth;
            int height = data.colorHeight;
            if (bytes != null)
            {
                cache.frameBytes = bytes;
                cache.frameWidth = width;
                cache.frameHeight = height;
                cache.frameRotation = frameRotation;
            }
        }
        catch (Exception e)
        {
        }

        List<TGFrame> rgbFrames = null;
        TGDepthFrame depthFrame = null;
        ByteBuffer buffer = data.colorBuffer;
        if (buffer != null)
        {
            rgbFrames = new ArrayList<>();
            // At most one RGB frame is sent. rgbFrames stays null when there is no colour buffer,
            // and depthFrame stays null without a depth buffer.
            TGFrame frame = new TGFrame(buffer, data.colorWidth, data.colorHeight, frameRotation, data.colorFrameMode, sensorMode);
            if (lightSensor != null)
            {
                if (staticMessage == 6)
                {
                    JSONObject frameMeta = new JSONObject();
                    if (!ValidationUtils.isBlank(currentColor))
                    {
                        frameMeta.put("color", currentColor);
                        frameMeta.put("status", "normal");
                    }
                    if (lightSensor.isSensorReported())
                    {
                        frameMeta.put("light-sensor", lightSensor.getLux());
                        frameMeta.put("accuracy", lightSensor.getAccuracy());
                    }
                    frame.meta = frameMeta.toJSONString();
                }
            }
            rgbFrames.add(frame);
        }
        buffer = data.depthBuffer;
        if (buffer != null)
        {
            depthFrame = new TGDepthFrame(buffer, data.depthWidth, data.depthHeight, frameRotation);
        }
        if (faceService != null)
        {
            faceService.processImage(rgbFrames, depthFrame);
        }
        // Released before the chameleon step, so that step is not covered by the busy flag.
        frameBusy.set(false);

        ChameleonData chameleon = chameleonCapture;
        if (chameleon != null)
        {
            boolean captured = false;
            // Photo capture works as a one-shot through enabled. It is cleared only after an
            // attempt with an OSS config, so a null config leaves it set and the next frame tries
            // again.
            if (chameleon.enabled)
            {
                HashMap<String, String> cameraSettings = new HashMap<>();
                cameraSettings.put("whiteBalance", chameleon.whiteBalance);
                cameraSettings.put("zoom", chameleon.zoom);

                final OSSConfig config = FaceSessionManager.getInstance().getDtOssConfig();
                if (config == null)
                {
                    RecordService.getInstance().recordEvent(4, "Chameleon", "errMsg", "ossConfig is null");
                }
                else
                {
                    String fileName = DataUtils.generateFileName(config.chameleonFileNamePrefix, "chameleon", "jpeg");
                    // Records the object path "/bucket/fileName" and the bare file name before the
                    // image exists, so both lists grow even if decoding fails.
                    chameleon.frames.add(Strings.newBuilder("/").append(config.BucketName).append("/").append(fileName).toString());
                    chameleon.fileNames.add(fileName);
                    chameleon.sendMeta(cameraSettings, "");

                    try
                    {
                        Bitmap bitmap = FrameUtils.decodeYuvFrame(data);
                        if (bitmap != null)
                        {
                            int desiredWidth = 480;
                            AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
                            if (clientConfig != null)
                            {
                                Upload upload = clientConfig.getUpload();
                                if (upload != null)
                                {
                                    desiredWidth = upload.desiredWidth;
                                }
                            }
                            // Scales down only when the bitmap is wider than desiredWidth and
                            // desiredWidth is positive. The default of 480 applies when no upload
                            // config is present; 0 or less disables scaling.
                            if (bitmap.getWidth() > desiredWidth && desiredWidth > 0)
                            {
                                bitmap = FaceHelper.scaleBitmap(bitmap, desiredWidth);
                            }

                            float quality = chameleon.quality;
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Fractions in (0, 1] become percentages, so 0.85 gives 85 and 1.0
                            // gives 100. Zero or negative falls back to 70. Values above 1 are
                            // taken as-is, so 90 gives 90.
                            int jpegQuality = 0;
                            if (quality <= 1.0f && quality > 0.0f)
                            {
                                jpegQuality = (int) (quality * 100);
                            }
                            else if (quality <= 0.0f)
                            {
                                jpegQuality = 70;
                            }
                            else
                            {
                                jpegQuality = (int) quality;
                            }
                            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
                            try
                            {
                                bos.flush();
                                bos.close();
                            }
                            catch (IOException e)
                            {
                                RecordService.getInstance().recordException(e);
                            }
                            byte[] jpeg = bos.toByteArray();
                            // The bitmap is recycled only after compression, since compress still
                            // needs its pixels.
                            bitmap.recycle();
                            chameleon.images.add(jpeg);
                        }
                        else
                        {
                            RecordService.getInstance().recordEvent(4, "Chameleon", "errMsg", "bitmap is null");
                            // A null entry is added so that a failed decode still leaves one
                            // images entry for the file name added above.
                            chameleon.images.add(null);
                        }
                    }
                    catch (Throwable e)
                    {
                        RecordService.getInstance().recordException(e);
                    }
                    chameleon.enabled = false;
                    // Uploading depends on the surfaceView link made in onCameraStarted; without
                    // it, the photo is stored but not uploaded from here.
                    CameraSurfaceView surface = chameleon.surfaceView;
                    if (surface != null)
                    {
                        surface.requestCameraParameters(new CameraParamsCallback(new ChameleonUploadTask(chameleon)));
                    }
                    captured = true;
                }
            }
            // Set only after an attempt made with a config. Raising chameleonDone lets
            // submitCollect proceed, which on the skipChameleon path still waits for noFace.
            if (captured)
            {
                chameleonDone = true;
                submitCollect();
            }
        }
    }
}
