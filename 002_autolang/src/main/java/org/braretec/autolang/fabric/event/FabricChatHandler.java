/*
 * Intercepts each server chat message and, in place of the normal broadcast, sends each recipient
 * a copy translated into that recipient's language. Recipients are grouped by their stored
 * language, or the config default if none is stored. TranslationManager is asked once for all
 * target languages, and delivery happens later, when that future completes. If translation fails
 * or times out, everyone receives the untranslated text instead. For a sender with no stored
 * language, detection may also run in the background and suggest a /lang set command.
 */
package org.braretec.autolang.fabric.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7471;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;
import org.braretec.autolang.manager.TranslationManager;
import org.braretec.autolang.storage.PlayerLanguageService;

public class FabricChatHandler implements ServerMessageEvents.AllowChatMessage {

    /**
     * Under Fabric's AllowChatMessage contract, returning true lets the normal chat broadcast go
     * ahead and returning false cancels it. This method returns false only after its own
     * asynchronous delivery has been scheduled.
     */
    @Override
    public boolean allowChatMessage(class_7471 message, class_3222 sender, class_2556.class_7602 params) {
        // Get the message text
        String messageText = message.method_44862();

        if (messageText == null || messageText.isEmpty()) {
            return true;
        }

        // Messages starting with "!" bypass translation and are broadcast unchanged. So are empty
        // messages and any message sent before the mod instance exists.
        if (messageText.startsWith("!")) {
            return true;
        }

        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            return true;
        }

        ConfigManager config = mod.getConfigManager();
        PlayerLanguageService pls = mod.getPlayerLanguageService();
        TranslationManager tm = mod.getTranslationManager();

        Language senderLang = pls.getLanguage(sender.method_5667())
            .orElse(config.getDefaultLanguage());

        // Detection runs only when all three conditions hold: no stored language, autodetect
        // enabled in config, and shouldAttemptDetection agreeing for this sender. It only suggests
        // a language and never stores one, so the sender keeps the default until they run /lang
        // set.
        if (!pls.hasLanguage(sender.method_5667())
                && config.isAutodetectEnabled()
                && pls.shouldAttemptDetection(sender.method_5667())) {
            
            // Detection runs on the mod's executor, so this method does not wait for it. A result
            // below the confidence threshold, or no result at all, produces no message.
            mod.getAsyncExecutor().execute(() -> {
                mod.getLanguageDetector().detectLanguage(messageText).ifPresent(lc -> {
                    if (lc.getConfidence() >= config.getAutodetectConfidenceThreshold()) {
                        sender.method_43496(class_2561.method_43470("§eDetected language: " + lc.getLanguage().getName() + " (" + lc.getLanguage().getCode() + ")"));
                        sender.method_43496(class_2561.method_43470("§aUse §e/lang set " + lc.getLanguage().getCode() + "§a to accept, or §e/lang§a to choose manually"));
                    }
                });
            });
        }

        // A copy, as the fallback below reads it off the server thread.
        List<class_3222> recipients = new ArrayList<>(sender.method_5682().method_3760().method_14571());

        // Example: recipients a and b with French stored, and c with nothing stored and English as
        // the default, give {French: [a, b], English: [c]}, so only two target languages are
        // requested.
        Map<Language, List<class_3222>> groups = new HashMap<>();
        for (class_3222 player : recipients) {
            Language lang = pls.getLanguage(player.method_5667()).orElse(config.getDefaultLanguage());
            groups.computeIfAbsent(lang, k -> new ArrayList<>()).add(player);
        }

        Set<Language> targetLangs = groups.keySet();

        try {
            // orTimeout completes the future exceptionally with a TimeoutException once the
            // configured milliseconds pass, which routes delivery to the exceptionally branch.
            CompletableFuture<Map<Language, String>> translationFuture = 
                tm.translateForRecipients(messageText, senderLang, targetLangs)
                    .orTimeout(config.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS);

            translationFuture.thenAccept(translations -> {
                for (var entry : groups.entrySet()) {
                    Language lang = entry.getKey();
                    // A language missing from the result map falls back to the original text, so a
                    // partial map still reaches every group. All players in a group share one
                    // component.
                    String translated = translations.getOrDefault(lang, messageText);
                    class_2561 chatComponent = class_2561.method_43470("<" + sender.method_5477().getString() + "> " + translated);
                    
                    for (class_3222 player : entry.getValue()) {
                        player.method_43496(chatComponent);
                    }
                }
            }).exceptionally(ex -> {
                mod.getLogger().error("Translation failed", ex);

                class_2561 originalMessage = class_2561.method_43470("<" + sender.method_5477().getString() + "> " + messageText);
                for (class_3222 player : recipients) {
                    player.method_43496(originalMessage);
                }
                return null;
            });

            return false;
        } catch (Exception e) {
            // Reached only if building the future throws synchronously; returning true then lets
            // the normal broadcast carry the untranslated message.
            mod.getLogger().error("Error handling chat translation", e);
            return true;
        }
    }
}
