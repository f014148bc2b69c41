/*
 * Static helpers for the face verification flow, covering several jobs: byte and hex conversion,
 * decoding fixed-length device frames into a ResultSink, deleting files and directories while
 * reporting paths that could not be removed, permission checks that include AppOps, and argument
 * guards. The frame decoders follow one path: boxed bytes are unboxed and sliced, then each slice
 * is read as a big-endian unsigned number by hexToInt. Instances also serve as the flow check and
 * listener. gotoNextFlow reads the session's protocol content and either starts document or client
 * verification for the next protocol, or reports Z1025 and exits. The public static fields are
 * plain mutable globals with no synchronization.
 */
package app.faceverify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Process;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.util.ObjectsCompat;

import com.alibaba.fastjson.JSON;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.verify.IFlowCheck;

import app.face.model.DataUtils;
import app.pelsafen.capture.FaceSessionManager;
import baseverify.VerifyStarter;
import feature.Feature;
import feature.FeatureHolders;
import feature.FeatureRegistry;
import flow.CallResult;
import flow.EmptyCallResult;
import flow.FlowEntry;
import flow.FlowListener;
import app.util.Strings;
import resource.ResourceHandle;
import result.ResultBuffer;
import result.ResultSink;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class FaceUtils implements IFlowCheck, FlowListener {
    public static int defaultDelay = 800;
    public static String currentTag;
    public static String prefix = "";
    /**
     * Set while the guide page shows the rare-character UI: the loading screen then resumes the
     * WebView's timers when it is resumed.
     */
    public static boolean rareCharUi;
    public static boolean initialized;
    public static long permissionToastMs = 2000L;
    public static boolean started;
    /** Whether the default UI listener shows its permission toast (PermissionRequestListener). */
    public static boolean permissionToastEnabled = true;
    public static String mode = "M";
    public static final int[] NAME_ID_TAG_ATTRS = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};
    public static final int[] NAME_TAG_ATTRS = {android.R.attr.name, android.R.attr.tag};
    public static final int[] SHORT_ATTR_SET = {2130968616, 2130968617, 2130968618, 2130968619, 2130968620, 2130968621, 2130968668};
    /** Set to 640 by the liveness screen as it starts its camera. */
    public static int timeoutMs;
    public static final int[] LONG_ATTR_SET = {2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591,
            2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600};

    public FaceUtils() {
    }

    /**
     * Null input gives {0, 0}. Element 0 comes from bytes 4 to 7 and element 1 from bytes 0 to 3,
     * each read big-endian by bytesToInt32 and divided by 1,800,000. For example, 00 1B 77 40 in
     * the last four bytes gives element 0 = 1.0. Arrays.copyOfRange pads input of 4 to 7 bytes
     * with zeros, and input under 4 bytes throws inside the try, so both values stay 0.
     */
    public static double[] toLatLng(Byte[] bytes) {
        double[] coords = {0.0d, 0.0d};
        if (bytes == null) {
            return coords;
        }

        byte[] raw = new byte[bytes.length];
        int i = 0;
        for (Byte b : bytes) {
            raw[i] = b.byteValue();
            i++;
        }

        try {
            coords[0] = bytesToInt32(Arrays.copyOfRange(raw, 4, 8)) / 1800000.0d;
            coords[1] = bytesToInt32(Arrays.copyOfRange(raw, 0, 4)) / 1800000.0d;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coords;
    }


    /**
     * 计算等差数列在 [start, end] 内的最后一个元素
     */
    public static final int getProgressionLastElement(int start, int end, int step) {
        // A positive step lowers end by the distance between the residues of end and start, both
        // normalized into [0, step) so that negative values work. For example, start 1, end 10,
        // step 4 gives residues 2 and 1, diff 1, result 9 (1, 5, 9). When start >= end, end is
        // returned unchanged.
        if (step > 0) {
            if (start < end) {
                int endMod = end % step;
                int normalizedEnd = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int diff = (normalizedEnd - (startMod < 0 ? startMod + step : startMod)) % step;
                end -= diff < 0 ? diff + step : diff;
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            // A negative step mirrors the positive case by raising end. For example, start 10, end
            // 1, step -4 gives residues 2 and 1, diff 1, result 2 (10, 6, 2).
            if (start > end) {
                int positiveStep = -step;
                int startMod = start % positiveStep;
                int normalizedStart = startMod < 0 ? startMod + positiveStep : startMod;
                int endMod = end % positiveStep;
                int diff = (normalizedStart - (endMod < 0 ? endMod + positiveStep : endMod)) % positiveStep;
                end += diff < 0 ? diff + positiveStep : diff;
            }
        }
        return end;
    }

    /**
     * 01. 读字节
     */
    public static byte[] readFileBytes(final File file) {
        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            return null;
        }

        // Any failure is recorded with RecordService and returns null, the same result as a null
        // or missing file, so callers cannot tell these cases apart.
        try {
            FileInputStream inputStream = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            inputStream.read(bytes);
            inputStream.close();
            return bytes;
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * 02. 解决列名包含 · ` 的错误
     */
    public static int getColumnIndexSafe(Cursor cursor, String columnName) {
        // Tries the bare name first and retries with backticks only when the result is -1. The
        // second lookup throws IllegalArgumentException if that name is also absent.
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            return columnIndex;
        }

        String safeColumnName = "`" + columnName + "`";
        return cursor.getColumnIndexOrThrow(safeColumnName);
    }

    public static String getFastjsonVersion() {
        String fastjsonVersion = "unknown";
        // Reads the static VERSION field reflectively, first from BuildInfo and then from JSON. If
        // both attempts fail, only the second error is recorded and "unknown" is returned.
        try {
            Class<?> buildInfoClass = Class.forName("com.alibaba.fastjson.BuildInfo");
            Field field = buildInfoClass.getDeclaredField("VERSION");
            field.setAccessible(true);
            fastjsonVersion = (String) field.get(null);
        } catch (Throwable e) {
            try {
                TimeZone defaultTimeZone = JSON.defaultTimeZone;
                Field field = JSON.class.getDeclaredField("VERSION");
                field.setAccessible(true);
                fastjsonVersion = (String) field.get(null);
            } catch (Throwable e2) {
                RecordService.getInstance().recordException(e2);
            }
        }
        return fastjsonVersion;
    }

    /**
     * Reads four bytes big-endian, so FF FF FF FE gives -2. An array shorter than four bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    public static long bytesToInt32(byte[] bytes) {
        // 最高字节按 int 移位，结果带符号扩展为 long
        return ((bytes[0] & 255) << 24) | 0L | ((bytes[1] & 255) << 16) | ((bytes[2] & 255) << 8) | (bytes[3] & 255);
    }

    /**
     * Drops only spans of the same class with exactly this range and flag SPAN_EXCLUSIVE_EXCLUSIVE,
     * so repeated calls replace the span instead of stacking it.
     */
    public static void replaceSpan(Spannable spannable, Object span, int start, int end) {
        for (Object existing : spannable.getSpans(start, end, span.getClass())) {
            if (spannable.getSpanStart(existing) == start && spannable.getSpanEnd(existing) == end && spannable.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                spannable.removeSpan(existing);
            }
        }
        spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * Null is ignored and the mkdirs result is not checked, so callers that need the directory
     * must test for it themselves.
     */
    public static void mkdirsIfMissing(final File dir) {
        if (dir == null) {
            return;
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Reads one byte per call until -1, then decodes with the platform default charset. An
     * IOException discards what was read and returns an empty string. The stream is not closed
     * here.
     */
    public static String readStreamToString(InputStream stream) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int next = stream.read();
            while (next != -1) {
                buffer.write(next);
                next = stream.read();
            }
            return buffer.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Collects every registered feature whose public name equals the argument and throws when none
     * match. Returns true as soon as any match reports isSupported, so two same-named entries with
     * one supported still give true.
     */
    public static boolean isFeatureEnabled(String feature) {
        FeatureRegistry.Holder registry = FeatureHolders.defaultHolder;
        Collection all = FeatureRegistry.values();
        HashSet matches = new HashSet();

        for (Object candidate : all) {
            if (((Feature) candidate).getPublicName().equals(feature)) {
                matches.add(candidate);
            }
        }

        if (matches.isEmpty()) {
            throw new RuntimeException(Strings.concat("Unknown feature ", feature));
        }

        Iterator it = matches.iterator();
        while (it.hasNext()) {
            Feature item = (Feature) it.next();
            if (item.isSupported()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Appends the simple class name, an opening brace and the hex identity hash, as in
     * "ArrayList{1b6d3586". Anonymous classes have an empty simple name, so the text after the
     * last dot of the full name is used instead, for example "Foo$1".
     */
    public static void buildShortClassTag(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
            return;
        }
        String simpleName = value.getClass().getSimpleName();
        if (simpleName.length() <= 0) {
            simpleName = simpleName + value.getClass().getName();
            int lastDot = simpleName.lastIndexOf('.');
            if (lastDot > 0) {
                simpleName = simpleName.substring(lastDot + 1);
            }
        }
        sb.append(simpleName);
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(value)));
    }

    /**
     * 09. byte数组转16进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Null gives an empty string. %02X on a Byte prints the unsigned value, so -1 becomes FF.
        if (bytes == null) return "";
        StringBuilder buf = new StringBuilder();
        for (byte bt : bytes) {
            buf.append(String.format("%02X", bt));
        }
        return buf.toString();
    }

    /**
     * 10. byte数组转16进制字符串空白
     */
    public static String bytesToHexSpaced(byte[] bytes) {
        // Produces the same digits as bytesToHex, with a space after every pair including the
        // last: {1, -1} gives "01 FF ".
        if (bytes == null) return "";
        StringBuilder buf = new StringBuilder();
        for (byte bt : bytes) {
            buf.append(String.format("%02X ", bt));
        }
        return buf.toString();
    }

    /**
     * Unlike Arrays.copyOfRange, this throws ArrayIndexOutOfBoundsException instead of padding
     * when offset + length runs past the source.
     */
    public static byte[] copyRange(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        for (int index = offset; index < offset + length; index++) {
            result[index - offset] = source[index];
        }
        return result;
    }

    /**
     * Table-driven reflected CRC. The register starts at 0xFFFF, and each byte XOR the register's
     * low 8 bits selects a table entry, so the table needs at least 256 entries. The result is the
     * complement of the low 16 bits.
     */
    public static short crc16(int[] table, byte[] data) {
        int crc = 65535;
        for (byte b : data) {
            crc = (crc >>> 8) ^ table[(b ^ crc) & 255];
        }
        return (short) ((~crc) & 65535);
    }

    /**
     * Null is ignored and only IOException from close is swallowed. Other exceptions still
     * propagate.
     */
    public static void closeQuietly(ResourceHandle handle) {
        if (handle != null) {
            try {
                handle.close();
            } catch (IOException unused) {
            }
        }
    }

    /**
     * 01. Byte数组转byte数组
     */
    public static byte[] unboxBytes(Byte[] bytes) {
        byte[] unboxed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            unboxed[i] = bytes[i];
        }

        return unboxed;
    }

    /**
     * byte数组转Byte数组
     */
    public static Byte[] boxBytes(byte[] bytes) {
        Byte[] boxed = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            boxed[i] = bytes[i];
        }

        return boxed;
    }

    /**
     * 02. 获取byte转化为int的方法
     */
    public static int hexToInt(byte[] bytes) {
        // Reads the bytes as one big-endian unsigned number by formatting them to hex and parsing
        // in base 16: {0x01, 0x2C} gives "012C", which is 300. An empty array, or four bytes with
        // the top bit set, throws NumberFormatException.
        return Integer.parseInt(bytesToHexSpaced(bytes).replace(" ", ""), 16);
    }

    /**
     * 将 8 字节数据拆分为 4 个整数
     */
    public static void applyIntArrayFrame(ResultSink sink, Byte[] bytes) {
        // Slices of 2, 1, 2 and 3 bytes are taken at offsets 0, 2, 3 and 5. For example, 00 0A 05
        // 01 F4 00 00 64 gives {10, 5, 500, 100}. Any error is printed and the sink is left
        // untouched.
        if (bytes == null || bytes.length != 8) {
            return;
        }

        try {
            byte[] raw = unboxBytes(bytes);
            byte[] first = copyRange(raw, 0, 2);
            byte[] second = copyRange(raw, 2, 1);
            byte[] third = copyRange(raw, 3, 2);
            byte[] fourth = copyRange(raw, 5, 3);

            sink.setFrameValues(new int[]{
                    hexToInt(first),
                    hexToInt(second),
                    hexToInt(third),
                    hexToInt(fourth)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析 13 字节数据
     */
    public static void applyConfigFrame(ResultSink sink, Byte[] bytes) {
        // Stores the raw array first, then decodes three 2-byte words, a flag byte at index 6, and
        // three more 2-byte words from index 7. Unlike the other decoders, errors here are not
        // caught.
        if (bytes == null || bytes.length != 13) {
            return;
        }

        ResultBuffer out = sink.getBuffer();
        out.setRawBytes(bytes);

        byte[] raw = unboxBytes(bytes);
        out.setFirstWord(hexToInt(Arrays.copyOfRange(raw, 0, 2)));
        out.setSecondWord(hexToInt(Arrays.copyOfRange(raw, 2, 4)));
        out.setThirdWord(hexToInt(Arrays.copyOfRange(raw, 4, 6)));

        // 第7个字节
        Byte flagByte = bytes[6];
        // Writes into the buffer's own flags array, which must have at least 8 slots. Flag i is 1
        // when bit i is set, so 0x05 gives {1, 0, 1, 0, 0, 0, 0, 0}.
        int[] flags = out.getFlags();
        flags[0] = hasBitFlag(flagByte, 1);
        flags[1] = hasBitFlag(flagByte, 2);
        flags[2] = hasBitFlag(flagByte, 4);
        flags[3] = hasBitFlag(flagByte, 8);
        flags[4] = hasBitFlag(flagByte, 16);
        flags[5] = hasBitFlag(flagByte, 32);
        flags[6] = hasBitFlag(flagByte, 64);
        flags[7] = hasBitFlag(flagByte, 128);

        out.setFourthWord(hexToInt(Arrays.copyOfRange(raw, 7, 9)));
        out.setFifthWord(hexToInt(Arrays.copyOfRange(raw, 9, 11)));
        out.setSixthWord(hexToInt(Arrays.copyOfRange(raw, 11, 13)));
    }

    /**
     * 写入经纬度
     */
    public static void applyLocation(ResultSink sink, Byte[] bytes) {
        // Null input still yields {0, 0} through toLatLng, so the sink always receives a
        // two-element array.
        sink.setLocation(toLatLng(bytes));
    }


    /**
     * 写入 3 个整数
     */
    public static void applyTripleInts(ResultSink sink, Byte[] bytes) {
        // Each byte is sign-extended, so 0xFF stores -1, whereas hexToInt would read 255.
        if (bytes == null || bytes.length != 3) {
            return;
        }

        int[] ints = new int[3];
        try {
            for (int i = 0; i < bytes.length; i++) {
                ints[i] = bytes[i].byteValue();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }
        sink.setTriple(ints);
    }

    /**
     * 写入整数值，mode >= 2 时乘以 10
     */
    public static void applyIntValue(ResultSink sink, byte mode, Byte[] bytes) {
        // A failed conversion, such as null, empty or oversized input, is printed and 0 is
        // written. Otherwise 00 7B gives 123, or 1230 when mode is 2 or more; a negative mode is
        // not scaled.
        int value = 0;
        try {
            byte[] raw = unboxBytes(bytes);
            value = hexToInt(raw);
            if (mode >= 2) {
                value *= 10;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sink.setIntValue(value);
    }

    /**
     * 15. 将字符串写入文件（文件存在时，删除文件）
     */
    public static void writeStringToFile(final File targetFile, final String content) {
        // An existing regular file is deleted first, so the content replaces it rather than being
        // appended. If a directory sits at the path, it stays and the write failure goes to
        // RecordService.
        deleteRegularFile(targetFile);

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;

        try {
            targetFile.createNewFile();
            fileWriter = new FileWriter(targetFile);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
            bufferedWriter.flush();
            bufferedWriter.close();
            fileWriter.close();
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        } finally {
            // Closes again in case the try failed midway. Closing an already closed writer does
            // nothing for these classes.
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }

                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns 1 only when every bit of mask is set, so mask 3 needs both low bits.
     */
    public static int hasBitFlag(Byte flags, int mask) {
        return (flags.byteValue() & mask) == mask ? 1 : 0;
    }

    /**
     * 文件名包含 name，或文件 MD5 与 md5 相同时，删除该文件。
     *
     * @param dir
     * @param md5
     * @param name
     */
    public static void deleteMatchingFiles(final File dir, String md5, String name) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] items = dir.listFiles();
        if (items == null || items.length <= 0) {
            return;
        }

        for (File child : items) {
            if (child == null || !child.exists()) {
                continue;
            }

            // A name match skips the MD5 check, and MD5 is computed only when md5 is non-empty.
            // deleteRegularFile refuses directories, so a matching subdirectory only records
            // fileDeleteError, which carries the parent path rather than the child's.
            if (name != null && child.getName().contains(name)) {
                if (!deleteRegularFile(child)) {
                    RecordService.getInstance().recordEvent(
                            2, "fileDeleteError", "msg", dir.getAbsolutePath());
                }
            } else if (!TextUtils.isEmpty(md5) && md5.equals(
                    DataUtils.fileMd5(child.getAbsolutePath()))) {
                if (!deleteRegularFile(child)) {
                    RecordService.getInstance().recordEvent(
                            2, "fileDeleteError", "msg", dir.getAbsolutePath());
                }
            }
        }
    }

    /**
     * The comparison is case-sensitive: only exactly "GET" and "HEAD" return false, so "get"
     * returns true. A null method throws.
     */
    public static boolean requiresBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /**
     * 16. 删除文件夹 并且将无法删除的文件列表返回
     */
    public static List deleteDirRecursive(final File dir) {
        // Empties the directory through deleteDirectoryPath, which comes back here for each
        // subdirectory, then removes the directory itself and adds its path if that fails. Any
        // throwable is swallowed rather than propagated.
        List ret = new ArrayList();
        if ((dir == null) || !dir.exists() || !dir.isDirectory()) {
            return ret;
        }

        String path = "";
        try {
            path = dir.getAbsolutePath();
            ret = deleteDirectoryPath(path);
            if (!dir.delete()) {
                path = dir.getAbsolutePath();
                ret.add(path);
            }
        } catch (Throwable e) {
        }

        return ret;
    }

    /**
     * Rounds up to a power of two: 5 gives 1 << 3 = 8, and 8 stays 8. For 0 the shift is 32, which
     * Java masks to 0, giving 1. Values above 2^30 give Integer.MIN_VALUE.
     */
    public static int nextPowerOfTwo(int value) {
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }

    /**
     * Deletes files directly in dir except those named in keepLogs. Each subdirectory is cleared
     * completely through deleteDirRecursive, where keepLogs no longer applies. Returns the
     * absolute paths that could not be removed, and leaves dir itself in place.
     */
    public static List collectUndeletedFiles(final File dir, List keepLogs) {
        ArrayList undeletedFiles = new ArrayList();
        if (!dir.exists() || !dir.isDirectory()) {
            return undeletedFiles;
        }

        File[] items = dir.listFiles();
        if (items == null || items.length <= 0) {
            return undeletedFiles;
        }

        for (File item : items) {
            if (null == item || !item.exists()) {
                continue;
            } else if (item.isFile()) {
                if (keepLogs != null && keepLogs.contains(item.getName())) {
                    continue;
                }

                if (!deleteRegularFile(item)) {
                    undeletedFiles.add(item.getAbsolutePath());
                }
            } else if (item.isDirectory()) {
                List nextLevelList = deleteDirRecursive(item);
                if (nextLevelList.size() > 0) {
                    undeletedFiles.addAll(nextLevelList);
                }
            }
        }

        return undeletedFiles;
    }

    public static void deleteFileByPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        deleteRegularFile(new File(filePath));
    }

    /**
     * A null or empty path is not ignored: it is returned as the sole entry of the undeleted list.
     */
    public static List deleteDirectoryPath(String dirPath) {
        List undeletedFiles = new ArrayList();
        if (TextUtils.isEmpty(dirPath)) {
            undeletedFiles.add(dirPath);
            return undeletedFiles;
        }

        return collectUndeletedFiles(new File(dirPath), null);
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     *
     * 22. 删除文件
     */
    public static boolean deleteRegularFile(File file) {
        // Returns false for a missing path or anything that is not a regular file, so directories
        // are never removed here. A throwable from delete also gives false.
        if (!file.exists()) {
            return false;
        }

        if (!file.isFile()) {
            return false;
        }

        try {
            return file.delete();
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and returns the byte total. Neither stream is
     * flushed or closed, and IOException propagates.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        int n = inputStream.read(buffer);
        while (n >= 0) {
            outputStream.write(buffer, 0, n);
            count += n;
            n = inputStream.read(buffer);
        }
        return count;
    }

    public static Object checkNotNullWithValue(Object value, Object message) {
        if (value != null) {
            return value;
        }
        throw new NullPointerException(String.valueOf(message));
    }

    /**
     * Folds the high 32 bits into the low 32 bits as Long.hashCode does: (1L << 32) | 5 gives 1 ^
     * 5 = 4.
     */
    public static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }

    public static Object requireNonNullObj(Object value) {
        Objects.requireNonNull(value, "Argument must not be null");
        return value;
    }

    public static float checkFinite(float v, String name) {
        if (Float.isNaN(v)) {
            throw new IllegalArgumentException(Strings.concat(name, " must not be NaN"));
        }
        if (Float.isInfinite(v)) {
            throw new IllegalArgumentException(Strings.concat(name, " must not be infinite"));
        }
        return v;
    }

    /**
     * 检查本进程是否拥有权限（含 AppOps 检查）：0 已授权，-1 未授权，-2 被 AppOps 拒绝
     */
    public static int checkSelfPermission(Context context, String permission) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String packageName = context.getPackageName();
        int checkPermission = context.checkPermission(permission, pid, uid);
        int result = PermissionChecker.PERMISSION_DENIED;
        // A runtime denial returns -1 at once. A grant is then checked against AppOps only when
        // the permission maps to an op; otherwise it counts as granted directly.
        if (checkPermission != PackageManager.PERMISSION_DENIED) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (op != null) {
                // With no package name, the first package sharing this uid is used, and -1 is
                // returned if there is none.
                if (packageName == null) {
                    String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
                    if (packagesForUid == null || packagesForUid.length <= 0) {
                        return result;
                    }
                    packageName = packagesForUid[0];
                }
                int proxyUid = Process.myUid();
                String proxyPackageName = context.getPackageName();
                // The process's own package is checked with noteOpNoThrow, and any other
                // package through noteProxyOpNoThrow. Any mode other than 0 (allowed) returns -2.
                boolean isSelf = proxyUid == uid && ObjectsCompat.equals(proxyPackageName, packageName);
                int opMode = isSelf
                        ? AppOpsManagerCompat.noteOpNoThrow(context, op, uid, packageName)
                        : AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
                if (opMode != AppOpsManagerCompat.MODE_ALLOWED) {
                    return PermissionChecker.PERMISSION_DENIED_APP_OP;
                }
            }
            result = PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Splits the short big-endian: 0x12AB gives {0x12, 0xAB}. Masking with 65280 before shifting
     * keeps the high byte correct for negative values.
     */
    public static byte[] shortToBytes(short s) {
        return new byte[]{(byte) ((65280 & s) >> 8), (byte) ((s & 255) >> 0)};
    }

    public FaceUtils(boolean enabled, Configuration config) {
    }

    /**
     * Only VirtualMachineError, ThreadDeath and LinkageError are rethrown. Any other throwable
     * returns normally for the caller to handle.
     */
    public static void rethrowFatal(Throwable e) {
        if (e instanceof VirtualMachineError) {
            throw ((VirtualMachineError) e);
        } else if (e instanceof ThreadDeath) {
            throw ((ThreadDeath) e);
        } else if (e instanceof LinkageError) {
            throw ((LinkageError) e);
        }
    }

    /**
     * Returns false when there is no protocol content, or when no next protocol exists or is
     * pending. A document config starts verification only for NFC documents and otherwise falls
     * through to false, while a client config always starts client verification. Any other type,
     * or a pending flag with no next object, logs nextFlowError, reports Z1025 with the method and
     * returns true.
     */
    @Override
    public boolean gotoNextFlow(Context ctx, String method, String uri, Map headers) {
        ProtocolContent protocolContent = FaceSessionManager.getInstance().getProtocolContent();
        if (null == protocolContent) {
            return false;
        }

        boolean hasNextProtocol = protocolContent.hasNextProtocol();

        Object nextPro = protocolContent.getNextProtocol();
        String currentPro = protocolContent.getCurrentProtocolName();

        if (null != nextPro) {
            RecordService.getInstance().recordEvent(2, "nextFlowRight", "name", currentPro, "code", method);
            if (nextPro instanceof AndroidDocConfig) {
                if (FaceSessionManager.getInstance().isNfcDoc()) {
                    return VerifyStarter.startDocVerify(ctx, headers);
                }
            } else if (nextPro instanceof AndroidClientConfig) {
                return VerifyStarter.startClientVerify(ctx, headers);
            } else {
                RecordService.getInstance().recordEvent(2, "nextFlowError", "name", currentPro, "code", method);
                FaceSessionManager.getInstance().reportErrorAndExit("Z1025", method);
                return true;
            }
        } else if (null == nextPro && hasNextProtocol) {
            RecordService.getInstance().recordEvent(2, "nextFlowError", "name", currentPro, "code", method);
            FaceSessionManager.getInstance().reportErrorAndExit("Z1025", method);
            return true;
        }

        return false;
    }

    // 获取当前流程的方法
    @Override
    public String getCurrentFlow() {
        ProtocolContent protocolContent = FaceSessionManager.getInstance().getProtocolContent();
        if (null == protocolContent) {
            return null;
        }
        String currentPro = protocolContent.getCurrentProtocolName();
        return null;
    }

    @Override
    public void onInitialize(FlowEntry entry) {
    }

    /**
     * Ignores both arguments and returns a new EmptyCallResult on each call.
     */
    @Override
    public CallResult createCallResult(int a, int b) {
        return new EmptyCallResult();
    }

    @Override
    public void onReset() {
    }
}
