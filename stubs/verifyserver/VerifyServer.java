// Stand-in for the face verification server and its object store (OSS): init, signed object PUTs, validate and static files, on loopback.
package verifyserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves, from a folder (default stubs/verifyserver/data):
 * <ul>
 * <li>POST /init {certifyId}: opens a session for a certify id of protocols.json and answers its
 * protocol (with a fresh session token, OSS credentials for this server and the server time, signed
 * for the certify id), ext params and wish config as JSON text; an unknown id gets UNKNOWN_CERTIFY_ID.
 * "{server}" in protocols.json stands for this server's address, "{md5:path}" for the MD5 of
 * files/path.</li>
 * <li>PUT /object?Expires=&amp;OSSAccessKeyId=&amp;Signature=&amp;security-token= to host
 * bucket.&lt;host&gt; (or PUT /bucket/object): checks the key, token, expiry and signature against the
 * session's OSS config and stores the object, unless refuse named it.</li>
 * <li>POST /validate (the session of the zimId of the JSON text under "data"): every object of the session's bucket the request names
 * ("/bucket/key", or a key "prefix_..." of the session's file prefix, in any value, also inside JSON text) must
 * have arrived: PASS, else OBJECT_MISSING.</li>
 * <li>GET /files/path: the folder's files/path (models, language packs).</li>
 * </ul>
 * Every answer is a JSON object with retCode ("OK" or the error) and retMessage.
 */
public final class VerifyServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer http;
    private final File folder;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** One session: its OSS config and the objects stored in its bucket. */
    public static final class Session {
        public final JSONObject oss = new JSONObject();
        public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
        /** The last validate request for the session. */
        public volatile JSONObject validated;
        /** Part of an object key: how many more PUTs of such objects are refused. */
        public final Map<String, Integer> refusals = new ConcurrentHashMap<>();
    }

    private VerifyServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1 at port (0 for any free one) with the default folder. */
    public static VerifyServer start(int port) throws IOException {
        return new VerifyServer(port, new File("stubs/verifyserver/data"));
    }

    public void stop() {
        http.stop(0);
    }

    /** This server's address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Refuses (AccessDenied) the next times PUTs to the session's bucket whose key contains keyPart. */
    public void refuse(String certifyId, String keyPart, int times) {
        sessions.get(certifyId).refusals.put(keyPart, times);
    }

    /** The session opened for a certify id, or null. */
    public Session session(String certifyId) {
        return sessions.get(certifyId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("PUT".equals(method)) {
                putObject(exchange);
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if ("POST".equals(method) && "/init".equals(path)) {
                reply(exchange, 200, init(JSON.parseObject(read(exchange))));
            } else if ("POST".equals(method) && "/validate".equals(path)) {
                reply(exchange, 200, validate(JSON.parseObject(read(exchange))));
            } else {
                reply(exchange, 404, answer("NOT_FOUND", method + " " + path));
            }
        } catch (Exception e) {
            reply(exchange, 500, answer("SERVER_ERROR", e.toString()));
        }
    }

    private JSONObject init(JSONObject request) throws Exception {
        String certifyId = request != null ? request.getString("certifyId") : null;
        String text = new String(Files.readAllBytes(new File(folder, "protocols.json").toPath()), StandardCharsets.UTF_8);
        JSONObject entry = certifyId != null ? JSON.parseObject(withFileMd5s(text.replace("{server}", url()))).getJSONObject(certifyId) : null;
        if (entry == null) {
            return answer("UNKNOWN_CERTIFY_ID", "no session for certify id " + certifyId);
        }
        Session session = new Session();
        session.oss.put("BucketName", "face-" + UUID.randomUUID().toString().substring(0, 8));
        session.oss.put("OssEndPoint", url());
        session.oss.put("ossIpAddress", "127.0.0.1");
        session.oss.put("FileNamePrefix", certifyId);
        session.oss.put("chameleonFileNamePrefix", certifyId + "_chameleon");
        session.oss.put("AccessKeyId", UUID.randomUUID().toString());
        session.oss.put("AccessKeySecret", UUID.randomUUID().toString());
        session.oss.put("SecurityToken", UUID.randomUUID().toString());
        JSONObject content = entry.getJSONObject("protocol");
        content.put("token", UUID.randomUUID().toString());
        content.put("dtOSSConfig", session.oss);
        JSONObject client = content.getJSONObject("androidClientConfig");
        if (client != null) {
            JSONObject sceneEnv = new JSONObject();
            sceneEnv.put("sysTime", String.valueOf(System.currentTimeMillis()));
            client.put("sceneEnv", sceneEnv);
        }
        sessions.put(certifyId, session);
        String contentText = content.toJSONString();
        JSONObject protocol = new JSONObject();
        protocol.put("content", contentText);
        protocol.put("sign", md5Hex(contentText + certifyId));
        JSONObject reply = answer("OK", "");
        reply.put("protocol", protocol.toJSONString());
        reply.put("extParams", entry.containsKey("extParams") ? JSON.toJSONString(entry.get("extParams")) : null);
        reply.put("wishConfig", entry.get("wishConfig") != null ? JSON.toJSONString(entry.get("wishConfig")) : null);
        return reply;
    }

    /** "{md5:path}" in protocols.json stands for the MD5 (hex) of files/path, the file this server serves. */
    private String withFileMd5s(String text) throws Exception {
        java.util.regex.Matcher placeholder = java.util.regex.Pattern.compile("\\{md5:([^}]+)\\}").matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (placeholder.find()) {
            byte[] bytes = Files.readAllBytes(new File(new File(folder, "files"), placeholder.group(1)).toPath());
            placeholder.appendReplacement(replaced, md5Hex(bytes));
        }
        return placeholder.appendTail(replaced).toString();
    }

    private void putObject(HttpExchange exchange) throws Exception {
        byte[] body = readBytes(exchange.getRequestBody());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath().substring(1);
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        Session session = null;
        for (Session s : sessions.values()) {
            if (s.oss.getString("AccessKeyId").equals(query.get("OSSAccessKeyId"))) {
                session = s;
            }
        }
        if (session == null) {
            reply(exchange, 403, ossError("InvalidAccessKeyId", "The OSS access key id you provided does not exist."), "application/xml");
            return;
        }
        String bucket = session.oss.getString("BucketName");
        String key;
        if (host.startsWith(bucket + ".")) {
            key = path;
        } else if (path.startsWith(bucket + "/")) {
            key = path.substring(bucket.length() + 1);
        } else {
            reply(exchange, 403, ossError("AccessDenied", "The bucket you access does not belong to you."), "application/xml");
            return;
        }
        String expires = String.valueOf(query.get("Expires"));
        String token = query.get("security-token");
        // The string to sign always leaves the Content-MD5 and Content-Type lines empty, unlike
        // OSS, which signs the Content-MD5 and Content-Type that the request sends, so a PUT
        // signed with a content type gets SignatureDoesNotMatch here.
        String stringToSign = "PUT\n\n\n" + expires + "\n/" + bucket + "/" + key + "?security-token=" + token;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(session.oss.getString("AccessKeySecret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        if (!session.oss.getString("SecurityToken").equals(token)) {
            reply(exchange, 403, ossError("InvalidSecurityToken", "The security token you provided is invalid."), "application/xml");
        } else if (!expires.matches("\\d+") || Long.parseLong(expires) * 1000 < System.currentTimeMillis()) {
            reply(exchange, 403, ossError("AccessDenied", "Request has expired."), "application/xml");
        } else if (!signature.equals(query.get("Signature"))) {
            reply(exchange, 403, ossError("SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided."), "application/xml");
        } else if (refused(session, key)) {
            reply(exchange, 403, ossError("AccessDenied", "The object " + key + " is refused."), "application/xml");
        } else {
            session.objects.put(key, body);
            // Answers an empty 200 with no ETag header, unlike OSS, whose PutObject answer carries
            // the stored object's ETag.
            reply(exchange, 200, new byte[0], "text/plain");
        }
    }

    private static boolean refused(Session session, String key) {
        for (Map.Entry<String, Integer> refusal : session.refusals.entrySet()) {
            if (key.contains(refusal.getKey()) && refusal.getValue() > 0) {
                refusal.setValue(refusal.getValue() - 1);
                return true;
            }
        }
        return false;
    }

    private JSONObject validate(JSONObject request) {
        String certifyId = null;
        String data = request == null ? null : request.getString("data");
        if (data != null && data.startsWith("{")) {
            certifyId = JSON.parseObject(data).getString("zimId");
        }
        Session session = certifyId != null ? sessions.get(certifyId) : null;
        if (session == null) {
            return answer("UNKNOWN_CERTIFY_ID", "no session for certify id " + certifyId);
        }
        session.validated = request;
        StringBuilder missing = new StringBuilder();
        for (String key : namedObjects(request, session, new java.util.TreeSet<String>())) {
            if (!session.objects.containsKey(key)) {
                missing.append(missing.length() > 0 ? "," : "").append(key);
            }
        }
        if (missing.length() > 0) {
            return answer("OBJECT_MISSING", "not uploaded: " + missing);
        }
        JSONObject reply = answer("OK", "");
        reply.put("result", "PASS");
        return reply;
    }

    private static java.util.Set<String> namedObjects(Object value, Session session, java.util.Set<String> keys) {
        if (value instanceof Map) {
            for (Object item : ((Map<?, ?>) value).values()) {
                namedObjects(item, session, keys);
            }
        } else if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                namedObjects(item, session, keys);
            }
        } else if (value instanceof String) {
            String text = (String) value;
            String bucketPath = "/" + session.oss.getString("BucketName") + "/";
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    namedObjects(JSON.parse(text), session, keys);
                } catch (RuntimeException notJson) {
                    // plain text
                }
            } else if (text.startsWith(bucketPath)) {
                keys.add(text.substring(bucketPath.length()));
            } else if (text.startsWith(session.oss.getString("FileNamePrefix") + "_")) {
                keys.add(text);
            }
        }
        return keys;
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        File root = new File(folder, "files").getCanonicalFile();
        File file = new File(root, URLDecoder.decode(relative, "UTF-8")).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            reply(exchange, 404, answer("NOT_FOUND", relative));
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
    }

    private static JSONObject answer(String retCode, String retMessage) {
        JSONObject answer = new JSONObject();
        answer.put("retCode", retCode);
        answer.put("retMessage", retMessage);
        return answer;
    }

    private static byte[] ossError(String code, String message) {
        // The error document holds only Code and Message, unlike OSS, whose error answers also
        // carry RequestId and HostId.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        reply(exchange, status, body.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String md5Hex(String text) throws Exception {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
