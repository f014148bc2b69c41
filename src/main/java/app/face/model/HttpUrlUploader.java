/*
 * Uploads a byte array to OSS with an HTTP PUT over HttpURLConnection. putByHttpUrlConnection
 * copies its arguments into an UploadRequest and passes it, with an anonymous Transport, to
 * OssUploader.upload. upload signs the URL and stores it in presignedUrl, then calls execute,
 * which sends the bytes and returns the status code, body and headers for the success check and
 * the logged event. The last argument, false, records that this path does not use OkHttp.
 */
package app.face.model;

import com.veldavan.face.log.RecordService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class HttpUrlUploader extends OssUploader {

    /**
     * Unlike the OkHttp path, this one takes no ossIpAddress.
     */
    public static UploadResponse putByHttpUrlConnection(String endPoint, String accessKeyId, String accessKeySecret,
                String securityToken, String bucketName, String objectName, String fileType, byte[] data) {
        UploadRequest request = new UploadRequest();
        request.endPoint = endPoint;
        request.accessKeyId = accessKeyId;
        request.accessKeySecret = accessKeySecret;
        request.securityToken = securityToken;
        request.bucketName = bucketName;
        request.objectName = objectName;
        request.fileType = fileType;
        request.data = data;

        return OssUploader.upload(request, new Transport() {
            @Override
            public UploadResult execute(UploadRequest uploadRequest) {
                UploadResult result = new UploadResult();
                StringBuilder body = new StringBuilder();
                try {
                    // When reached through OssUploader.upload, presignedUrl already holds the
                    // signed URL with its query string.
                    HttpURLConnection connection = (HttpURLConnection) new URL(uploadRequest.presignedUrl).openConnection();
                    connection.setReadTimeout(15000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    // The signed string leaves its Content-Type line empty, so the request sends
                    // an empty Content-Type to match it.
                    connection.setRequestProperty("Content-Type", "");
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(uploadRequest.data);
                    outputStream.flush();
                    outputStream.close();
                    result.statusCode = connection.getResponseCode();
                    // Any status other than 200 reads the error stream, which carries the OSS
                    // error body.
                    InputStream inputStream = result.statusCode == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    // Lines are joined without separators, so a multi-line body comes back as a
                    // single line.
                    while (true) {
                        String line = in.readLine();
                        if (line != null) {
                            body.append(line);
                        } else {
                            break;
                        }
                    }
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    if (headers != null) {
                        result.headers = headers.toString();
                    }
                    in.close();
                    inputStream.close();
                    connection.disconnect();
                } catch (Exception e) {
                    // On failure the stack trace becomes the body. statusCode keeps -1, or keeps
                    // the code already read if the failure came later, and that code alone decides
                    // success in upload.
                    body.append(RecordService.getStackTraceString(e));
                }
                result.body = body.toString();
                return result;
            }
        }, false);
    }
}
