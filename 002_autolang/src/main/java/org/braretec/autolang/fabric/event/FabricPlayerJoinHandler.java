/*
 * On each player join, tries to give a player who has no stored language one taken from their
 * client locale. The locale string is read reflectively, cut down to the part before the first
 * underscore, and looked up among the configured languages. A match is stored in
 * PlayerLanguageService and announced to the player; otherwise the player is prompted to choose
 * with /lang. Players who already have a stored language get no message at all.
 */
package org.braretec.autolang.fabric.event;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.locale.Language;
import org.braretec.autolang.storage.PlayerLanguageService;

public class FabricPlayerJoinHandler {

    /**
     * Each call adds one more JOIN listener, which passes the handler's field_14140 player to
     * onPlayerJoin.
     */
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            onPlayerJoin(handler.field_14140);
        });
    }

    private static void onPlayerJoin(class_3222 player) {
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            return;
        }

        PlayerLanguageService pls = mod.getPlayerLanguageService();

        if (!pls.hasLanguage(player.method_5667())) {
            String clientLocale = null;

            // The client locale is read reflectively from the network handler's superclass
            try {
                if (player.field_13987 != null) {
                    // The field is looked up by the name "language" on the superclass of
                    // field_13987's runtime class. If the field is absent, cannot be made
                    // accessible or does not hold a String, the exception is logged and the locale
                    // stays null.
                    Field languageField = player.field_13987.getClass().getSuperclass().getDeclaredField("language");
                    languageField.setAccessible(true);
                    clientLocale = (String) languageField.get(player.field_13987);
                }
            } catch (Exception e) {
                mod.getLogger().warn("Could not retrieve client locale via reflection: {}", e.getMessage());
            }

            // A null or empty locale, or one that maps to no configured language, falls through to
            // the generic prompt below.
            if (clientLocale != null && !clientLocale.isEmpty()) {
                Language detectedLang = mapClientLocaleToLanguage(clientLocale, mod);
                if (detectedLang != null) {
                    pls.setLanguage(player.method_5667(), detectedLang);
                    player.method_43496(
                            class_2561.method_43470("§aWelcome! Your language has been automatically set to: §e" 
                                    + detectedLang.getName() + " (" + detectedLang.getCode() + ")"));
                    player.method_43496(
                            class_2561.method_43470("§7Based on your client locale: §e" + clientLocale));
                    player.method_43496(
                            class_2561.method_43470("§7Use §e/lang set <code>§7 if you want to change it"));
                    // Returning here skips the generic prompt, so the player sees only the three
                    // auto-set messages.
                    return;
                }
            }

            player.method_43496(
                    class_2561.method_43470("§eWelcome! Please set your preferred language with §a/lang§e or §a/lang set <code>"));
        }
    }

    private static Language mapClientLocaleToLanguage(String clientLocale, Autolang mod) {
        if (clientLocale == null || clientLocale.isEmpty()) {
            return null;
        }

        // Only the segment before the first underscore is used: "pt_br" becomes "pt" and "zh_tw"
        // becomes "zh". A value with no underscore, such as "en", is used whole.
        String[] parts = clientLocale.toLowerCase().split("_");
        String baseCode = parts[0];

        if (baseCode.equals("zh")) {
            if (clientLocale.toLowerCase().contains("cn") || clientLocale.toLowerCase().contains("hans")) {
                baseCode = "zh";
            } else if (clientLocale.toLowerCase().contains("tw") || clientLocale.toLowerCase().contains("hant")) {
                baseCode = "zh";
            }
        } else if (baseCode.equals("pt")) {
            if (clientLocale.toLowerCase().contains("br")) {
                baseCode = "pt";
            } else {
                baseCode = "pt";
            }
        }

        // Returns null when no configured language has that code, which the caller treats as no
        // match.
        return mod.getConfigManager().getLanguageByCode(baseCode);
    }
}
