package org.braretec.autolang.forge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.locale.Language;

/**
 * Handler for player join events to auto-detect language and show welcome message.
 */
public class ForgePlayerJoinHandler {
    
    /**
     * Runs at login. A stored preference is never replaced.
     */
    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        Autolang mod = Autolang.getInstance();
        if (mod == null) return;
        
        var pls = mod.getPlayerLanguageService();
        
        // Only auto-set if player has no language preference yet
        if (pls.hasLanguage(player.m_20148_())) {
            return;
        }
        
        // Get player's client locale (Minecraft language setting)
        String clientLocale = null;
        // If reading the locale throws, only a warning is logged and the manual welcome is shown
        // instead.
        try {
            if (player.f_8906_ != null) {
                clientLocale = player.f_8906_.m_142253_().getLanguage();
            }
        } catch (Exception e) {
            mod.getLogger().warn("Could not retrieve client locale: {}", e.getMessage());
        }
        
        if (clientLocale != null && !clientLocale.isEmpty()) {
            // Try to map client locale to our languages
            Language detectedLang = mapClientLocaleToLanguage(clientLocale, mod);
            
            // A match is stored immediately, unlike chat-based detection, which only suggests a
            // command.
            if (detectedLang != null) {
                // Auto-set the language based on client locale
                pls.setLanguage(player.m_20148_(), detectedLang);
                player.m_213846_(Component
                    .m_237113_("§aWelcome! Your language has been automatically set to: §e" + 
                             detectedLang.getName() + " (" + detectedLang.getCode() + ")"));
                player.m_213846_(Component
                    .m_237113_("§7Based on your client locale: §e" + clientLocale));
                player.m_213846_(Component
                    .m_237113_("§7Use §e/lang set <code>§7 if you want to change it"));
                return;
            }
        }
        
        // If client locale detection failed, show welcome message
        player.m_213846_(Component
            .m_237113_("§eWelcome! Please set your preferred language with §a/lang§e or §a/lang set <code>"));
    }
    
    /**
     * Map Minecraft client locale to AutoLang language.
     * @param clientLocale Client's language code (e.g., "en_us", "pt_br", "zh_cn")
     * @param mod The Autolang mod instance
     * @return The matching Language, or null if not found
     */
    private Language mapClientLocaleToLanguage(String clientLocale, Autolang mod) {
        if (clientLocale == null || clientLocale.isEmpty()) {
            return null;
        }
        
        // Common mappings
        String[] parts = clientLocale.toLowerCase().split("_");
        // Only the text before the first underscore is matched: "en_us" looks up "en" and "de"
        // looks up "de". Suffixes such as "cn", "tw" or "br" leave the code unchanged.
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
        
        // Try exact base code
        // Null means no configured language has this code, and onPlayerJoin then falls back to the
        // manual welcome.
        return mod.getConfigManager().getLanguageByCode(baseCode);
    }
}
