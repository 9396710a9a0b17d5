/*
 * Tests the lang command, chat translation, the locale check at join and the client's chat hook.
 * LibreTranslate is off in every config and RULEBOOK turns the local model off, so "hello" becomes
 * "hola" without a network or model. The dispatcher and temp folder are shared by all tests, while
 * each test gets a fresh server and a restarted Autolang. Players collect what they receive in
 * lists that awaitLines polls.
 */
package org.braretec.autolang.fabric;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.detect.HeuristicDetector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the mod as Fabric would: the entrypoints named in fabric.mod.json, then the listeners
 * through the events' invokers. The main entrypoint runs once, as the events keep their listeners;
 * each test then restarts the core with its own config.
 */
class AutolangFabricTest {
    /**
     * Default settings for each test; the heuristic detector is chosen here.
     */
    private static final String RULEBOOK = "\"local-model\": {\"enabled\": false}, \"detector\": {\"type\": \"heuristic\"}";

    /**
     * Static, so one folder serves the whole class, as the entrypoint and its config dir are set
     * up once.
     */
    @TempDir
    static Path dir;
    static Path configDir;
    static Autolang started;
    /**
     * Filled once in start; every test runs and completes lines through it.
     */
    static final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    final class_2168 console = new class_2168(null, 4);
    MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // Must come before the entrypoint runs, so the mod reads its config from the temp folder.
        FabricLoader.getInstance().setConfigDir(dir);
        configDir = dir.resolve("autolang");
        writeConfig(RULEBOOK);
        ((ModInitializer) entrypoint("main")).onInitialize();
        // Kept to check the instance the entrypoint created, before reset replaces it.
        started = Autolang.getInstance();
        // Fires the registration callback so the listener added by the entrypoint puts lang into
        // the shared dispatcher.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
    }

    @AfterAll
    static void stop() {
        Autolang.shutdown();
    }

    @BeforeEach
    void reset() throws Exception {
        // A new server per test gives each test its own list that player() adds to.
        server = new MinecraftServer();
        // Undoes any restart or reload an earlier test made.
        restart(RULEBOOK);
    }

    @Test
    void startReadsTheConfigAndRegistersTheCommand() throws Exception {
        assertEquals(configDir, started.getConfigDir());
        assertInstanceOf(HeuristicDetector.class, started.getLanguageDetector());
        assertEquals(List.of("lang"), completions("la", console));
    }

    @Test
    void langListsTheLanguages() throws Exception {
        // Each language is listed as its code, a § colour code and its name.
        assertEquals(1, dispatcher.execute("lang", console));
        awaitLines(console.received, "en§7: English", "es§7: Spanish", "fr§7: French");
    }

    @Test
    void langSetStoresACode() throws Exception {
        class_3222 ana = player("Ana", "en_us");
        assertEquals(1, dispatcher.execute("lang set es", new class_2168(ana, 0)));
        assertEquals("es", language(ana.method_5667()));
        // An unknown code returns 0, reports the error to the player and keeps the stored es.
        assertEquals(0, dispatcher.execute("lang set xx", new class_2168(ana, 0)));
        awaitLines(ana.received, "Language not found: xx");
        assertEquals("es", language(ana.method_5667()));
        // The console has no player, so set is refused with 0.
        assertEquals(0, dispatcher.execute("lang set fr", console));
        awaitLines(console.received, "Only players can use this command");
    }

    @Test
    void langViewShowsTheLanguage() throws Exception {
        class_3222 ana = player("Ana", "en_us");
        dispatcher.execute("lang view", new class_2168(ana, 0));
        awaitLines(ana.received, "Your language: §eEnglish (en)");
        dispatcher.execute("lang set fr", new class_2168(ana, 0));
        dispatcher.execute("lang view", new class_2168(ana, 0));
        awaitLines(ana.received, "Your language: §eFrench (fr)");
    }

    @Test
    void langReloadIsForTheConsoleOnly() throws Exception {
        class_3222 ana = player("Ana", "en_us");
        // A player's source fails the requirement, so reload isn't matched at all and the
        // dispatcher throws instead of returning 0.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("lang reload", new class_2168(ana, 0)));
        // The new default is written before reload, so reading it afterwards proves the file was
        // read again.
        writeConfig(RULEBOOK + ", \"default-language\": \"fr\"");
        assertEquals(1, dispatcher.execute("lang reload", console));
        awaitLines(console.received, "Configuration reloaded successfully");
        assertEquals("fr", Autolang.getInstance().getConfigManager().getDefaultLanguage().getCode());
    }

    @Test
    void langSetCompletesTheCodes() {
        assertEquals(Set.of("en", "es", "fr"), Set.copyOf(completions("lang set ", new class_2168(player("Ana", "en_us"), 0))));
    }

    @Test
    void chatReachesEachPlayerInTheirLanguage() throws Exception {
        class_3222 bob = player("Bob", "en_us");
        class_3222 ana = player("Ana", "es_es");
        dispatcher.execute("lang set es", new class_2168(ana, 0));
        // False cancels the game's own message; the mod then sends each player a line itself, Bob
        // getting his text unchanged.
        assertFalse(chat(bob, "hello"));
        awaitLines(ana.received, "<Bob> hola");
        awaitLines(bob.received, "<Bob> hello");
        // A message starting with ! is let through untouched.
        assertTrue(chat(bob, "!hello"));
    }

    @Test
    void failedTranslationDeliversTheOriginal() throws Exception {
        // A local-model command that doesn't exist makes each translation fail.
        restart("\"detector\": {\"type\": \"heuristic\"}, \"local-model\": {\"enabled\": true, \"command\": \""
            + dir.resolve("no-such-command") + "\"}");
        class_3222 bob = player("Bob", "en_us");
        class_3222 ana = player("Ana", "es_es");
        dispatcher.execute("lang set es", new class_2168(ana, 0));
        assertFalse(chat(bob, "hello"));
        awaitLines(ana.received, "<Bob> hello");
        awaitLines(bob.received, "<Bob> hello");
    }

    @Test
    void linguaSuggestsTheDetectedLanguage() throws Exception {
        // No detector type is set here, unlike RULEBOOK, and with min-messages 2 the second line
        // is the first one checked.
        restart("\"local-model\": {\"enabled\": false}, \"autodetect\": {\"min-messages\": 2}");
        class_3222 ana = player("Ana", "es_es");
        String line = "Hola a todos, me gustaría saber dónde está la biblioteca de la ciudad";
        chat(ana, line);
        chat(ana, line);
        awaitLines(ana.received, "Detected language: Spanish (es)", "/lang set es");
    }

    @Test
    void joinSetsTheLanguageFromTheLocale() throws Exception {
        class_3222 ana = player("Ana", "es_es");
        class_3222 kim = player("Kim", "ko_kr");
        for (class_3222 p : List.of(ana, kim)) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.field_13987, null, server);
        }
        assertEquals("es", language(ana.method_5667()));
        awaitLines(ana.received, "Your language has been automatically set to: §eSpanish (es)");
        // ko_kr matches no configured language, so nothing is stored and the player is asked to
        // choose.
        assertNull(language(kim.method_5667()));
        awaitLines(kim.received, "Please set your preferred language");
    }

    @Test
    void clientSetsItsLanguageInAWorldAndTranslatesChat() throws Exception {
        class_310 client = new class_310("es_es", "Ana");
        ((ClientModInitializer) entrypoint("client")).onInitializeClient();
        UUID id = UUID.randomUUID();
        // Gives the client a player with this id, under which its language is stored.
        client.field_1724 = new class_1297(id);
        client.integratedServerRunning = true;
        // With the integrated server running the listener adds no line, so the single chat line
        // comes from the second message.
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("<Bob> hey"), false);
        client.integratedServerRunning = false;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470("<Bob> hello"), false);
        List<String> chat = client.field_1705.method_1743().received;
        awaitLines(chat, "[Translated] §f<Bob> hola");
        assertEquals("es", language(id));
        assertEquals(1, chat.size());
    }

    /** Instantiates the class that fabric.mod.json names for an entrypoint. */
    private static Object entrypoint(String name) throws Exception {
        // Reads the mod's real fabric.mod.json from the test classpath and checks its id.
        String json = new String(AutolangFabricTest.class.getResourceAsStream("/fabric.mod.json").readAllBytes());
        assertTrue(json.matches("(?s).*\"id\"\\s*:\\s*\"autolang\".*"));
        // Takes the first class in the array under the key, so "main": ["a.B"] gives a.B.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        assertTrue(m.find(), "no " + name + " entrypoint");
        // Needs a public no-argument constructor, as Fabric's loader does for entrypoints.
        return Class.forName(m.group(1)).getConstructor().newInstance();
    }

    private static void writeConfig(String settings) throws Exception {
        Files.createDirectories(configDir);
        // Settings are appended inside the same object after a comma, so they must not start with
        // one.
        Files.writeString(configDir.resolve("autolang.json"), "{\"languages\": [{\"code\": \"en\", \"name\": \"English\"}, "
            + "{\"code\": \"es\", \"name\": \"Spanish\"}, {\"code\": \"fr\", \"name\": \"French\"}], "
            + "\"libretranslate\": {\"enabled\": false}, " + settings + "}");
    }

    /** Restarts the core with a new config, as the main entrypoint starts it. */
    private static void restart(String settings) throws Exception {
        Autolang.shutdown();
        writeConfig(settings);
        Autolang.init(configDir);
    }

    private class_3222 player(String name, String locale) {
        class_3222 player = new class_3222(server, name, UUID.randomUUID(), locale);
        server.method_3760().method_14571().add(player);
        return player;
    }

    private static boolean chat(class_3222 sender, String text) {
        // Fires the allow-chat event for the player's message and returns the listeners' answer.
        return ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new class_7471(text), sender, new class_2556.class_7602());
    }

    private static String language(UUID id) {
        return Autolang.getInstance().getPlayerLanguageService().getLanguage(id).map(l -> l.getCode()).orElse(null);
    }

    private static List<String> completions(String line, class_2168 source) {
        return dispatcher.getCompletionSuggestions(line, source).join().getList().stream()
            .map(Suggestion::getText).collect(Collectors.toList());
    }

    /** Waits up to ten seconds for a line containing each text; translations arrive asynchronously. */
    private static void awaitLines(List<String> lines, String... texts) throws InterruptedException {
        // One deadline for all texts, so the whole call waits at most ten seconds, not ten per
        // text.
        long deadline = System.currentTimeMillis() + 10_000;
        for (String text : texts) {
            // contains, not equals, so colour codes and prefixes don't matter; lines already
            // present pass at once, so a line from earlier in the test can satisfy a later wait.
            while (lines.stream().noneMatch(l -> l.contains(text))) {
                assertTrue(System.currentTimeMillis() < deadline, "no line with \"" + text + "\" in " + lines);
                Thread.sleep(20);
            }
        }
    }
}
