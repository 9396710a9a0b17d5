/*
 * Guesses the language of a text by counting how many of its whitespace-separated words appear in
 * small fixed word lists for Spanish, French, German, Italian and Portuguese. detectLanguage
 * lowercases and splits the text, then gives a language one point for each word found in its list.
 * It picks the top-scoring language and turns that score into a share of the total word count.
 * Results below 30 percent are dropped; otherwise the code is resolved to a configured Language,
 * or a bare Language is built from the code.
 */
package org.braretec.autolang.detect;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;

/**
 * Heuristic-based language detector using common word patterns.
 */
public class HeuristicDetector implements LanguageDetector {
    
    /**
     * Only used to look up the winning code as a configured Language.
     */
    private final ConfigManager config;
    
    // Common words in different languages for heuristic detection
    private static final Set<String> ES_COMMON = Set.of("hola", "gracias", "por", "favor", "buenos", "buenas", 
        "días", "sí", "no", "de", "la", "el", "y", "que", "como", "es", "está", "son");
    
    private static final Set<String> FR_COMMON = Set.of("bonjour", "merci", "oui", "non", "comment", "ça", "va", 
        "bien", "très", "le", "la", "les", "de", "un", "une", "est", "sont", "avec", "pour");
    
    private static final Set<String> DE_COMMON = Set.of("hallo", "danke", "bitte", "ja", "nein", "wie", "was",
        "der", "die", "das", "ist", "sind", "und", "mit", "für", "von", "zu", "auf", "in");
    
    private static final Set<String> IT_COMMON = Set.of("ciao", "grazie", "sì", "no", "come", "cosa", "il", "la",
        "è", "sono", "con", "per", "di", "a", "da", "in", "che", "una", "uno");
    
    private static final Set<String> PT_COMMON = Set.of("olá", "obrigado", "sim", "não", "como", "que", "o", "a",
        "é", "são", "com", "para", "de", "em", "um", "uma", "do", "da", "por");
    
    /**
     * Maps two-letter codes to word lists; it is filled once in the static block and only read
     * after that. Some words sit in several lists, such as "no" in Spanish and Italian or "de" in
     * Spanish, French and Portuguese, so one word can score for more than one language.
     */
    private static final Map<String, Set<String>> LANGUAGE_PATTERNS = new HashMap<>();
    
    static {
        LANGUAGE_PATTERNS.put("es", ES_COMMON);
        LANGUAGE_PATTERNS.put("fr", FR_COMMON);
        LANGUAGE_PATTERNS.put("de", DE_COMMON);
        LANGUAGE_PATTERNS.put("it", IT_COMMON);
        LANGUAGE_PATTERNS.put("pt", PT_COMMON);
    }
    
    public HeuristicDetector(ConfigManager config) {
        this.config = config;
    }
    
    @Override
    public Optional<LanguageConfidence> detectLanguage(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Optional.empty();
        }
        
        String lower = text.toLowerCase(Locale.ROOT);
        // The split is on whitespace only, so punctuation stays attached and "hola," does not
        // match "hola". Leading whitespace adds an empty first token, which still counts toward
        // the word total.
        String[] words = lower.split("\\s+");
        
        // Single-word input is rejected, since one match would give a ratio of 1.0.
        if (words.length < 2) {
            return Optional.empty();
        }
        
        Map<String, Integer> scores = new HashMap<>();
        
        // Score each language based on word matches
        for (String word : words) {
            for (Map.Entry<String, Set<String>> entry : LANGUAGE_PATTERNS.entrySet()) {
                String langCode = entry.getKey();
                Set<String> patterns = entry.getValue();
                
                if (patterns.contains(word)) {
                    scores.merge(langCode, 1, Integer::sum);
                }
            }
        }
        
        if (scores.isEmpty()) {
            return Optional.empty();
        }
        
        // Find language with highest score
        String bestLang = null;
        int bestScore = 0;
        for (Map.Entry<String, Integer> entry : scores.entrySet()) {
            // The comparison is strict, so on a tie the language the HashMap yields first is kept,
            // and the map does not fix that order.
            if (entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                bestLang = entry.getKey();
            }
        }
        
        if (bestLang == null) {
            return Optional.empty();
        }
        
        // Calculate confidence based on match ratio
        double confidence = (double) bestScore / words.length;
        
        // Only return if confidence is reasonable (at least 30% of words match)
        if (confidence < 0.3) {
            // For example, "hola my good friend" scores es 1 of 4 words, which is 0.25, and ends
            // here. "hola como estas amigo" scores es 2 (hola, como) and pt 1 (como), so es wins
            // at 2/4 = 0.5 and goes on.
            return Optional.empty();
        }
        
        // Try to get language from config
        Language language = config.getLanguageByCode(bestLang);
        // Codes missing from the config still give a result, with the code passed as both Language
        // constructor arguments.
        if (language == null) {
            // Create a basic language if not in config
            language = new Language(bestLang, bestLang);
        }
        
        return Optional.of(new LanguageConfidence(language, confidence));
    }
}
