/*
 * Writes autolang.json into a temporary folder, loads it through ConfigManager and compares the
 * resulting language codes. FETCHED turns on fetching from a LibreTranslate base URL with an API
 * key that contains a space. Its second and third format arguments are the include and exclude
 * lists, next to one static English entry.
 */
package org.braretec.autolang.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.braretec.autolang.LocalPeer;
import org.braretec.autolang.locale.Language;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ConfigManagerTest {
    private static final String FETCHED = """
        {"libretranslate": {"enabled": true, "base-url": "%s", "api-key": "k y"},
         "languages": {"auto-from-libretranslate": true, "include": %s, "exclude": %s,
                       "static": [{"code": "en", "name": "English"}]}}
        """;

    @TempDir
    Path dir;

    private ConfigManager load(String json) throws IOException {
        Path file = dir.resolve("autolang.json");
        Files.writeString(file, json);
        ConfigManager config = new ConfigManager(file, LoggerFactory.getLogger("test"));
        config.load();
        return config;
    }

    private static Set<String> codes(ConfigManager config) {
        return config.getLanguages().stream().map(Language::getCode).collect(Collectors.toSet());
    }

    @Test
    void readsArrayAndObjectFormsAndFallsBackToEnEsFr() throws IOException {
        ConfigManager array = load("{\"languages\": [{\"code\": \"DE\", \"name\": \"German\"}, {\"code\": \"It\"}]}");
        // Codes are lower-cased on load, so "DE" becomes "de", and lookup ignores case, so "De"
        // finds German.
        assertEquals(Set.of("de", "it"), codes(array));
        assertEquals("German", array.getLanguageByCode("De").getName());
        assertEquals(Set.of("pt"), codes(load("{\"languages\": {\"static\": [{\"code\": \"PT\"}]}}")));
        // Without a languages key the set falls back to en, es and fr; default-language adds
        // nothing to it.
        assertEquals(Set.of("en", "es", "fr"), codes(load("{\"default-language\": \"es\"}")));

        // An unparsable file gives the same fallback, and the default stays en even though the
        // text names es.
        ConfigManager broken = load("{\"default-language\": \"es\", \"languages\": [");
        assertEquals(Set.of("en", "es", "fr"), codes(broken));
        assertEquals("en", broken.getDefaultLanguage().getCode());
    }

    @Test
    void fetchesFilteredLanguagesFromLocalLibreTranslateAndReloadsTheFilters() throws IOException {
        String offered = "[{\"code\": \"DE\", \"name\": \"German\"}, {\"code\": \"it\"}, {\"code\": \"ja\"}, {\"code\": \"pt\"}]";
        try (LocalPeer peer = new LocalPeer()) {
            // The first fetch gets a 500 and the retry gets the list. The third reply stays queued
            // for the reload below.
            peer.reply(500, "down").reply(200, offered).reply(200, offered);
            ConfigManager config = load(FETCHED.formatted(peer.url(), "[\"de\", \"it\", \"JA\"]", "[\"ja\"]"));
            // Include matches "JA" to ja, exclude then removes ja, and the static en is added,
            // giving {en, de, it}.
            assertEquals(Set.of("en", "de", "it"), codes(config));
            assertEquals("German", config.getLanguageByCode("de").getName());
            // After the 500 on /languages the loader asks /v2/languages. The space in the key is
            // sent as "+".
            assertEquals(List.of("GET /languages?api_key=k+y", "GET /v2/languages?api_key=k+y"), peer.requests);

            Files.writeString(dir.resolve("autolang.json"), FETCHED.formatted(peer.url(), "[\"de\", \"ja\"]", "[]"));
            // Loading again on the same manager applies the new filters instead of keeping the
            // first result.
            config.load();
            assertEquals(Set.of("en", "de", "ja"), codes(config));
        }
    }

    @Test
    void remoteBaseUrlIsNotFetchedWithoutAllowRemote() throws IOException {
        try (LocalPeer peer = new LocalPeer()) {
            // Every new HTTP client now goes through the peer, so any request to the remote host
            // would appear in requests.
            peer.proxyAll();
            ConfigManager config = load(FETCHED.formatted("http://translate.invalid:5000", "[]", "[]"));
            assertEquals(Set.of("en"), codes(config));
            assertEquals(List.of(), peer.requests);
        }
    }
}
