/*
 * Checks that SQLitePlayerLanguageStore creates missing parent folders for its database, that
 * importAll overwrites earlier codes, and that an import holding a null code is rolled back whole.
 */
package org.braretec.autolang.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SQLitePlayerLanguageStoreTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");

    @Test
    void importAllIsOneTransactionAndGetAllReadsEveryRow(@TempDir Path dir) {
        Path db = dir.resolve("new/folder/languages.db");
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        SQLitePlayerLanguageStore store = new SQLitePlayerLanguageStore(db, LOG);
        store.setLanguageCode(a, "en");
        // Replaces a's en with fr and adds b.
        store.importAll(Map.of(a, "fr", b, "es"));

        Map<UUID, String> broken = new HashMap<>();
        broken.put(UUID.randomUUID(), "de");
        broken.put(UUID.randomUUID(), null);
        // The null entry makes the whole batch fail without throwing here, so its de row is not
        // saved either.
        store.importAll(broken);
        store.shutdown();

        assertEquals(Map.of(a, "fr", b, "es"), new SQLitePlayerLanguageStore(db, LOG).getAll());
    }
}
