/*
 * Runs the Lingua-based detector with English, German and French configured against one long,
 * unambiguous German sentence. The result must name a configured language, not just a code.
 */
package org.braretec.autolang.detect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.autolang.config.ConfigManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class LinguaDetectorTest {
    @Test
    void detectsAClearSentenceInAConfiguredLanguage(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("autolang.json");
        Files.writeString(file, """
            {"languages": [{"code": "en", "name": "English"}, {"code": "de", "name": "German"},
                           {"code": "fr", "name": "French"}]}
            """);
        ConfigManager config = new ConfigManager(file, LoggerFactory.getLogger("test"));
        config.load();

        // A long sentence gives the statistical detector enough text to separate German from the
        // other two languages.
        LanguageConfidence result = new LinguaDetector(config)
            .detectLanguage("Der Hund läuft jeden Morgen schnell über die große Wiese hinter unserem Haus").get();
        // The name "German" comes from the config entry. The confidence must be above 0.5 and no
        // more than 1.0.
        assertEquals("German", result.getLanguage().getName());
        assertTrue(result.getConfidence() > 0.5 && result.getConfidence() <= 1.0, "confidence " + result.getConfidence());
    }
}
