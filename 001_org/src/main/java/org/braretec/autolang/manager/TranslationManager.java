package org.braretec.autolang.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.braretec.autolang.locale.Language;
import org.braretec.autolang.translate.TranslationEngine;
import org.braretec.autolang.util.AsyncExecutor;
import org.braretec.autolang.util.LRUCache;

/**
 * Translates one message into every language its recipients need, each language once and all at
 * the same time.
 */
public class TranslationManager {
    private final Logger logger;
    private final AsyncExecutor executor;
    private final TranslationEngine engine;
    private final LRUCache<String, String> cache;
    private final int timeoutMs;
    private final boolean cacheEnabled;

    public TranslationManager(Logger logger, AsyncExecutor executor, TranslationEngine engine,
            LRUCache<String, String> cache, int timeoutMs, boolean cacheEnabled) {
        this.logger = logger;
        this.executor = executor;
        this.engine = engine;
        this.cache = cache;
        this.timeoutMs = timeoutMs;
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Completes with one entry per target. A target in the source language gets the text as it is.
     * A target whose translation fails or takes longer than the timeout is logged and left out, so
     * callers fall back to the original for it.
     */
    public CompletableFuture<Map<Language, String>> translateForRecipients(String text, Language source, Set<Language> targets) {
        Map<Language, String> results = new ConcurrentHashMap<>();
        List<CompletableFuture<?>> pending = new ArrayList<>();
        for (Language target : targets) {
            if (target.getCode().equalsIgnoreCase(source.getCode())) {
                results.put(target, text);
                continue;
            }
            String key = source.getCode() + "\u0000" + target.getCode() + "\u0000" + text;
            String cached = cacheEnabled ? cache.get(key) : null;
            if (cached != null) {
                results.put(target, cached);
                continue;
            }
            pending.add(engine.translateAsync(text, source, target, executor)
                .orTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .handle((translated, ex) -> {
                    // A failure is logged here, so waiting for all below never fails.
                    if (ex != null || translated == null) {
                        logger.warn("Translation from {} to {} failed: {}", source.getCode(), target.getCode(), String.valueOf(ex));
                    } else {
                        results.put(target, translated);
                        if (cacheEnabled) {
                            cache.put(key, translated);
                        }
                    }
                    return null;
                }));
        }
        return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new)).thenApply(v -> results);
    }
}
