/*
 * Checks that translateForRecipients translates one message into each recipient language through a
 * fake engine and completes with a map from language to text.
 */
package org.braretec.autolang.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braretec.autolang.locale.Language;
import org.braretec.autolang.translate.TranslationEngine;
import org.braretec.autolang.util.AsyncExecutor;
import org.braretec.autolang.util.LRUCache;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class TranslationManagerTest {
    private static final Language EN = new Language("en", "English");
    private static final Language ES = new Language("es", "Spanish");
    private static final Language DE = new Language("de", "German");

    @Test
    void skipsSameLanguageCachesAndLeavesFailuresOut() {
        // Thread-safe list, as the engine may run on other threads than the test's.
        List<String> calls = new CopyOnWriteArrayList<>();
        TranslationEngine engine = (text, from, to) -> {
            calls.add(to.getCode());
            if (to.equals(DE)) {
                throw new IllegalStateException("engine down");
            }
            return to.getCode() + ":" + text;
        };
        TranslationManager manager = new TranslationManager(LoggerFactory.getLogger("test"), new AsyncExecutor(2),
            engine, new LRUCache<>(10), 1000, true);

        // The "EN" recipient matches the source despite its case, so it gets the original without
        // an engine call; DE throws and is left out of the map instead of failing the whole
        // future.
        assertEquals(Map.of(new Language("EN", "en"), "hi", ES, "es:hi"),
            manager.translateForRecipients("hi", EN, Set.of(new Language("EN", "en"), ES, DE)).join());
        assertEquals(Set.of("es", "de"), new HashSet<>(calls));
        assertEquals(2, calls.size());

        assertEquals(Map.of(ES, "es:hi"), manager.translateForRecipients("hi", EN, Set.of(ES)).join());
        // Still two calls: es:hi comes from the cache filled by the first request.
        assertEquals(2, calls.size());
    }
}
