/*
 * Checks RulebookEngine: a message that is one known phrase is replaced whole, otherwise known
 * words and phrases are replaced case-insensitively with the longest first, unknown words and
 * punctuation stay, and en to de returns the text unchanged.
 */
package org.braretec.autolang.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.braretec.autolang.locale.Language;
import org.junit.jupiter.api.Test;

class RulebookEngineTest {
    private static final Language EN = new Language("en", "English");
    private static final Language ES = new Language("es", "Spanish");
    private static final Language FR = new Language("fr", "French");

    @Test
    void translatesWholeMessagesThenWholeWordsLongestFirst() throws Exception {
        RulebookEngine engine = new RulebookEngine(null);
        assertEquals("gracias", engine.translate("Thank You", EN, ES));
        // "Thank you" is replaced as one phrase inside a longer message.
        assertEquals("gracias are kind, por favor", engine.translate("Thank you are kind, please", EN, ES));
        assertEquals("this is what they said, hola", engine.translate("this is what they said, hi", EN, ES));
        assertEquals("nothing, non", engine.translate("nothing, no", EN, FR));
        assertEquals("yes, goodbye amigo, así", engine.translate("Sí, ADIÓS amigo, así", ES, EN));
        assertEquals("good morning", engine.translate("good morning", EN, new Language("de", "German")));
    }
}
