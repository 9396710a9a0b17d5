// Stand-in for the game's server or client, the part both loaders share: the game folder, the mod jars and the lines read from standard input.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Arguments: [--client LOCALE [NAME]] [GAME_FOLDER], the folder defaulting to run/. P is the
 * loader's server player, S its command source.
 */
abstract class Host<P, S> {
    protected final CommandDispatcher<S> dispatcher = new CommandDispatcher<>();
    private final Map<String, P> players = new LinkedHashMap<>();
    protected Path gameDir = Path.of("run");
    /** The client's locale; null on a server. */
    protected String clientLocale;
    protected String clientName = "Player";

    protected Host(String[] args) {
        List<String> rest = new ArrayList<>(List.of(args));
        if (!rest.isEmpty() && rest.get(0).equals("--client") && rest.size() > 1) {
            clientLocale = rest.get(1);
            rest = rest.subList(2, rest.size());
            // A single word after the locale is the folder only if such a folder exists.
            if (rest.size() == 2 || rest.size() == 1 && !Files.isDirectory(Path.of(rest.get(0)))) {
                clientName = rest.remove(0);
            }
        }
        if (!rest.isEmpty()) {
            gameDir = Path.of(rest.get(0));
        }
    }

    /** Whether a jar in the mods folder is a mod of this loader. */
    protected abstract boolean isMod(JarFile jar);

    /** Points the config folder at the game folder, builds the mods of these jars and runs their setup. */
    protected abstract void start(List<JarFile> jars, ClassLoader loader) throws Exception;

    /** Adds a player to the server's list and fires the loader's join event. */
    protected abstract P join(String name, UUID id, String locale);

    /** The player's command source, or the console's for null. */
    protected abstract S source(P player, int permissionLevel);

    protected abstract void fail(S source, String message);

    /** Fires the loader's chat event; false if a listener cancelled or refused the message. */
    protected abstract boolean allowChat(P player, String text);

    protected abstract void send(P player, String line);

    /** On a client: a line of chat arrives from the remote server. */
    protected abstract void receive(String line);

    protected static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    protected static Object instantiate(ClassLoader loader, String className) throws ReflectiveOperationException {
        return Class.forName(className, true, loader).getConstructor().newInstance();
    }

    protected void run() throws Exception {
        List<JarFile> jars = new ArrayList<>();
        List<URL> urls = new ArrayList<>();
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(mods, "*.jar")) {
                for (Path file : files) {
                    JarFile jar = new JarFile(file.toFile());
                    if (isMod(jar)) {
                        jars.add(jar);
                        urls.add(file.toUri().toURL());
                    } else {
                        jar.close();
                    }
                }
            }
        }
        if (jars.isEmpty()) {
            System.err.println("host: no mod for this loader in " + mods);
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        start(jars, loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            if (clientLocale != null) {
                receive(line);
            } else {
                serverLine(line);
            }
        }
        Thread.sleep(timeoutMs() + 1000L);
        System.exit(0);
    }

    private void serverLine(String line) {
        String[] words = line.split(" ", 3);
        String rest = line.substring(Math.min(line.length(), words[0].length() + 1));
        if (words[0].equals("join") && words.length == 3) {
            players.put(words[1], join(words[1], offlineId(words[1]), words[2]));
        } else if (words[0].equals("tab") && words.length == 3) {
            S source = sourceOf(words[1]);
            if (source != null) {
                List<Suggestion> list = dispatcher.getCompletionSuggestions(words[2].replaceFirst("^/", ""), source).join().getList();
                System.out.println(words[1] + " tab <- " + list.stream().map(Suggestion::getText).collect(Collectors.joining(" ")));
            }
        } else if (rest.startsWith("/")) {
            S source = sourceOf(words[0]);
            if (source != null) {
                try {
                    dispatcher.execute(rest.substring(1), source);
                } catch (CommandSyntaxException e) {
                    fail(source, e.getMessage());
                }
            }
        } else if (rest.isEmpty() || List.of("console", "join", "tab").contains(words[0])) {
            System.err.println("host: can't read: " + line);
        } else if (!players.containsKey(words[0])) {
            System.err.println("host: " + words[0] + " is not online");
        } else if (allowChat(players.get(words[0]), rest)) {
            for (P player : players.values()) {
                send(player, "<" + words[0] + "> " + rest);
            }
        }
    }

    /** The console's source, or a player's; null, and a note, if no such player is online. */
    private S sourceOf(String name) {
        if (name.equals("console")) {
            return source(null, 4);
        }
        if (!players.containsKey(name)) {
            System.err.println("host: " + name + " is not online");
            return null;
        }
        return source(players.get(name), 0);
    }

    /** translation-timeout-ms of the mod's config, 3000 without one. */
    private int timeoutMs() {
        try {
            JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/autolang/autolang.json"))).getAsJsonObject();
            return config.has("translation-timeout-ms") ? config.get("translation-timeout-ms").getAsInt() : 3000;
        } catch (IOException | RuntimeException e) {
            return 3000;
        }
    }
}
