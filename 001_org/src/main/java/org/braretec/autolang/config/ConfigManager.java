/*
 * Reads a JSON settings file into typed fields and exposes them through getters. If the file is
 * missing, it writes a starter file first. load drives a fixed sequence: general settings, then
 * the LibreTranslate connection settings, then the language list. The language step can call the
 * LibreTranslate languages endpoint, using the base URL, remote flag and API key read just before
 * it. Any exception escaping that sequence ends in a fallback of English as default plus English,
 * Spanish and French. All values live in mutable instance fields and one map that later loads
 * overwrite.
 */
package org.braretec.autolang.config;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.braretec.autolang.libs.gson.Gson;
import org.braretec.autolang.libs.gson.GsonBuilder;
import org.braretec.autolang.libs.gson.JsonArray;
import org.braretec.autolang.libs.gson.JsonElement;
import org.braretec.autolang.libs.gson.JsonObject;
import org.braretec.autolang.libs.gson.JsonParser;
import org.braretec.autolang.locale.Language;

/**
 * When a section is present but one of its keys is missing, that key takes the inline default in
 * the loader. When a whole section is absent, its fields keep their current values: the
 * initializers below on the first load, or the previous load's values afterwards.
 */
public class ConfigManager {
    private final Path configFile;
    private final Logger logger;
    /**
     * Pretty printing only affects the starter file written by saveDefaults, so it is laid out for
     * hand editing.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * Keys are always lower-cased with Locale.ROOT, which is why the lookup methods lower-case
     * their argument the same way. A later put with the same code replaces the earlier entry.
     */
    private Map<String, Language> languagesByCode = new HashMap<>();
    private Language defaultLanguage;
    /**
     * Only assigned when the languages section is an object. The array form and a missing section
     * leave whatever value it already had.
     */
    private boolean languagesAutoFromLibreTranslate = false;
    /**
     * An empty include set means no restriction. Both sets filter only codes fetched from
     * LibreTranslate, never the static or array entries.
     */
    private Set<String> languagesInclude = new HashSet<>();
    private Set<String> languagesExclude = new HashSet<>();
    
    private int maxTranslationThreads = 4;
    /**
     * Only stored and returned here. The language fetch below uses its own fixed five-second
     * timeouts instead.
     */
    private int translationTimeoutMs = 3000;
    
    private boolean cacheEnabled = true;
    private int cacheSize = 500;
    private int cacheTtlSeconds = 0;
    
    private boolean autodetectEnabled = true;
    private int minMessagesBeforeDetect = 3;
    private double autodetectConfidenceThreshold = 0.8;
    private boolean clientLocaleEnabled = true;
    private boolean clientLocaleAutoAccept = true;
    
    private String storageType = "sqlite";
    private String sqliteFile = "config/autolang/languages.db";
    
    private boolean logMessages = false;
    
    private String detectorType = "lingua";

    private boolean libreTranslateEnabled = false;
    private String libreTranslateBaseUrl = "http://localhost:5000";
    private boolean libreTranslateAllowRemote = false;
    private String libreTranslateApiKey = "";

    private boolean localModelEnabled = false;
    private String localModelCommand = "";
    
    /**
     * Only stores its arguments. Every setting keeps its initializer and defaultLanguage stays
     * null until load runs.
     */
    public ConfigManager(Path configFile, Logger logger) {
        this.configFile = configFile;
        this.logger = logger;
    }
    
    public void load() {
        try {
            // If configFile has no parent, getParent returns null, and the exception this causes
            // lands in the catch below, so built-in defaults are used.
            Files.createDirectories(configFile.getParent());
            
            if (!Files.exists(configFile)) {
                // The starter file is then read back, so a first run goes through the same parsing
                // path as later runs. If writing failed, readString throws and the catch applies
                // defaults.
                saveDefaults();
            }
            
            String content = Files.readString(configFile, StandardCharsets.UTF_8);
            // A top level that is not a JSON object makes getAsJsonObject throw, which also routes
            // to the fallback.
            JsonObject config = JsonParser.parseString(content).getAsJsonObject();
            
            loadBasicSettings(config);
            loadLibreTranslateSettings(config); // Load LibreTranslate first
            loadLanguages(config); // Then load languages (which may fetch from LibreTranslate)
            
        } catch (Exception e) {
            logger.error("Failed to load config, using defaults", e);
            // Any fields already set by a partly completed load keep those values. For example, if
            // loadBasicSettings succeeded and a language entry without a code threw, the thread
            // count read from the file stays in effect.
            loadDefaults();
        }
    }
    
    /**
     * Example: "cache": {"size": 100} yields enabled true, size 100 and ttl 0. A file with no
     * cache key leaves all three fields untouched. A value of the wrong type, such as a string for
     * size, throws and aborts the whole load into its fallback.
     */
    private void loadBasicSettings(JsonObject config) {
        if (config.has("default-language")) {
            String defCode = config.get("default-language").getAsString();
            // The display name is the code itself, so "de" becomes Language("de", "de"). It is not
            // looked up in the language list, and the code is not lower-cased here.
            defaultLanguage = new Language(defCode, defCode);
        } else {
            defaultLanguage = new Language("en", "English");
        }
        
        if (config.has("max-translation-threads")) {
            maxTranslationThreads = config.get("max-translation-threads").getAsInt();
        }
        
        if (config.has("translation-timeout-ms")) {
            translationTimeoutMs = config.get("translation-timeout-ms").getAsInt();
        }
        
        if (config.has("cache")) {
            JsonObject cache = config.getAsJsonObject("cache");
            cacheEnabled = cache.has("enabled") ? cache.get("enabled").getAsBoolean() : true;
            cacheSize = cache.has("size") ? cache.get("size").getAsInt() : 500;
            cacheTtlSeconds = cache.has("ttl-seconds") ? cache.get("ttl-seconds").getAsInt() : 0;
        }
        
        if (config.has("autodetect")) {
            JsonObject auto = config.getAsJsonObject("autodetect");
            autodetectEnabled = auto.has("enabled") ? auto.get("enabled").getAsBoolean() : true;
            minMessagesBeforeDetect = auto.has("min-messages") ? auto.get("min-messages").getAsInt() : 3;
            autodetectConfidenceThreshold = auto.has("confidence-threshold") ? auto.get("confidence-threshold").getAsDouble() : 0.8;
        }
        if (config.has("client-locale")) {
            JsonObject cl = config.getAsJsonObject("client-locale");
            clientLocaleEnabled = cl.has("enabled") ? cl.get("enabled").getAsBoolean() : true;
            clientLocaleAutoAccept = cl.has("auto-accept") ? cl.get("auto-accept").getAsBoolean() : true;
        }
        
        if (config.has("storage")) {
            JsonObject storage = config.getAsJsonObject("storage");
            storageType = storage.has("type") ? storage.get("type").getAsString() : "sqlite";
            sqliteFile = storage.has("sqlite-file") ? storage.get("sqlite-file").getAsString() : "config/autolang/languages.db";
        }
        
        if (config.has("privacy")) {
            JsonObject privacy = config.getAsJsonObject("privacy");
            logMessages = privacy.has("log-messages") ? privacy.get("log-messages").getAsBoolean() : false;
        }
        
        if (config.has("detector")) {
            JsonObject detector = config.getAsJsonObject("detector");
            detectorType = detector.has("type") ? detector.get("type").getAsString() : "lingua";
        }

        if (config.has("local-model")) {
            JsonObject lm = config.getAsJsonObject("local-model");
            localModelEnabled = lm.has("enabled") ? lm.get("enabled").getAsBoolean() : false;
            localModelCommand = lm.has("command") ? lm.get("command").getAsString() : "";
        }
    }
    
    /**
     * Two shapes are accepted. One is a plain array of {code, name} objects. The other is an
     * object with auto-from-libretranslate, include, exclude and a static array. Any other element
     * type adds nothing and falls through to the three-language fallback.
     */
    private void loadLanguages(JsonObject config) {
        // The language map and the include and exclude filters are rebuilt on every load, so
        // codes removed from the file disappear.
        languagesByCode.clear();
        languagesInclude.clear();
        languagesExclude.clear();
        
        if (config.has("languages")) {
            JsonElement langsElem = config.get("languages");
            
            if (langsElem.isJsonArray()) {
                JsonArray langs = langsElem.getAsJsonArray();
                for (JsonElement elem : langs) {
                    if (elem.isJsonObject()) {
                        JsonObject langObj = elem.getAsJsonObject();
                        // An entry without "code" makes get return null, and the resulting
                        // NullPointerException aborts the load into the fallback in load.
                        // Non-object array elements are simply skipped.
                        String code = langObj.get("code").getAsString().toLowerCase(Locale.ROOT);
                        // A missing name falls back to the lower-cased code, e.g. {"code": "DE"}
                        // gives Language("de", "de").
                        String name = langObj.has("name") ? langObj.get("name").getAsString() : code;
                        languagesByCode.put(code, new Language(code, name));
                    }
                }
            } else if (langsElem.isJsonObject()) {
                JsonObject langsObj = langsElem.getAsJsonObject();
                // True only when the key exists and holds true; an absent key means false.
                languagesAutoFromLibreTranslate = langsObj.has("auto-from-libretranslate") && 
                    langsObj.get("auto-from-libretranslate").getAsBoolean();
                
                if (langsObj.has("include") && langsObj.get("include").isJsonArray()) {
                    // Lower-cased so that membership tests match the lower-cased, trimmed codes
                    // checked in fetchLanguagesFromLibreTranslate.
                    langsObj.getAsJsonArray("include").forEach(e -> languagesInclude.add(e.getAsString().toLowerCase(Locale.ROOT)));
                }
                if (langsObj.has("exclude") && langsObj.get("exclude").isJsonArray()) {
                    langsObj.getAsJsonArray("exclude").forEach(e -> languagesExclude.add(e.getAsString().toLowerCase(Locale.ROOT)));
                }
                
                // Load static languages first
                if (langsObj.has("static") && langsObj.get("static").isJsonArray()) {
                    JsonArray staticLangs = langsObj.getAsJsonArray("static");
                    for (JsonElement elem : staticLangs) {
                        if (elem.isJsonObject()) {
                            JsonObject langObj = elem.getAsJsonObject();
                            String code = langObj.get("code").getAsString().toLowerCase(Locale.ROOT);
                            String name = langObj.has("name") ? langObj.get("name").getAsString() : code;
                            languagesByCode.put(code, new Language(code, name));
                        }
                    }
                }
                
                // Then fetch from LibreTranslate if enabled
                if (languagesAutoFromLibreTranslate && libreTranslateEnabled) {
                    fetchLanguagesFromLibreTranslate();
                }
            }
        }
        
        // Covers a missing section, an empty array, and the object form when the static list is
        // absent and the fetch added nothing.
        if (languagesByCode.isEmpty()) {
            languagesByCode.put("en", new Language("en", "English"));
            languagesByCode.put("es", new Language("es", "Spanish"));
            languagesByCode.put("fr", new Language("fr", "French"));
        }
    }
    
    private void loadLibreTranslateSettings(JsonObject config) {
        if (config.has("libretranslate")) {
            JsonObject lt = config.getAsJsonObject("libretranslate");
            libreTranslateEnabled = lt.has("enabled") ? lt.get("enabled").getAsBoolean() : false;
            libreTranslateBaseUrl = lt.has("base-url") ? lt.get("base-url").getAsString() : "http://localhost:5000";
            libreTranslateAllowRemote = lt.has("allow-remote") ? lt.get("allow-remote").getAsBoolean() : false;
            libreTranslateApiKey = lt.has("api-key") ? lt.get("api-key").getAsString() : "";
        }
    }
    
    /**
     * Returns quietly when the URL is remote and not allowed, when both endpoints answer with a
     * non-200 status, or when the body is not an array. Every exception is logged as a warning and
     * swallowed, so load continues with whatever static entries exist.
     */
    private void fetchLanguagesFromLibreTranslate() {
        try {
            String lower = libreTranslateBaseUrl.toLowerCase(Locale.ROOT);
            boolean isLocal = lower.contains("127.0.0.1") || lower.contains("localhost") || lower.contains("0.0.0.0");
            if (!isLocal && !libreTranslateAllowRemote) {
                logger.warn("Skipping LibreTranslate languages fetch: base-url is remote and allow-remote is false");
                return;
            }
            String url = buildLibreTranslateUrl("/languages");
            // Mask the API key so it never reaches the log
            logger.info("Fetching languages from LibreTranslate: {}", url.replaceAll("api_key=[^&]*", "api_key=***"));
            
            // A new client is built for each fetch. Both connect and request timeouts are five
            // seconds, separate from translationTimeoutMs.
            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
            
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .header("Accept", "application/json")
                .GET();
            
            HttpResponse<String> response = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            String body = response.body();

            // Any status other than 200 triggers the second endpoint, including redirects, since a
            // client built this way does not follow them.
            if (response.statusCode() != 200) {
                // Try v2 endpoint as fallback
                logger.warn("/languages returned status {}, trying /v2/languages...", response.statusCode());
                String url2 = buildLibreTranslateUrl("/v2/languages");
                HttpRequest.Builder requestBuilder2 = HttpRequest.newBuilder()
                    .uri(URI.create(url2))
                    .timeout(Duration.ofSeconds(5))
                    .header("Accept", "application/json")
                    .GET();
                response = client.send(requestBuilder2.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                body = response.body();
                if (response.statusCode() != 200) {
                    // Caps the logged body at 256 characters, e.g. a 1000-character error page
                    // logs only its first 256. A null body logs as empty.
                    int previewLen = body == null ? 0 : Math.min(256, body.length());
                    logger.error("LibreTranslate languages fetch failed: status={}, body-preview={}", response.statusCode(), body == null ? "" : body.substring(0, previewLen));
                    return;
                }
            }
            
            // A 200 response whose body is not valid JSON throws here and ends in the catch below.
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonArray()) {
                logger.warn("LibreTranslate languages response is not a JSON array");
                return;
            }
            JsonArray langs = parsed.getAsJsonArray();
            int count = 0;
            
            for (JsonElement elem : langs) {
                if (!elem.isJsonObject()) continue;
                JsonObject langObj = elem.getAsJsonObject();
                if (!langObj.has("code")) continue;
                
                // Lower-casing and trimming make " EN " and "en" the same key. A code that is
                // empty after trimming is skipped two lines below.
                String code = langObj.get("code").getAsString().toLowerCase(Locale.ROOT).trim();
                String name = langObj.has("name") ? langObj.get("name").getAsString() : code;
                
                if (code.isEmpty()) continue;
                // Example: include ["en","de"] and exclude ["de"] let only "en" through. With an
                // empty include, every code not excluded is added.
                if (!languagesInclude.isEmpty() && !languagesInclude.contains(code)) continue;
                if (languagesExclude.contains(code)) continue;
                
                languagesByCode.put(code, new Language(code, name));
                count++;
            }
            
            // count is the number of entries added after filtering, while the second figure
            // includes skipped and malformed elements.
            logger.info("Fetched {} languages from LibreTranslate (total available: {})", count, langs.size());
        } catch (Exception e) {
            logger.warn("Failed to fetch languages from LibreTranslate: {}: {}", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    private String buildLibreTranslateUrl(String path) {
        String base = libreTranslateBaseUrl.endsWith("/") ? libreTranslateBaseUrl.substring(0, libreTranslateBaseUrl.length() - 1) : libreTranslateBaseUrl;
        String p = path.startsWith("/") ? path : ("/" + path);
        String url = base + p;
        if (libreTranslateApiKey != null && !libreTranslateApiKey.isEmpty()) {
            try {
                // Uses & when the base URL already carries a query string, so the key is appended
                // rather than starting a second query.
                String sep = url.contains("?") ? "&" : "?";
                url = url + sep + "api_key=" + URLEncoder.encode(libreTranslateApiKey, StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
        }
        return url;
    }
    
    /**
     * Builds the starter file section by section with the same key names the loaders read. It
     * enables LibreTranslate, allow-remote and auto-from-libretranslate, unlike the field
     * initializers, so the first load after writing attempts a language fetch.
     */
    private void saveDefaults() {
        JsonObject config = new JsonObject();
        config.addProperty("default-language", "en");
        config.addProperty("max-translation-threads", 4);
        config.addProperty("translation-timeout-ms", 3000);
        
        JsonObject cache = new JsonObject();
        cache.addProperty("enabled", true);
        cache.addProperty("size", 500);
        cache.addProperty("ttl-seconds", 0);
        config.add("cache", cache);
        
        JsonObject autodetect = new JsonObject();
        autodetect.addProperty("enabled", true);
        autodetect.addProperty("min-messages", 3);
        autodetect.addProperty("confidence-threshold", 0.8);
        config.add("autodetect", autodetect);

        JsonObject clientLocale = new JsonObject();
        clientLocale.addProperty("enabled", true);
        clientLocale.addProperty("auto-accept", true);
        config.add("client-locale", clientLocale);
        
        JsonObject storage = new JsonObject();
        storage.addProperty("type", "sqlite");
        storage.addProperty("sqlite-file", "config/autolang/languages.db");
        config.add("storage", storage);
        
        JsonObject detector = new JsonObject();
        detector.addProperty("type", "lingua");
        config.add("detector", detector);
        
        JsonObject privacy = new JsonObject();
        privacy.addProperty("log-messages", false);
        config.add("privacy", privacy);
        
        JsonObject libretranslate = new JsonObject();
        libretranslate.addProperty("enabled", true);
        libretranslate.addProperty("base-url", "http://203.0.113.10:5000");
        libretranslate.addProperty("allow-remote", true);
        libretranslate.addProperty("api-key", "");
        config.add("libretranslate", libretranslate);

        JsonObject localModel = new JsonObject();
        localModel.addProperty("enabled", false);
        localModel.addProperty("command", "");
        config.add("local-model", localModel);
        
        JsonObject langsConfig = new JsonObject();
        langsConfig.addProperty("auto-from-libretranslate", true);
        // Empty include and exclude arrays are written so users can see the keys. An empty include
        // places no restriction on fetched codes.
        langsConfig.add("include", new JsonArray());
        langsConfig.add("exclude", new JsonArray());
        
        JsonArray staticLangs = new JsonArray();
        JsonObject en = new JsonObject();
        en.addProperty("code", "en");
        en.addProperty("name", "English");
        staticLangs.add(en);
        
        JsonObject es = new JsonObject();
        es.addProperty("code", "es");
        es.addProperty("name", "Spanish");
        staticLangs.add(es);
        
        JsonObject fr = new JsonObject();
        fr.addProperty("code", "fr");
        fr.addProperty("name", "French");
        staticLangs.add(fr);
        
        langsConfig.add("static", staticLangs);
        config.add("languages", langsConfig);
        
        try {
            // A write failure is only logged. The subsequent read in load then fails and triggers
            // the built-in defaults.
            Files.writeString(configFile, gson.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Failed to save default config", e);
        }
    }
    
    /**
     * Does not clear the map. It puts the three codes, replacing same-code entries and keeping any
     * others already loaded, so the map is never empty afterwards.
     */
    private void loadDefaults() {
        defaultLanguage = new Language("en", "English");
        languagesByCode.put("en", new Language("en", "English"));
        languagesByCode.put("es", new Language("es", "Spanish"));
        languagesByCode.put("fr", new Language("fr", "French"));
    }
    
    public Language getDefaultLanguage() {
        return defaultLanguage;
    }
    
    /**
     * Returns a fresh list, so callers cannot change the map through it. Order follows HashMap
     * iteration, not file order.
     */
    public List<Language> getLanguages() {
        return new ArrayList<>(languagesByCode.values());
    }
    
    /**
     * Returns null for an unknown code. A null argument throws from toLowerCase.
     */
    public Language getLanguageByCode(String code) {
        return languagesByCode.get(code.toLowerCase(Locale.ROOT));
    }
    
    public boolean isLanguageSupported(String code) {
        return languagesByCode.containsKey(code.toLowerCase(Locale.ROOT));
    }
    
    public int getMaxTranslationThreads() {
        return maxTranslationThreads;
    }
    
    public int getTranslationTimeoutMs() {
        return translationTimeoutMs;
    }
    
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }
    
    public int getCacheSize() {
        return cacheSize;
    }
    
    public int getCacheTtlSeconds() {
        return cacheTtlSeconds;
    }
    
    public boolean isAutodetectEnabled() {
        return autodetectEnabled;
    }
    
    public int getMinMessagesBeforeDetect() {
        return minMessagesBeforeDetect;
    }
    
    public double getAutodetectConfidenceThreshold() {
        return autodetectConfidenceThreshold;
    }
    
    public boolean isClientLocaleEnabled() {
        return clientLocaleEnabled;
    }
    
    public boolean isClientLocaleAutoAccept() {
        return clientLocaleAutoAccept;
    }
    
    public String getStorageType() {
        return storageType;
    }
    
    public String getSqliteFile() {
        return sqliteFile;
    }
    
    public boolean isLogMessages() {
        return logMessages;
    }
    
    public String getDetectorType() {
        return detectorType;
    }

    public boolean isLibreTranslateEnabled() {
        return libreTranslateEnabled;
    }

    public String getLibreTranslateBaseUrl() {
        return libreTranslateBaseUrl;
    }

    public boolean isLibreTranslateAllowRemote() {
        return libreTranslateAllowRemote;
    }

    public String getLibreTranslateApiKey() {
        return libreTranslateApiKey;
    }

    public boolean isLocalModelEnabled() {
        return localModelEnabled;
    }

    public String getLocalModelCommand() {
        return localModelCommand;
    }
}
