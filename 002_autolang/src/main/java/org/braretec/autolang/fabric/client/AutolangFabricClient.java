package org.braretec.autolang.fabric.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;
import org.braretec.autolang.manager.TranslationManager;
import org.braretec.autolang.storage.PlayerLanguageService;

/**
 * Adds a translated copy of incoming chat on the client when no integrated server is running. The
 * original line stays, and the copy is a separate grey-prefixed line.
 */
public class AutolangFabricClient implements ClientModInitializer {
    /**
     * Group 1 is the sender up to the first '>', group 2 the non-empty rest. For example, "<Steve>
     * hola" gives "Steve" and "hola".
     */
    private static final Pattern CHAT_PATTERN = Pattern.compile("^<([^>]+)> (.+)$");
    
    @Override
    public void onInitializeClient() {
        // At init field_1724 is still null, so detection runs again for each received chat line,
        // once the client has joined a world.
        autoDetectClientLocale();

        // Register handler for received chat messages (client-side only)
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return; // Skip action bar messages

            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) {
                return; // Player not loaded yet
            }
            
            // Skip when the integrated server is running (it handles translation there)
            if (mc.method_1496()) {
                return;
            }

            Autolang mod = Autolang.getInstance();
            if (mod == null) {
                return;
            }

            // Convert message to string to extract sender and content
            String messageText = message.getString();
            if (messageText == null || messageText.isEmpty()) {
                return;
            }
            
            // Try to extract sender and message from standard Minecraft chat format: "<sender> message"
            Matcher matcher = CHAT_PATTERN.matcher(messageText);
            if (!matcher.matches()) {
                // Not a standard chat message format, skip
                return;
            }

            String senderName = matcher.group(1);
            String chatMessage = matcher.group(2);
            
            // Skip messages starting with '!'
            if (chatMessage.startsWith("!")) {
                return;
            }
            
            ConfigManager config = mod.getConfigManager();
            PlayerLanguageService pls = mod.getPlayerLanguageService();
            TranslationManager tm = mod.getTranslationManager();

            // Get client's preferred language from storage or auto-detected
            autoDetectClientLocale();
            UUID clientUUID = mc.field_1724.method_5667();
            Language targetLang = pls.getLanguage(clientUUID).orElse(config.getDefaultLanguage());
            // The source is always the configured default; incoming text is never run through
            // detection.
            Language sourceLang = config.getDefaultLanguage();

            // Only translate if target language is different from source
            if (targetLang.getCode().equalsIgnoreCase(sourceLang.getCode())) {
                return;
            }

            // Translate to client's preferred language
            Set<Language> targets = new HashSet<>();
            targets.add(targetLang);

            // On timeout the future fails, exceptionally logs it, and no translated line appears.
            tm.translateForRecipients(chatMessage, sourceLang, targets)
                .orTimeout(config.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS)
                .thenAccept(translations -> {
                    // If the result lacks the target language, the untranslated message is shown
                    // with the prefix.
                    String translated = translations.getOrDefault(targetLang, chatMessage);
                    // The chat line is posted through mc.execute instead of being added on the
                    // future's completion thread.
                    mc.execute(() -> {
                        // Show translated version in chat (client-side only)
                        class_2561 translatedComponent = class_2561.method_43470("§7[Translated] §f<" + senderName + "> " + translated);
                        mc.field_1705.method_1743().method_1812(translatedComponent);
                    });
                })
                .exceptionally(ex -> {
                    mod.getLogger().error("Client-side translation failed", ex);
                    return null;
                });
        });
    }
    
    /**
     * Auto-detect and set the client's language based on their locale.
     */
    private void autoDetectClientLocale() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            
            Autolang mod = Autolang.getInstance();
            if (mod == null) return;

            // Get client's locale from Minecraft options
            String clientLocale = mc.field_1690.field_1883;
            if (clientLocale == null || clientLocale.isEmpty()) {
                return;
            }

            // Convert Minecraft locale (e.g., "en_us", "es_es") to language code
            if (mc.field_1724 != null) {
                UUID clientUUID = mc.field_1724.method_5667();
                PlayerLanguageService pls = mod.getPlayerLanguageService();
                
                // Only auto-detect if user hasn't manually set a language
                if (!pls.hasLanguage(clientUUID)) {
                    Language detectedLang = mapClientLocaleToLanguage(clientLocale, mod);
                    if (detectedLang != null) {
                        pls.setLanguage(clientUUID, detectedLang);
                        mod.getLogger().info("Auto-detected client language: {} ({})", 
                            detectedLang.getName(), detectedLang.getCode());
                    }
                }
            }
        } catch (Exception e) {
            // Silently fail to avoid breaking client
        }
    }
    
    /**
     * Map Minecraft client locale (e.g., "en_us", "zh_cn") to a supported Language.
     */
    private Language mapClientLocaleToLanguage(String clientLocale, Autolang mod) {
        if (clientLocale == null || clientLocale.isEmpty()) {
            return null;
        }
        
        // Extract base language code from locale (e.g., "en_us" -> "en", "zh_cn" -> "zh")
        String[] parts = clientLocale.toLowerCase().split("_");
        // Only the part before the first '_' is used, so every region maps to its base code. For
        // example, "pt_br" gives "pt" and "zh_tw" gives "zh". The result is null if the config
        // lacks that code.
        String baseCode = parts[0];
        
        // Handle Chinese variants
        if (baseCode.equals("zh")) {
            // zh_cn = simplified, zh_hant = traditional
            if (clientLocale.toLowerCase().contains("cn") || clientLocale.toLowerCase().contains("hans")) {
                baseCode = "zh";
            } else if (clientLocale.toLowerCase().contains("tw") || clientLocale.toLowerCase().contains("hant")) {
                baseCode = "zh"; // Map to zh for now
            }
        }
        
        // Handle Portuguese variants
        if (baseCode.equals("pt")) {
            if (clientLocale.toLowerCase().contains("br")) {
                baseCode = "pt"; // Brazilian Portuguese
            } else {
                baseCode = "pt"; // Regular Portuguese
            }
        }
        
        // Try to find the language in config
        // If not found, return null
        return mod.getConfigManager().getLanguageByCode(baseCode);
    }
}
