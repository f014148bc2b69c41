/*
 * Gathers light-environment data from two sources: the device light sensor and the EXIF data of a
 * camera still. The constructor registers this object as the sensor listener. onSensorChanged then
 * keeps the latest lux and counts zero and over-range readings, which releaseSensor reports before
 * it unregisters. capturePhoto takes a JPEG, writes it to a cache file, reads exposure values and
 * EXIF tags, adds the sensor config, and hands a JSON string to the callback. A delayed runnable
 * on the main handler sends only basic device info when no photo arrives in time, and the shared
 * callback field is checked and cleared so a late photo is not reported.
 */
package app.probe;

import app.face.model.DataUtils;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.Upload;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.utils.ClientConfigUtil;

import app.pelsafen.capture.FaceSessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 光线环境探测
 * 1. 手机本身的亮度传感器
 * 2. 相机拍照，读取拍摄时的光圈、快门等参数
 */
public final class LightProbe implements SensorEventListener {
    /**
     * EXIF tag列表
     */
    public static final String[] EXIF_TAGS = new String[]{
            ExifInterface.TAG_APERTURE_VALUE,
            ExifInterface.TAG_CONTRAST,
            ExifInterface.TAG_CUSTOM_RENDERED,
            ExifInterface.TAG_DEFAULT_CROP_SIZE,
            ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION,
            ExifInterface.TAG_DIGITAL_ZOOM_RATIO,
            ExifInterface.TAG_DATETIME,

            ExifInterface.TAG_EXIF_VERSION,
            ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
            ExifInterface.TAG_EXPOSURE_INDEX,
            ExifInterface.TAG_EXPOSURE_MODE,
            ExifInterface.TAG_EXPOSURE_PROGRAM,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM,
            ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT,
            ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION,
            ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION,
            ExifInterface.TAG_GAIN_CONTROL,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_METERING_MODE,
            ExifInterface.TAG_REFERENCE_BLACK_WHITE,
            ExifInterface.TAG_SATURATION,
            ExifInterface.TAG_SHUTTER_SPEED_VALUE,
            ExifInterface.TAG_SPECTRAL_SENSITIVITY,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_WHITE_POINT,

            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS
    };

    /**
     * 传感器检测的光照强度单位时勒克斯，但是1勒克斯就是1流明/平方米。所以流明和勒克斯这两个单位可以通用
     */

    // 月光
    private static final float NO_MOON = 0.001f; //0.001 lux
    private static final float FULLMOON = 0.25f; //0.25 lux
    // 阴天
    private static final float CLOUDY = 100.0f; //100 lux
    // 日出日落
    private static final float SUNRISE = 400.0f; //400 lux

    // 室外静天
    private static final float OVERCAST = 10000.0f; //10,000 lux
    private static final float SHADE = 20000.0f; //20,000 lux
    // 室外阳光照射
    private static final float SUNLIGHT = 110000.0f; // 110,000 lux
    /**
     * Like the other thresholds, this value is never compared with readings here. It is only
     * copied into sensorParams so the reported sensor config carries the reference scale.
     */
    private static final float SUNLIGHT_MAX = 120000.0f; //120,000 lux

    // 手机原生光线强度传感器
    private SensorManager sensorManager;
    /**
     * Stays -1 until the first sensor event arrives. It becomes -1000000 when the device has no
     * light sensor.
     */
    private float lux = -1;
    /**
     * Stays -2 until onAccuracyChanged fires. SensorManager status values run from -1 to 3, so -2
     * marks "never reported".
     */
    private int accuracy = -2;
    // sensor相关性能参数
    private HashMap sensorParams = new HashMap();
    /**
     * Becomes true on the first sensor event, or at construction when no light sensor exists, so
     * callers of isSensorReported stop waiting in both cases.
     */
    private boolean hasSensorData = false;

    private float maxRange = -1; // 传感器支持的最大量程
    private int zeroValueCount = 0; // 传感器返回0的次数
    /**
     * Collects readings until releaseSensor reports them and clears the list.
     */
    private ArrayList<Float> outOfRangeValues = new ArrayList<>(); // 传感器上报超过量程的值

    /**
     * Written by both the timeout and the picture paths. A null value after a failed parse makes
     * the finally block skip onSuccess.
     */
    private String resultJson;
    private File cacheDir;
    /**
     * Holds only the capture timeout runnable. removeCallbacksAndMessages(null) clears everything
     * posted here, so other work must not share this handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on each capturePhoto call. The timeout runnable sets it to null after answering, so a
     * picture that arrives later is logged and not reported.
     */
    private APICallback<String> callback = null;

    public final float getLux() {
        return lux;
    }

    public final int getAccuracy() {
        return accuracy;
    }

    /**
     * Serialized on every call, so SENSOR_INFO and SENSOR_ACCURACY appear only after
     * onAccuracyChanged has run.
     */
    public final String getSensorConfig() {
        return DataUtils.toJson(sensorParams);
    }

    public final boolean isSensorReported() {
        return hasSensorData;
    }

    /**
     * Listening starts here, and the caller must call releaseSensor to stop it. cacheDir is kept
     * for the temporary photo file.
     */
    public LightProbe(Context context) {
        cacheDir = context.getCacheDir();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            // maxRange is read only when a sensor exists, and only a positive maxRange enables the
            // over-range check in onSensorChanged.
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
            maxRange = lightSensor.getMaximumRange();
            sensorParams.put("MAX_RANGE", String.valueOf(maxRange));
            // A zero range is logged as an event. It also disables the over-range check, because
            // that check needs maxRange > 0.
            if (maxRange == 0) {
                RecordService.getInstance().recordEvent(2,
                        "sensorEx", "maxRange", String.valueOf(maxRange));
            }
        } else {
            // sensor获取报错，直接作为已采集数据处理
            // 标记为-1000000，代表获取sensor错误
            hasSensorData = true;
            sensorParams.put("MAX_RANGE", String.valueOf(-1000000));
            lux = -1000000;
        }

        sensorParams.put("NO_MOON", String.valueOf(NO_MOON));
        sensorParams.put("FULLMOON", String.valueOf(FULLMOON));
        sensorParams.put("CLOUDY", String.valueOf(CLOUDY));
        sensorParams.put("SUNRISE", String.valueOf(SUNRISE));
        sensorParams.put("OVERCAST", String.valueOf(OVERCAST));
        sensorParams.put("SHADE", String.valueOf(SHADE));
        sensorParams.put("SUNLIGHT", String.valueOf(SUNLIGHT));
        sensorParams.put("SUNLIGHT_MAX", String.valueOf(SUNLIGHT_MAX));
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;

        // SENSOR_INFO keeps the sensor description from the first call only, while SENSOR_ACCURACY
        // is overwritten on every change.
        if (!sensorParams.containsKey("SENSOR_INFO"))
            sensorParams.put("SENSOR_INFO", sensor.toString());
        sensorParams.put("SENSOR_ACCURACY", String.valueOf(accuracy));

        // Any status below HIGH (3) is logged each time it is reported; for example, MEDIUM (2)
        // logs an event.
        if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            RecordService.getInstance().recordEvent(2,
                    "sensorEx", "accuracy", String.valueOf(accuracy));
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Set before the type check, so any event marks data as reported.
        hasSensorData = true;
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // For TYPE_LIGHT the first value is the illuminance in lux. For example, with maxRange
            // 10000 a reading of 12000 is stored as out of range, while 0 only increments
            // zeroValueCount.
            lux = event.values[0];
            if (lux == 0) {
                zeroValueCount++;
            }
            // 测量值超过量程，属于异常
            if (maxRange > 0 && lux > maxRange) {
                outOfRangeValues.add(lux);
            }
        }
    }

    public final void releaseSensor() {
        // The event is recorded only when some anomaly was seen. The list is then cleared, but
        // zeroValueCount keeps its value.
        if (zeroValueCount > 0 || outOfRangeValues.size() > 0) {
            RecordService.getInstance().recordEvent(2,
                    "sensorEx",
                    "zeroValueCount",
                    String.valueOf(zeroValueCount),
                    "outOfRangeValues",
                    Arrays.toString(outOfRangeValues.toArray()),
                    "maxRange",
                    String.valueOf(maxRange));
            outOfRangeValues.clear();
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Setting the manager to null makes a second release skip the unregister step.
            sensorManager = null;
        }
    }

    /**
     * Answers a photo request through apiCallback. The answer is full EXIF and sensor JSON, basic
     * device info when photo capture is switched off or times out, or onError when something
     * throws.
     */
    public final void capturePhoto(final Camera camera, APICallback<String> apiCallback) {
        try {
            this.callback = apiCallback;

            final AndroidClientConfig androidClientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
            final Upload uploadConfig = androidClientConfig != null ? androidClientConfig.getUpload() : null;
            // Capture is skipped only when a config exists and its photinusPicture flag is false.
            // A missing config proceeds to take the photo.
            if (uploadConfig != null && !uploadConfig.photinusPicture) {
                // 如果关闭了照片采集配置项，直接回调基础信息
                if (this.callback != null) {
                    final JSONObject builder = new JSONObject();
                    builder.put("sdkVersion", "2.3.50");
                    builder.put("device-name", android.os.Build.MODEL);
                    builder.put("data-source", "antfincloud-production-android-2");
                    resultJson = builder.toJSONString();
                    this.callback.onSuccess(resultJson);
                }
                return;
            }

            boolean isNative = ClientConfigUtil.isSwitchOn("CLIENT_NATIVE_PHOTINUS");
            // When the native switch is on, the timeout is 0 and the method returns before
            // takePicture. The runnable then answers with basic info at the next main-loop pass.
            long takePictureTimeoutMs = isNative ? 0L : 800L;

            // 如果 800ms 内没有拿到照片，直接回调基础信息
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        final JSONObject builder = new JSONObject();
                        builder.put("sdkVersion", "2.3.50");
                        builder.put("device-name", android.os.Build.MODEL);
                        builder.put("data-source", "antfincloud-production-android-2");
                        resultJson = builder.toJSONString();
                        callback.onSuccess(resultJson);
                    }
                    try {
                        // Preview is restarted here because the timeout path may run while
                        // takePicture has stopped the preview.
                        camera.startPreview();
                    } catch (Throwable startError) {
                        callback.onError("", Log.getStackTraceString(startError), "stopPreviewError");
                    }
                    // Clearing the callback turns a late onPictureTaken into the
                    // log-and-restart-preview branch.
                    callback = null;
                }
            }, takePictureTimeoutMs);

            if (isNative) {
                return;
            }
            // Shutter and raw callbacks are null, so only the JPEG callback delivers data.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        // 取消超时回调
                        mainHandler.removeCallbacksAndMessages(null);
                        if (null == callback) {
                            // 这里并不能回调，所以直接开启
                            camera.startPreview();
                            RecordService.getInstance().recordEvent(2,
                                    "onPictureTaken", "errMsg", "photoExifCallbackIsNull");
                            return;
                        }

                        // 拍照拿到的数据流存储为文件
                        File file = new File(cacheDir, "probe" + ".jpg");
                        FileOutputStream fout = new FileOutputStream(file);
                        // The finally block closes the stream even if the write fails. The
                        // exception then reaches the catch below and is sent through onError.
                        try {
                            fout.write(data);
                        } finally {
                            fout.close();
                        }

                        // 获取的文件使用ExifInterface解析
                        // 读取标准照标准EXIF字段的值
                        ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());

                        // 这里封装并写入json string
                        JSONObject builder = new JSONObject();
                        // readExifFloat returns null when a tag is absent or empty, so these keys
                        // may carry null instead of a number.
                        builder.put("iso-speed", readExifFloat(exifInterface, "ISOSpeedRatings"));
                        builder.put("exposure-time", readExifFloat(exifInterface, "ExposureTime"));
                        builder.put("f-number", readExifFloat(exifInterface, "FNumber"));
                        builder.put("brightness-value", readExifFloat(exifInterface, "BrightnessValue"));
                        // 采集相机的水平和垂直视角
                        builder.put("horizontal-view-angle", camera.getParameters().getHorizontalViewAngle());
                        builder.put("vertical-view-angle", camera.getParameters().getVerticalViewAngle());

                        builder.put("sdkVersion", "2.3.50");

                        builder.put("light-sensor-config", getSensorConfig());
                        builder.put("device-name", android.os.Build.MODEL);
                        builder.put("data-source", "antfincloud-production-android-2");

                        final JSONObject extraBuilder = new JSONObject();
                        // 保存ExifInterface读取到的数据到单独的key
                        for (String tag : EXIF_TAGS) {
                            String value = exifInterface.getAttribute(tag);
                            if (value != null && !value.isEmpty()) {
                                extraBuilder.put(tag, value);
                            }
                        }
                        // When the photo has no DateTime, the current time is used instead. It
                        // uses the EXIF "yyyy:MM:dd HH:mm:ss" layout, and Locale.US keeps the
                        // digits ASCII.
                        if (!extraBuilder.containsKey(ExifInterface.TAG_DATETIME)) {
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                            extraBuilder.put(ExifInterface.TAG_DATETIME, sdf.format(new Date()));
                        }
                        builder.put("extra-exif", extraBuilder);

                        resultJson = builder.toJSONString();

                        // Deletion happens only on the success path; after a failure the file
                        // stays until the next capture overwrites it.
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        // 回调错误信息
                        if (callback != null) {
                            callback.onError(null, RecordService.getStackTraceString(e), null);
                        }
                        resultJson = null;
                    } finally {
                        // This runs after the catch block as well; an error has cleared resultJson,
                        // so it is answered by onError alone.
                        if (callback != null && resultJson != null) {
                            callback.onSuccess(resultJson);
                        }
                        try {
                            // Preview is restarted whether parsing succeeded or failed, so the
                            // camera keeps streaming after the still.
                            camera.startPreview();
                        } catch (Throwable startError) {
                            callback.onError("", Log.getStackTraceString(startError), "stopPreviewError");
                            callback = null;
                        }
                    }
                }
            });
        } catch (Throwable throwable) {
            // A throw during setup or takePicture cancels the pending timeout, so only onError
            // answers.
            mainHandler.removeCallbacksAndMessages(null);

            if (callback != null) {
                callback.onError(null, RecordService.getStackTraceString(throwable), null);
            }
        }
    }

    /**
     * Reads a tag as a float. It returns null when the tag is absent or empty, and otherwise lets
     * getAttributeDouble parse it, so a rational such as "1/50" gives 0.02. A value that cannot be
     * converted yields NaN.
     */
    public static Float readExifFloat(ExifInterface exif, String tag) {
        String value = exif.getAttribute(tag);
        if (value == null || value.isEmpty()) return null;
        return (float) exif.getAttributeDouble(tag, Double.NaN);
    }
}
