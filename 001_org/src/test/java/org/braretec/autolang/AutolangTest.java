/*
 * Starts the whole mod from a temporary config folder and checks which translation engine,
 * detector and storage it builds for each autolang.json. Each start shuts down the running
 * instance first, and the after-each hook shuts it down again, so no instance carries over between
 * starts or tests.
 */
package org.braretec.autolang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.braretec.autolang.detect.HeuristicDetector;
import org.braretec.autolang.detect.LinguaDetector;
import org.braretec.autolang.locale.Language;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutolangTest {
    private static final Language ES = new Language("es", "Spanish");

    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        Autolang.shutdown();
    }

    private Autolang start(String json) throws IOException {
        Autolang.shutdown();
        Files.writeString(dir.resolve("autolang.json"), json);
        Autolang.init(dir);
        return Autolang.getInstance();
    }

    private static String hello(Autolang mod) {
        // Returns null instead of failing when the Spanish translation was left out of the result
        // map.
        return mod.getTranslationManager().translateForRecipients("hello", new Language("en", "English"), Set.of(ES)).join().get(ES);
    }

    @Test
    void picksLibreTranslateThenLocalModelThenRulebook() throws Exception {
        Path model = dir.resolve("model.sh");
        // The script prints "model" whatever arguments it gets, so the output alone shows which
        // engine answered.
        Files.writeString(model, "#!/bin/sh\necho model\n");
        model.toFile().setExecutable(true);
        try (LocalPeer peer = new LocalPeer()) {
            peer.reply(200, "{\"translatedText\": \"peer\"}");
            // The first %s turns the LibreTranslate section on or off, and the second is the local
            // model command.
            String json = "{\"storage\": {\"type\": \"yaml\"}, \"libretranslate\": {\"enabled\": %s, \"base-url\": \"" + peer.url()
                + "\"}, \"local-model\": {\"enabled\": true, \"command\": \"%s\"}}";
            // With LibreTranslate on, the peer's single queued reply wins. With it off, the model
            // answers. With no model command as well, the expected result is "hola".
            assertEquals("peer", hello(start(json.formatted(true, model))));
            assertEquals("model", hello(start(json.formatted(false, model))));
            assertEquals("hola", hello(start(json.formatted(false, ""))));
        }
    }

    @Test
    void detectorAndStorageFollowTheConfig() throws Exception {
        // Upper-case type names are accepted. YAML storage writes player_languages.txt and creates
        // no languages.db.
        Autolang mod = start("{\"detector\": {\"type\": \"LINGUA\"}, \"storage\": {\"type\": \"YAML\"}}");
        assertInstanceOf(LinguaDetector.class, mod.getLanguageDetector());
        mod.getPlayerLanguageService().setLanguage(UUID.randomUUID(), ES);
        assertTrue(Files.exists(dir.resolve("player_languages.txt")));
        assertFalse(Files.exists(dir.resolve("languages.db")));

        // With only en configured, asking for lingua still gives the heuristic detector. Leaving
        // out the storage type creates languages.db.
        mod = start("{\"detector\": {\"type\": \"lingua\"}, \"languages\": [{\"code\": \"en\"}]}");
        assertInstanceOf(HeuristicDetector.class, mod.getLanguageDetector());
        assertTrue(Files.exists(dir.resolve("languages.db")));
        assertInstanceOf(HeuristicDetector.class, start("{\"detector\": {\"type\": \"heuristic\"}}").getLanguageDetector());
    }
}
