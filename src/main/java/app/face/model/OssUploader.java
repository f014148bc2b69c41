/*
 * Builds a signed, time-limited OSS PUT URL and drives one upload through a pluggable Transport.
 * upload rejects null data, normalizes the endpoint, signs the URL with generatePresignedUrl,
 * stores it on the request and calls transport.execute. It then turns the result into an
 * UploadResponse whose success is true only for status 200. Each attempt that gets a URL records
 * one event with the status, body, headers, timing and transport kind. UploadRequest, UploadResult
 * and UploadResponse are plain field holders passed between these steps.
 */
package app.face.model;

import android.text.TextUtils;

import com.veldavan.face.log.RecordService;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.pelsafen.capture.FaceSessionManager;

public class OssUploader {
    public static UploadResponse upload(UploadRequest request, Transport transport, boolean useOkhttp) {
        long startTime = System.currentTimeMillis();
        UploadResponse response = new UploadResponse();
        if (request.data == null) {
            response.success = false;
            response.message = "OSSFile Empty";
            return response;
        }
        String accessKeyId = request.accessKeyId;
        String accessKeySecret = request.accessKeySecret;
        String securityToken = request.securityToken;
        String endpoint = request.endPoint;
        String bucketName = request.bucketName;
        String objectName = request.objectName;
        // A missing scheme is filled with https because generatePresignedUrl reads the scheme and
        // host from the endpoint as a URI. An endpoint that already starts with http, in any case,
        // is kept as is.
        endpoint = endpoint.trim();
        if (!endpoint.toLowerCase(Locale.ROOT).startsWith("http")) {
            endpoint = "https://" + endpoint;
        }

        Calendar calendar = Calendar.getInstance();
        // The URL stays valid for 15 minutes from now, unless a session expire time overrides it
        // inside generatePresignedUrl.
        calendar.add(Calendar.MINUTE, 15);
        Date expire = calendar.getTime();

        UploadResponse result = new UploadResponse();
        try {
            result.presignedUrl = generatePresignedUrl(
                    accessKeyId,
                    accessKeySecret,
                    securityToken,
                    endpoint,
                    bucketName,
                    objectName,
                    expire
            );
        } catch (Throwable e) {
            // When signing throws, presignedUrl stays null, so the empty check below returns early
            // with its own message.
            RecordService.getInstance().recordException(e);
            result.success = false;
            result.message = "generatePresignedUrl failed: " + e.getMessage();
        }
        if (TextUtils.isEmpty(result.presignedUrl)) {
            result.success = false;
            result.message = "Failed to generate presigned URL";
            return result;
        }
        request.presignedUrl = result.presignedUrl;
        UploadResult raw = transport.execute(request);
        // A null Transport result is reported as status -1, which counts as a failure.
        int statusCode = raw != null ? raw.statusCode : -1;
        String body = raw != null ? raw.body : "UploadResult is null";
        String headers = raw != null ? raw.headers : "";
        result.success = statusCode == HttpURLConnection.HTTP_OK;
        result.message = body;
        // Because startTime is taken on entry, the cost covers URL signing as well as the
        // transfer.
        long uploadCost = System.currentTimeMillis() - startTime;
        // The query string carries the signature and security token, so it is left out of the event
        String loggedUrl = request.presignedUrl;
        int queryStart = loggedUrl.indexOf('?');
        if (queryStart >= 0) {
            loggedUrl = loggedUrl.substring(0, queryStart);
        }
        RecordService.getInstance().recordEvent(
                2,
                statusCode == HttpURLConnection.HTTP_OK ? "ossHttpUploadSuccess" : "ossHttpUploadFileError",
                "presignedUrl", loggedUrl,
                "endPoint", request.endPoint,
                "bucketName", request.bucketName,
                "fileName", request.objectName,
                "type", request.fileType,
                "code", String.valueOf(statusCode),
                "message", body,
                "headerFields", headers,
                "uploadCost", String.valueOf(uploadCost),
                "useOkhttp", String.valueOf(useOkhttp)
        );
        return result;
    }

    /**
     * 生成OSS presigned链接
     * endpoint格式必须以"http://"或者"https://"
     * @return 返回生成的presigned链接，以String类型返回
     */
    public static String generatePresignedUrl(String accessKeyId, String accessKeySecret, String securityToken, String endpoint, String bucketName, String objectKey, Date expire)
            throws UnsupportedEncodingException, URISyntaxException, InvalidKeyException, NoSuchAlgorithmException {
        // A positive session setting is used directly as the Expires value. Otherwise the Date's
        // milliseconds are divided by 1000, so 900,000 ms gives "900".
        long configExpireTime = FaceSessionManager.getInstance().getOssExpireTime();
        String expireStr;
        if (configExpireTime > 0) {
            expireStr = String.valueOf(configExpireTime);
        } else {
            expireStr = String.valueOf(expire.getTime() / 1000);
        }
        // Verb, empty Content-MD5 and Content-Type lines, Expires, then the resource /bucket/key
        // with the security-token sub-resource. The Expires value, bucket, key and token here must
        // equal those in the URL built below.
        String stringToSign = "PUT\n" + "\n" + "\n" + expireStr + "\n" + "/" + bucketName + "/" + objectKey + "?security-token=" + securityToken;
        SecretKeySpec signingKey = new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(stringToSign.getBytes("UTF-8"));
        // The HMAC-SHA1 digest of that string, keyed by the secret, is Base64-encoded to form the
        // Signature parameter.
        String signature = DataUtils.base64Encode(rawHmac);

        // LinkedHashMap keeps insertion order, so the query reads Expires, OSSAccessKeyId,
        // Signature, security-token in that order.
        Map<String, String> param = new LinkedHashMap<String, String>();
        param.put("Expires", expireStr);
        param.put("OSSAccessKeyId", accessKeyId);
        param.put("Signature", signature);
        param.put("security-token", securityToken);

        String queryString;
        if (param.isEmpty()) {
            queryString = null;
        } else {
            StringBuilder queryBuilder = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : param.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!first) {
                    queryBuilder.append("&");
                }
                queryBuilder.append(urlEncode(key));
                if (value != null) {
                    queryBuilder.append("=").append(urlEncode(value));
                }
                first = false;
            }
            queryString = queryBuilder.toString();
        }

        URI originalUri = new URI(endpoint);

        StringBuilder uriBuilder = new StringBuilder();
        String scheme = originalUri.getScheme();
        uriBuilder.append(String.format("%s://", scheme));

        String host = originalUri.getHost();
        uriBuilder.append(new StringBuffer().append(bucketName).append(".").append(host).toString());

        int port = originalUri.getPort();
        if (port != -1) {
            uriBuilder.append(String.format(":%s", port));
        }
        uriBuilder.append(originalUri.getPath());

        String url = new URI(uriBuilder.toString()).toString();

        // 确保结尾是/
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        StringBuilder builder = new StringBuilder(url);
        builder.append(objectKey);
        builder.append("?").append(queryString);

        return builder.toString();
    }

    /**
     * 使用默认的UTF-8字符集来翻译字符串
     *
     * @param value 原字符串
     * @return 转译后的字符串
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        if (value == null) {
            return "";
        }

        // URLEncoder produces form encoding, and the replacements turn it into percent-encoding:
        // "a b*" becomes "a+b*" and then "a%20b%2A".
        return URLEncoder.encode(value, "utf-8").replace("+", "%20").replace("*", "%2A").replace("~", "%7E").replace("/", "%2F");
    }

    public static final class UploadRequest {
        public String endPoint;
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public String bucketName;
        public String objectName;
        public String ossIpAddress;
        /**
         * Filled by upload after signing; Transport implementations read the target URL from here.
         */
        public String presignedUrl;
        public String fileType;
        public byte[] data;
    }

    /**
     * Returned to callers. message holds the response body, or an error text when the upload never
     * started.
     */
    public static final class UploadResponse {
        public boolean success = false;
        public String message = "";
        public String presignedUrl;
    }

    /**
     * Sends request.data to request.presignedUrl. Both implementations here catch their own
     * exceptions and put the stack trace in body.
     */
    public interface Transport {
        UploadResult execute(UploadRequest request);
    }

    public static final class UploadResult {
        /**
         * -1 means no HTTP status was read.
         */
        public int statusCode = -1;
        public String body = "";
        public String headers = "";
    }
}
