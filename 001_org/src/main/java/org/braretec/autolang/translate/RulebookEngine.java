/*
 * Translates short greetings and courtesy phrases using static built-in dictionaries for en->es,
 * en->fr, es->en and fr->en, keyed by the two language codes joined with "->". A message equal to
 * a dictionary key, ignoring case, is replaced outright; otherwise each key found in the message
 * is swapped for its translation as a whole word, longest keys first, leaving unmatched words in
 * place. Any other language pair returns the text unchanged.
 */
package org.braretec.autolang.translate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.braretec.autolang.locale.Language;
import org.braretec.autolang.util.AsyncExecutor;

/**
 * Lightweight, dependency-free rule-book based translator.
 *
 * This implementation is intentionally simple:
 * - Word / phrase dictionary with per-phrase replacement
 * - Phrase matching is case-insensitive
 */
public class RulebookEngine implements TranslationEngine {
    private final AsyncExecutor executor;

    // Small built-in dictionaries for a few language pairs.
    private static final Map<String, Map<String, String>> DICT = new HashMap<>();

    static {
        // English -> Spanish
        Map<String, String> en_es = new HashMap<>();
        en_es.put("hello", "hola");
        en_es.put("hi", "hola");
        en_es.put("hey", "oye");
        en_es.put("good morning", "buenos días");
        en_es.put("good afternoon", "buenas tardes");
        en_es.put("good evening", "buenas tardes");
        en_es.put("good night", "buenas noches");
        en_es.put("goodbye", "adiós");
        en_es.put("bye", "adiós");
        en_es.put("thank you", "gracias");
        en_es.put("thanks", "gracias");
        en_es.put("please", "por favor");
        en_es.put("yes", "sí");
        en_es.put("no", "no");
        en_es.put("how are you", "cómo estás");
        en_es.put("i am", "soy");
        en_es.put("you are", "eres");
        // Each pair's map is stored under "from->to", the same form translate builds for lookup.
        DICT.put("en->es", en_es);

        // English -> French
        Map<String, String> en_fr = new HashMap<>();
        en_fr.put("hello", "bonjour");
        en_fr.put("hi", "salut");
        en_fr.put("hey", "salut");
        en_fr.put("good morning", "bonjour");
        en_fr.put("good evening", "bonsoir");
        en_fr.put("good night", "bonne nuit");
        en_fr.put("goodbye", "au revoir");
        en_fr.put("bye", "salut");
        en_fr.put("thank you", "merci");
        en_fr.put("thanks", "merci");
        en_fr.put("please", "s'il vous plaît");
        en_fr.put("yes", "oui");
        en_fr.put("no", "non");
        en_fr.put("how are you", "comment allez-vous");
        DICT.put("en->fr", en_fr);

        // Spanish -> English
        Map<String, String> es_en = new HashMap<>();
        es_en.put("hola", "hello");
        es_en.put("buenos días", "good morning");
        es_en.put("buenas tardes", "good afternoon");
        es_en.put("buenas noches", "good night");
        es_en.put("adiós", "goodbye");
        es_en.put("gracias", "thank you");
        es_en.put("por favor", "please");
        es_en.put("sí", "yes");
        DICT.put("es->en", es_en);

        // French -> English
        Map<String, String> fr_en = new HashMap<>();
        fr_en.put("bonjour", "hello");
        fr_en.put("salut", "hi");
        fr_en.put("bonsoir", "good evening");
        fr_en.put("bonne nuit", "good night");
        fr_en.put("au revoir", "goodbye");
        fr_en.put("merci", "thank you");
        fr_en.put("oui", "yes");
        fr_en.put("non", "no");
        DICT.put("fr->en", fr_en);
    }

    public RulebookEngine(AsyncExecutor executor) {
        this.executor = executor;
    }

    @Override
    public String translate(String sourceText, Language from, Language to) throws Exception {
        if (sourceText == null || sourceText.isEmpty()) return sourceText;

        // Codes are used as given, so the key is case-sensitive: en and es give "en->es", while EN
        // finds no dictionary.
        String key = from.getCode() + "->" + to.getCode();
        Map<String, String> dict = DICT.get(key);
        if (dict == null || dict.isEmpty()) {
            // No rules for this pair: return original
            return sourceText;
        }

        // Try exact full-message match first (fast path)
        String lower = sourceText.toLowerCase(Locale.ROOT);
        if (dict.containsKey(lower)) {
            // The stored lowercase value is returned, so "Hello" under en->es becomes "hola".
            return dict.get(lower);
        }

        // Otherwise do simple phrase replacement (longest matches first)
        List<String> phrases = new ArrayList<>(dict.keySet());
        // Longest first so a multi-word phrase is translated as a unit before shorter keys are
        // tried; keys of equal length follow HashMap order. Example en->es for "hello there, thank
        // you": only "thank you" and "hello" are found, giving "hola there, gracias".
        phrases.sort((a, b) -> Integer.compare(b.length(), a.length()));

        String result = sourceText;
        for (String phrase : phrases) {
            // The check runs against the original lowercased text, not the partly replaced result.
            // Only whole words match, so "hi" leaves "this" alone.
            if (lower.contains(phrase)) {
                // The translation is inserted in its stored lowercase form whatever the case of
                // the matched words, and (?iU) makes both the case folding and the \b word
                // boundaries Unicode-aware.
                String translation = dict.get(phrase);
                // Replace case-insensitively the matching whole words (Unicode-aware, for "adiós")
                result = result.replaceAll("(?iU)\\b" + Pattern.quote(phrase) + "\\b", translation);
            }
        }

        // Words with no dictionary entry stay as written, so the result may mix both languages.
        return result;
    }

    @Override
    public CompletableFuture<String> translateAsync(String sourceText, Language from, Language to, AsyncExecutor executor) {
        // Runs the blocking translate on the executor given as the argument.
        return executor.supplyAsync(() -> translate(sourceText, from, to));
    }
}
