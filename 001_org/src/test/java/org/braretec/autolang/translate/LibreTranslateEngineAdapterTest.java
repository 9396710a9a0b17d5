/*
 * Tests LibreTranslateEngineAdapter against LocalPeer, a local HTTP server that queues canned
 * replies and records each request line and body. Each test writes a config with the given base
 * URL and an API key. The translation is read from translatedText, and a failed or empty answer
 * gives back the source text.
 */
package org.braretec.autolang.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.braretec.autolang.LocalPeer;
import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.libs.gson.JsonParser;
import org.braretec.autolang.locale.Language;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LibreTranslateEngineAdapterTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");
    private static final Language EN = new Language("en", "English");
    private static final Language ES = new Language("es", "Spanish");

    @TempDir
    Path dir;

    private LibreTranslateEngineAdapter adapter(String baseUrl) throws Exception {
        Path file = dir.resolve("autolang.json");
        Files.writeString(file, "{\"libretranslate\": {\"enabled\": true, \"base-url\": \"" + baseUrl + "\", \"api-key\": \"key\"}}");
        ConfigManager config = new ConfigManager(file, LOG);
        config.load();
        return new LibreTranslateEngineAdapter(config, LOG);
    }

    @Test
    void postsTheTextAndGivesTheOriginalOnABadAnswer() throws Exception {
        try (LocalPeer peer = new LocalPeer()) {
            // Four queued answers: a good one, a 503, a body without translatedText and a blank
            // translation; each of the last three must give back "hello".
            peer.reply(200, "{\"translatedText\": \"hola\"}").reply(503, "busy").reply(200, "{}").reply(200, "{\"translatedText\": \" \"}");
            // The trailing slash checks that the path is still joined as /translate.
            LibreTranslateEngineAdapter adapter = adapter(peer.url() + "/");
            assertEquals("hola", adapter.translate("hello", EN, ES));
            // The body must hold exactly these five fields, compared as parsed JSON so field order
            // and spacing don't matter.
            assertEquals(JsonParser.parseString("{\"q\": \"hello\", \"source\": \"en\", \"target\": \"es\", \"format\": \"text\", \"api_key\": \"key\"}"),
                JsonParser.parseString(peer.bodies.get(0)));
            for (int i = 0; i < 3; i++) {
                assertEquals("hello", adapter.translate("hello", EN, ES));
            }
            assertEquals(List.of("POST /translate", "POST /translate", "POST /translate", "POST /translate"), peer.requests);
        }
    }

    @Test
    void sameLanguageOrRemoteUrlGivesTheOriginalWithoutARequest() throws Exception {
        try (LocalPeer peer = new LocalPeer()) {
            // Same language in another case returns the text without contacting the peer.
            assertEquals("hello", adapter(peer.url()).translate("hello", EN, new Language("EN", "English")));
            peer.proxyAll();
            // A host under .invalid never resolves; the adapter must still return the original and
            // send nothing through the peer.
            assertEquals("hello", adapter("http://translate.invalid:5000").translate("hello", EN, ES));
            assertEquals(List.of(), peer.requests);
        }
    }
}
