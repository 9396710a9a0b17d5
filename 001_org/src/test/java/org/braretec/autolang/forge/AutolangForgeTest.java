/*
 * Drives the mod the way the game would, through ForgeGame. Each test starts the mod on a fresh
 * config in a temporary game folder, posts login, chat and command events, and watches the lines
 * each player, console or chat screen receives. Commands run through the dispatcher filled by the
 * command registration event, and stored languages are read back through the player language
 * service. After each test the mod is stopped and the player list is emptied.
 */
package org.braretec.autolang.forge;

import static org.braretec.autolang.forge.ForgeGame.await;
import static org.braretec.autolang.forge.ForgeGame.config;
import static org.braretec.autolang.forge.ForgeGame.join;
import static org.braretec.autolang.forge.ForgeGame.start;
import static org.braretec.autolang.forge.ForgeGame.startWithSlowModel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.detect.HeuristicDetector;
import org.braretec.autolang.locale.Language;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutolangForgeTest {
    @TempDir
    Path gameDir;

    @AfterEach
    void stop() {
        ForgeGame.stop();
    }

    private static Optional<String> stored(ServerPlayer player) {
        // Only the language code is kept, so tests compare plain strings.
        return Autolang.getInstance().getPlayerLanguageService().getLanguage(player.m_20148_()).map(Language::getCode);
    }

    @Test
    void startBuildsStoreDetectorEngineAndManager() throws Exception {
        start(gameDir, config(""));
        Autolang mod = Autolang.getInstance();
        // The config folder is config/autolang under the game directory. With no storage type, the
        // SQLite file languages.db is created there.
        assertEquals(gameDir.resolve("config/autolang"), mod.getConfigDir());
        assertTrue(Files.exists(mod.getConfigDir().resolve("languages.db")));
        assertInstanceOf(HeuristicDetector.class, mod.getLanguageDetector());
        Language es = mod.getConfigManager().getLanguageByCode("es");
        // LibreTranslate is disabled in ForgeGame's config, so "hello" into Spanish is expected as
        // "hola".
        assertEquals("hola", mod.getTranslationManager()
            .translateForRecipients("hello", mod.getConfigManager().getLanguageByCode("en"), Set.of(es)).join().get(es));
    }

    @Test
    void langListsLanguages() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start(gameDir, config(""));
        ServerPlayer alice = join("Alice", "en_us");
        // A successful command returns 1. The listed lines carry the colour codes the command puts
        // in front of them.
        assertEquals(1, dispatcher.execute("lang", new CommandSourceStack(alice, 0)));
        assertTrue(alice.received.containsAll(Set.of("§aAvailable languages:", "§e- en§7: English", "§e- es§7: Spanish", "§e- fr§7: French")));
    }

    @Test
    void langSetStoresKnownCodesForPlayersOnly() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start(gameDir, config(""));
        ServerPlayer alice = join("Alice", "en_us");
        dispatcher.execute("lang set es", new CommandSourceStack(alice, 0));
        // await polls for up to five seconds, so the test does not assume the reply is already
        // there when execute returns.
        await(alice.received, "Language set to: §eSpanish (es)");

        // An unknown code returns 0 and leaves the earlier es in place.
        assertEquals(0, dispatcher.execute("lang set xx", new CommandSourceStack(alice, 0)));
        await(alice.received, "Language not found: xx");
        assertEquals(Optional.of("es"), stored(alice));

        // This source has no entity and stands for the console. It is refused with 0 even at
        // permission level 4.
        CommandSourceStack console = new CommandSourceStack(null, 4);
        assertEquals(0, dispatcher.execute("lang set fr", console));
        assertEquals("§cOnly players can use this command", console.received.get(0));

        // Restarting on the same game folder reads the same database, so the choice survives the
        // restart.
        Autolang.shutdown();
        start(gameDir, config(""));
        assertEquals(Optional.of("es"), stored(alice));
    }

    @Test
    void langViewShowsStoredOrDefaultLanguage() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start(gameDir, config(""));
        // Locale xx_xx stores nothing at login, so view shows the default language, English.
        ServerPlayer alice = join("Alice", "xx_xx");
        dispatcher.execute("lang view", new CommandSourceStack(alice, 0));
        await(alice.received, "Your language: §eEnglish (en)");
        dispatcher.execute("lang set fr", new CommandSourceStack(alice, 0));
        dispatcher.execute("lang view", new CommandSourceStack(alice, 0));
        await(alice.received, "Your language: §eFrench (fr)");
    }

    @Test
    void langReloadRereadsFileForConsoleOnly() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start(gameDir, config(""));
        Files.writeString(gameDir.resolve("config/autolang/autolang.json"), "{\"languages\": [{\"code\": \"de\", \"name\": \"German\"}]}");
        CommandSourceStack console = new CommandSourceStack(null, 4);
        // The console's reload picks up the rewritten file at once: de, which was absent before,
        // now resolves to German.
        assertEquals(1, dispatcher.execute("lang reload", console));
        assertEquals("§aConfiguration reloaded successfully", console.received.get(0));
        assertEquals("German", Autolang.getInstance().getConfigManager().getLanguageByCode("de").getName());

        ServerPlayer alice = join("Alice", "en_us");
        // A player at permission level 0 does not meet the command's requirement, so the
        // dispatcher throws instead of returning a count.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("lang reload", new CommandSourceStack(alice, 0)));
    }

    @Test
    void langSetCompletesConfiguredCodes() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = start(gameDir, config(""));
        // Completion after "lang set " offers exactly the configured codes.
        assertEquals(Set.of("en", "es", "fr"), Set.copyOf(dispatcher.getCompletionSuggestions("lang set ", new CommandSourceStack(null, 4))
            .join().getList().stream().map(Suggestion::getText).toList()));
    }

    @Test
    void chatReachesEachPlayerInTheirLanguage() throws Exception {
        start(gameDir, config(""));
        ServerPlayer alice = join("Alice", "en_us");
        ServerPlayer bob = join("Bob", "es_es");
        // Posting returns true, which means the handler cancelled the event and delivers the line
        // itself. Bob, on es_es, gets the Spanish text, and Alice gets her own words.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ServerChatEvent(alice, Component.m_237113_("hello"))));
        await(bob.received, "<Alice> hola");
        await(alice.received, "<Alice> hello");

        // A message starting with "!" is not cancelled, so it is left to the game's normal chat.
        assertFalse(MinecraftForge.EVENT_BUS.post(new ServerChatEvent(alice, Component.m_237113_("!hello"))));
    }

    @Test
    void detectedLanguageIsSuggestedAfterMinMessages() throws Exception {
        // min-messages 2 makes detection wait for the second message.
        start(gameDir, config(", \"autodetect\": {\"min-messages\": 2}"));
        ServerPlayer carl = join("Carl", "xx_xx");
        for (int i = 0; i < 2; i++) {
            MinecraftForge.EVENT_BUS.post(new ServerChatEvent(carl, Component.m_237113_("hola gracias por favor")));
        }
        // The detected language is only suggested, together with the command that sets it; nothing
        // is stored for Carl.
        await(carl.received, "Detected language: Spanish (es)");
        await(carl.received, "/lang set es");
        assertEquals(Optional.empty(), stored(carl));
    }

    @Test
    void loginSetsLanguageFromClientLocale() throws Exception {
        start(gameDir, config(""));
        ServerPlayer bob = join("Bob", "es_es");
        // Login maps the client locale es_es to es, stores it and tells the player.
        assertEquals(Optional.of("es"), stored(bob));
        await(bob.received, "automatically set to: §eSpanish (es)");

        ServerPlayer carl = join("Carl", "xx_xx");
        // An unknown locale stores nothing and prompts the player to choose a language.
        assertEquals(Optional.empty(), stored(carl));
        await(carl.received, "Please set your preferred language");
    }

    @Test
    void clientTakesOptionsLocaleInAWorldAndReplacesIncomingChat() throws Exception {
        start(gameDir, config(""));
        // Client setup is posted and an entity with id me is placed in the world. The first
        // incoming chat line then makes the mod take es from the options locale es_es for me.
        Minecraft mc = new Minecraft("es_es", "Player");
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
        UUID me = UUID.randomUUID();
        mc.f_91074_ = new Entity(me);

        // Incoming chat is cancelled and replaced on the chat screen by its translation.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ClientChatReceivedEvent(Component.m_237113_("<Bob> hello"))));
        assertEquals("es", Autolang.getInstance().getPlayerLanguageService().getLanguage(me).get().getCode());
        await(mc.f_91065_.m_93076_().received, "<Bob> hola");

        // A translation that times out gives back the original line.
        Autolang.shutdown();
        // startWithSlowModel reloads a 200 ms timeout against a model that answers after a second,
        // so the line arrives unchanged.
        startWithSlowModel(gameDir);
        assertTrue(MinecraftForge.EVENT_BUS.post(new ClientChatReceivedEvent(Component.m_237113_("<Bob> good night"))));
        await(mc.f_91065_.m_93076_().received, "<Bob> good night");
    }
}
