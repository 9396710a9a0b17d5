package org.braretec.autolang.forge.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;
import org.braretec.autolang.manager.TranslationManager;
import org.braretec.autolang.storage.PlayerLanguageService;

/**
 * Forge event handler for server chat translation.
 */
public class ForgeChatHandler {
    
    /**
     * An instance method, so an instance of this class must be registered on the bus.
     */
    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        // Get sender info
        ServerPlayer sender = event.getPlayer();
        String message = event.getMessage().getString();
        
        // Skip empty messages and "!" commands
        if (message == null || message.isEmpty() || message.startsWith("!")) {
            // Messages starting with "!" skip translation and go through the normal chat path.
            return;
        }
        
        Autolang mod = Autolang.getInstance();
        if (mod == null) return;
        
        ConfigManager config = mod.getConfigManager();
        PlayerLanguageService pls = mod.getPlayerLanguageService();
        TranslationManager tm = mod.getTranslationManager();
        
        // Get sender's language
        Language senderLang = pls.getLanguage(sender.m_20148_())
            .orElse(config.getDefaultLanguage());
        
        // Offer a detected language if the player has none set yet
        if (!pls.hasLanguage(sender.m_20148_()) && 
            config.isAutodetectEnabled() && 
            pls.shouldAttemptDetection(sender.m_20148_())) {
            
            // Prompt for language preference asynchronously
            mod.getAsyncExecutor().execute(() -> {
                // Runs on the async executor, off the server thread. It only suggests a /lang set
                // command and never stores a language. Below the confidence threshold, no prompt
                // is sent.
                mod.getLanguageDetector().detectLanguage(message).ifPresent(langConfidence -> {
                    if (langConfidence.getConfidence() >= config.getAutodetectConfidenceThreshold()) {
                        sender.m_213846_(Component
                            .m_237113_("§eDetected language: " + langConfidence.getLanguage().getName() + 
                                     " (" + langConfidence.getLanguage().getCode() + ")"));
                        sender.m_213846_(Component
                            .m_237113_("§aUse §e/lang set " + langConfidence.getLanguage().getCode() + 
                                     "§a to accept, or §e/lang§a to choose manually"));
                    }
                });
            });
        }
        
        // Players sharing a language share one target. With 5 players on "en" and 2 on "de",
        // targetLangs holds two languages. The list is a copy, as the fallback below reads it off
        // the server thread.
        List<ServerPlayer> recipients = new ArrayList<>(sender.m_20194_().m_6846_().m_11314_());
        
        // Group recipients by language
        Map<Language, List<ServerPlayer>> groups = new HashMap<>();
        for (ServerPlayer player : recipients) {
            Language lang = pls.getLanguage(player.m_20148_()).orElse(config.getDefaultLanguage());
            groups.computeIfAbsent(lang, k -> new ArrayList<>()).add(player);
        }
        
        // Translate for each unique language
        Set<Language> targetLangs = groups.keySet();
        
        // The original is cancelled only after the translation is scheduled. If the future later
        // fails or times out, every recipient gets the untranslated line instead.
        try {
            // Translate asynchronously
            CompletableFuture<Map<Language, String>> translationFuture = 
                tm.translateForRecipients(message, senderLang, targetLangs)
                  .orTimeout(config.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS);
            
            // A language missing from the result gets the original text. One Component is built
            // per group and sent to each member.
            translationFuture.thenAccept(translations -> {
                // Send translated versions to recipients
                for (Map.Entry<Language, List<ServerPlayer>> entry : groups.entrySet()) {
                    Language lang = entry.getKey();
                    String translated = translations.getOrDefault(lang, message);
                    
                    // Format message with sender name
                    Component chatComponent = 
                        Component.m_237113_("<" + sender.m_7755_().getString() + "> " + translated);
                    
                    // Send to all recipients with this language
                    for (ServerPlayer player : entry.getValue()) {
                        player.m_213846_(chatComponent);
                    }
                }
            }).exceptionally(ex -> {
                mod.getLogger().error("Translation failed", ex);
                Component original = Component.m_237113_("<" + sender.m_7755_().getString() + "> " + message);
                for (ServerPlayer player : recipients) {
                    player.m_213846_(original);
                }
                return null;
            });
            
            // Cancel original message
            event.setCanceled(true);
            
        } catch (Exception e) {
            // An exception while scheduling skips the cancellation, so the original message goes
            // out untranslated.
            mod.getLogger().error("Error handling chat translation", e);
        }
    }
}
