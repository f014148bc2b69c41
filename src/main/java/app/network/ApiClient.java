package app.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.face.model.HttpUrlUploader;
import app.face.model.OkHttpUploader;
import app.face.model.OssUploader;
import app.pelsafen.capture.FaceSessionManager;
import app.task.TaskExecutor;

/**
 * The SDK's calls to the verify server. A request map names its call under "api" (e.g. "init");
 * its String, number and boolean entries, less "api" and "callback", go as one JSON object in a
 * POST to serverUrl + api. The server answers a JSON object whose retCode is "OK" on success.
 */
public final class ApiClient {
    /** Where the verify server is: this machine, where the server stand-in listens. */
    public static String serverUrl = "http://127.0.0.1:8765/";

    private static final ApiClient INSTANCE = new ApiClient();

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the request on a task thread. callback gets the answer object, or onError with the
     * server's retCode and retMessage and type "server", or with "NETWORK" and type "network" when
     * no answer came.
     */
    public void request(final Map<String, Object> params, final APICallback callback) {
        final String api = String.valueOf(params.get("api"));
        final JSONObject body = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (!"api".equals(entry.getKey()) && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
                body.put(entry.getKey(), value);
            }
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = post(serverUrl + api, body.toJSONString());
                } catch (Exception e) {
                    RecordService.getInstance().recordEvent(4, "apiError", "api", api, "msg", e.toString());
                    callback.onError("NETWORK", e.toString(), "network");
                    return;
                }
                String retCode = answer.getString("retCode");
                RecordService.getInstance().recordEvent(2, "apiAnswer", "api", api, "retCode", retCode);
                if ("OK".equals(retCode)) {
                    callback.onSuccess(answer);
                } else {
                    callback.onError(retCode, answer.getString("retMessage"), "server");
                }
            }
        });
    }

    /**
     * PUTs one object ("fileName", bytes "fileContent") to the bucket of "ossConfig" on the calling
     * thread, over OkHttp (pinned to the config's IP) or HttpURLConnection. callback gets the map,
     * or onError with "type", the OSS error code of the answer (else the whole answer) and the answer.
     */
    public void uploadFile(Map<String, Object> params, APICallback callback) {
        OSSConfig cfg = (OSSConfig) params.get("ossConfig");
        String fileName = (String) params.get("fileName");
        String type = (String) params.get("type");
        byte[] content = (byte[]) params.get("fileContent");
        OssUploader.UploadResponse response = FaceSessionManager.getInstance().isHttpUrlUpload()
                ? HttpUrlUploader.putByHttpUrlConnection(cfg.OssEndPoint, cfg.AccessKeyId, cfg.AccessKeySecret, cfg.SecurityToken, cfg.BucketName, fileName, type, content)
                : OkHttpUploader.putByOkHttp(cfg.OssEndPoint, cfg.AccessKeyId, cfg.AccessKeySecret, cfg.SecurityToken, cfg.BucketName, fileName, cfg.ossIpAddress, type, content);
        if (response.success) {
            callback.onSuccess(params);
        } else {
            Matcher code = Pattern.compile("<Code>(.*?)</Code>").matcher(response.message);
            callback.onError(type, code.find() ? code.group(1) : response.message, response.message);
        }
    }

    private static JSONObject post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject answer = JSON.parseObject(bytes.toString("UTF-8"));
            if (answer == null) {
                answer = new JSONObject();
            }
            if (answer.getString("retCode") == null) {
                answer.put("retCode", "HTTP_" + status);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
