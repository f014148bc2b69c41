/*
 * Static helpers that turn failures into sentinel returns (null or an empty string) rather than
 * exceptions. Some record the throwable with RecordService first, and others drop it silently.
 * Hashing runs as a chain: fileMd5 loads a whole file into memory, computeMd5 digests the bytes,
 * and bytesToHex renders them as lowercase two-digit hex. checkSoLoaded reuses that chain to
 * fingerprint a native library found in the process memory map, and reports the outcome as one
 * event. No fields exist, so calls share no state.
 */
package app.face.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.veldavan.face.log.RecordService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.UUID;

import app.util.Strings;

/**
 * File hashing, JSON, Base64, hex encoding and bitmap-to-JPEG conversion.
 */
public final class DataUtils {
    /**
     * Compresses at JPEG quality 80 into memory. Any failure, a null bitmap included, is recorded
     * and yields null.
     */
    public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            baos.flush();
            return baos.toByteArray();
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        } finally {
            closeOutput(baos);
        }
        return null;
    }

    /**
     * Null input gives an empty string. A 16-byte MD5 digest becomes 32 characters.
     */
    public static String bytesToHex(byte[] hashBytes) {
        if (hashBytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < hashBytes.length; ++i) {
            // Masking with 255 turns signed bytes into 0..255. For example, byte -1 becomes 255
            // and then "ff", and byte 10 becomes "a", padded below to "0a".
            String hex = Integer.toHexString(hashBytes[i] & 255);
            if (hex.length() == 1) {
                hex = Strings.concat("0", hex);
            }
            sb.append(hex);
        }
        return sb.toString().trim();
    }

    /**
     * Builds prefix_mark_xxxx.suffix, where xxxx is the last four characters of a random UUID. For
     * example, ("img", "a", "jpg") gives something like img_a_3f9c.jpg. Those four hex characters
     * allow 65536 values.
     */
    public static String generateFileName(String filePrefix, String mark, String suffix) {
        String uuid = UUID.randomUUID().toString();
        return filePrefix + "_" + mark + "_" + uuid.substring(uuid.length() - 4) + "." + suffix;
    }

    /**
     * Returns "" for a missing file, a short read or any recorded error, and otherwise the hex MD5
     * of the full content.
     */
    public static String fileMd5(String filePath) {
        FileInputStream fis = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return "";
            }
            // The length is cast to int and one buffer holds the whole file. The single read call
            // must fill that buffer, or the result is empty.
            int length = (int) file.length();
            byte[] buffer = new byte[length];
            fis = new FileInputStream(file);
            int readLen = fis.read(buffer, 0, length);
            if (readLen != length) {
                return "";
            }
            return computeMd5(buffer);
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        } finally {
            closeInput(fis);
        }
        return "";
    }

    /**
     * Returns null when no line of /proc/self/maps mentions libName + ".so". Otherwise it returns
     * the text after the last space of the first matching line, or "" if that line has no space.
     * The matched path is hashed so that the event carries its MD5.
     */
    public static String checkSoLoaded(String libName, Throwable throwable) {
        BufferedReader reader = null;
        String soFilePath = null;
        String md5 = ("NULL");

        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains(libName + ".so") != true) {
                    continue;
                }
                // The first mapping of the library ends the search
                soFilePath = "";
                // 32 is the ASCII space. Maps lines end with the pathname after the last space, so
                // "... fd:01 123 /system/lib/libx.so" yields "/system/lib/libx.so".
                int index = line.lastIndexOf(32);
                if (index != -1) {
                    soFilePath = line.substring(index + 1);
                    if (TextUtils.isEmpty(soFilePath)) {
                        break;
                    }
                    String md5Temp = fileMd5(soFilePath);
                    if (TextUtils.isEmpty(md5Temp)) {
                        break;
                    }
                    md5 = md5Temp;
                    break;
                }

                break;
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    RecordService.getInstance().recordException(e);
                }
            }
        }

        String errMsg = "NULL";
        if (throwable != null) {
            errMsg = Log.getStackTraceString(throwable);
        }

        // Recorded after the scan even when reading failed. isLoaded is true whenever a line
        // matched, even if hashing failed, and fileMd5 stays "NULL" unless a hash was obtained.
        // The throwable argument only feeds errMsg.
        RecordService.getInstance().recordEvent(4, "isSoLoadedCheck",
                "errMsg", errMsg,
                "fileName", libName,
                "isLoaded", String.valueOf(soFilePath == null ? false : true),
                "path", soFilePath,
                "fileMd5", md5);

        return soFilePath;
    }

    /** The device as the validate request describes it: maker, model and system version. */
    public static String collectDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * Any failure is recorded and gives an empty string. Otherwise the result is 32 lowercase hex
     * characters.
     */
    public static String computeMd5(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            byte[] hashBytes = md5.digest();
            return bytesToHex(hashBytes);
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
        return "";
    }

    /**
     * Reads the bundled asset as text in 1024-byte chunks. Each chunk is decoded with the platform
     * default charset. An error is recorded and yields an empty string.
     */
    public static String readBidLogKey(Context context) {
        try {
            StringBuilder sb = new StringBuilder();
            InputStream stream = context.getResources().getAssets().open("bid-log-key-public.key");
            byte[] buf = new byte[1024];
            int length = 0;
            while ((length = stream.read(buf)) != -1) {
                sb.append(new String(buf, 0, length));
            }
            stream.close();
            return sb.toString();
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
        return "";
    }

    /**
     * Copies the file through a 1024-byte buffer until end of stream, so unlike fileMd5 it does
     * not depend on one read filling everything. Any failure, including a missing file, returns
     * null without recording.
     */
    public static byte[] readFileBytes(String filePath) {
        FileInputStream fis = null;
        ByteArrayOutputStream fileBaos = null;
        try {
            fileBaos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            fis = new FileInputStream(filePath);
            int readLen = 0;
            while (-1 != (readLen = fis.read(buffer, 0, 1024))) {
                fileBaos.write(buffer, 0, readLen);
            }
            return fileBaos.toByteArray();
        } catch (Throwable t) {
        } finally {
            closeInput(fis);
            closeOutput(fileBaos);
        }
        return null;
    }

    public static byte[] base64Decode(String input) {
        try {
            // Callers get null for malformed input instead of an exception.
            return Base64.decode(input, Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Encodes the string's bytes in the platform default charset on a single unwrapped line.
     * Failure, such as null input, gives an empty string.
     */
    public static String base64EncodeString(String input) {
        try {
            return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Same unwrapped encoding for raw bytes, with an empty string on failure.
     */
    public static String base64Encode(byte[] data) {
        try {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Parses with fastjson into clazz. Malformed JSON or any other error silently yields null, so
     * a null result does not tell bad input apart from a JSON null.
     */
    public static <T> T parseJson(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Serializes with fastjson, and any error gives an empty string.
     */
    public static String toJson(Object obj) {
        try {
            return JSON.toJSONString(obj);
        } catch (Throwable t) {

        }
        return "";
    }

    /**
     * Null-tolerant close that swallows errors, so finally blocks that use it cannot throw.
     */
    public static void closeInput(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Output-stream twin of closeInput, with the same null and error handling.
     */
    public static void closeOutput(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable t) {

            }
        }
    }
}
