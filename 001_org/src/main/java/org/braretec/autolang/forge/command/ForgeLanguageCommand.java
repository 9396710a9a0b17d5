/*
 * Registers a Brigadier command tree under "lang": the bare command lists the configured
 * languages, "set" stores the sender's language under their UUID, "view" reports the stored or
 * default language, and "reload" reloads the configuration behind a permission-level-2
 * requirement. Every handler fetches the Autolang singleton on each call and answers with an error
 * line and result 0 when it is missing. Handlers return 1 on success and 0 on failure.
 */
package org.braretec.autolang.forge.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.locale.Language;

/**
 * Main language command for Forge using Brigadier.
 * Provides language listing, setting, viewing, and config reloading.
 */
public class ForgeLanguageCommand {
    
    /**
     * Ignores the command context and rebuilds the list on each request, so codes added by a
     * reload appear in tab completion without registering the command again.
     */
    private static final SuggestionProvider<CommandSourceStack> LANGUAGE_SUGGESTIONS = 
        (context, builder) -> suggestLanguages(builder);
    
    /**
     * Register the lang command.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // StringArgumentType.string() accepts one unquoted word or a quoted string, so "/lang set
        // pt" passes "pt" to setLanguage unchanged.
        dispatcher.register(
            Commands.m_82127_("lang")
                .executes(ForgeLanguageCommand::listLanguages)
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("language", StringArgumentType.string())
                        .suggests(LANGUAGE_SUGGESTIONS)
                        .executes(ctx -> setLanguage(ctx, StringArgumentType.getString(ctx, "language")))
                    )
                )
                .then(Commands.m_82127_("view")
                    .executes(ForgeLanguageCommand::viewLanguage)
                )
                .then(Commands.m_82127_("reload")
                    .requires(source -> source.m_6761_(2))
                    .executes(ForgeLanguageCommand::reloadConfig)
                )
        );
    }
    
    /**
     * With no mod instance the builder is returned empty, so completion shows nothing rather than
     * failing.
     */
    private static CompletableFuture<Suggestions> suggestLanguages(SuggestionsBuilder builder) {
        Autolang mod = Autolang.getInstance();
        if (mod != null) {
            List<Language> languages = mod.getConfigManager().getLanguages();
            for (Language lang : languages) {
                // The code is what gets inserted; the language name appears only as the tooltip.
                builder.suggest(lang.getCode(), Component.m_237113_(lang.getName()));
            }
        }
        return builder.buildFuture();
    }
    
    private static int listLanguages(CommandContext<CommandSourceStack> ctx) {
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cAutoLang not initialized"));
            return 0;
        }
        
        List<Language> languages = mod.getConfigManager().getLanguages();
        
        // Each message goes to the command source only; false is passed for the last argument on
        // every line here.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aAvailable languages:"), false);
        for (Language lang : languages) {
            // The loop variable is effectively final on each pass, so each supplier captures its
            // own language.
            ctx.getSource().m_288197_(() -> 
                Component.m_237113_("§e- " + lang.getCode() + "§7: " + lang.getName()), false);
        }
        ctx.getSource().m_288197_(() -> 
            Component.m_237113_("§7Use §e/lang set <code>§7 to set your language"), false);
        
        return 1;
    }
    
    private static int setLanguage(CommandContext<CommandSourceStack> ctx, String langCode) {
        // The pattern binds player only when the source's entity is a ServerPlayer, so console and
        // other non-player sources get the error and result 0.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cOnly players can use this command"));
            return 0;
        }
        
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cAutoLang not initialized"));
            return 0;
        }
        
        // The code is looked up as typed; an unknown code such as "xx" yields null, two error
        // lines and result 0.
        Language language = mod.getConfigManager().getLanguageByCode(langCode);
        if (language == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cLanguage not found: " + langCode));
            ctx.getSource().m_81352_(Component.m_237113_("§7Use §e/lang§7 to see available languages"));
            return 0;
        }
        
        var pls = mod.getPlayerLanguageService();
        // Stored under the UUID, this value is what viewLanguage and the chat handlers read for
        // this player from then on.
        pls.setLanguage(player.m_20148_(), language);
        
        ctx.getSource().m_288197_(() -> 
            Component.m_237113_("§aLanguage set to: §e" + language.getName() + " (" + language.getCode() + ")"), false);
        
        return 1;
    }
    
    private static int viewLanguage(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cOnly players can use this command"));
            return 0;
        }
        
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cAutoLang not initialized"));
            return 0;
        }
        
        var pls = mod.getPlayerLanguageService();
        // Without a stored preference the configured default is shown, but nothing is stored, so
        // the player still counts as having no language.
        Language language = pls.getLanguage(player.m_20148_())
            .orElse(mod.getConfigManager().getDefaultLanguage());
        
        ctx.getSource().m_288197_(() -> 
            Component.m_237113_("§aYour language: §e" + language.getName() + " (" + language.getCode() + ")"), false);
        
        return 1;
    }
    
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        Autolang mod = Autolang.getInstance();
        if (mod == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cAutoLang not initialized"));
            return 0;
        }
        
        try {
            // Any exception from load is caught here and its message shown to the sender with
            // result 0; player language choices are not touched by this command.
            mod.getConfigManager().load();
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aConfiguration reloaded successfully"), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("§cFailed to reload configuration: " + e.getMessage()));
            return 0;
        }
    }
}
