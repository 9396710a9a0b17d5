/*
 * Checks that codes set on one YamlPlayerLanguageStore are written to its folder, so a second
 * instance over the same folder reads them, with a later set for a player replacing the earlier
 * one.
 */
package org.braretec.autolang.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class YamlPlayerLanguageStoreTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");

    @Test
    void aNewInstanceReadsWhatWasSet(@TempDir Path dir) {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        YamlPlayerLanguageStore store = new YamlPlayerLanguageStore(dir, LOG);
        store.setLanguageCode(a, "en");
        store.setLanguageCode(a, "fr");
        store.setLanguageCode(b, "es");
        assertEquals(Map.of(a, "fr", b, "es"), new YamlPlayerLanguageStore(dir, LOG).getAll());
    }
}
