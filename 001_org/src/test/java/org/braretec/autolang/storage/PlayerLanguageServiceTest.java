/*
 * Tests PlayerLanguageService over a config written to a temporary folder, with min-messages of 2
 * and the languages en, es and pt_br, plus a YAML store in the same folder. One test counts
 * messages toward detection until a language is stored; the other maps client locale strings to
 * configured languages.
 */
package org.braretec.autolang.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PlayerLanguageServiceTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");

    @TempDir
    Path dir;

    private PlayerLanguageService service() throws Exception {
        Path file = dir.resolve("autolang.json");
        Files.writeString(file, """
            {"autodetect": {"min-messages": 2},
             "languages": [{"code": "en", "name": "English"}, {"code": "es", "name": "Spanish"},
                           {"code": "pt_br", "name": "Brazilian Portuguese"}]}
            """);
        ConfigManager config = new ConfigManager(file, LOG);
        config.load();
        return new PlayerLanguageService(config, new YamlPlayerLanguageStore(dir, LOG), dir);
    }

    @Test
    void countsMessagesUntilALanguageIsSet() throws Exception {
        PlayerLanguageService service = service();
        UUID player = UUID.randomUUID();
        // With min-messages 2 the first message gives false, and the second and later ones give
        // true while no language is set.
        assertFalse(service.shouldAttemptDetection(player));
        assertTrue(service.shouldAttemptDetection(player));
        assertTrue(service.shouldAttemptDetection(player));
        service.setLanguage(player, new Language("es", "Spanish"));
        // Once a language is stored, detection is no longer attempted.
        assertFalse(service.shouldAttemptDetection(player));
        assertEquals("Spanish", service.getLanguage(player).get().getName());
    }

    @Test
    void resolvesLocalesByCodeBaseOrSwappedSeparator() throws Exception {
        PlayerLanguageService service = service();
        // Matching ignores case: "EN" finds en.
        assertEquals("en", service.resolveFromLocale("EN").get().getCode());
        // es_ES has no exact match, so its base before the separator gives es.
        assertEquals("es", service.resolveFromLocale("es_ES").get().getCode());
        // pt-BR finds pt_br once '-' is taken as '_'.
        assertEquals("pt_br", service.resolveFromLocale("pt-BR").get().getCode());
        // de_de has neither an exact nor a base match among en, es and pt_br.
        assertEquals(Optional.empty(), service.resolveFromLocale("de_de"));
        assertEquals(Optional.empty(), service.resolveFromLocale(null));
    }
}
