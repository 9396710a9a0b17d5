/*
 * Translates text by posting JSON to a LibreTranslate server's /translate endpoint and reading
 * translatedText from the reply. Empty text, equal source and target codes, a remote URL without
 * allow-remote, a non-200 status, and a missing or blank translation each return the source text
 * unchanged. A missing base URL throws, and send failures or unparsable replies are logged and
 * rethrown. Connect and request timeouts are both five seconds.
 */
package org.braretec.autolang.translate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.Logger;
import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.libs.gson.Gson;
import org.braretec.autolang.libs.gson.JsonObject;
import org.braretec.autolang.locale.Language;

/**
 * LibreTranslate API adapter using Java 11 HttpClient.
 * 
 * translate(...) blocks on the HTTP call, so callers should run it
 * off the main thread.
 */
public class LibreTranslateEngineAdapter implements TranslationEngine {
    private final ConfigManager config;
    private final Logger logger;
    private final HttpClient httpClient;
    private final Gson gson;

    public LibreTranslateEngineAdapter(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
        this.gson = new Gson();
    }

    @Override
    public String translate(String sourceText, Language from, Language to) throws Exception {
        if (sourceText == null || sourceText.isEmpty()) {
            return sourceText;
        }

        // Codes compare ignoring case, so en and EN skip the request.
        if (from.getCode().equalsIgnoreCase(to.getCode())) {
            return sourceText;
        }

        String baseUrl = config.getLibreTranslateBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            logger.error("LibreTranslate base URL not configured");
            // Thrown rather than falling back, so an unconfigured URL surfaces to the caller.
            throw new IllegalStateException("LibreTranslate base URL not configured");
        }

        // Skip remote servers unless allow-remote is enabled.
        if (!isLocalhost(baseUrl) && !config.isLibreTranslateAllowRemote()) {
            logger.warn("LibreTranslate base-url is remote and allow-remote is false. Skipping translation.");
            return sourceText;
        }

        // build target url (ensure single slash)
        String url = baseUrl.endsWith("/") ? baseUrl + "translate" : baseUrl + "/translate";

        JsonObject body = new JsonObject();
        body.addProperty("q", sourceText);
        body.addProperty("source", from.getCode());
        body.addProperty("target", to.getCode());
        body.addProperty("format", "text");

        String apiKey = config.getLibreTranslateApiKey();
        // api_key is sent only when a non-empty key is configured.
        if (apiKey != null && !apiKey.isEmpty()) {
            body.addProperty("api_key", apiKey);
        }

        String json = gson.toJson(body);

        logger.debug("Translating from {} to {}: {}", from.getCode(), to.getCode(), sourceText);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();

        try {
            // Blocks the calling thread until the reply arrives or the five-second request timeout
            // expires.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            if (response.statusCode() != 200) {
                logger.warn("LibreTranslate returned status {}: {}", response.statusCode(), response.body());
                // Return original message on failure
                return sourceText;
            }

            // A reply that gson cannot parse throws here and reaches the catch below, so it
            // propagates instead of falling back to the source text.
            JsonObject result = gson.fromJson(response.body(), JsonObject.class);
            if (result == null || !result.has("translatedText")) {
                logger.warn("LibreTranslate response missing translatedText field: {}", response.body());
                return sourceText;
            }

            String translated = result.get("translatedText").getAsString();
            if (translated == null || translated.isBlank()) {
                logger.warn("LibreTranslate returned empty translation");
                return sourceText;
            }

            logger.debug("Translated to: {}", translated);
            return translated;
        } catch (Exception e) {
            // Logs and rethrows the same exception, which includes timeouts and interruptions from
            // send.
            logger.error("LibreTranslate request failed: {}", e.getMessage(), e);
            // Propagate exception to caller
            throw e;
        }
    }

    /**
     * Check if base URL is localhost.
     */
    private boolean isLocalhost(String baseUrl) {
        if (baseUrl == null) {
            return false;
        }
        String lower = baseUrl.toLowerCase();
        return lower.contains("localhost")
                || lower.contains("127.0.0.1")
                || lower.contains("0.0.0.0");
    }
}
