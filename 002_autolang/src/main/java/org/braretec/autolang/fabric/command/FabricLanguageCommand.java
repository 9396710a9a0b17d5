/*
 * Registers the /lang command tree with Brigadier: bare /lang lists the configured languages,
 * /lang set <language> stores a language for the caller, /lang view shows the caller's stored or
 * default language, and /lang reload reloads the configuration. Every handler first fetches
 * Autolang.getInstance() and returns 0 without doing any work if it is null. The set and view
 * handlers also return 0 unless the source's method_9228() result is a class_3222. Language data
 * comes from the mod's config manager. Per-player choices go through PlayerLanguageService, keyed
 * by method_5667(), which is the same key the chat and join handlers use.
 */
package org.braretec.autolang.fabric.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.locale.Language;
import org.braretec.autolang.storage.PlayerLanguageService;

public class FabricLanguageCommand {

    /**
     * Used only by the set argument, so tab completion offers each configured language code with
     * the language name as its tooltip; the context parameter is ignored.
     */
    private static final SuggestionProvider<class_2168> LANGUAGE_SUGGESTIONS = (ctx, builder) -> {
        return suggestLanguages(builder);
    };

    /**
     * Brigadier hides and rejects the reload node for any source where method_9259(2) is false;
     * lang, set and view have no requirement. StringArgumentType.string() accepts one word or a
     * quoted string, so a code containing spaces must be quoted.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("lang")
                .executes(FabricLanguageCommand::listLanguages)
                .then(class_2170.method_9247("set")
                    .then(class_2170.method_9244("language", StringArgumentType.string())
                        .suggests(LANGUAGE_SUGGESTIONS)
                        .executes(ctx -> setLanguage(ctx, StringArgumentType.getString(ctx, "language")))))
                .then(class_2170.method_9247("view")
                    .executes(FabricLanguageCommand::viewLanguage))
                .then(class_2170.method_9247("reload")
                    .requires(source -> source.method_9259(2))
                    .executes(FabricLanguageCommand::reloadConfig))
        );
    }

    /**
     * Every configured language is added whatever has been typed so far. When the mod instance is
     * not yet available, the builder is returned with no entries, which gives an empty suggestion
     * list rather than an error.
     */
    private static CompletableFuture<Suggestions> suggestLanguages(SuggestionsBuilder builder) {
        Autolang mod = Autolang.getInstance();
        if (mod != null) {
            List<Language> languages = mod.getConfigManager().getLanguages();
            for (Language lang : languages) {
                builder.suggest(lang.getCode(), class_2561.method_43470(lang.getName()));
            }
        }
        return builder.buildFuture();
    }

    /**
     * Returns 1 even when the configuration holds no languages; in that case only the header and
     * the usage hint are sent. Each message is built inside a supplier passed to method_9226, and
     * each one captures its own loop variable.
     */
    private static int listLanguages(CommandContext<class_2168> ctx) {
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().method_9213(class_2561.method_43470("§cAutoLang not initialized"));
            return 0;
        }

        List<Language> languages = mod.getConfigManager().getLanguages();
        ctx.getSource().method_9226(() -> class_2561.method_43470("§aAvailable languages:"), false);
        
        for (Language lang : languages) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§e- " + lang.getCode() + "§7: " + lang.getName()), false);
        }
        
        ctx.getSource().method_9226(() -> class_2561.method_43470("§7Use §e/lang set <code>§7 to set your language"), false);
        return 1;
    }

    /**
     * Checks run in a fixed order: player source, then mod instance, then code lookup. A
     * non-player caller is therefore refused before the code is looked at. A null from
     * getLanguageByCode is the only not-found signal.
     */
    private static int setLanguage(CommandContext<class_2168> ctx, String langCode) {
        if (!(ctx.getSource().method_9228() instanceof class_3222 player)) {
            ctx.getSource().method_9213(class_2561.method_43470("§cOnly players can use this command"));
            return 0;
        }

        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().method_9213(class_2561.method_43470("§cAutoLang not initialized"));
            return 0;
        }

        Language language = mod.getConfigManager().getLanguageByCode(langCode);
        if (language == null) {
            ctx.getSource().method_9213(class_2561.method_43470("§cLanguage not found: " + langCode));
            ctx.getSource().method_9213(class_2561.method_43470("§7Use §e/lang§7 to see available languages"));
            return 0;
        }

        PlayerLanguageService pls = mod.getPlayerLanguageService();
        // The language is stored under player.method_5667(), the same key that viewLanguage and
        // the chat handler read back.
        pls.setLanguage(player.method_5667(), language);

        ctx.getSource().method_9226(() -> class_2561.method_43470("§aLanguage set to: §e" + language.getName() + " (" + language.getCode() + ")"), false);
        return 1;
    }

    private static int viewLanguage(CommandContext<class_2168> ctx) {
        if (!(ctx.getSource().method_9228() instanceof class_3222 player)) {
            ctx.getSource().method_9213(class_2561.method_43470("§cOnly players can use this command"));
            return 0;
        }

        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().method_9213(class_2561.method_43470("§cAutoLang not initialized"));
            return 0;
        }

        PlayerLanguageService pls = mod.getPlayerLanguageService();
        // A player with no stored language is shown the configured default in exactly the same
        // wording as a stored choice, so the reply does not tell the two cases apart.
        Language language = pls.getLanguage(player.method_5667())
            .orElse(mod.getConfigManager().getDefaultLanguage());

        ctx.getSource().method_9226(() -> class_2561.method_43470("§aYour language: §e" + language.getName() + " (" + language.getCode() + ")"), false);
        return 1;
    }

    private static int reloadConfig(CommandContext<class_2168> ctx) {
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().method_9213(class_2561.method_43470("§cAutoLang not initialized"));
            return 0;
        }

        // Any Exception thrown by load() is caught and turned into a 0 result that reports its
        // message; a successful load returns 1.
        try {
            mod.getConfigManager().load();
            ctx.getSource().method_9226(() -> class_2561.method_43470("§aConfiguration reloaded successfully"), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().method_9213(class_2561.method_43470("§cFailed to reload configuration: " + e.getMessage()));
            return 0;
        }
    }
}
