/*
 * Shared detector contract; an empty Optional means no usable detection.
 */
package org.braretec.autolang.detect;

import java.util.Optional;

public interface LanguageDetector {
    Optional<LanguageConfidence> detectLanguage(String text);
}
