package org.braretec.autolang.forge.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.locale.Language;

/**
 * Forge client-side initialization and event handling.
 * Handles client-side chat translation.
 */
@Mod.EventBusSubscriber(modid = "autolang", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class AutolangForgeClient {
    
    // Pattern to match chat messages: <PlayerName> message
    private static final Pattern CHAT_PATTERN = Pattern.compile("^<([^>]+)> (.+)$");
    
    /**
     * Initialize the Forge client.
     */
    public static void init() {
        // Registering the class rather than an instance works because every handler here is
        // static. Locale detection runs right after, and again once a world's chat arrives.
        MinecraftForge.EVENT_BUS.register(AutolangForgeClient.class);
        // Auto-detect client locale on startup
        autoDetectClientLocale();
    }
    
    /**
     * Auto-detect and set the client's language based on Minecraft's language setting.
     * This runs on mod initialization, when no local player exists yet, and again for each
     * incoming player chat line, once the client has joined a world.
     */
    private static void autoDetectClientLocale() {
        // Any failure during detection is swallowed so startup continues. The player then simply
        // keeps no stored language.
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;
            
            Autolang mod = Autolang.getInstance();
            if (mod == null) return;
            
            // Get client's language code from Minecraft settings
            String clientLocale = mc.f_91066_.f_92075_;
            if (clientLocale == null || clientLocale.isEmpty()) {
                return;
            }
            
            // Only set language if player hasn't explicitly set one
            if (mc.f_91074_ != null) {
                UUID clientUUID = mc.f_91074_.m_20148_();
                var pls = mod.getPlayerLanguageService();
                
                // An existing preference always wins; detection only fills an empty one.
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
            // Silently ignore - not critical
        }
    }
    
    /**
     * Map Minecraft client locale to AutoLang language.
     * @param clientLocale Client's language code (e.g., "en_us", "pt_br", "zh_cn")
     * @param mod The Autolang mod instance
     * @return The matching Language, or null
     */
    private static Language mapClientLocaleToLanguage(String clientLocale, Autolang mod) {
        if (clientLocale == null || clientLocale.isEmpty()) return null;
        
        // Common mappings
        String[] parts = clientLocale.toLowerCase().split("_");
        // Only the text before the first underscore is looked up: "pt_br" gives "pt" and "en_us"
        // gives "en". A locale without an underscore is used whole.
        String baseCode = parts[0];
        
        // Handle special cases
        if (baseCode.equals("zh")) {
            // Chinese variants
            if (clientLocale.toLowerCase().contains("cn") || clientLocale.toLowerCase().contains("hans")) {
                baseCode = "zh"; // Simplified
            } else if (clientLocale.toLowerCase().contains("tw") || clientLocale.toLowerCase().contains("hant")) {
                baseCode = "zh"; // Traditional
            }
        } else if (baseCode.equals("pt")) {
            // Portuguese variants
            if (clientLocale.toLowerCase().contains("br")) {
                baseCode = "pt"; // Brazilian
            } else {
                baseCode = "pt"; // Default
            }
        }
        
        // Returns null when no configured language has this code; the caller treats null as
        // nothing detected. Region suffixes never change the code, so "zh_cn" and "zh_tw" both
        // look up "zh".
        return mod.getConfigManager().getLanguageByCode(baseCode);
    }
    
    /**
     * Handle client-side chat messages.
     * Translates incoming player chat into the client player's language.
     */
    @SubscribeEvent
    public static void onClientChatReceived(ClientChatReceivedEvent event) {
        // Only process if not already processed
        if (event.isCanceled()) {
            // A handler that cancelled earlier has already suppressed this message.
            return;
        }
        
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        
        // Skip client-side processing on an integrated (single-player) server
        if (mc.m_91091_()) {
            // Local worlds are left untouched; client-side translation applies only when connected
            // to a remote server.
            return;
        }
        
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            return;
        }
        
        // Get message text
        String message = event.getMessage().getString();
        if (message == null || message.isEmpty()) {
            return;
        }
        
        // Try to parse as chat message format: <PlayerName> message
        Matcher matcher = CHAT_PATTERN.matcher(message);
        // Only lines exactly of the form "<Name> text" are translated. For "<Steve> hola", group 1
        // is "Steve" and group 2 is "hola". A name containing '>' or an empty body does not match.
        if (!matcher.matches()) {
            // Not a chat message we can identify - might be system message
            return;
        }
        
        String senderName = matcher.group(1);
        String chatMessage = matcher.group(2);
        
        // Skip server command messages (for multiplayer servers)
        if (chatMessage.startsWith("!")) {
            // Messages starting with "!" are shown untranslated, the same rule the server-side
            // handler uses.
            return;
        }
        
        var config = mod.getConfigManager();
        var pls = mod.getPlayerLanguageService();
        var tm = mod.getTranslationManager();
        
        // The local player exists only in a world, so its locale is applied here, before its
        // language is read.
        autoDetectClientLocale();
        // Use the client player's own language preference
        UUID clientUUID = mc.f_91074_.m_20148_();
        // The client cannot know the sender's language, so every message is assumed to be in the
        // configured default. A player without a stored preference also gets the default, and the
        // next check then returns.
        Language targetLang = pls.getLanguage(clientUUID).orElse(config.getDefaultLanguage());
        Language sourceLang = config.getDefaultLanguage();
        
        // If target matches source, no translation needed
        if (targetLang.getCode().equalsIgnoreCase(sourceLang.getCode())) {
            // Codes are compared ignoring case, so "EN" and "en" count as equal.
            return;
        }
        
        // Create target language set
        Set<Language> targets = new HashSet<>();
        targets.add(targetLang);
        
        // Translate asynchronously
        tm.translateForRecipients(chatMessage, sourceLang, targets)
            .orTimeout(config.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS)
            .thenAccept(translations -> {
                // If the result lacks the target language, the original text is shown unchanged.
                String translated = translations.getOrDefault(targetLang, chatMessage);
                
                // Show translated message in chat
                mc.execute(() -> {
                    Component translatedComponent = Component
                        .m_237113_("<" + senderName + "> " + translated);
                    
                    // Add to the chat window
                    mc.f_91065_.m_93076_().m_93785_(translatedComponent);
                });
                
            })
            .exceptionally(ex -> {
                // Timeouts after getTranslationTimeoutMs and translation errors end up here. They
                // are logged, and the original line is shown instead.
                mod.getLogger().error("Client-side translation failed", ex);
                mc.execute(() -> mc.f_91065_.m_93076_().m_93785_(event.getMessage()));
                return null;
            });
        
        // Cancel the original chat event while it is being handled; the callbacks above show the
        // translated or the original line.
        event.setCanceled(true);
    }
}
