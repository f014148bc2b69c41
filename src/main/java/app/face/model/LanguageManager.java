/*
 * Resolves localized UI strings in three layers: custom configuration from loadConfig, then JSON
 * language packs cached in the dtf/lang cache folder, then Android string resources in the session
 * language. updateLanguages and preloadLanguages call downloadLanguage for each prefix from
 * getLanguageList. Each download runs as a background task, renames a placeholder-version file to
 * the version inside it, and deletes other versions of the same language. getString loads every
 * prefix's pack into the static langStrings map on first use in a session, and reset clears that
 * state once no activity remains. The session language is FaceSessionManager's agent id, which
 * applyAppLanguage sets.
 */
package app.face.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.Coll;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.verify.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.task.TaskExecutor;
import app.faceverify.ActivityStack;
import app.faceverify.FaceUtils;
import app.pelsafen.capture.FaceSessionManager;

public final class LanguageManager {
    /**
     * Flattened pack strings keyed "PREFIX_subkey". Null means not yet loaded this session; once
     * created, the map is not reloaded until reset.
     */
    private static HashMap langStrings;
    /**
     * Pack prefixes read from the string resources, loaded once and kept across resets.
     */
    private static List<String> languages;
    /**
     * True when the session language is unset or equals the device language, so plain context
     * resources serve fallbacks.
     */
    private static boolean useFallbackLang;
    /**
     * Resources rebuilt for the session locale when it differs from the device language.
     */
    private static Resources langResources;
    /**
     * Overrides from loadConfig, keyed by GUIDE_, FACE_, DOC_ or NFC_ plus the field name.
     */
    private static HashMap configValues;

    /**
     * Replaces "v000000" in the file path with the "version" value from the file's JSON, so
     * DTF_FACE_EN_v000000.json with version v12 becomes DTF_FACE_EN_v12.json. Returns that version
     * on success, and an empty string when the key is missing, parsing throws or the rename fails.
     */
    public static String renameByVersion(File file) {
        try {
            JSONObject json = readJsonFile(file);
            if (json.containsKey("version")) {
                String version = json.getString("version");
                if (file.renameTo(new File(file.getAbsolutePath().replace("v000000", version)))) {
                    return version;
                }
            }
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * Deletes each cached file of this prefix and language whose version differs from version,
     * leaving one version per language. A null context does nothing.
     */
    public static void removeOutdatedFiles(Context context, String language, String version, String prefix) {
        if (context != null) {
            File[] files = new File(context.getCacheDir(), "/dtf/lang/").listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    String fileVersion = parseVersionFromName(name);
                    String lang = parseLangFromFileName(name, prefix);
                    if (language.toUpperCase().equals(lang)) {
                        if (!fileVersion.equals(version)) {
                            FaceUtils.deleteRegularFile(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads custom texts from a JSON string (type 0), a file path (1) or an asset path (2), and
     * returns an empty string on success or the error text. Only a type 0 parse failure sets model
     * to null and keeps the previous configValues. A failing file or asset leaves model as the
     * empty object, so configValues is replaced by an empty map. Example:
     * {"faceConfig":{"title":"Hi"}} stores FACE_title as "Hi".
     */
    public static String loadConfig(int type, String content) {
        RecordService.getInstance().recordEvent(2, "customContent", "type", "text");
        JSONObject model = new JSONObject();
        StringBuilder result = new StringBuilder();
        if (type == 0) {
            try {
                // Assuming content is a JSON string
                model = JSON.parseObject(content);
            } catch (Throwable e) {
                result.append("格式非法");
                model = null;
            }
        } else if (2 == type) {
            try {
                // Assuming content is the asset path
                InputStream stream = FaceSessionManager.getInstance().getContextOrInit().getAssets().open(content);
                String text = FaceUtils.readStreamToString(stream);
                stream.close();
                model = JSON.parseObject(text);
            } catch (Throwable th) {
                result.append(RecordService.getStackTraceString(th));
                RecordService.getInstance().recordException(th);
            }
        } else if (1 == type) {
            try {
                // Assuming content is the file path
                model = readJsonFile(new File(content));
            } catch (Throwable th) {
                result.append(RecordService.getStackTraceString(th));
                RecordService.getInstance().recordException(th);
            }
        } else {
            // Unknown types return at once and leave configValues untouched.
            result.append("参数类型非法");
            return result.toString();
        }
        if (model != null) {
            configValues = new HashMap();
            for (String key : model.keySet()) {
                // Top-level values that are not JSON objects, and groups with any other name, are
                // skipped.
                JSONObject group = model.get(key) instanceof JSONObject ? model.getJSONObject(key) : null;
                if (group != null) {
                    if ("guideConfig".equals(key)) {
                        // guideConfig values are also merged into the session's extra params,
                        // besides being stored with the GUIDE_ prefix.
                        FaceSessionManager.getInstance().mergeExtraParams(group);
                        for (String k : group.keySet()) {
                            configValues.put("GUIDE_" + k, group.get(k));
                        }
                    } else if ("faceConfig".equals(key)) {
                        for (String k : group.keySet()) {
                            configValues.put("FACE_" + k, group.get(k));
                        }
                    } else if ("docConfig".equals(key)) {
                        for (String k : group.keySet()) {
                            configValues.put("DOC_" + k, group.get(k));
                        }
                    } else if ("nfcConfig".equals(key)) {
                        for (String k : group.keySet()) {
                            configValues.put("NFC_" + k, group.get(k));
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * 获取并设置从App侧传入的语言参数
     * @param params 配置参数
     */
    public static void applyAppLanguage(Map<String, Object> params, String caller) {
        if (params != null && params.containsKey("ext_params_key_languageFromApp")) {
            Object languageFromApp = params.get("ext_params_key_languageFromApp");
            if (languageFromApp instanceof String) {
                String language = (String) languageFromApp;
                if (!TextUtils.isEmpty(language)) {
                    // Only these tags are accepted. Any other value is still recorded, with
                    // acceptConfig 0, but leaves the agent id unchanged.
                    boolean langValid = "en".equals(language) || "in".equals(language) || "ja".equals(language) || "ko".equals(language)
                            || "zh-CN".equals(language) || "zh-HK".equals(language) || "zh-TW".equals(language);
                    RecordService.getInstance().recordEvent(4, "zimLan", "status", "init", "caller", caller,
                             "acceptConfig", (langValid ? "1" : "0"), "value", language);
                    if (langValid) {
                        // getString and the download methods read the language back through
                        // getAgentId.
                        FaceSessionManager.getInstance().setAgentId(language);
                    }
                }
            }
        }
    }

    /**
     * Starts a background download of one prefix's pack for one language unless a matching file is
     * already cached. File names follow DTF_<prefix>_<LANGUAGE>_<version>.json, so prefix FACE,
     * language en and no version give DTF_FACE_EN_v000000.json. The URL pattern is filled with the
     * lower-case prefix and the language as given.
     */
    private static void downloadLanguage(final Context context, String version, final String language, final String prefix) {
        // A blank version becomes the placeholder, which isLangFileCached treats as "any version
        // of that language".
        String resolvedVersion = ValidationUtils.isBlank(version) ? "v000000" : version;
        if (!isLangFileCached(context, resolvedVersion, language, prefix)) {
            if (context != null) {
                String urlPattern = ResourceUtils.getString(context, R.string.faceproguard_lang_uri_pattern);
                if (!android.text.TextUtils.isEmpty(urlPattern)) {
                    final String fileName = String.format("DTF_%s_%s_%s.json", prefix, language.toUpperCase(), resolvedVersion);
                    final String url = String.format(urlPattern, prefix.toLowerCase(), language);
                    File folder = new File(context.getCacheDir() + "/dtf/lang/");
                    if (!folder.exists()) {
                        // The folder is created first so that the file path below points into an
                        // existing directory.
                        folder.mkdirs();
                    }
                    final File file = new File(folder.getAbsolutePath(), fileName);
                    try {
                        TaskExecutor.execute(() -> {
                            if (FileDownloader.isFileReady(url, context.getCacheDir() + "/dtf/lang/", fileName, 0)) {
                                // A placeholder file is renamed to the version found inside it
                                // before pruning; if the rename fails, nothing is pruned.
                                if ("v000000".equals(resolvedVersion)) {
                                    String newFileVersion = renameByVersion(file);
                                    if (!ValidationUtils.isBlank(newFileVersion)) {
                                        removeOutdatedFiles(context, language, newFileVersion, prefix);
                                    }
                                } else {
                                    removeOutdatedFiles(context, language, resolvedVersion, prefix);
                                }
                                // The Prefs flag named prefix_language is true while the last
                                // download failed; preloadLanguages reads it to retry.
                                Prefs.putBoolean(String.format("%s_%s", prefix, language), false);
                            } else {
                                Prefs.putBoolean(String.format("%s_%s", prefix, language), true);
                                RecordService.getInstance().recordEvent(4, "MultiLanException", "downloadErrMsg", url);
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions raised while submitting the task land here: the target file
                        // is deleted and the failure flag is set.
                        FaceUtils.deleteRegularFile(file);
                        RecordService.getInstance().recordEvent(4, "MultiLanException", "DownloadErrMsg", e.getMessage());
                        Prefs.putBoolean(String.format("%s_%s", prefix, language), true);
                    }
                }
            }
        }
    }

    /**
     * Flattens one pack into langStrings under "prefix_key". A nested object contributes its own
     * keys and drops the group name, and a plain value keeps its key. For example,
     * {"g":{"k":"v"},"x":"y"} with prefix FACE adds FACE_k and FACE_x. When two groups share a
     * sub-key, one overwrites the other.
     */
    private static void flattenToCache(JSONObject model, String prefix) {
        for (String key : model.keySet()) {
            Object object = model.get(key);
            if (object instanceof JSONObject) {
                JSONObject json = (JSONObject) object;
                if (langStrings != null && json != null) {
                    for (String subKey : json.keySet()) {
                        if (subKey != null) {
                            Object value = json.get(subKey);
                            langStrings.put(prefix + "_" + subKey, value);
                        }
                    }
                }
            } else {
                synchronized (langStrings) {
                    langStrings.put(prefix + "_" + key, object);
                }
            }
        }
    }

    /**
     * Returns an empty object when the file is missing or when reading or parsing throws, and
     * records the error as an event.
     */
    private static JSONObject readJsonFile(File file) {
        try {
            if (file.exists()) {
                InputStream inputStream = new FileInputStream(file);
                String text = FaceUtils.readStreamToString(inputStream);
                inputStream.close();
                return JSON.parseObject(text);
            }
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(4, "MultiLanException", "errMsg", RecordService.getStackTraceString(e));
        }
        return new JSONObject();
    }

    /**
     * Config overrides from loadConfig take precedence over pack and resource strings for the same
     * key.
     */
    public static String getConfigString(Context context, String key, int resourceId) {
        if (configValues != null && configValues.containsKey(key)) {
            return String.valueOf(configValues.get(key));
        }
        return getString(context, key, resourceId);
    }

    /**
     * Config overrides apply only while the session has no language override; with an override,
     * the key goes straight to getString.
     */
    public static String getFaceString(Context context, String name, int resourceId) {
        String key = "FACE_" + name;
        if (FaceSessionManager.getInstance().getLanguageOverride() == null) {
            return getConfigString(context, key, resourceId);
        }
        return getString(context, key, resourceId);
    }

    /**
     * Follows the same rule as getFaceString with the GUIDE_ prefix. Here the resource id comes
     * before the key.
     */
    public static String getGuideString(Context context, int resourceId, String key) {
        String guideKey = "GUIDE_" + key;
        if (FaceSessionManager.getInstance().getLanguageOverride() == null) {
            return getConfigString(context, guideKey, resourceId);
        }
        return getString(context, guideKey, resourceId);
    }

    /**
     * Returns the version of the first cached file for this language and prefix, or an empty
     * string. If several versions are present, the listing order decides; downloadLanguage prunes
     * them to one.
     */
    private static String findVersionFor(Context context, String language, String prefix) {
        if (context == null) {
            return "";
        }
        File[] files = new File(context.getCacheDir(), "/dtf/lang/").listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName();
                String lang = parseLangFromFileName(fileName, prefix);
                if (language.toUpperCase().equals(lang)) {
                    return parseVersionFromName(fileName);
                }
            }
        }
        return "";
    }

    /**
     * Extracts the language from a pack file name. For example, DTF_FACE_EN_v12.json with prefix
     * FACE leaves EN_v12.json and returns EN. A name that lacks the prefix, or has no underscore
     * after it, gives an empty string.
     */
    private static String parseLangFromFileName(String name, String prefix) {
        if (name.contains(prefix)) {
            name = name.replace("DTF_" + prefix + "_", "");
            int end = name.lastIndexOf("_");
            if (end > 0) {
                return name.substring(0, end);
            }
        }
        return "";
    }

    /**
     * Looks up the key in the pack strings, loading them on first use, then falls back to the
     * Android string def in the session language. A def of -1 means no resource fallback and
     * yields an empty string.
     */
    public static String getString(Context context, String key, int def) {
        if (!TextUtils.isEmpty(key)) {
            if (langStrings == null) {
                synchronized (LanguageManager.class) {
                    if (langStrings == null) {
                        langStrings = new HashMap();
                    }
                }
                // If any prefix lacks a file in the session language, language switches to en, and
                // the switch also holds for the remaining prefixes and for the loading loop. For
                // example, ja present for FACE but missing for GUIDE loads the en files of both.
                String language = FaceSessionManager.getInstance().getAgentId();
                boolean hasAllFiles = true;
                Iterator<String> it = getLanguageList(context).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String prefix = it.next();
                    String version = findVersionFor(context, language, prefix);
                    if (ValidationUtils.isBlank(version)) {
                        language = "en";
                        version = findVersionFor(context, language, prefix);
                    }
                    // A prefix with neither language cached stops loading. langStrings stays empty
                    // and, being non-null, is not retried until reset.
                    if (ValidationUtils.isBlank(version)) {
                        hasAllFiles = false;
                        break;
                    }
                }
                if (hasAllFiles && context != null) {
                    for (String prefixName : getLanguageList(context)) {
                        try {
                            String fileVersion = findVersionFor(context, language, prefixName);
                            String langFileName = String.format("DTF_%s_%s_%s.json", prefixName, language.toUpperCase(), fileVersion);

                            File langFile = new File(context.getCacheDir() + "/dtf/lang/", langFileName);
                            flattenToCache(readJsonFile(langFile), prefixName);
                        } catch (JSONException e) {
                        }
                    }
                }
            }
            // Pack values can be any JSON value and are turned into text with toString.
            if (langStrings != null && langStrings.containsKey(key)) {
                try {
                    return langStrings.get(key).toString();
                } catch (JSONException e) {
                }
            }
        }
        if (def == -1) {
            return "";
        }
        // The resource source is chosen once per session: either plain context resources, or a
        // Resources copy for the session locale.
        if (!useFallbackLang && langResources == null) {
            String sessionLanguage = FaceSessionManager.getInstance().getAgentId();
            if (sessionLanguage == null || sessionLanguage.equals(DeviceUtils.getLanguage())) {
                useFallbackLang = true;
            } else {
                Resources resources = null;
                String locale = FaceSessionManager.getInstance().getAgentId();
                if (context != null) {
                    try {
                        String region = "";
                        // A tag such as zh-CN is split into language zh and region CN for the
                        // Locale.
                        if (locale.contains("-")) {
                            String[] arr = locale.split("-");
                            region = arr[1];
                            locale = arr[0];
                        }
                        RecordService.getInstance().recordEvent(4, "zimLan", "status", "create", "lan", locale, "region", region);
                        Configuration configuration = new Configuration(context.getResources().getConfiguration());
                        configuration.setLocale(new Locale(locale, region));
                        resources = context.createConfigurationContext(configuration).getResources();
                    } catch (Throwable th) {
                    }
                }
                langResources = resources;
            }
        }
        if (useFallbackLang) {
            return ResourceUtils.getString(context, def);
        }
        // Reached when building the localized Resources threw or the context was null.
        if (langResources == null) {
            return "";
        }
        return langResources.getString(def);
    }

    /**
     * Loads the prefix list lazily with double-checked locking; Arrays.asList returns a fixed-size
     * list.
     */
    private static List<String> getLanguageList(Context context) {
        if (languages == null) {
            synchronized (LanguageManager.class) {
                if (languages == null) {
                    languages = Arrays.asList(ResourceUtils.listLanguages(context));
                }
            }
        }
        return languages;
    }

    /**
     * Takes the text between the last underscore and the last dot, so DTF_FACE_EN_v12.json gives
     * v12. A name without a dot is logged and yields an empty string.
     */
    private static String parseVersionFromName(String fileName) {
        try {
            String tempVersion = fileName.substring(0, fileName.lastIndexOf("."));
            return tempVersion.substring(fileName.lastIndexOf("_") + 1);
        } catch (StringIndexOutOfBoundsException e) {
            RecordService.getInstance().recordEvent(4, "MultiLanException", "errMsg", RecordService.getStackTraceString(e));
            return "";
        }
    }

    /**
     * With a blank or placeholder version, any cached file of this prefix and language counts;
     * otherwise only the exact versioned file does.
     */
    private static boolean isLangFileCached(Context context, String version, String language, String prefix) {
        if (context == null) {
            return false;
        }
        if (ValidationUtils.isBlank(version) || "v000000".equals(version)) {
            File folder = new File(context.getCacheDir() + "/dtf/lang/");
            if (!folder.exists()) {
                return false;
            }
            File[] files = folder.listFiles();
            if (files == null) {
                return false;
            }
            for (File file : files) {
                if (parseLangFromFileName(file.getName(), prefix).equals(language.toUpperCase())) {
                    return true;
                }
            }
            return false;
        }
        return new File(context.getCacheDir() + "/dtf/lang/", String.format("DTF_%s_%s_%s.json", prefix, language.toUpperCase(), version)).exists();
    }

    /**
     * For each prefix, downloads the session-language pack when the last attempt was flagged as
     * failed or none is cached. It also downloads the en pack when none is cached, so getString's
     * en fallback has a file.
     */
    public static void preloadLanguages(Context context) {
        String language = FaceSessionManager.getInstance().getAgentId();
        for (String prefix : getLanguageList(context)) {
            if (Prefs.getBoolean(String.format("%s_%s", prefix, language)) || !isLangFileCached(context, null, language, prefix)) {
                downloadLanguage(context, "v000000", language, prefix);
            }
            if (!isLangFileCached(context, null, "en", prefix)) {
                downloadLanguage(context, "v000000", "en", prefix);
            }
        }
    }

    /**
     * Clears per-session state only when ActivityStack reports empty. Prefs flags are
     * kept.
     */
    public static void reset() {
        // The prefix list in languages is kept, so it is read from resources only once.
        if (!ActivityStack.getInstance().isNotEmpty()) {
            langStrings = null;
            langResources = null;
            configValues = null;
            useFallbackLang = false;
        }
    }

    /**
     * Fetches packs at the version named by server config: the client config's multiLangVer when
     * set, otherwise the doc config's, otherwise blank, which downloadLanguage turns into the
     * placeholder. The en pack is also fetched unless en is already the session language.
     */
    public static void updateLanguages(Context context) {
        String language = FaceSessionManager.getInstance().getAgentId();
        for (String prefix : getLanguageList(context)) {
            String version = "";
            AndroidClientConfig clientConfig = FaceSessionManager.getInstance().getAndroidClientConfig();
            Coll coll = clientConfig != null ? clientConfig.getColl() : null;
            if (coll != null && !TextUtils.isEmpty(coll.multiLangVer)) {
                version = coll.multiLangVer;
            } else {
                AndroidDocConfig documentConfig = FaceSessionManager.getInstance().getDocConfig();
                Coll docColl = documentConfig != null ? documentConfig.getColl() : null;
                if (docColl != null) {
                    version = docColl.multiLangVer;
                }
            }
            downloadLanguage(context, version, language, prefix);
            if (!"en".equals(language)) {
                downloadLanguage(context, version, "en", prefix);
            }
        }
    }
}
