/*
 * Checks the word-based detector against a config whose only language is Spanish. It covers both
 * the confidence the detector reports and the lines it declines to label.
 */
package org.braretec.autolang.detect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.braretec.autolang.config.ConfigManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class HeuristicDetectorTest {
    @Test
    void scoresCommonWordsOverTwoOrMoreWordsFromThirtyPercent(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("autolang.json");
        Files.writeString(file, "{\"languages\": [{\"code\": \"es\", \"name\": \"Spanish\"}]}");
        ConfigManager config = new ConfigManager(file, LoggerFactory.getLogger("test"));
        config.load();
        HeuristicDetector detector = new HeuristicDetector(config);

        LanguageConfidence es = detector.detectLanguage("Hola amigo GRACIAS").get();
        assertEquals("Spanish", es.getLanguage().getName());
        // Two of the three words count, GRACIAS included in upper case, which gives 2/3.
        assertEquals(2.0 / 3, es.getConfidence(), 1e-9);
        LanguageConfidence de = detector.detectLanguage("danke mein freund").get();
        // German is not configured, so the returned language carries the code "de" as its name.
        // One word of three gives 1/3.
        assertEquals("de", de.getLanguage().getName());
        assertEquals(1.0 / 3, de.getConfidence(), 1e-9);

        // A single word yields nothing, however well it matches.
        assertEquals(Optional.empty(), detector.detectLanguage("gracias"));
        // This four-word line is expected to fall under the thirty percent threshold named in the
        // test.
        assertEquals(Optional.empty(), detector.detectLanguage("hallo my old friend"));
    }
}
