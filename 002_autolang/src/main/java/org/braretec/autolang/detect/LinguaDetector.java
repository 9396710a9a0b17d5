/*
 * Detects the language of a text with the Lingua library, reached only through reflection, so this
 * class compiles without it. The first detectLanguage call builds one detector, limited to the
 * configured languages that Lingua knows. Each detection takes the entry with the highest
 * confidence and turns its Lingua constant into a lowercase ISO 639-1 code. That code is then
 * matched to a configured Language. Reflection errors during detection give an empty result.
 */
package org.braretec.autolang.detect;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;

public class LinguaDetector implements LanguageDetector {
    private final ConfigManager config;
    /**
     * Held as Object because its type is reached only by reflection; stays null until
     * initialization succeeds.
     */
    private Object detector;
    private boolean initialized = false;
    /**
     * Once either flag is set, ensureInitialized returns at once, so a failed setup is never
     * retried.
     */
    private boolean initializationFailed = false;
    
    public LinguaDetector(ConfigManager config) {
        this.config = config;
    }
    
    /**
     * Synchronized so that concurrent first calls build only one detector and see the flags
     * consistently.
     */
    private synchronized void ensureInitialized() {
        if (initialized || initializationFailed) {
            return;
        }
        
        try {
            Class<?> languageClass = Class.forName("com.github.pemistahl.lingua.api.Language");
            Class<?> builderClass = Class.forName("com.github.pemistahl.lingua.api.LanguageDetectorBuilder");

            Set<Object> linguaLangs = new HashSet<>();
            // Codes with no Lingua counterpart are dropped. The set removes duplicates when two
            // configured codes, such as "EN" and "en", resolve to the same constant.
            for (Language lang : config.getLanguages()) {
                Object linguaLang = convertToLinguaLanguage(lang.getCode(), languageClass);
                if (linguaLang != null) {
                    linguaLangs.add(linguaLang);
                }
            }

            Object builder;
            // With no usable configured language, detection falls back to every language Lingua
            // offers.
            if (linguaLangs.isEmpty()) {
                builder = builderClass.getMethod("fromAllLanguages").invoke(null);
            } else {
                Object[] langArray = linguaLangs.toArray((Object[]) java.lang.reflect.Array.newInstance(languageClass, 0));
                // fromLanguages takes a varargs Language[], so the array has that element type. It
                // is cast to Object so invoke passes it as one argument instead of spreading it.
                builder = builderClass.getMethod("fromLanguages", langArray.getClass())
                    .invoke(null, (Object) langArray);
            }
            detector = builder.getClass().getMethod("build").invoke(builder);
            initialized = true;
        } catch (Throwable e) {
            // The flag is set before throwing, so only the first failing call throws; later calls
            // to detectLanguage return empty instead.
            initializationFailed = true;
            throw new RuntimeException("Failed to initialize Lingua detector. Make sure lingua library is available.", e);
        }
    }
    
    @Override
    public Optional<LanguageConfidence> detectLanguage(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        
        // This call sits outside the try below, so the initialization RuntimeException reaches the
        // caller on the first attempt.
        ensureInitialized();
        
        if (initializationFailed || detector == null) {
            return Optional.empty();
        }
        
        try {
            Map<?, Double> confidenceMap = (Map<?, Double>) 
                detector.getClass().getMethod("computeLanguageConfidenceValues", String.class)
                    .invoke(detector, text);
            
            if (confidenceMap == null || confidenceMap.isEmpty()) {
                return Optional.empty();
            }
            
            // Selects the candidate with the highest confidence value.
            Map.Entry<?, Double> best = confidenceMap.entrySet().stream()
                    .max(Comparator.comparingDouble(Map.Entry::getValue))
                    .orElse(null);
            
            if (best == null) {
                return Optional.empty();
            }
            
            String code = getIsoCodeReflectively(best.getKey());
            if (code == null) {
                return Optional.empty();
            }
            
            // A code missing from the config still gives a result: a new Language built with the
            // code as both arguments, e.g. "fi" gives Language("fi", "fi").
            Language detectedLang = config.getLanguageByCode(code);
            if (detectedLang == null) {
                detectedLang = new Language(code, code);
            }
            
            // Clamps to the range 0 to 1; e.g. 1.2 would become 1.0 and -0.1 would become 0.0.
            double confidence = Math.max(0, Math.min(1, best.getValue()));
            return Optional.of(new LanguageConfidence(detectedLang, confidence));
        } catch (Throwable e) {
            return Optional.empty();
        }
    }
    
    /**
     * First uses the enum name returned by getIsoCode639_1, e.g. EN becomes "en". If that call
     * fails or returns null, it lowercases the constant's own name and looks it up in
     * mapLanguageNameToCode, e.g. GERMAN becomes "german", then "de". Returns null when both steps
     * fail.
     */
    private String getIsoCodeReflectively(Object linguaLanguage) {
        try {
            Object isoCode = linguaLanguage.getClass().getMethod("getIsoCode639_1").invoke(linguaLanguage);
            if (isoCode != null) {
                String name = (String) isoCode.getClass().getMethod("name").invoke(isoCode);
                return name.toLowerCase(Locale.ROOT);
            }
        } catch (Throwable e) {
        }
        
        // Fall back to mapping the enum constant name
        try {
            String name = (String) linguaLanguage.getClass().getMethod("name").invoke(linguaLanguage);
            return mapLanguageNameToCode(name.toLowerCase(Locale.ROOT));
        } catch (Throwable e) {
            return null;
        }
    }
    
    /**
     * Any name not listed gives null; "slovene" and "slovenian" both give "sl".
     */
    private String mapLanguageNameToCode(String name) {
        return switch (name) {
            case "english" -> "en";
            case "spanish" -> "es";
            case "french" -> "fr";
            case "german" -> "de";
            case "italian" -> "it";
            case "portuguese" -> "pt";
            case "russian" -> "ru";
            case "chinese" -> "zh";
            case "japanese" -> "ja";
            case "korean" -> "ko";
            case "arabic" -> "ar";
            case "hindi" -> "hi";
            case "turkish" -> "tr";
            case "polish" -> "pl";
            case "dutch" -> "nl";
            case "swedish" -> "sv";
            case "norwegian" -> "no";
            case "danish" -> "da";
            case "finnish" -> "fi";
            case "czech" -> "cs";
            case "greek" -> "el";
            case "hebrew" -> "he";
            case "indonesian" -> "id";
            case "malay" -> "ms";
            case "thai" -> "th";
            case "vietnamese" -> "vi";
            case "romanian" -> "ro";
            case "bulgarian" -> "bg";
            case "croatian" -> "hr";
            case "serbian" -> "sr";
            case "slovak" -> "sk";
            case "slovene", "slovenian" -> "sl";
            case "ukrainian" -> "uk";
            case "welsh" -> "cy";
            case "irish" -> "ga";
            case "estonian" -> "et";
            case "latvian" -> "lv";
            case "lithuanian" -> "lt";
            case "bengali" -> "bn";
            case "urdu" -> "ur";
            case "persian" -> "fa";
            case "hungarian" -> "hu";
            case "albanian" -> "sq";
            default -> null;
        };
    }
    
    /**
     * Scans every Lingua constant and compares its resolved code to the lowercased input, so "DE"
     * matches the constant whose code is "de". Returns null for a null code, for no match, or for
     * any reflection error.
     */
    private Object convertToLinguaLanguage(String code, Class<?> languageClass) {
        if (code == null) {
            return null;
        }
        
        try {
            String lowerCode = code.toLowerCase(Locale.ROOT);
            Object[] allLanguages = (Object[]) 
                languageClass.getMethod("values").invoke(null);
            
            for (Object lang : allLanguages) {
                String isoCode = getIsoCodeReflectively(lang);
                if (isoCode != null && isoCode.equals(lowerCode)) {
                    return lang;
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }
}
