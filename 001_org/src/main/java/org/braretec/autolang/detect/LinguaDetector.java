/*
 * Detects language with the Lingua library, which is reached only through reflection, so this
 * class has no compile-time dependency on it. The first detectLanguage call builds a detector
 * limited to the configured languages, or to all Lingua languages if none of them match, and
 * caches it. A failed build is recorded so that later calls return empty without trying again.
 * Each detection takes Lingua's highest-confidence language, turns it into a lowercase two-letter
 * code and resolves that through the config, falling back to a bare Language. Any reflection or
 * runtime failure during detection gives an empty result.
 */
package org.braretec.autolang.detect;

import java.lang.reflect.Array;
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
     * Holds the built Lingua detector as a plain Object; it stays null until initialization
     * succeeds.
     */
    private Object detector;
    private boolean initialized = false;
    /**
     * Once set, initialization is never tried again for this instance.
     */
    private boolean initializationFailed = false;

    public LinguaDetector(ConfigManager config) {
        this.config = config;
        // Lazy initialization - don't fail during construction
    }

    /**
     * Synchronized so that concurrent first calls build the detector only once.
     */
    private synchronized void ensureInitialized() {
        if (initialized || initializationFailed) {
            return;
        }
        try {
            Class<?> languageClass = Class.forName("org.braretec.autolang.libs.lingua.api.Language");
            Class<?> builderClass = Class.forName("org.braretec.autolang.libs.lingua.api.LanguageDetectorBuilder");

            Set<Object> linguaLangs = new HashSet<>();
            // Config languages that Lingua cannot match are skipped instead of failing the build.
            for (Language lang : config.getLanguages()) {
                Object linguaLang = convertToLinguaLanguage(lang.getCode(), languageClass);
                if (linguaLang != null) {
                    linguaLangs.add(linguaLang);
                }
            }

            Object builder;
            if (linguaLangs.isEmpty()) {
                // With no matched languages, the detector covers every language Lingua offers.
                builder = builderClass.getMethod("fromAllLanguages").invoke(null);
            } else {
                // Convert to array properly - create array of the correct type
                Object[] langArray = linguaLangs.toArray((Object[]) Array.newInstance(languageClass, 0));
                // The typed array lets getMethod find the Language-array parameter. The cast to
                // Object passes that array as the single argument instead of spreading its
                // elements across invoke's varargs.
                builder = builderClass.getMethod("fromLanguages", langArray.getClass()).invoke(null, (Object) langArray);
            }

            detector = builder.getClass().getMethod("build").invoke(builder);
            initialized = true;
        } catch (Throwable e) {
            // The flag is set before throwing, so only the call that hit the failure sees this
            // exception; later calls return early.
            initializationFailed = true;
            throw new RuntimeException("Failed to initialize Lingua detector. Make sure lingua library is available.", e);
        }
    }

    @Override
    public Optional<LanguageConfidence> detectLanguage(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }

        // This call sits outside the try below, so the initialization exception from the first
        // failing call reaches the caller.
        ensureInitialized();
        // Handles the calls that come after a failed build.
        if (initializationFailed || detector == null) {
            return Optional.empty();
        }

        try {
            // The map is cast without type checks; a value of the wrong type would fail in the
            // comparator below and be caught, giving an empty result.
            Map<Object, Double> confidenceMap = (Map<Object, Double>) detector.getClass()
                    .getMethod("computeLanguageConfidenceValues", String.class)
                    .invoke(detector, text);

            if (confidenceMap == null || confidenceMap.isEmpty()) {
                return Optional.empty();
            }

            // Only the single highest confidence is kept; the other candidates are discarded.
            Map.Entry<Object, Double> best = confidenceMap.entrySet().stream()
                    .max(Comparator.comparingDouble(Map.Entry::getValue))
                    .orElse(null);
            if (best == null) {
                return Optional.empty();
            }

            String code = getIsoCodeReflectively(best.getKey());
            if (code == null) {
                return Optional.empty();
            }

            Language detectedLang = config.getLanguageByCode(code);
            if (detectedLang == null) {
                detectedLang = new Language(code, code);
            }

            // Clamp confidence to 0.0-1.0 range
            double confidence = Math.max(0.0, Math.min(1.0, best.getValue()));
            return Optional.of(new LanguageConfidence(detectedLang, confidence));
        } catch (Throwable e) {
            return Optional.empty();
        }
    }

    /**
     * Returns a lowercase code such as "en" from the name of Lingua's ISO 639-1 constant. If that
     * lookup throws or gives null, it maps the lowercased language constant name, such as
     * "english", through the table below. It returns null when neither works.
     */
    private String getIsoCodeReflectively(Object linguaLanguage) {
        try {
            Object isoCode = linguaLanguage.getClass().getMethod("getIsoCode639_1").invoke(linguaLanguage);
            if (isoCode != null) {
                String name = (String) isoCode.getClass().getMethod("name").invoke(isoCode);
                return name.toLowerCase(Locale.ROOT);
            }
        } catch (Throwable e) {
            // Fall back to enum name mapping
        }
        try {
            String name = (String) linguaLanguage.getClass().getMethod("name").invoke(linguaLanguage);
            return mapLanguageNameToCode(name.toLowerCase(Locale.ROOT));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Names not listed return null, so those languages are never reported on this fallback path.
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
     * Scans every Lingua Language constant for one whose code matches without regard to case; for
     * example, config code "ES" matches the constant reporting "es". Returns null when nothing
     * matches or reflection fails.
     */
    private Object convertToLinguaLanguage(String code, Class<?> languageClass) {
        if (code == null) {
            return null;
        }
        try {
            String lowerCode = code.toLowerCase(Locale.ROOT);
            Object[] allLanguages = (Object[]) languageClass.getMethod("values").invoke(null);
            for (Object lang : allLanguages) {
                String isoCode = getIsoCodeReflectively(lang);
                if (isoCode != null && isoCode.equals(lowerCode)) {
                    return lang;
                }
            }
        } catch (Throwable e) {
            // Lingua is not available or doesn't support this language
        }
        return null;
    }
}
