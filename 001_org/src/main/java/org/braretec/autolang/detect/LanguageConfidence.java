/*
 * Immutable pair of a detected Language and its confidence; both detectors here keep the
 * confidence between 0.0 and 1.0.
 */
package org.braretec.autolang.detect;

import org.braretec.autolang.locale.Language;

public class LanguageConfidence {
    private final Language language;
    private final double confidence;

    public LanguageConfidence(Language language, double confidence) {
        this.language = language;
        this.confidence = confidence;
    }

    public Language getLanguage() {
        return language;
    }

    public double getConfidence() {
        return confidence;
    }
}
