package org.braretec.autolang.translate;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.braretec.autolang.locale.Language;
import org.braretec.autolang.util.AsyncExecutor;

/**
 * Abstract interface for translation providers.
 * 
 * Implementations:
 * - LibreTranslateEngineAdapter: remote HTTP API
 * - RulebookEngine: local phrase dictionary + rules
 * - LocalModelEngineAdapter: external process
 */
public interface TranslationEngine {
    /**
     * Translate text from one language to another (blocking call).
     *
     * @param sourceText the text to translate
     * @param from       source language
     * @param to         target language
     * @return the translated text
     * @throws Exception if translation fails
     */
    String translate(String sourceText, Language from, Language to) throws Exception;

    /**
     * Translate text from one language to another (non-blocking, returns a
     * CompletableFuture). Default implementation delegates to a provided
     * {@link org.braretec.autolang.util.AsyncExecutor}, so implementations don't
     * need to implement scheduling themselves.
     *
     * @param sourceText the text to translate
     * @param from       source language
     * @param to         target language
     * @param executor   the async executor to run the call on
     * @return a CompletableFuture that completes with the translated text
     */
    default CompletableFuture<String> translateAsync(String sourceText, Language from, Language to, AsyncExecutor executor) {
        // Throws at once when executor is null, before anything is scheduled.
        Objects.requireNonNull(executor, "executor");
        // The blocking translate call runs on the executor, so the caller's thread does not wait
        // for it.
        return executor.supplyAsync(() -> translate(sourceText, from, to));
    }
}
